// Stand-in for the AWS SDK's SNS GetEndpointAttributesRequest: which endpoint to read.
package com.amazonaws.services.sns.model;

public class GetEndpointAttributesRequest {
    private String endpointArn;

    public GetEndpointAttributesRequest withEndpointArn(String endpointArn) {
        this.endpointArn = endpointArn;
        return this;
    }

    public String getEndpointArn() {
        return endpointArn;
    }
}
