/*
 * Plain holder pairing a returned data object with a message.
 */
package com.tormeto.mct.api.model;

public class ResponseHolder {
    public Object data;
    public String message;
}
