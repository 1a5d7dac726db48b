// Stand-in for the AWS SDK's SNS SubscribeResult: the subscription's ARN.
package com.amazonaws.services.sns.model;

public class SubscribeResult {
    private final String subscriptionArn;

    public SubscribeResult(String subscriptionArn) {
        this.subscriptionArn = subscriptionArn;
    }

    public String getSubscriptionArn() {
        return subscriptionArn;
    }
}
