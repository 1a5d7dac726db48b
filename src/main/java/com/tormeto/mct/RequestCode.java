/*
 * Holds eight integer request codes, all with different values, so each code maps back to exactly
 * one name.
 */
package com.tormeto.mct;

public class RequestCode {
    public static final int LOGIN = 100;
    public static final int UPDATE = 111;
    public static final int AUDIO = 123;
    public static final int RELAY = 126;
    public static final int VALVE = 143;
    public static final int SCANNER = 130;
    public static final int UPLOAD = 155;
    public static final int INFO = 196;
}
