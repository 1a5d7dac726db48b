/*
 * Gson model for the outer push object, whose "default" key holds the FirebaseMessage read by
 * PushManager.
 */
package com.tormeto.mct.notify.model;

import com.google.gson.annotations.SerializedName;

import dev.as.core.AppUtils;

public class Default {
    @SerializedName("default")
    public FirebaseMessage firebaseMessage;

    @Override
    public String toString() {
        return AppUtils.GSON.toJson(this);
    }
}
