/*
 * Checks PmsManager's camera permission flow as ActivityCodeScanner drives it. A new scanner
 * requests Target.CAMERA on setup. A granted result with the matching request code starts the
 * camera 100 ms later, while a result with another code is ignored. A denial, or a permission
 * refused earlier, shows a MaterialDialog whose positive button opens this app's settings page.
 */
package dev.as.core.pms;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.tormeto.mct.R;
import com.tormeto.mct.page.ActivityCodeScanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The permission library as ActivityCodeScanner (a BaseActivity) uses it for the camera.
 */
@RunWith(RobolectricTestRunner.class)
public class PmsManagerTest {
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aGrantedRequestStartsTheCamera() {
        ActivityCodeScanner scanner = Robolectric.buildActivity(ActivityCodeScanner.class).setup().get();
        // Setup alone sends the request; the permission is not granted yet.
        assertFalse(PmsManager.isAccepted(scanner, Target.CAMERA));
        assertEquals(Target.CAMERA.requestCode, shadowOf(scanner).getLastRequestedPermission().requestCode);
        // The surface is created before the grant, so the camera can attach its preview once
        // accepted.
        SurfaceView preview = (SurfaceView) scanner.findViewById(R.id.preview);
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }

        // A result for another code is ignored and the request stays pending.
        scanner.onRequestPermissionsResult(Target.STORAGE.requestCode, Target.STORAGE.values, new int[]{GRANTED});
        // The permission is granted before the result arrives, since isAccepted checks the actual
        // permission state.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        scanner.onRequestPermissionsResult(Target.CAMERA.requestCode, Target.CAMERA.values, new int[]{GRANTED});
        assertTrue(PmsManager.isAccepted(scanner, Target.CAMERA));
        // Accepting does not open the camera at once.
        assertEquals(null, ReflectionHelpers.getField(scanner, "camera"));
        // onAccepted is posted 100 ms later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(shadowOf((Camera) ReflectionHelpers.getField(scanner, "camera")).isPreviewing());
    }

    @Test
    public void aDenialOrAnEarlierDenialLeadsToTheSettingsDialog() {
        ActivityCodeScanner scanner = Robolectric.buildActivity(ActivityCodeScanner.class).setup().get();
        // A denied result for the camera code shows the settings dialog rather than retrying the
        // request.
        scanner.onRequestPermissionsResult(Target.CAMERA.requestCode, Target.CAMERA.values, new int[]{DENIED});
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent targets this app's own package, as a "package:" URI.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // Denied before: no new request, the listener hears "cancelled" at once.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        ShadowDialog.reset();
        ActivityCodeScanner again = Robolectric.buildActivity(ActivityCodeScanner.class).setup().get();
        // No new request is made for a permission refused earlier.
        assertEquals(null, shadowOf(again).getLastRequestedPermission());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
