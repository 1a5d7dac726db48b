// Stand-in for the AWS Mobile SDK's SignInState: the step a sign-in reached.
package com.amazonaws.mobile.client.results;

public enum SignInState {
    SMS_MFA,
    NEW_PASSWORD_REQUIRED,
    DONE
}
