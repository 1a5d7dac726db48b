/*
 * Gson-mapped wrapper around a single argument string, serialized to JSON by toString via the
 * shared Gson instance.
 */
package com.tormeto.mct.model;

import com.google.gson.annotations.SerializedName;

import dev.as.core.AppUtils;

public class USB {
    @SerializedName("arg")
    public String arg;

    public USB(String arg) {
        this.arg = arg;
    }

    @Override
    public String toString() {
        return AppUtils.GSON.toJson(this);
    }
}
