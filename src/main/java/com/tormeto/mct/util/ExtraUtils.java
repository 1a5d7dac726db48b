/*
 * Holds shared string keys for mode, relay, audio, valve and channel values.
 */
package com.tormeto.mct.util;

public class ExtraUtils {
    public static final String MODE = "mode";
    public static final String RELAY = "relay";
    public static final String AUDIO = "audio";
    public static final String VALVE = "valve";
    public static final String CHANNEL = "channel";

}
