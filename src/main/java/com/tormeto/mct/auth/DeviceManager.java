/*
 * Keeps the current DeviceInfo as Gson JSON in SharedPreferences, and can read it back or clear
 * it. All three methods catch and print every exception, so callers never see a failure. A failed
 * read returns null.
 */
package com.tormeto.mct.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.tormeto.mct.auth.model.DeviceInfo;

import dev.as.core.AppUtils;

public class DeviceManager {
    /**
     * Used both as the preferences file name and as the key of the one entry inside it.
     */
    private static final String KEY = "device";

    public static void save(Context context, DeviceInfo deviceInfo){
        try {
            // A device without a mac is never stored, and any entry saved earlier stays in place.
            if (deviceInfo.mac == null) return;
            SharedPreferences sharedPreferences = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
            sharedPreferences.edit().putString(KEY, AppUtils.GSON.toJson(deviceInfo)).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void clear(Context context){
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
            sharedPreferences.edit().remove(KEY).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static DeviceInfo getCurrentDevice(Context context) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
            String s = sharedPreferences.getString(KEY, null);
            if (s != null)
                return AppUtils.GSON.fromJson(s, DeviceInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returned when nothing is stored, or when reading or parsing the stored JSON throws.
        return null;
    }
}
