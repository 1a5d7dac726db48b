/*
 * Gson-mapped audio timer entry with song, volume, milestone and action.
 */
package com.tormeto.mct.model;

import com.google.gson.annotations.SerializedName;

public class TimerAudio {
    @SerializedName("song")
    public String song;
    @SerializedName("volume")
    public int volume;
    @SerializedName("milestone")
    public int milestone;
    @SerializedName("action")
    public int action;

    /**
     * Builds a new instance by copying the four fields instead of calling super.clone, so both
     * copies share the same song string reference.
     */
    @Override
    public TimerAudio clone() {
        TimerAudio timer = new TimerAudio();
        timer.song = song;
        timer.volume = volume;
        timer.milestone = milestone;
        timer.action = action;
        return timer;
    }
}
