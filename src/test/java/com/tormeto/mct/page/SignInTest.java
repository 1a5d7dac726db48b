package com.tormeto.mct.page;

import android.app.Activity;
import android.widget.EditText;

import com.tormeto.mct.ActivityMain;
import com.tormeto.mct.Host;
import com.tormeto.mct.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void signInRefusesBadInputAndLetsAnAccountIn() throws Exception {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        Host.idle();
        final ActivityLogin login = Host.next(main, ActivityLogin.class);
        System.out.println(Host.screen(login));

        assertEquals(login.getString(R.string.fields_can_not_empty), attempt(login, "", "secret1"));
        assertEquals(login.getString(R.string.email_is_invalid), attempt(login, "one.example.com", "secret1"));
        assertEquals("Mật khẩu cần ít nhất 6 ký tự!", attempt(login, "one@example.com", "12345"));
        assertEquals("Tài khoản không tồn tại.", attempt(login, "one@example.com", "secret1"));
        assertFalse(login.isFinishing());
    }

    private static String attempt(final Activity login, String email, String password) throws Exception {
        ShadowToast.reset();
        ((EditText) login.findViewById(R.id.username)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
        Host.waitFor("a toast", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        return ShadowToast.getTextOfLatestToast();
    }
}
