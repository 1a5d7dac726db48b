// Stand-in for Play services' GoogleApiAvailability: looks on the phone for the Play services
// package (com.google.android.gms) and explains in a dialog when it is missing or disabled.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class GoogleApiAvailability {
    private static final String PACKAGE = "com.google.android.gms";
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /**
     * No version check here, unlike Play services, which can also report that an update is
     * required.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info;
        try {
            info = pm.getPackageInfo(PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
        int setting = pm.getApplicationEnabledSetting(PACKAGE);
        boolean enabled = setting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                || (setting == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                && (info.applicationInfo == null || info.applicationInfo.enabled));
        return enabled ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_DISABLED;
    }

    public boolean isUserResolvableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING
                || errorCode == ConnectionResult.SERVICE_DISABLED;
    }

    /**
     * requestCode is ignored and OK only closes, unlike Play services, whose button opens install
     * or enable.
     */
    public AlertDialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        String message;
        if (errorCode == ConnectionResult.SERVICE_DISABLED) {
            message = "Google Play services is disabled on this phone. Enable it in Settings to get notifications.";
        } else {
            message = "Google Play services is missing on this phone. Install it to get notifications.";
        }
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
