// Stand-in for the AWS SDK's SNS NotFoundException: the endpoint or topic named does not exist.
package com.amazonaws.services.sns.model;

import com.amazonaws.AmazonServiceException;

public class NotFoundException extends AmazonServiceException {

    public NotFoundException(String message) {
        super(message);
    }
}
