// Stand-in for the AWS SDK's AmazonServiceException: an error answered by a (stand-in) service.
package com.amazonaws;

public class AmazonServiceException extends AmazonClientException {
    private final String errorMessage;

    public AmazonServiceException(String errorMessage) {
        super(errorMessage);
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
