/*
 * Turns per-channel sensor arrays into HTML lines for display. The environment text walks the
 * temperature array and reads humidity and valve at the same index. The relay text looks up each
 * channel's display name through NameUtils.
 */
package com.tormeto.mct.model;

import android.content.Context;

import com.tormeto.mct.util.NameUtils;

public class GroupSensor {
    public int[] temperature;
    public int[] humidity;
    public int[] valve;
    public int[] relay;

    /**
     * Each line reads like "Channel 1: 21°C - 40%RH - V: ON" with a bold label. A null array, or a
     * humidity or valve array shorter than temperature, throws inside the try block. The exception
     * is printed and the lines built so far are returned.
     */
    public String getEnvironmentHtmlText() {
        String t = "";
        try {
            for (int i=0; i<temperature.length; i++) {
                int pos = i + 1;
                t += "<b>Channel " + pos + ":</b> " + temperature[i] + "°C";
                t += " - ";
                t += humidity[i] + "%RH";
                t += " - ";
                t += "V: " + (valve[i] == 0 ? "OFF" : "ON");
                if (pos < temperature.length) t += "<br/>";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return t;
    }

    public String getRelayHtmlText(Context context) {
        String t = "";
        try {
            for (int i=0; i<relay.length; i++) {
                int pos = i + 1;
                String key = "relay_" + pos;
                String name = NameUtils.getName(context, key);
                // A name equal to the key counts as no custom name, so relay_2 falls back to
                // "Channel 2"; a zero relay value shows OFF and any other value ON.
                if (name.equals(key)) name = "Channel " + pos;
                t += "<b>" + name + ":</b> " + (relay[i] == 0 ? "OFF" : "ON");
                if (pos < relay.length) t += "<br/>";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return t;
    }
}
