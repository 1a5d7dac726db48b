/*
 * Drives the device list screen's settings menu under Robolectric against the Host's local
 * backend. It adds a gateway by feeding the scanner a camera frame built from a QR code, adds
 * songs through the document picker after the storage permission is granted, and starts firmware
 * updates. The helpers share the static field before: settings() records the latest dialog before
 * a tap, and dialog() waits for a newer MaterialDialog and then moves before forward, so each test
 * reads the answer of the run its last tap started. Sync and update tests follow the run through
 * HorizontalProgress's static max. They also take one gateway offline or make it reject over MQTT,
 * to check how the run's total shrinks. The last test calls the private static findUpdatableDevice
 * by reflection.
 */
package com.tormeto.mct.page;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tormeto.mct.Host;
import com.tormeto.mct.R;
import com.tormeto.mct.auth.model.UserDevices;
import com.tormeto.mct.dialog.AddDeviceDialog;
import com.tormeto.mct.model.FirmwareTable;
import com.tormeto.mct.view.HorizontalProgress;

import dev.as.core.pms.PmsManager;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import standin.StandIns;

import static com.tormeto.mct.page.DeviceListTest.GARDEN;
import static com.tormeto.mct.page.DeviceListTest.LOBBY;
import static com.tormeto.mct.page.DeviceListTest.open;
import static com.tormeto.mct.page.DeviceListTest.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device manager's settings menu (add a gateway, add songs, firmware update). */
@RunWith(RobolectricTestRunner.class)
public class InformationMenuTest {
    /**
     * The folder where picked songs are staged for the signed-in account; tests check that files
     * here are deleted after a run, or never created when the checks refuse the selection.
     */
    static final File BUCKET = new File("target/s3/mct-music/many-at-example-dot-com");

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @After
    public void tearDown() {
        // Clears the seed file path that the firmware test sets, so it does not carry over to
        // later tests in the same JVM.
        System.clearProperty("standin.seed");
        Host.stop();
    }

    /** The latest dialog before the last settings tap; the run it starts may show its answer within that tap. */
    private static Dialog before;

    /**
     * Item indexes as the helpers use them: 0 adds songs, 1 adds a gateway, 2 updates firmware.
     * The latest dialog must be recorded before the tap, because Host.idle may already show the
     * run's result dialog, and dialog() could then never tell that dialog from an older one.
     */
    static void settings(ActivityInformation info, int item) {
        before = ShadowDialog.getLatestDialog();
        info.findViewById(R.id.setting).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        Host.idle();
    }

