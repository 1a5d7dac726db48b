/*
 * Keeps at most one determinate horizontal progress dialog in a static field, with static helpers
 * to change its message, maximum, primary and secondary progress. open first closes the previous
 * dialog, then shows a new one only when the network is available. Each helper does nothing unless
 * that dialog exists and is showing; in that case the getters return 0 or false. setTimeout posts
 * a delayed task and starts a background thread that keeps cycling the secondary bar. close
 * dismisses the dialog, removes the task and interrupts the thread.
 */
package com.tormeto.mct.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.WindowManager;

import com.tormeto.mct.R;

import dev.as.core.AppUtils;

public class HorizontalProgress extends ProgressDialog {
    /**
     * The dialog being shown. It is null after close, or when open skipped it because the network
     * was unavailable.
     */
    private static HorizontalProgress instance;
    /**
     * Thread started by setTimeout; close interrupts it and clears this field.
     */
    private static Thread thread;

    private static Handler handler;
    private static Runnable runnable;

    /**
     * Sets up a horizontal bar at start out of max with an empty secondary bar. It is not
     * cancelable, so close is the way to remove it.
     */
    private HorizontalProgress(Context context, String msg, int start, int max) {
        super(context, R.style.HorizontalProgressDialog);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.CENTER_HORIZONTAL;
        getWindow().setAttributes(params);

        setTitle(null);
        setMessage(msg);

        setIndeterminate(false);
        setProgressStyle(STYLE_HORIZONTAL);
        setProgress(start);
        setSecondaryProgress(0);
        setMax(max);

        setCancelable(false);
        setOnCancelListener(null);
    }

    public static HorizontalProgress getInstance() {
        return instance;
    }

    public static void open(Context context, String msg, int start, int max) {
        try {
            // Closing first means a second open replaces the first dialog, cancels any pending
            // timeout and stops the cycling thread.
            close();

            if (AppUtils.isNetworkAvailable(context)) {
                instance = new HorizontalProgress(context, msg, start, max);
                instance.show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Call after open, because the cycling thread exits at once when no dialog exists. new
     * Handler() binds to the calling thread's Looper, so call this on a thread that has one, such
     * as the main thread. Only the newest handler, runnable and thread are kept, so close can
     * remove only the most recent ones.
     */
    public static void setTimeout(Runnable runnable, long delay) {
        HorizontalProgress.handler = new Handler();
        HorizontalProgress.runnable = runnable;
        HorizontalProgress.handler.postDelayed(HorizontalProgress.runnable, delay);

        // Cycles the secondary progress while the dialog exists
        HorizontalProgress.thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each step adds 10 to the secondary bar and sleeps 2000 ms; once the bar
                    // reaches the maximum it resets to 0 without sleeping. With max 100 it climbs
                    // 10, 20, … 100 over ten steps (about 20 s), then restarts from 0. The loop
                    // ends when close clears instance or interrupts a sleep.
                    while (HorizontalProgress.instance != null) {
                        if (HorizontalProgress.getCurrentSecondaryProgress() < HorizontalProgress.getMaxProgress()) {
                            HorizontalProgress.incrementSecondaryProgress(10);
                            Thread.sleep(2000);
                        } else {
                            HorizontalProgress.setCurrentSecondaryProgress(0);
                        }
                    }
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        });
        HorizontalProgress.thread.start();
    }

    /**
     * Switches between an animated bar with no value and the determinate bar.
     */
    public static void setFade(boolean indeterminate) {
        try {
            if (instance != null && instance.isShowing()) {
                instance.setIndeterminate(indeterminate);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static boolean isSetFade() {
        try {
            if (instance != null && instance.isShowing()) {
                return instance.isIndeterminate();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public static void setMsgProgress(String msg) {
        try {
            if (instance != null && instance.isShowing()) {
                instance.setMessage(msg);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void setMaxProgress(int max) {
        try {
            if (instance != null && instance.isShowing()) {
                instance.setMax(max);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static int getMaxProgress() {
        try {
            if (instance != null && instance.isShowing()) {
                return instance.getMax();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    public static void incrementProgress(int inc) {
        try {
            if (instance != null && instance.isShowing()) {
                instance.incrementProgressBy(inc);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void incrementSecondaryProgress(int inc) {
        try {
            if (instance != null && instance.isShowing()) {
                instance.incrementSecondaryProgressBy(inc);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void setCurrentProgress(int progress) {
        try {
            if (instance != null && instance.isShowing()) {
                instance.setProgress(progress);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void setCurrentSecondaryProgress(int progress) {
        try {
            if (instance != null && instance.isShowing()) {
                instance.setSecondaryProgress(progress);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static int getCurrentProgress() {
        try {
            if (instance != null && instance.isShowing()) {
                return instance.getProgress();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    public static int getCurrentSecondaryProgress() {
        try {
            if (instance != null && instance.isShowing()) {
                return instance.getSecondaryProgress();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    /**
     * Clearing instance ends the cycling loop at its next check, and the interrupt wakes it if it
     * is sleeping. Both happen even when the dialog was already hidden.
     */
    public static void close() {
        try {
            if (instance != null && instance.isShowing()) {
                instance.dismiss();
            }

            HorizontalProgress.instance = null;

            if (handler != null && runnable != null) {
                handler.removeCallbacks(runnable);
                handler = null;
                runnable = null;
            }

            if (thread != null) {
                thread.interrupt();
                thread = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
