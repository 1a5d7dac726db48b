/*
 * Stores and reads string values by key in the private "cache_app" preferences file. Both public
 * methods print and swallow any exception, so a failure shows up only as a value that was not
 * saved or a null read.
 */
package com.tormeto.mct.util;

import android.content.Context;
import android.content.SharedPreferences;

public class CacheUtils {
    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences( "cache_app",
                Context.MODE_PRIVATE );
    }

    public static void saveCache(Context context, String key, String value) {
        try {
            SharedPreferences sharedPreferences = getSharedPreferences( context );
            // The remove and the put are applied as two separate edits, one after the other.
            sharedPreferences.edit().remove( key ).apply();
            sharedPreferences.edit().putString( key, value ).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getCache(Context context, String key) {
        try {
            SharedPreferences sharedPreferences =
                    getSharedPreferences( context );
            // Null comes back both for a key that was never saved and after any exception.
            return sharedPreferences.getString( key, null );
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
