/*
 * Gson-mapped left, right and action integers for one channel; AudioSensor shows left and right as
 * OFF when zero and ON otherwise.
 */
package com.tormeto.mct.model;

import com.google.gson.annotations.SerializedName;

import dev.as.core.AppUtils;

public class Sensor {
    @SerializedName("left")
    public int left;
    @SerializedName("right")
    public int right;
    @SerializedName("action")
    public int action;

    @Override
    public String toString() {
        return AppUtils.GSON.toJson(this);
    }
}
