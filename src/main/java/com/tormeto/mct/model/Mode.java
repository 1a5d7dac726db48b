/*
 * Plain holder of channel, action and mode integers with no behavior.
 */
package com.tormeto.mct.model;

public class Mode {
    public int chanel;
    public int action;
    public int mode;
}
