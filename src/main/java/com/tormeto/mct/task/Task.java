/*
 * Runs background work on one shared thread pool and delivers each result to the main thread
 * through a Handler on the main looper.
 */
package com.tormeto.mct.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Task {
    /**
     * The cached pool creates threads as needed and reuses idle ones, so several submitted actions
     * can run at the same time.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    /**
     * Runs onRunning on a worker thread, then hands its result to onResponse on the main thread.
     */
    @SuppressWarnings("unchecked")
    public static void submit(final Action action) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // The result is held in a final local so the main-thread Runnable can read it;
                // onResponse is therefore never called on the pool thread.
                final Object result = action.onRunning();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        action.onResponse(result);
                    }
                });
            }
        });
    }
}
