/*
 * Generic response envelope; only a resultCode of 1 counts as success.
 */
package com.tormeto.mct.api.model;

public class ResponseData<E>{
    public int resultCode;
    public String resultMessage;
    public E data;

    public boolean isSuccessful(){
        return resultCode == 1;
    }
}
