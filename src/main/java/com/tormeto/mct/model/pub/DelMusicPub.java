/*
 * Command envelope wrapping a DelMusic payload, with its epoch-second time set when the object is
 * created.
 */
package com.tormeto.mct.model.pub;

import com.tormeto.mct.model.DelMusic;

public class DelMusicPub {
    public long time = System.currentTimeMillis() / 1000;
    public String cmd = "NH107";
    public DelMusic del_music;

    public DelMusicPub(DelMusic del_music) {
        this.del_music = del_music;
    }
}
