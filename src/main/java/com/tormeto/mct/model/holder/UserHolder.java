/*
 * Plain holder for an email and password pair with no behavior.
 */
package com.tormeto.mct.model.holder;

public class UserHolder {
    public String email;
    public String password;
}
