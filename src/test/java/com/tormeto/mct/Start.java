package com.tormeto.mct;

import android.app.Activity;
import android.view.View;

import com.tormeto.mct.dialog.DeviceDialog;
import com.tormeto.mct.page.ActivityLogin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric with the stand-ins: launches ActivityMain and prints what
 * the screen shows (the login screen when signed out). With -Demail=<seed user> that user has
 * signed in on this phone before, and the main screen with the user's gateway is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Host.start();
        try {
            String email = System.getProperty("email");
            if (email != null) Host.signedIn(email);
            final ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
            Host.waitFor("the first screen", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return shadowOf(main).peekNextStartedActivity() != null || ShadowToast.getTextOfLatestToast() != null
                            || ShadowDialog.getLatestDialog() instanceof DeviceDialog
                            || main.findViewById(R.id.placeHolder).getVisibility() == View.VISIBLE
                            || ((android.view.ViewGroup) main.findViewById(R.id.audio)).getChildCount() > 1
                            && ((android.view.ViewGroup) ((android.view.ViewGroup) main.findViewById(R.id.audio)).getChildAt(1)).getChildCount() > 0;
                }
            });
            Activity shown = main;
            if (shadowOf(main).peekNextStartedActivity() != null) shown = Host.next(main, ActivityLogin.class);
            System.out.println("=== " + shown.getClass().getSimpleName() + " ===\n" + Host.screen(shown)
                    + (ShadowToast.getTextOfLatestToast() == null ? "" : "[toast] " + ShadowToast.getTextOfLatestToast() + "\n"));
        } finally {
            Host.stop();
        }
    }
}
