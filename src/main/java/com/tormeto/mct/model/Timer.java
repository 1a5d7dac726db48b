/*
 * Gson-mapped timer with two milestone values and an action, read from and written to snake_case
 * JSON keys.
 */
package com.tormeto.mct.model;

import com.google.gson.annotations.SerializedName;

public class Timer {
    @SerializedName("milestone_first")
    public int milestoneFirst;
    @SerializedName("milestone_second")
    public int milestoneSecond;
    @SerializedName("action")
    public int action;
}
