/*
 * Gson-mapped channel entry holding an array of audio timers; toString serializes it to JSON with
 * the shared Gson instance.
 */
package com.tormeto.mct.model;

import com.google.gson.annotations.SerializedName;

import dev.as.core.AppUtils;

public class Audio {
    @SerializedName("chanel")
    public int chanel;
    @SerializedName("timer")
    public TimerAudio[] timer;

    @Override
    public String toString() {
        return AppUtils.GSON.toJson(this);
    }
}
