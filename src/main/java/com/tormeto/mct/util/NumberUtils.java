/*
 * Saves and reads long values by key in the private "number" preferences; any exception is printed
 * and swallowed.
 */
package com.tormeto.mct.util;

import android.content.Context;
import android.content.SharedPreferences;

public class NumberUtils {
    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences( "number",
                Context.MODE_PRIVATE );
    }

    public static void saveNumber(Context context, String key, long number) {
        try {
            SharedPreferences sharedPreferences = getSharedPreferences( context );
            sharedPreferences.edit().remove( key ).apply();
            sharedPreferences.edit().putLong( key, number ).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static long getNumber(Context context, String key) {
        try {
            SharedPreferences sharedPreferences =
                    getSharedPreferences( context );
            // A missing key and any failure both read as 0, so a stored 0 cannot be told apart
            // from no value.
            return sharedPreferences.getLong( key, 0 );
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }
}
