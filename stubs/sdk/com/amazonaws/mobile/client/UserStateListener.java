// Stand-in for the AWS Mobile SDK's UserStateListener: told when AWSMobileClient signs in or out.
package com.amazonaws.mobile.client;

public interface UserStateListener {
    void onUserStateChanged(UserStateDetails details);
}
