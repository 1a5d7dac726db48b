package com.tormeto.mct.service;

import android.app.IntentService;
import android.content.Intent;

import com.tormeto.mct.util.FirebaseUtils;

/**
 * Drops this install's push registration on the IntentService worker thread: the stored endpoint
 * and the push token.
 */
public class UnRegistrationIntentService extends IntentService {

    private static final String TAG = "UnRegIntentServ";

    public UnRegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        FirebaseUtils.clear(this);
    }
}
