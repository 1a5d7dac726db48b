/*
 * Gson-mapped payload holding a direction and an array of music strings, plus action and status
 * codes that the constructor leaves at zero; toString renders it as JSON through the shared Gson
 * instance.
 */
package com.tormeto.mct.model;

import com.google.gson.annotations.SerializedName;

import dev.as.core.AppUtils;

public class AddMusic {
    @SerializedName("direction")
    public String direction;
    @SerializedName("music")
    public String[] music;
    @SerializedName("action")
    public int action;
    @SerializedName("status")
    public int status;

    public AddMusic(String direction, String[] music) {
        this.direction = direction;
        this.music = music;
    }

    @Override
    public String toString() {
        return AppUtils.GSON.toJson(this);
    }
}
