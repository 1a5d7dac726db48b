/*
 * Gson-mapped firmware record with version, path, status and action; the constructor sets only
 * path and version, leaving status and action at zero, and toString emits JSON.
 */
package com.tormeto.mct.model;

import com.google.gson.annotations.SerializedName;

import dev.as.core.AppUtils;

public class Firmware {
    @SerializedName("version")
    public String version;
    @SerializedName("path")
    public String path;
    @SerializedName("status")
    public int status;
    @SerializedName("action")
    public int action;

    public Firmware(String path, String version) {
        this.path = path;
        this.version = version;
    }

    @Override
    public String toString() {
        return AppUtils.GSON.toJson(this);
    }
}
