/*
 * Fetches the current FCM token and registers it with Amazon SNS through FirebaseUtils, using
 * credentials from AWSMobileClient. IntentService handles each intent on its worker thread. Any
 * exception is caught and logged only in debug mode, so outside debug mode a failed registration
 * leaves no trace.
 */
package com.tormeto.mct.service;

import android.app.IntentService;
import android.content.Intent;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.tormeto.mct.util.FirebaseUtils;
import com.google.firebase.iid.FirebaseInstanceId;

import dev.as.core.AppUtils;
import dev.as.core.LogUtils;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentServ";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // getToken returns null when no token has been generated yet, and that null is passed
            // on to registration unchanged.
            String token = FirebaseInstanceId.getInstance().getToken();
            if (AppUtils.isDebugMode())
                LogUtils.error(TAG, "FCM device token=" + token);
            FirebaseUtils.registerWithSNS(this,new AmazonSNSClient(AWSMobileClient.getInstance().getCredentials()),token);
        } catch (Exception e) {
            if (AppUtils.isDebugMode())
                LogUtils.error(TAG, "Failed to complete token refresh=" + e);
        }
    }
}
