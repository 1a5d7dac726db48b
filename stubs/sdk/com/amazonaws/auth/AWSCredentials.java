// Stand-in for the AWS SDK's AWSCredentials: the key pair the sign-in stand-in hands out.
package com.amazonaws.auth;

public interface AWSCredentials {
    String getAWSAccessKeyId();

    String getAWSSecretKey();
}
