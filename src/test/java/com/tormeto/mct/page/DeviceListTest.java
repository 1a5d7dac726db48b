package com.tormeto.mct.page;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.tormeto.mct.ActivityMain;
import com.tormeto.mct.Host;
import com.tormeto.mct.R;
import com.tormeto.mct.auth.DeviceManager;
import com.tormeto.mct.dialog.DeviceDialog;
import com.tormeto.mct.view.Progress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.concurrent.Callable;

import standin.State;
import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device manager's list and its row menu, from ActivityMain's info button. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
    /**
     * Garage stands for an offline gateway in these tests: its row and menu actions only toast
     * device_offline.
     */
    static final String LOBBY = "B2C3D4E5F6A1", GARDEN = "C3D4E5F6A1B2", GARAGE = "D4E5F6A1B2C3";
    /**
     * Static so the helpers can share it; set by open() or by the test itself.
     */
    static ActivityMain main;

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /** many@example.com on ActivityMain with Lobby picked, then the info screen with its list. */
    static ActivityInformation open() throws Exception {
        // Signing in before the activity is built lets it find the session at start.
        Host.signedIn("many@example.com");
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // With several gateways the activity asks through DeviceDialog. Position 0 is Lobby, the
        // row later shown with the tick.
        Host.waitFor("the device dialog", new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof DeviceDialog;
            }
        });
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView)).performItemClick(0);
        Host.waitFor("Lobby loaded", new Callable<Boolean>() {
            public Boolean call() {
                // Lobby counts as loaded once DeviceManager reports a current device and the
                // progress is gone.
                return DeviceManager.getCurrentDevice(main) != null && !Progress.isShow();
            }
        });
        return info();
    }

    /** Clicks ActivityMain's info button and waits for the list. */
    static ActivityInformation info() throws Exception {
        main.findViewById(R.id.info).performClick();
        ActivityInformation info = Host.next(main, ActivityInformation.class);
        // The list counts as loaded once Garden's MAC is on screen.
        Host.shown(info, GARDEN);
        return info;
    }

    /**
     * Searches only the attached rows, matching the MAC text; when none matches it fails with the
     * whole screen's text.
     */
    static View row(ActivityInformation info, String mac) {
        RecyclerView list = info.findViewById(R.id.listView);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (mac.equals(((TextView) row.findViewById(R.id.mac)).getText().toString())) return row;
        }
        throw new AssertionError("no row " + mac + "\n" + Host.screen(info));
    }

    /** Opens the row's menu and picks an item. */
    static void menu(ActivityInformation info, String mac, int item) {
        // Item numbers as these tests use them: 0 rename, 1 remove, 2 delete songs, 3 and 4 the
        // USB encrypt and decrypt.
        row(info, mac).findViewById(R.id.edit).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        Host.idle();
    }

    static State state() {
        return StandIns.state();
    }

    @Test
    public void withoutNetworkOrASavedListTheListSaysSo() throws Exception {
        Host.signedIn("many@example.com");
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is cut after sign-in but before the activity is built, so the info screen
        // can only report no_network_connection.
        shadowOf(manager).setActiveNetworkInfo(null);
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(R.id.info).performClick();
        ActivityInformation info = Host.next(main, ActivityInformation.class);
        Host.shown(info, info.getString(R.string.no_network_connection));
    }

    @Test
    public void listTicksTheCurrentGatewayAndSwitchesToAnotherOnline() throws Exception {
        ActivityInformation info = open();
        assertEquals(View.VISIBLE, row(info, LOBBY).findViewById(R.id.tick).getVisibility());
        assertEquals(View.GONE, row(info, GARDEN).findViewById(R.id.tick).getVisibility());
        // An offline gateway is refused with a toast, and the screen stays open.
        row(info, GARAGE).performClick();
        assertEquals(info.getString(R.string.device_offline), Host.toast());
        assertFalse(info.isFinishing());

        // Picking an online gateway finishes the screen. returnResult then hands its result to
        // ActivityMain, which switches to Garden.
        row(info, GARDEN).performClick();
        assertTrue(info.isFinishing());
        Host.returnResult(main, info);
        Host.waitFor("Garden on ActivityMain", new Callable<Boolean>() {
            public Boolean call() {
                return GARDEN.equals(DeviceManager.getCurrentDevice(main).mac) && !Progress.isShow();
            }
        });
        assertEquals("Garden", ((TextView) main.findViewById(R.id.title)).getText().toString());

        // Reopened, the tick has moved to Garden, and the home button closes the screen.
        info = info();
        assertEquals(View.VISIBLE, row(info, GARDEN).findViewById(R.id.tick).getVisibility());
        shadowOf(info).clickMenuItem(android.R.id.home);
        assertTrue(info.isFinishing());
    }

    @Test
    public void renameRefusesAnEmptyNameAndStoresTheNewOne() throws Exception {
        ActivityInformation info = open();
        menu(info, GARDEN, 0);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // With an empty name the positive button is disabled, yet clicking it still gets the
        // fields_can_not_empty toast and starts no progress.
        dialog.getInputEditText().setText("");
        assertFalse(dialog.getActionButton(DialogAction.POSITIVE).isEnabled());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(info.getString(R.string.fields_can_not_empty), Host.toast());
        assertFalse(Progress.isShow());

        menu(info, GARDEN, 0);
        dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText("Patio");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Host.shown(info, "Patio");
        // The new name shows in the list and is stored for the account's Garden gateway.
        assertEquals("Patio", state().gatewayName("many@example.com", GARDEN));
    }

    @Test
    public void removeClearsTheStoredGateway() throws Exception {
        ActivityInformation info = open();
        menu(info, LOBBY, 1);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        Host.waitFor("Lobby removed", new Callable<Boolean>() {
            public Boolean call() {
                return DeviceManager.getCurrentDevice(main) == null;
            }
        });
        // Lobby leaves the account's gateways while the other two keep their order.
        assertEquals(Arrays.asList(GARDEN, GARAGE), state().userGateways("many@example.com"));
        Host.waitFor("two rows", new Callable<Boolean>() {
            public Boolean call() {
                return !Host.screen(info).contains(LOBBY);
            }
        });
    }

    @Test
    public void deleteSongsPublishesTheChosenOnes() throws Exception {
        ActivityInformation info = open();
        // Garage is offline, so deleting songs only toasts.
        menu(info, GARAGE, 2);
        assertEquals(info.getString(R.string.device_offline), Host.toast());

        menu(info, LOBBY, 2);
        // The song list dialog opens once the gateway's songs arrive; Lobby has just song1.mp3.
        Host.waitFor("the song list", new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().getListView().getCount() == 1;
            }
        });
        AlertDialog songs = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("song1.mp3", songs.getListView().getItemAtPosition(0));
        shadowOf(songs).clickOnItem(0);
        songs.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(info.getString(R.string.deleted), Host.toast());
        // The deletion is published to Lobby, whose song list in StandIns then empties.
        Host.waitFor("the gateway dropped it", new Callable<Boolean>() {
            public Boolean call() {
                return state().songs(LOBBY).isEmpty();
            }
        });
    }

    @Test
    public void usbEncryptAndDecrypt() throws Exception {
        final ActivityInformation info = open();
        menu(info, GARAGE, 3);
        assertEquals(info.getString(R.string.device_offline), Host.toast());

        // Items 3 and 4 each toast success at once; the waits end when StandIns records encrypt,
        // then decrypt, for Lobby.
        menu(info, LOBBY, 3);
        assertEquals(info.getString(R.string.success), Host.toast());
        Host.waitFor("encrypted", new Callable<Boolean>() {
            public Boolean call() {
                return state().usb(LOBBY).equals("encrypt");
            }
        });
        menu(info, LOBBY, 4);
        assertEquals(info.getString(R.string.success), Host.toast());
        Host.waitFor("decrypted", new Callable<Boolean>() {
            public Boolean call() {
                return state().usb(LOBBY).equals("decrypt");
            }
        });
    }
}
