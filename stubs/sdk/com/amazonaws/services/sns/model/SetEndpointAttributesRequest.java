// Stand-in for the AWS SDK's SNS SetEndpointAttributesRequest: attributes to merge into an endpoint.
package com.amazonaws.services.sns.model;

import java.util.HashMap;
import java.util.Map;

public class SetEndpointAttributesRequest {
    private String endpointArn;
    private Map<String, String> attributes = new HashMap<>();

    public SetEndpointAttributesRequest withEndpointArn(String endpointArn) {
        this.endpointArn = endpointArn;
        return this;
    }

    public SetEndpointAttributesRequest withAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
        return this;
    }

    public String getEndpointArn() {
        return endpointArn;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }
}
