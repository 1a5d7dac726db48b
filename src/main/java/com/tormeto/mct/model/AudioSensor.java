/*
 * Sensor reading message with a timestamp, a command string and per-channel left/right states,
 * formatted into HTML lines for display.
 */
package com.tormeto.mct.model;

public class AudioSensor {
    public long time;
    public String cmd;
    public Sensor[] audio;

    /**
     * Builds one line per sensor, so two entries give "L1: ON - R1: OFF<br/>L2: …" with bold
     * labels; a zero value shows OFF and any other value ON, and a null array yields an empty
     * string.
     */
    public String getHtmlText() {
        String t = "";
        if (audio != null) {
            for (int i=0; i<audio.length; i++) {
                int pos = i + 1;
                Sensor sensor = audio[i];
                t += "<b>L" + pos + ":</b> " + (sensor.left == 0 ? "OFF" : "ON");
                t += " - ";
                t += "<b>R" + pos + ":</b> " + (sensor.right == 0 ? "OFF" : "ON");
                if (pos < audio.length) t += "<br/>";
            }
        }
        return t;
    }
}
