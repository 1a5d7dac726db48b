/*
 * Gson-mapped timer entry holding only a milestone and an action.
 */
package com.tormeto.mct.model;

import com.google.gson.annotations.SerializedName;

public class TimerSimple {
    @SerializedName("milestone")
    public int milestone;
    @SerializedName("action")
    public int action;
}
