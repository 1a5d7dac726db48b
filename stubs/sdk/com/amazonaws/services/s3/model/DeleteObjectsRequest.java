// Stand-in for the AWS SDK's DeleteObjectsRequest: the keys to delete from one bucket.
package com.amazonaws.services.s3.model;

import java.util.ArrayList;
import java.util.List;

public class DeleteObjectsRequest {
    private final String bucketName;
    private List<KeyVersion> keys = new ArrayList<>();

    public DeleteObjectsRequest(String bucketName) {
        this.bucketName = bucketName;
    }

    public DeleteObjectsRequest withKeys(List<KeyVersion> keys) {
        this.keys = new ArrayList<>(keys);
        return this;
    }

    /** Quiet mode only shortens the response, which this stand-in does not give. */
    public DeleteObjectsRequest withQuiet(boolean quiet) {
        return this;
    }

    public String getBucketName() {
        return bucketName;
    }

    public List<KeyVersion> getKeys() {
        return keys;
    }

    public static class KeyVersion {
        private final String key;

        public KeyVersion(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }
}
