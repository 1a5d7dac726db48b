// Stand-in for the AWS SDK's AmazonClientException: base of the errors the stand-in clients throw.
package com.amazonaws;

public class AmazonClientException extends RuntimeException {

    public AmazonClientException(String message) {
        super(message);
    }
}
