// Stand-in for the AWS Mobile SDK's TransferUtility: an upload copies the file in chunks, on a
// background thread, to the local S3 folder of AmazonS3Client; every event is posted to the main
// thread and given to the listener the observer has at that moment.
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazonaws.mobile.config.AWSConfiguration;
import com.amazonaws.services.s3.AmazonS3Client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class TransferUtility {
    private static final int CHUNK = 64 * 1024;
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final AmazonS3Client s3Client;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<TransferObserver> running = new CopyOnWriteArrayList<>();

    private TransferUtility(AmazonS3Client s3Client) {
        this.s3Client = s3Client;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The file is copied to the local path from AmazonS3Client.getObjectFile, not sent to S3, and
     * ids restart at 1 in each process, while the SDK keeps its transfers in a database.
     */
    public TransferObserver upload(String bucket, String key, final File file) {
        final TransferObserver observer = new TransferObserver(NEXT_ID.getAndIncrement(), file.getAbsolutePath(),
                TransferType.UPLOAD);
        final File target = s3Client.getObjectFile(bucket, key);
        running.add(observer);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    copy(observer, file, target);
                } finally {
                    running.remove(observer);
                }
            }
        }).start();
        return observer;
    }

    public void cancelAllWithType(TransferType type) {
        for (TransferObserver observer : running) {
            if (type == observer.type && observer.moveTo(TransferState.CANCELED)) {
                postState(observer, TransferState.CANCELED);
            }
        }
    }

    private void copy(TransferObserver observer, File file, File target) {
        if (!observer.moveTo(TransferState.IN_PROGRESS)) {
            return;
        }
        postState(observer, TransferState.IN_PROGRESS);
        long total = file.length();
        long current = 0;
        try {
            target.getParentFile().mkdirs();
            InputStream in = new FileInputStream(file);
            try {
                OutputStream out = new FileOutputStream(target);
                try {
                    byte[] buffer = new byte[CHUNK];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        if (observer.getState() == TransferState.CANCELED) {
                            break;
                        }
                        out.write(buffer, 0, n);
                        current += n;
                        postProgress(observer, current, total);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            if (observer.moveTo(TransferState.COMPLETED)) {
                postState(observer, TransferState.COMPLETED);
            } else {
                target.delete();
            }
        } catch (final IOException e) {
            target.delete();
            if (observer.moveTo(TransferState.FAILED)) {
                post(observer, new Event() {
                    @Override
                    void deliver(TransferListener listener, int id) {
                        listener.onError(id, e);
                    }
                });
                postState(observer, TransferState.FAILED);
            }
        }
    }

    private void postState(TransferObserver observer, final TransferState state) {
        post(observer, new Event() {
            @Override
            void deliver(TransferListener listener, int id) {
                listener.onStateChanged(id, state);
            }
        });
    }

    private void postProgress(final TransferObserver observer, final long current, final long total) {
        post(observer, new Event() {
            @Override
            void deliver(TransferListener listener, int id) {
                if (observer.getState() != TransferState.CANCELED) {
                    listener.onProgressChanged(id, current, total);
                }
            }
        });
    }

    private void post(final TransferObserver observer, final Event event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                TransferListener listener = observer.listener();
                if (listener != null) {
                    event.deliver(listener, observer.getId());
                }
            }
        });
    }

    private abstract static class Event {
        abstract void deliver(TransferListener listener, int id);
    }

    public static class Builder {
        private AmazonS3Client s3Client;

        /**
         * The context is ignored here, while the SDK's builder requires one for its transfer
         * database.
         */
        public Builder context(Context context) {
            return this;
        }

        /**
         * The configuration is ignored here, while the SDK reads its default bucket and region
         * from it.
         */
        public Builder awsConfiguration(AWSConfiguration configuration) {
            return this;
        }

        public Builder s3Client(AmazonS3Client s3Client) {
            this.s3Client = s3Client;
            return this;
        }

        public TransferUtility build() {
            if (s3Client == null) {
                throw new IllegalArgumentException("s3Client is required");
            }
            return new TransferUtility(s3Client);
        }
    }
}
