/*
 * Command envelope for one Audio entry, timestamped in epoch seconds at construction; it shares
 * its command code with RelayPub and ValvePub.
 */
package com.tormeto.mct.model.pub;

import com.tormeto.mct.model.Audio;

public class AudioPub {
    public long time = System.currentTimeMillis() / 1000;
    public String cmd = "NH102";
    public Audio audio;

    public AudioPub(Audio audio) {
        this.audio = audio;
    }
}
