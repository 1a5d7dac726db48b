// Stand-in for the AWS Mobile SDK's UserState: the sign-in states AWSMobileClient reports.
package com.amazonaws.mobile.client;

public enum UserState {
    SIGNED_IN,
    SIGNED_OUT,
    SIGNED_OUT_USER_POOLS_TOKENS_INVALID,
    SIGNED_OUT_FEDERATED_TOKENS_INVALID
}
