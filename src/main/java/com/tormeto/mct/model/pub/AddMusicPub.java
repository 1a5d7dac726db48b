/*
 * Command envelope wrapping an AddMusic payload, stamped at construction with the current Unix
 * time in seconds and a fixed command code.
 */
package com.tormeto.mct.model.pub;

import com.tormeto.mct.model.AddMusic;

public class AddMusicPub {
    public long time = System.currentTimeMillis() / 1000;
    public String cmd = "NH106";
    public AddMusic add_music;

    public AddMusicPub(AddMusic add_music) {
        this.add_music = add_music;
    }
}
