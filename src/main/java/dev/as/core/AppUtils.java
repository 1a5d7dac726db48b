package dev.as.core;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * App-wide helpers. initValues runs in every activity's onCreate and keeps the screen metrics and
 * the debug flag for the static helpers below.
 */
public class AppUtils {
    public static final Gson GSON = new Gson();

    private static boolean debugMode;
    private static float density = 1f;
    private static float screenWidth;

    public static void initValues(Activity activity) {
        debugMode = (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        density = metrics.density;
        screenWidth = metrics.widthPixels;
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Scales a size given in dp to screen pixels, for paddings and margins.
     */
    public static int dp2px(int value) {
        return (int) (value * density + 0.5f);
    }

    /**
     * Screen width in pixels, as read by the last initValues.
     */
    public static float getScreenWidth() {
        return screenWidth;
    }

    /**
     * The raw resource as UTF-8 text, or null when it cannot be read.
     */
    public static String getRawData(Context context, int rawId) {
        try {
            InputStream in = context.getResources().openRawResource(rawId);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
