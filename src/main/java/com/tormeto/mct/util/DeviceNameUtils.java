/*
 * Keeps one UserDevices record per signed-in user and device uuid, stored as JSON in the private
 * "device_name" preferences under the key "<username>_<uuid>". Writes and reads build the key the
 * same way. A read that finds no signed-in user, or that throws, falls back to a fresh record
 * whose device field holds the uuid.
 */
package com.tormeto.mct.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.tormeto.mct.auth.model.UserDevices;

import dev.as.core.AppUtils;

public class DeviceNameUtils {
    private static final String KEY = "device_name";

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences( KEY,
                Context.MODE_PRIVATE );
    }

    public static void setDeviceNames(Context context, String uuid, UserDevices userDevices) {
        try {
            SharedPreferences sharedPreferences = getSharedPreferences( context );
            // The username is not checked here, so a null username is concatenated as the text
            // "null". getDeviceNames returns before reading when the username is null, so it never
            // looks up such a key.
            sharedPreferences.edit().putString( AWSMobileClient.getInstance().getUsername() + "_" + uuid,
                    AppUtils.GSON.toJson( userDevices ) ).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static UserDevices getDeviceNames(Context context, String uuid) {
        try {
            SharedPreferences sharedPreferences =
                    getSharedPreferences( context );
            String key = AWSMobileClient.getInstance().getUsername();
            if (key != null) {
                // When nothing is stored, the uuid itself is handed to Gson. If parsing throws,
                // the catch below leads to the fallback record.
                final String s =
                        sharedPreferences.getString( key + "_" + uuid, uuid );
                return AppUtils.GSON.fromJson( s, UserDevices.class );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This line is reached when no user is signed in or when any exception was caught above.
        final UserDevices userDevices = new UserDevices();
        userDevices.device = uuid;
        return userDevices;
    }
}
