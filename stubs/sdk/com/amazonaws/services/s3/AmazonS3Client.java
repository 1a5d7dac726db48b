// Stand-in for the AWS SDK's AmazonS3Client: S3 kept as files under one local folder, the system
// property "standin.s3.dir" (default <java.io.tmpdir>/mct-s3); object (bucket, key) is the file
// <dir>/<bucket>/<key>.
package com.amazonaws.services.s3;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.services.s3.model.DeleteObjectsRequest;

import java.io.File;

public class AmazonS3Client {

    public AmazonS3Client(AWSCredentialsProvider credentialsProvider) {
    }

    /** The local file that holds object (bucket, key); used by TransferUtility and the gateway stand-in too. */
    public File getObjectFile(String bucket, String key) {
        String dir = System.getProperty("standin.s3.dir",
                new File(System.getProperty("java.io.tmpdir"), "mct-s3").getPath());
        return new File(new File(dir, bucket), key);
    }

    public void deleteObjects(DeleteObjectsRequest request) {
        for (DeleteObjectsRequest.KeyVersion keyVersion : request.getKeys()) {
            // As in S3, deleting a missing object succeeds.
            getObjectFile(request.getBucketName(), keyVersion.getKey()).delete();
        }
    }
}
