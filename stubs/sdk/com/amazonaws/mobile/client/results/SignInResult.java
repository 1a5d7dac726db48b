// Stand-in for the AWS Mobile SDK's SignInResult: the outcome of AWSMobileClient.signIn.
package com.amazonaws.mobile.client.results;

public class SignInResult {
    private final SignInState signInState;

    public SignInResult(SignInState signInState) {
        this.signInState = signInState;
    }

    public SignInState getSignInState() {
        return signInState;
    }
}
