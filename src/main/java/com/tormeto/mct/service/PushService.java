package com.tormeto.mct.service;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.tormeto.mct.ActivityMain;
import com.tormeto.mct.notify.PushManager;

/**
 * Receives the pushes sent to this install and posts them as notifications that open
 * ActivityMain. The payload, a JSON text with a "default" message, comes in the "message" field.
 */
public class PushService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        PushManager.push(this, remoteMessage.getData().get("message"), new Intent(this, ActivityMain.class));
    }
}
