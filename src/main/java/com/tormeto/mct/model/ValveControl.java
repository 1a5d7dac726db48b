/*
 * Plain holder of channel, action and mode integers, wrapped by ControlPub.
 */
package com.tormeto.mct.model;

public class ValveControl {
    public int chanel;
    public int action;
    public int mode;
}
