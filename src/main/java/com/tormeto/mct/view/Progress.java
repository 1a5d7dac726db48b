/*
 * Keeps one non-cancelable, full-width spinner overlay in a static field. open replaces any
 * current overlay and shows a new one only when the network is available. close dismisses it and
 * removes the runnable posted by setTimeout.
 */
package com.tormeto.mct.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.tormeto.mct.R;

import dev.as.core.AppUtils;

public class Progress extends Dialog {
    private static Progress instance;

    private static Handler handler;
    private static Runnable runnable;

    /**
     * The content is the view_progress_window layout, placed at full width and centred
     * horizontally.
     */
    private Progress(Context context) {
        super(context, R.style.TransparentProgressDialog);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.CENTER_HORIZONTAL;
        getWindow().setAttributes(params);

        setTitle(null);
        setCancelable(false);
        setOnCancelListener(null);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        View view = LayoutInflater.from(context).inflate(R.layout.view_progress_window, null);
        addContentView(view, layoutParams);
    }

    public static void open(Context context) {
        try {
            close();

            if (AppUtils.isNetworkAvailable(context)) {
                instance = new Progress(context);
                instance.show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Posts runnable after delay ms on the calling thread's Looper. A later call replaces the
     * stored handler and runnable, so close removes only the newest.
     */
    public static void setTimeout(Runnable runnable, long delay) {
        Progress.handler = new Handler();
        Progress.runnable = runnable;
        Progress.handler.postDelayed(Progress.runnable, delay);
    }

    /**
     * False both when open skipped the overlay and after close.
     */
    public static boolean isShow() {
        return instance != null && instance.isShowing();
    }

    public static void close() {
        try {
            if (instance != null && instance.isShowing()) {
                instance.dismiss();
            }

            Progress.instance = null;

            if (handler != null && runnable != null) {
                handler.removeCallbacks(runnable);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
