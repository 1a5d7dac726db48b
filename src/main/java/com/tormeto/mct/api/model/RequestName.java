package com.tormeto.mct.api.model;

public class RequestName {
    /**
     * Request id constant; an int, unlike the String name Catcher.getData takes.
     */
    public static final int GENERAL_REQUEST = 0;
}
