// Stand-in for the AWS Mobile SDK's SignUpResult: whether a new account is confirmed, and if not,
// where its confirmation was sent.
package com.amazonaws.mobile.client.results;

public class SignUpResult {
    private final boolean confirmationState;
    private final UserCodeDeliveryDetails userCodeDeliveryDetails;

    public SignUpResult(boolean confirmationState, UserCodeDeliveryDetails userCodeDeliveryDetails) {
        this.confirmationState = confirmationState;
        this.userCodeDeliveryDetails = userCodeDeliveryDetails;
    }

    public boolean getConfirmationState() {
        return confirmationState;
    }

    public UserCodeDeliveryDetails getUserCodeDeliveryDetails() {
        return userCodeDeliveryDetails;
    }
}
