/*
 * Gson-mapped pair of hardware and firmware strings with no behavior of its own.
 */
package com.tormeto.mct.model;

import com.google.gson.annotations.SerializedName;

public class FirmwareTable {
    @SerializedName("hardware")
    public String hardware;
    @SerializedName("firmware")
    public String firmware;
}
