// Stand-in for the AWS SDK's SNS InvalidParameterException: a request parameter SNS refuses.
package com.amazonaws.services.sns.model;

import com.amazonaws.AmazonServiceException;

public class InvalidParameterException extends AmazonServiceException {

    public InvalidParameterException(String message) {
        super(message);
    }
}
