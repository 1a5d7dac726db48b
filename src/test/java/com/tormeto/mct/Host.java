package com.tormeto.mct;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobile.client.Callback;
import com.amazonaws.mobile.client.UserStateDetails;
import com.amazonaws.mobile.client.results.SignInResult;
import com.amazonaws.mobile.client.results.SignUpResult;

import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.Broker;
import standin.StandIns;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric as the app's host, shared by the tests and the start: the real broker, the backend
 * and gateway stand-ins, Paho's MqttService bound to the app, the main looper pumped while the
 * app's background work and MQTT traffic arrive, and the next activity the app starts.
 */
public class Host {
    private static MqttService mqttService;

    /** Broker, stand-ins from a fresh seed, and Paho's service for every bindService of the app. */
    public static void start() throws Exception {
        File s3 = new File("target/s3").getAbsoluteFile();
        s3.mkdirs();
        System.setProperty("standin.s3.dir", s3.getPath());
        Broker.ensureRunning();
        StandIns.start();
        Application app = RuntimeEnvironment.getApplication();
        // The phone has Google Play services.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
        // A fresh broadcast manager: earlier tests' MQTT clients and their pending broadcasts stay behind.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Created without idling the main looper, so a bind left queued by an earlier test already finds the binder.
        mqttService = Robolectric.buildService(MqttService.class).get();
        mqttService.onCreate();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class), mqttService.onBind(new Intent()));
    }

    public static void stop() {
        if (mqttService != null) mqttService.onDestroy();
        mqttService = null;
        StandIns.stop();
    }

    /** An account made on this phone, password "secret1". */
    public static void account(String email) throws Exception {
        AWSMobileClient client = AWSMobileClient.getInstance();
        client.initialize(RuntimeEnvironment.getApplication(), new Waiter<UserStateDetails>());
        Waiter<SignUpResult> up = new Waiter<SignUpResult>();
        client.signUp(email, "secret1", new HashMap<String, String>(), null, up);
        up.await();
    }

    /** An account that signed in on this phone before, so the app finds its session at start. */
    public static void signedIn(String email) throws Exception {
        account(email);
        AWSMobileClient client = AWSMobileClient.getInstance();
        Waiter<SignInResult> in = new Waiter<SignInResult>();
        client.signIn(email, "secret1", null, in);
        in.await();
        idle();
    }

    private static class Waiter<R> implements Callback<R> {
        private final CountDownLatch latch = new CountDownLatch(1);

        public void onResult(R result) {
            latch.countDown();
        }

        public void onError(Exception e) {
            latch.countDown();
        }

        void await() throws InterruptedException {
            latch.await(10, TimeUnit.SECONDS);
        }
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pumps the main looper until the condition holds; fails after 20 s. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + "\n" + screen(null));
            Thread.sleep(20);
        }
    }

    /** Waits until the activity or a dialog shows the text. */
    public static void shown(final Activity activity, final String text) throws Exception {
        waitFor(text, new Callable<Boolean>() {
            public Boolean call() {
                return screen(activity).contains(text);
            }
        });
    }

    /** Waits for a toast and returns its text, clearing it for the next one. */
    public static String toast() throws Exception {
        waitFor("a toast", new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        String text = ShadowToast.getTextOfLatestToast();
        ShadowToast.reset();
        return text;
    }

    /** The activity that `from` started last, created and resumed as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).peekNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName()))
            throw new AssertionError("expected " + type.getSimpleName() + " to be started, got " + intent);
        shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands the finished child's result back to the activity that started it for a result. */
    public static void returnResult(Activity parent, Activity child) {
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    /** Runs the services the app started since the last call, as Android would. */
    public static void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (Service.class.isAssignableFrom(type) && type != MqttService.class) {
                Robolectric.buildService(type.asSubclass(Service.class), intent).create().startCommand(0, 1);
            }
        }
    }

    /** The texts the user sees: the activity's views, then each dialog that is showing. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        if (activity != null) texts(activity.getWindow().getDecorView(), out);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getWindow() != null) {
                out.append("[dialog]\n");
                texts(dialog.getWindow().getDecorView(), out);
            }
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) out.append(text.toString().trim()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out);
        }
    }

    /** The texts the user sees in one view. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        texts(view, out);
        return out.toString();
    }
}
