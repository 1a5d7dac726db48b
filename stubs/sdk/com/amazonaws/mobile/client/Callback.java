// Stand-in for the AWS Mobile SDK's Callback: the result or the error of an AWSMobileClient call.
package com.amazonaws.mobile.client;

public interface Callback<R> {
    void onResult(R result);

    void onError(Exception e);
}
