/*
 * Starts ActivityMain while signed out, which opens ActivityLogin, and then checks the login form
 * and its RegisterDialog through the toast each tap shows. Each submit resets ShadowToast before
 * clicking, so Host.toast returns that click's message rather than an earlier one. The checks run
 * in a fixed order: empty fields, email format, a password of at least 6 characters, and then the
 * backend's own answer. A successful registration, or a duplicate email, closes the dialog and
 * copies its email and password into the login fields.
 */
package com.tormeto.mct.page;

import android.app.Activity;
import android.app.Dialog;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Signing in on ActivityLogin and registering through its RegisterDialog, from
 * ActivityMain's start while signed out.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private ActivityMain main;
    private ActivityLogin login;

    @Before
    public void setUp() throws Exception {
        Host.start();
        // setup() takes the main activity through its start; idling lets it launch the login
        // screen, which Host.next returns.
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        Host.idle();
        login = Host.next(main, ActivityLogin.class);
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void signInRefusesBadInputAndLetsAnAccountIn() throws Exception {
        // With an empty email, the empty-fields message wins over the password check; the
        // malformed email and the 5-character password each fail before any backend call.
        assertEquals(login.getString(R.string.fields_can_not_empty), submit(login, R.id.login, "", "secret1"));
        assertEquals(login.getString(R.string.email_is_invalid), submit(login, R.id.login, "one.example.com", "secret1"));
        assertEquals("Mật khẩu cần ít nhất 6 ký tự!", submit(login, R.id.login, "one@example.com", "12345"));
        // With valid input but no such account, the backend's message is shown and the screen
        // stays open.
        assertEquals("Tài khoản không tồn tại.", submit(login, R.id.login, "one@example.com", "secret1"));
        assertFalse(login.isFinishing());

        // Once the account exists, a wrong password shows the backend's message, and the right one
        // finishes login with RESULT_OK.
        Host.account("one@example.com");
        assertEquals("Incorrect username or password.", submit(login, R.id.login, "one@example.com", "secret2"));
        assertEquals(login.getString(R.string.login_success), submit(login, R.id.login, "one@example.com", "secret1"));
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    @Test
    public void registerRefusesBadFormsAndFillsTheLoginFields() throws Exception {
        login.findViewById(R.id.register).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog checks email, then password, then confirmation; every local refusal keeps it
        // open.
        assertEquals("Email không hợp lệ!", submit(dialog, "", "secret1", "secret1"));
        assertEquals("Email không hợp lệ!", submit(dialog, "new.example.com", "secret1", "secret1"));
        assertEquals("Mật khẩu không hợp lệ!", submit(dialog, "new@example.com", "", "secret1"));
        assertEquals("Mật khẩu cần ít nhất 6 ký tự!", submit(dialog, "new@example.com", "12345", "12345"));
        assertEquals("Mật khẩu xác nhận không hợp lệ!", submit(dialog, "new@example.com", "secret1", ""));
        assertEquals("Mật khẩu xác nhận không hợp lệ!", submit(dialog, "new@example.com", "secret1", "secret2"));
        assertTrue(dialog.isShowing());
        // The pool refuses a password that ends in a space; its reason is shown and the form stays.
        assertTrue(submit(dialog, "new@example.com", "secret1 ", "secret1 ").contains("'password'"));
        assertTrue(dialog.isShowing());

        // The toast is not read here, so fill and click are used directly; the registration answer
        // arrives asynchronously, hence the wait.
        fill(dialog, "new@example.com", "secret1", "secret1");
        dialog.findViewById(R.id.done).performClick();
        waitUntilClosed(dialog);
        assertEquals("new@example.com", ((EditText) login.findViewById(R.id.username)).getText().toString());
        assertEquals("secret1", ((EditText) login.findViewById(R.id.password)).getText().toString());

        // The same email again: refused by the pool, the fields are filled all the same.
        ((EditText) login.findViewById(R.id.username)).setText("");
        login.findViewById(R.id.register).performClick();
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("Email đã được sử dụng.", submit(dialog, "new@example.com", "secret9", "secret9"));
        waitUntilClosed(dialog);
        assertEquals("new@example.com", ((EditText) login.findViewById(R.id.username)).getText().toString());
        assertEquals("secret9", ((EditText) login.findViewById(R.id.password)).getText().toString());
    }

    /** Fills the form's email and password fields, taps its button and returns the toast. */
    private static String submit(Activity screen, int button, String email, String password) throws Exception {
        ((EditText) screen.findViewById(R.id.username)).setText(email);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        // Returns the message from the toast that the click shows.
        return click(screen.findViewById(button));
    }

    private static String submit(Dialog dialog, String email, String password, String confirmation) throws Exception {
        fill(dialog, email, password, confirmation);
        return click(dialog.findViewById(R.id.done));
    }

    private static void fill(Dialog dialog, String email, String password, String confirmation) {
        ((EditText) dialog.findViewById(R.id.username)).setText(email);
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        ((EditText) dialog.findViewById(R.id.password2)).setText(confirmation);
    }

    /**
     * Resetting first keeps Host.toast from returning a toast left over from an earlier tap.
     */
    private static String click(android.view.View button) throws Exception {
        ShadowToast.reset();
        button.performClick();
        return Host.toast();
    }

    private static void waitUntilClosed(final Dialog dialog) throws Exception {
        // Polls until the dialog stops showing; registration closes it on success and on a
        // duplicate email.
        Host.waitFor("the register dialog to close", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !dialog.isShowing();
            }
        });
    }
}
