/*
 * Persists a single UserInfo as JSON under one key in the private "user_manager" preferences.
 * saveUser overwrites that entry, clear removes it, and getUser parses it back. Each method prints
 * and swallows any exception.
 */
package com.tormeto.mct.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.tormeto.mct.model.UserInfo;

import dev.as.core.AppUtils;

public class UserUtils {
    private static final String KEY_STORE = "user_manager";
    private static final String KEY_USER = "user";

    public static void saveUser(Context context, UserInfo userInfo) {
        try {
            final SharedPreferences sharedPreferences = context.getSharedPreferences( KEY_STORE,
                    Context.MODE_PRIVATE );
            // Gson turns a null userInfo into the text "null", and getUser parses that text back
            // to null.
            final String s = AppUtils.GSON.toJson( userInfo );
            sharedPreferences.edit().putString( KEY_USER, s ).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void clear(Context context) {
        try {
            final SharedPreferences sharedPreferences = context.getSharedPreferences( KEY_STORE,
                    Context.MODE_PRIVATE );
            sharedPreferences.edit().remove( KEY_USER ).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static UserInfo getUser(Context context) {
        try {
            final SharedPreferences sharedPreferences = context.getSharedPreferences( KEY_STORE,
                    Context.MODE_PRIVATE );
            final String s = sharedPreferences.getString( KEY_USER, null );
            // Null is returned when nothing was saved, after clear, or when reading or parsing
            // throws.
            if (s != null) {
                return AppUtils.GSON.fromJson( s, UserInfo.class );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
