/*
 * Timestamped command message wrapping an AddMusic payload under the field add_music.
 */
package com.tormeto.mct.model;

public class MusicAdd {
    public long time;
    public String cmd;
    public AddMusic add_music;
}
