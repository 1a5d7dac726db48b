// Stand-in for the AWS Mobile SDK's UserStateDetails: a sign-in state.
package com.amazonaws.mobile.client;

public class UserStateDetails {
    private final UserState userState;

    public UserStateDetails(UserState userState) {
        this.userState = userState;
    }

    public UserState getUserState() {
        return userState;
    }

    @Override
    public String toString() {
        return "UserStateDetails{userState=" + userState + "}";
    }
}
