/*
 * Gson model of the inner push message, each field bound to the JSON key of the same name.
 * PushManager reads topic, namedevice, mac and audio; object, user and active are not read there.
 */
package com.tormeto.mct.notify.model;

import com.tormeto.mct.model.Sensor;
import com.google.gson.annotations.SerializedName;

import dev.as.core.AppUtils;

public class FirebaseMessage {
    @SerializedName("object")
    public String object;

    @SerializedName("topic")
    public String topic;

    @SerializedName("namedevice")
    public String namedevice;

    @SerializedName("mac")
    public String mac;

    @SerializedName("user")
    public String user;

    @SerializedName("active")
    public String active;

    @SerializedName("audio")
    public Sensor[] audio;

    @Override
    public String toString() {
        return AppUtils.GSON.toJson(this);
    }
}
