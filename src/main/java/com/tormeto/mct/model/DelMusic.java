/*
 * Gson-mapped wrapper around an array of music strings; toString renders it as JSON through the
 * shared Gson instance.
 */
package com.tormeto.mct.model;

import com.google.gson.annotations.SerializedName;

import dev.as.core.AppUtils;

public class DelMusic {
    @SerializedName("music")
    public String[] music;

    public DelMusic(String[] music) {
        this.music = music;
    }

    @Override
    public String toString() {
        return AppUtils.GSON.toJson(this);
    }
}
