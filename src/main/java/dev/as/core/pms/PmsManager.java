/*
 * Runs one runtime-permission request at a time for a Target and reports the outcome to a
 * PmsListener. request answers at once when it can: it posts onAccepted after 100 ms if the
 * permission is held or the platform predates Android M, and it calls onCancelled if a rationale
 * is due. Otherwise it starts the system prompt and keeps the listener in the static mCallback
 * until BaseActivity forwards the result to onResponse. Only the first permission of a Target
 * decides the outcome.
 */
package dev.as.core.pms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;

public class PmsManager {
    /**
     * Built without a Looper, so it posts to the looper of the thread that first loads this class.
     */
    private static Handler HANDLER = new Handler();
    /**
     * The one pending request; it stays non-null from request until an answer is delivered, and
     * any other request is dropped meanwhile.
     */
    private static PmsListener mCallback;

    public static boolean isAccepted(Activity activity, Target target) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        // Only the first permission counts: for STORAGE, a held READ_EXTERNAL_STORAGE returns true
        // whatever the state of WRITE_EXTERNAL_STORAGE.
        int isAccepted = ActivityCompat.checkSelfPermission(activity, target.values[0]);
        return isAccepted == PackageManager.PERMISSION_GRANTED;
    }

    public static void openAppDetailSettings(Context context) {
        openAppDetailSettings(context, null);
    }

    public static void openAppDetailSettings(Context context, String msg) {
        if (msg != null) {
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        }
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        // Needed because the context may be a non-Activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void request(Activity activity, PmsListener listener) {
        // While another request is pending, this call is dropped and listener never hears back.
        if (mCallback != null) return;
        mCallback = listener;

        String[] values = listener.getTarget().values;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Cleared before the delayed callback so that onAccepted can start a new request
            // without it being dropped.
            final PmsListener oldCallback = mCallback;
            mCallback = null;
            HANDLER.postDelayed(new Runnable() {
                @Override
                public void run() {
                    oldCallback.onAccepted();
                }
            }, 100);
            return;
        }
        int hasPermission = ActivityCompat.checkSelfPermission(activity, values[0]);
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            // True after an earlier denial without "don't ask again"; the request then ends in
            // onCancelled and no system prompt is shown.
            boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(activity, values[0]);
            if (shouldShow) {
                // Runs before mCallback is cleared, so a request made inside onCancelled is
                // dropped.
                mCallback.onCancelled();
                mCallback = null;
            } else {
                ActivityCompat.requestPermissions(activity, values, listener.getTarget().requestCode);
                // the result arrives through onRequestPermissionsResult -> onResponse
            }
        } else {
            final PmsListener oldCallback = mCallback;
            mCallback = null;
            HANDLER.postDelayed(new Runnable() {
                @Override
                public void run() {
                    oldCallback.onAccepted();
                }
            }, 100);
        }
    }

    public static void onResponse(int requestCode, int[] grantResults) {
        if (mCallback == null) return;
        // A result for another code is ignored and leaves the pending request in place.
        if (requestCode == mCallback.getTarget().requestCode) {
            // An empty results array is treated as a refusal.
            if (grantResults != null && grantResults.length > 0) {
                // Only the first result counts: for LOCATION, coarse granted with fine denied
                // still reports accepted.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    final PmsListener oldCallback = mCallback;
                    mCallback = null;
                    HANDLER.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            oldCallback.onAccepted();
                        }
                    }, 100);
                } else {
                    // Called while mCallback is still set, so a request issued from onCancelled is
                    // dropped before the clear below runs.
                    mCallback.onCancelled();
                }
            } else {
                mCallback.onCancelled();
            }
            // Clears the pending request after a refusal; after a grant it is already null.
            mCallback = null;
        }
    }

    /**
     * Shows a light-themed dialog naming the missing permission; its positive button opens this
     * app's settings screen, and the negative one just closes it.
     */
    public static void message(final Context context, String target) {
        new MaterialDialog.Builder(context)
                .theme(Theme.LIGHT)
                .content("Để thực hiện chức năng này bạn cần cấp quyền " + target + "!")
                .positiveText("Cài đặt")
                .negativeText("Đóng")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        PmsManager.openAppDetailSettings(context);
                    }
                }).build().show();
    }
}
