/*
 * Plain holder for a single email string with no behavior.
 */
package com.tormeto.mct.model;

public class UserInfo {
    public String email;
}
