/*
 * Holds two string key constants, "data" and "more", shared across the app.
 */
package com.tormeto.mct;

public class ExtraCode {
    public static final String DATA = "data";
    public static final String MORE = "more";
}
