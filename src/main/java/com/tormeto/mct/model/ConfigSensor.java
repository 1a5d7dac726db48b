/*
 * Timestamped command message carrying a GroupSensor with temperature, humidity, valve and relay
 * arrays.
 */
package com.tormeto.mct.model;

public class ConfigSensor {
    public long time;
    public String cmd;
    public GroupSensor sensors;
}
