/*
 * Gson-mapped channel configuration with high and low temperature values, a mode and an array of
 * two-milestone timers; the Java names tempHigh and tempLow map to the temperature_high and
 * temperature_low JSON keys.
 */
package com.tormeto.mct.model;

import com.google.gson.annotations.SerializedName;

import dev.as.core.AppUtils;

public class Valve {
    @SerializedName("chanel")
    public int chanel;
    @SerializedName("temperature_high")
    public int tempHigh;
    @SerializedName("temperature_low")
    public int tempLow;
    @SerializedName("mode")
    public int mode;
    @SerializedName("timer")
    public Timer[] timer;

    @Override
    public String toString() {
        return AppUtils.GSON.toJson(this);
    }
}
