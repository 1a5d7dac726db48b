package com.tormeto.mct.api.model;

public class RequestName {
    /**
     * Request id constant: the id of the "general request" definition in res/raw/data_api.json.
     */
    public static final int GENERAL_REQUEST = 0;
}