    /** Picks "add a gateway", shows the scanner a QR code holding text, returns to the list. */
    static AddDeviceDialog scan(ActivityInformation info, String text) throws Exception {
        settings(info, 1);
        ActivityCodeScanner scanner = Host.next(info, ActivityCodeScanner.class);
        // Advancing 100 ms runs the permission callback that PmsManager posts on grant, which
        // opens the camera.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        SurfaceView preview = scanner.findViewById(R.id.preview);
        // Calls surfaceCreated on each registered callback by hand, so the scanner attaches its
        // preview to a created surface.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        // The private camera field is read only to learn the preview size the frame must match.
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        // A YUV 4:2:0 frame: width*height luma bytes followed by half as many chroma bytes, so
        // 640x480 gives 307200 + 153600 = 460800 bytes. Chroma stays at the neutral 128, and each
        // luma byte becomes 0 for a dark module or 255 for a light one.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
        }
        // One decoded frame should finish the scanner, release the camera and clear PmsManager's
        // static callback, so that no permission listener outlives the scanner.
        shadowOf(camera).invokePreviewCallback(frame);
        assertTrue(scanner.isFinishing());
        assertTrue(shadowOf(camera).isReleased());
        assertNull(ReflectionHelpers.getStaticField(PmsManager.class, "mCallback"));
        // Delivering the scanner's result to the list screen makes it open the AddDeviceDialog
        // that the helper returns.
        Host.returnResult(info, scanner);
        return (AddDeviceDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Returns the toast shown after tapping done, which the tests compare with the expected
     * message strings.
     */
    static String add(AddDeviceDialog dialog, String name) throws Exception {
        ((EditText) dialog.findViewById(R.id.name)).setText(name);
        dialog.findViewById(R.id.done).performClick();
        return Host.toast();
    }

    @Test
    public void addGatewayFromItsQrCode() throws Exception {
        // Granting the camera up front lets the scanner open without a permission dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityInformation info = open();
        AddDeviceDialog dialog = scan(info, "FFFFFFFFFFFF");
        assertEquals("FFFFFFFFFFFF", ((EditText) dialog.findViewById(R.id.gatewayid)).getText().toString());
        // A name of only a space counts as empty. The first code's id is unknown to the backend,
        // so a real name gets the cannot-find toast.
        assertEquals(info.getString(R.string.fields_can_not_empty), add(dialog, " "));
        assertEquals(info.getString(R.string.can_not_find_any_info_of_this_device), add(dialog, "Shop"));
        dialog.findViewById(R.id.cancel).performClick();

        // The second id is a gateway the backend knows, so adding it succeeds, puts it in the list
        // and links it to the account.
        dialog = scan(info, "A1B2C3D4E5F6");
        assertEquals(info.getString(R.string.add_device_success), add(dialog, "Shop"));
        Host.shown(info, "A1B2C3D4E5F6");
        assertTrue(state().userGateways("many@example.com").contains("A1B2C3D4E5F6"));
    }

    /** Picks "add songs" and hands the picker's result back; the storage permission is granted. */
    static void pick(ActivityInformation info, Intent data) {
        settings(info, 0);
        // The screen starts a chooser that wraps an ACTION_OPEN_DOCUMENT intent, and the picker's
        // result is delivered against that chooser intent.
        Intent chooser = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(info).receiveResult(chooser, Activity.RESULT_OK, data);
    }

    /** The text of the next dialog the screen shows after the last settings tap. */
    static String dialog() throws Exception {
        // Polls until the latest dialog differs from the one recorded and is a MaterialDialog;
        // other dialog types are skipped.
        Host.waitFor("a dialog", new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof MaterialDialog;
            }
        });
        before = ShadowDialog.getLatestDialog();
        return ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString();
    }

    /**
     * One file sets only the data Uri. More than one also fills ClipData with every file, the
     * first included, so three files give data = first and clip items first, second, third.
     */
    static Intent files(File... files) {
        Intent data = new Intent().setData(Uri.fromFile(files[0]));
        if (files.length > 1) {
            data.setClipData(ClipData.newRawUri(null, Uri.fromFile(files[0])));
            for (int i = 1; i < files.length; i++) data.getClipData().addItem(new ClipData.Item(Uri.fromFile(files[i])));
        }
        return data;
    }

    /**
     * Creates a file of the given length through setLength, without writing any content, so a 500
     * MB size test stays cheap.
     */
    static File file(String name, long length) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        RandomAccessFile out = new RandomAccessFile(file, "rw");
        out.setLength(length);
        out.close();
        return file;
    }

    static void deleted(final File staged) throws Exception {
        Host.waitFor("the staged file deleted", new Callable<Boolean>() {
            public Boolean call() {
                return !staged.exists();
            }
        });
    }

    /**
     * The first "add songs" tap only requests storage with request code 500; delivering the
     * granted result lets later taps go on to the picker.
     */
    static void grantStorage(ActivityInformation info) {
        settings(info, 0);
        assertEquals(500, shadowOf(info).getLastRequestedPermission().requestCode);
        shadowOf(info.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        info.onRequestPermissionsResult(500, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    @Test
    public void addSongsToEveryOnlineGatewayWithRoom() throws Exception {
        ActivityInformation info = open();
        grantStorage(info);
        Uri uri = Uri.parse("content://documents/song9.mp3");
        // The song is 5000 bytes, more than Garden's 1000 bytes of room, so only Lobby receives
        // it.
        shadowOf(info.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[5000]));
        pick(info, new Intent().setData(uri));
        assertEquals(info.getString(R.string.sync_successful), dialog());
        assertTrue(state().songs(LOBBY).contains("song9.mp3"));
        assertFalse(state().songs(GARDEN).contains("song9.mp3"));
        deleted(new File(BUCKET, "song9.mp3"));

        // When storage is denied, the screen finishes instead of opening the picker.
        shadowOf(info.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        settings(info, 0);
        info.onRequestPermissionsResult(500, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(info.isFinishing());
    }

    @Test
    public void fileChecksRefuseTheSelection() throws Exception {
        ActivityInformation info = open();
        grantStorage(info);
        pick(info, files(file("empty.mp3", 0)));
        assertEquals(info.getString(R.string.file_size_invalid) + " 0 bytes. Tối đa 500MB.", dialog());
        pick(info, files(file("big.mp3", 500 * 1024 * 1024 + 1)));
        assertTrue(dialog().startsWith(info.getString(R.string.file_size_invalid) + " 524288001 bytes"));
        pick(info, files(file("a.mp3", 10), file("a.ogg", 10)));
        assertEquals(info.getString(R.string.file_format_invalid) + " MP3/WAV.", dialog());
        String name49 = "012345678901234567890123456789012345678901234.mp3";
        pick(info, files(file("0" + name49, 10)));
        assertEquals(info.getString(R.string.file_name_too_long), dialog());
        // Eleven files fail only the count of 10: the first sits exactly at the size limit with
        // the longest allowed name, 45 digits plus ".mp3" = 49 characters, and ".WAV" in upper
        // case passes the format check.
        File[] eleven = new File[11];
        eleven[0] = file(name49, 500 * 1024 * 1024);
        for (int i = 1; i < 11; i++) eleven[i] = file("s" + i + ".WAV", 10);
        pick(info, files(eleven));
        assertEquals(info.getString(R.string.file_count_invalid) + " 10 tập tin.", dialog());
        // A refused selection stages nothing.
        assertFalse(new File(BUCKET, name49).exists());
    }

    @Test
    public void rejectionDropsTheGatewayFromTheTotalAndTheTimeoutCleansUp() throws Exception {
        ActivityInformation info = open();
        grantStorage(info);
        pick(info, files(file("a.mp3", 100), file("b.mp3", 100)));
        Host.shown(info, info.getString(R.string.syncing));
        // Garden (room for 1000 bytes) goes quiet, Lobby finds a song missing and rejects.
        StandIns.setOnline(GARDEN, false);
        // Deleting a staged file makes Lobby find a song missing, and it rejects.
        assertTrue(new File(BUCKET, "b.mp3").delete());
        Host.waitFor("Lobby's rejection", new Callable<Boolean>() {
            public Boolean call() {
                // The run's total drops from 2 to 1 once Lobby's rejection removes it from the
                // total.
                return HorizontalProgress.getMaxProgress() == 1;
            }
        });
        Host.shown(info, "Ignored " + LOBBY);
        // Advancing the clock by an hour fires the run's timeout for silent Garden, which reports
        // failure and deletes the staged file.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(60));
        Host.shown(info, info.getString(R.string.can_not_sync));
        deleted(new File(BUCKET, "a.mp3"));
    }

    /** Garden goes quiet, Lobby finishes, then Garden rejects on its push topic as the gateway would. */
    static void gardenRejectsAfterLobbyFinished(ActivityInformation info, String topic, String json) throws Exception {
        StandIns.setOnline(GARDEN, false);
        Host.shown(info, "Finished " + LOBBY);
        // Publishes as Garden to the local broker on port 18884 with QoS 1 and no retain, on the
        // gateway's push topic for the given kind.
        MqttClient gateway = new MqttClient("tcp://localhost:18884", "reply-" + GARDEN, new MemoryPersistence());
        gateway.connect();
        gateway.publish("nh/iotc/" + GARDEN + "/push/device/" + topic + "/", json.getBytes("UTF-8"), 1, false);
        gateway.disconnect();
        gateway.close();
    }

    @Test
    public void syncSucceedsWhenTheLastGatewayRejectsAfterAnotherFinished() throws Exception {
        ActivityInformation info = open();
        grantStorage(info);
        pick(info, files(file("c.mp3", 100)));
        Host.shown(info, info.getString(R.string.syncing));
        // An add_music reply with action 2 is Garden's rejection. Lobby already finished, so the
        // run still counts as successful.
        gardenRejectsAfterLobbyFinished(info, "music", "{\"cmd\":\"NH106\",\"add_music\":{\"action\":2}}");
        assertEquals(info.getString(R.string.sync_successful), dialog());
    }

    @Test
    public void firmwareUpdateEndsWhenTheLastGatewayRejectsAfterAnotherFinished() throws Exception {
        // Garden's hardware gets a newer firmware too.
        File seed = new File("target/seed-nh-b.json");
        // Rewrites the backend seed so that a firmware version ending "2.0.0"} reads "2.1.0"},
        // which gives Garden's hardware a newer firmware too. The seed is then pointed to by the
        // system property and the backend is restarted with it.
        Files.write(seed.toPath(), new String(Files.readAllBytes(Paths.get("stubs/backend/seed.json")), "UTF-8").replace("\"2.0.0\"}", "\"2.1.0\"}").getBytes("UTF-8"));
        System.setProperty("standin.seed", seed.getPath());
        StandIns.start();
        ActivityInformation info = open();
        settings(info, 2);
        Host.waitFor("the run", new Callable<Boolean>() {
            public Boolean call() {
                // A max of 2 means both gateways joined the update run before Garden goes quiet.
                return HorizontalProgress.getMaxProgress() == 2;
            }
        });
        gardenRejectsAfterLobbyFinished(info, "firmware", "{\"cmd\":\"NH105\",\"firmware\":{\"action\":2}}");
        assertEquals(info.getString(R.string.update_successful), dialog());
    }

    @Test
    public void firmwareUpdateOfTheGatewaysWithANewerVersion() throws Exception {
        ActivityInformation info = open();
        settings(info, 2);
        assertEquals(info.getString(R.string.update_successful), dialog());
        // Only Lobby's hardware has a newer version; after the update it reports 1.2.0, so a
        // second run finds nothing to update.
        assertEquals("1.2.0", state().firmware(LOBBY));
        settings(info, 2);
        assertEquals(info.getString(R.string.can_not_find_updatable_devices), dialog());
    }

    @Test
    public void findUpdatableDeviceTakesTheFirstNewerVersionOfTheSameHardware() throws Exception {
        UserDevices device = new UserDevices();
        device.device = LOBBY;
        device.active = "online";
        device.hardware = "NH-A";
        device.firmware = "1.1.0";
        // Trace: NH-B is skipped for its hardware, 1.0.0 is not newer than 1.1.0, and 1.2.0 is the
        // first newer one, so it is returned even though 1.3.0 follows. The result is a separate
        // object: the input keeps 1.1.0.
        UserDevices found = update(device, table("NH-B", "1.5.0"), table("NH-A", "1.0.0"), table("NH-A", "1.2.0"), table("NH-A", "1.3.0"));
        assertEquals(LOBBY + " online NH-A 1.2.0", found.device + " " + found.active + " " + found.hardware + " " + found.firmware);
        assertEquals("1.1.0", device.firmware);
        // An equal version or a newer version for other hardware gives null.
        assertNull(update(device, table("NH-A", "1.1.0"), table("NH-B", "9.0.0")));
    }

    static FirmwareTable table(String hardware, String firmware) {
        FirmwareTable table = new FirmwareTable();
        table.hardware = hardware;
        table.firmware = firmware;
        return table;
    }

    /**
     * Calls the private static method by reflection, with the parameter types spelled out so the
     * varargs array is passed as one argument.
     */
    static UserDevices update(UserDevices device, FirmwareTable... tables) {
        return ReflectionHelpers.callStaticMethod(ActivityInformation.class, "findUpdatableDevice",
                ClassParameter.from(UserDevices.class, device), ClassParameter.from(FirmwareTable[].class, tables));
    }
}
