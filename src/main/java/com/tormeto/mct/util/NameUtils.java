/*
 * Stores a display name for each uuid, per signed-in user, in the private "name_components"
 * preferences under the key "<username>_<uuid>". Reading returns the uuid itself when no user is
 * signed in, when nothing is stored, or when an exception occurs.
 */
package com.tormeto.mct.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazonaws.mobile.client.AWSMobileClient;

public class NameUtils {
    private static final String KEY = "name_components";

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences( KEY,
                Context.MODE_PRIVATE );
    }

    public static void setName(Context context, String uuid, String name) {
        try {
            SharedPreferences sharedPreferences = getSharedPreferences( context );
            // A null username is concatenated as "null". getName never reads such a key, because
            // it checks for a null username first.
            sharedPreferences.edit().putString( AWSMobileClient.getInstance().getUsername() + "_" + uuid, name ).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getName(Context context, String uuid) {
        try {
            SharedPreferences sharedPreferences =
                    getSharedPreferences( context );
            String key = AWSMobileClient.getInstance().getUsername();
            if (key != null) {
                return sharedPreferences.getString( key + "_" + uuid, uuid );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uuid;
    }
}
