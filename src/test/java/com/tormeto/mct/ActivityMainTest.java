/*
 * Robolectric tests that drive ActivityMain against the Host helper and the StandIns backend
 * state. They cover choosing a gateway after sign-in, live status on the audio, relay and valve
 * cards, the offline placeholder, renaming channels, and signing out with push unregistration.
 * Host.start in setUp and Host.stop in tearDown bracket each test. start() signs a user in and
 * builds the activity, and loaded() also waits until the environment and audio cards have
 * rendered. The SNS tests call FirebaseUtils.registerWithSNS directly and check endpoint
 * attributes and topic subscriptions through a new AmazonSNSClient.
 */
package com.tormeto.mct;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.GetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.NotFoundException;
import com.amazonaws.services.sns.model.SetEndpointAttributesRequest;
import com.google.firebase.iid.FirebaseInstanceId;
import com.tormeto.mct.auth.DeviceManager;
import com.tormeto.mct.page.ActivityLogin;
import com.tormeto.mct.util.FirebaseUtils;
import com.tormeto.mct.view.Progress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {
    /**
     * MAC of the gateway that the ONE account is expected to land on.
     */
    private static final String SHOP = "A1B2C3D4E5F6";
    private static final String ONE = "one@example.com";
    /**
     * Topic that ONE's push endpoint is expected to be subscribed to.
     */
    private static final String TOPIC = "arn:aws:sns:us-east-1:000000000000:one-at-example-dot-com";

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void gatewayAfterSignInIsHintedTakenOrPicked() throws Exception {
        // An account with no gateway gets the hint toast and no current device.
        ActivityMain main = start("none@example.com");
        assertEquals(main.getString(R.string.need_add_device_to_control_your_system), Host.toast());
        assertNull(DeviceManager.getCurrentDevice(main));

        // An account with several gateways gets a picker that lists them in order. Picking row 0
        // stores that gateway's MAC and puts its name, Lobby, in the main title.
        main = start("many@example.com");
        Host.shown(main, "Garage");
        assertTrue(Host.screen(main).contains("Lobby\nGarden\nGarage"));
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        list.performItemClick(null, 0, 0);
        Host.shown(main, "Environment");
        assertEquals("Lobby", ((TextView) main.findViewById(R.id.title)).getText().toString());
        assertEquals("B2C3D4E5F6A1", DeviceManager.getCurrentDevice(main).mac);

        // With the stored choice cleared, ONE's gateway is taken without a picker.
        DeviceManager.clear(main);
        main = start(ONE);
        Host.shown(main, "Shop");
        assertEquals(SHOP, DeviceManager.getCurrentDevice(main).mac);
    }

    @Test
    public void liveStatusFollowsTheGateway() throws Exception {
        final ActivityMain main = loaded();
        assertTrue(Host.screen(main).startsWith("Shop\n"));
        // In the first audio row both sides are lit, and in the second row the left side is not.
        assertTrue(lit(main, 0, R.id.statusLeft) && lit(main, 0, R.id.statusRight) && !lit(main, 1, R.id.statusLeft));
        // One dot per relay or valve row: only the first relay and only the second valve are on.
        assertEquals(Arrays.asList(true, false, false, false), dots(main, R.id.relay));
        assertEquals(Arrays.asList(false, true), dots(main, R.id.valve));
        assertTrue(Host.screen(main).contains("Environment\nKênh 1:\n25°C\n60%RH\nKênh 2:\n24°C\n55%RH"));
        // getValveValues gives the valve states as 0/1, in the same order as the valve dots.
        assertEquals("[0, 1]", Arrays.toString(main.getValveValues()));

        // After this change to the gateway's audio state, the first row's left side must go dark
        // while its right side stays lit. waitFor polls until the UI catches up.
        StandIns.setAudioLevel(SHOP, 1, 0, 1);
        Host.waitFor("left 1 off", new Callable<Boolean>() {
            public Boolean call() {
                return !lit(main, 0, R.id.statusLeft);
            }
        });
        assertTrue(lit(main, 0, R.id.statusRight));

        final View placeHolder = main.findViewById(R.id.placeHolder);
        // Offline shows the device_offline text, and coming back online must hide the placeholder
        // (GONE).
        StandIns.setOnline(SHOP, false);
        Host.shown(main, main.getString(R.string.device_offline));
        StandIns.setOnline(SHOP, true);
        Host.waitFor("online", new Callable<Boolean>() {
            public Boolean call() {
                return placeHolder.getVisibility() == View.GONE;
            }
        });
    }

    @Test
    public void anOfflineGatewayPickedIsStoredAndFollowed() throws Exception {
        // Picking row 2 chooses a gateway that is offline. The pick is still stored, the offline
        // text shows, and the placeholder clears once that gateway comes online.
        final ActivityMain main = start("many@example.com");
        Host.shown(main, "Garage");
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView)).performItemClick(null, 2, 0);
        Host.shown(main, main.getString(R.string.device_offline));
        assertEquals("D4E5F6A1B2C3", DeviceManager.getCurrentDevice(main).mac);
        StandIns.setOnline("D4E5F6A1B2C3", true);
        Host.waitFor("online", new Callable<Boolean>() {
            public Boolean call() {
                return main.findViewById(R.id.placeHolder).getVisibility() == View.GONE;
            }
        });
    }

    @Test
    public void offlineInfoShowsThePlaceholderOverASettingsScreen() throws Exception {
        final ActivityMain main = loaded();
        // Opens the valve list and waits until rows exist and the progress indicator is gone, then
        // opens the first valve's settings, which have a range view. Going offline there must
        // still show the offline text.
        main.findViewById(R.id.valve).performClick();
        Host.waitFor("valves", new Callable<Boolean>() {
            public Boolean call() {
                View rows = main.findViewById(R.id.fragment).findViewById(R.id.listView);
                return rows instanceof RecyclerView && ((RecyclerView) rows).getChildCount() > 0 && !Progress.isShow();
            }
        });
        ((RecyclerView) main.findViewById(R.id.listView)).getChildAt(0).performClick();
        Host.waitFor("valve settings", new Callable<Boolean>() {
            public Boolean call() {
                return main.findViewById(R.id.range) != null;
            }
        });
        StandIns.setOnline(SHOP, false);
        Host.shown(main, main.getString(R.string.device_offline));
    }

    @Test
    public void signInWithoutPlayServicesExplainsInADialog() throws Exception {
        // Removing the Play services package makes sign-in explain the problem in a dialog.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.google.android.gms");
        Host.shown(start(ONE), "Google Play services is missing");
    }

    @Test
    public void mainKeepsOneSignInListenerAndDropsItAtDestroy() throws Exception {
        Host.signedIn(ONE);
        // Reads AWSMobileClient's private listeners list by reflection to count sign-in listeners.
        // A live ActivityMain must add exactly one and remove it when destroyed.
        List<?> listeners = ReflectionHelpers.getField(AWSMobileClient.getInstance(), "listeners");
        int before = listeners.size();
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        // The count is taken only after the screen has rendered.
        Host.shown(controller.get(), "55%RH");
        assertEquals(before + 1, listeners.size());
        controller.pause().stop().destroy();
        assertEquals(before, listeners.size());
    }

    @Test
    public void renamedChannelsReachTheCardAndTheBackend() throws Exception {
        ActivityMain main = loaded();
        // Child 1 of the audio card holds one row per channel, and its last child opens the
        // channel names dialog.
        ViewGroup rows = (ViewGroup) ((ViewGroup) main.findViewById(R.id.audio)).getChildAt(1);
        rows.getChildAt(rows.getChildCount() - 1).performClick();
        Dialog names = ShadowDialog.getLatestDialog();
        names.findViewById(R.id.channel2).performClick();
        MaterialDialog input = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The & and # in the name check that these characters reach both the card label and the
        // backend unchanged.
        input.getInputEditText().setText("R&B #1");
        input.getActionButton(DialogAction.POSITIVE).performClick();
        names.findViewById(R.id.done).performClick();
        Host.shown(main, "R&B #1:");
        // Twelve names, three per channel, are read back for ONE and SHOP; only the fourth, the
        // second channel's name, has changed.
        assertEquals(Arrays.asList("Hall", "Left", "Right", "R&B #1", "Trái", "Phải", "Kênh 3", "Trái", "Phải", "Kênh 4", "Trái", "Phải"),
                StandIns.state().channelNames(ONE, SHOP));
    }

    @Test
    public void signOutAsksThenLeavesForTheLogin() throws Exception {
        final ActivityMain main = loaded();
        registered(main);
        String token = FirebaseInstanceId.getInstance().getToken();

        // In the confirm dialog the positive button keeps the session: the user stays signed in
        // and no activity is started.
        main.findViewById(R.id.logout).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Host.idle();
        assertEquals(ONE, AWSMobileClient.getInstance().getUsername());
        assertNull(shadowOf(main).peekNextStartedActivity());

        main.findViewById(R.id.logout).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        Host.waitFor("push unregistered", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Host.runStartedServices();
                return FirebaseUtils.getEndpointArn(main) == null && !main.getMqttAndroidClient().isConnected();
            }
        });
        // Sign-out also replaces the push token, clears the current device and the user name.
        assertNotEquals(token, FirebaseInstanceId.getInstance().getToken());
        assertNull(DeviceManager.getCurrentDevice(main));
        assertNull(AWSMobileClient.getInstance().getUsername());
        // Sign-out restarts ActivityMain, which then forwards to ActivityLogin.
        ActivityMain again = Host.next(main, ActivityMain.class);
        Host.idle();
        Host.next(again, ActivityLogin.class);
    }

    @Test
    public void startRegistersThePushTokenWithSns() throws Exception {
        ActivityMain main = start(ONE);
        // The endpoint must carry the current push token, be enabled and be subscribed to ONE's
        // topic.
        String arn = registered(main);
        Map<String, String> endpoint = attributes(arn);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), endpoint.get("Token"));
        assertEquals("true", endpoint.get("Enabled"));
        assertTrue(sns().listSubscriptionsByTopic(TOPIC).contains(arn));
    }

    @Test
    public void registerWithSnsKeepsUpdatesOrRecreatesTheEndpoint() throws Exception {
        Host.signedIn(ONE);
        Context app = RuntimeEnvironment.getApplication();
        AmazonSNSClient sns = sns();
        // A token made from nanoTime keeps each run's endpoints apart from earlier ones.
        String token = "t" + System.nanoTime();
        FirebaseUtils.registerWithSNS(app, sns, token);
        String arn = FirebaseUtils.getEndpointArn(app);
        assertEquals(token, attributes(arn).get("Token"));

        // The same token again keeps the stored ARN.
        FirebaseUtils.registerWithSNS(app, sns, token);
        assertEquals(arn, FirebaseUtils.getEndpointArn(app));

        // A disabled endpoint is enabled again by the next registration.
        disable(arn);
        FirebaseUtils.registerWithSNS(app, sns, token);
        assertEquals("true", attributes(arn).get("Enabled"));

        // A new token updates the existing endpoint instead of creating another one.
        FirebaseUtils.registerWithSNS(app, sns, token + "b");
        assertEquals(arn, FirebaseUtils.getEndpointArn(app));
        assertEquals(token + "b", attributes(arn).get("Token"));

        // The ARN is lost and the endpoint disabled: SNS refuses the token, naming the endpoint to reuse.
        FirebaseUtils.saveEndpointArn(app, null);
        disable(arn);
        FirebaseUtils.registerWithSNS(app, sns, token + "b");
        // The lost ARN is recovered and saved again, and the endpoint is enabled again.
        assertEquals(arn, FirebaseUtils.getEndpointArn(app));
        assertEquals("true", attributes(arn).get("Enabled"));

        // A stored ARN that points to no endpoint leads to a new endpoint with the new token. Both
        // the old and the new endpoints remain subscribed to the topic.
        FirebaseUtils.saveEndpointArn(app, arn.substring(0, arn.lastIndexOf('/')) + "/gone");
        FirebaseUtils.registerWithSNS(app, sns, token + "c");
        String created = FirebaseUtils.getEndpointArn(app);
        assertNotEquals(arn, created);
        assertEquals(token + "c", attributes(created).get("Token"));
        assertTrue(sns.listSubscriptionsByTopic(TOPIC).containsAll(Arrays.asList(arn, created)));
    }

    @Test
    public void registerWithSnsWithNoUserSignedInKeepsTheEndpoint() throws Exception {
        // Host.account, unlike signedIn, leaves no user signed in; registration must still leave
        // the endpoint enabled.
        Host.account(ONE);
        Context app = RuntimeEnvironment.getApplication();
        FirebaseUtils.registerWithSNS(app, sns(), "t" + System.nanoTime());
        assertEquals("true", attributes(FirebaseUtils.getEndpointArn(app)).get("Enabled"));
    }

    private static ActivityMain start(String email) throws Exception {
        Host.signedIn(email);
        // setup() takes the activity through create, start, resume and visible.
        return Robolectric.buildActivity(ActivityMain.class).setup().get();
    }

    private static ActivityMain loaded() throws Exception {
        ActivityMain main = start(ONE);
        // Waits for the environment card (55%RH) and the audio card (Hall:) to render.
        Host.shown(main, "55%RH");
        Host.shown(main, "Hall:");
        return main;
    }

    private static String registered(final ActivityMain main) throws Exception {
        // Each attempt runs started services first. A NotFoundException, thrown while the topic
        // does not exist yet, counts as not yet registered.
        Host.waitFor("push registration", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Host.runStartedServices();
                try {
                    return sns().listSubscriptionsByTopic(TOPIC).contains(FirebaseUtils.getEndpointArn(main));
                } catch (NotFoundException topicNotYetMade) {
                    return false;
                }
            }
        });
        return FirebaseUtils.getEndpointArn(main);
    }

    private static AmazonSNSClient sns() {
        // Each call builds a new client with null credentials.
        return new AmazonSNSClient(null);
    }

    private static void disable(String arn) {
        sns().setEndpointAttributes(new SetEndpointAttributesRequest().withEndpointArn(arn)
                .withAttributes(Collections.singletonMap("Enabled", "false")));
    }

    private static Map<String, String> attributes(String arn) {
        return sns().getEndpointAttributes(new GetEndpointAttributesRequest().withEndpointArn(arn)).getAttributes();
    }

    /** An audio row's side pulses green (a colour) when on; off shows the disabled drawable. */
    private static boolean lit(ActivityMain main, int channel, int side) {
        // Child 1 of the audio card holds one row per channel, indexed by channel.
        ViewGroup rows = (ViewGroup) ((ViewGroup) main.findViewById(R.id.audio)).getChildAt(1);
        return rows.getChildAt(channel).findViewById(side).getBackground() instanceof ColorDrawable;
    }

    private static List<Boolean> dots(ActivityMain main, int card) {
        ViewGroup rows = (ViewGroup) ((ViewGroup) main.findViewById(card)).getChildAt(1);
        Boolean[] on = new Boolean[rows.getChildCount()];
        for (int i = 0; i < on.length; i++) {
            // A dot counts as on when its background was inflated from bg_status_online.
            on[i] = shadowOf(rows.getChildAt(i).findViewById(R.id.status).getBackground()).getCreatedFromResId() == R.drawable.bg_status_online;
        }
        return Arrays.asList(on);
    }
}
