// Stand-in for the AWS SDK's SNS CreatePlatformEndpointResult: the endpoint's ARN.
package com.amazonaws.services.sns.model;

public class CreatePlatformEndpointResult {
    private final String endpointArn;

    public CreatePlatformEndpointResult(String endpointArn) {
        this.endpointArn = endpointArn;
    }

    public String getEndpointArn() {
        return endpointArn;
    }
}
