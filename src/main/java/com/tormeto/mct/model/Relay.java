/*
 * Gson-mapped channel entry with an array of simple timers; toString renders it as JSON through
 * the shared Gson instance.
 */
package com.tormeto.mct.model;

import com.google.gson.annotations.SerializedName;

import dev.as.core.AppUtils;

public class Relay {
    @SerializedName("chanel")
    public int chanel;
    @SerializedName("timer")
    public TimerSimple[] timer;

    @Override
    public String toString() {
        return AppUtils.GSON.toJson(this);
    }
}
