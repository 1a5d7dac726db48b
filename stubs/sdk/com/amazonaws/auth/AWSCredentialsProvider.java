// Stand-in for the AWS SDK's AWSCredentialsProvider: whatever can give the current credentials.
package com.amazonaws.auth;

public interface AWSCredentialsProvider {
    AWSCredentials getCredentials();
}
