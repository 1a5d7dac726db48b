/*
 * Timestamped command message wrapping a single Firmware record.
 */
package com.tormeto.mct.model;

public class FirmwareUpdate {
    public long time;
    public String cmd;
    public Firmware firmware;
}
