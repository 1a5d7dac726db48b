// Stand-in for the AWS SDK's SNS CreateTopicResult: the topic's ARN.
package com.amazonaws.services.sns.model;

public class CreateTopicResult {
    private final String topicArn;

    public CreateTopicResult(String topicArn) {
        this.topicArn = topicArn;
    }

    public String getTopicArn() {
        return topicArn;
    }
}
