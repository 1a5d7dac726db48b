/*
 * Command envelope wrapping a Firmware record, with time fixed in epoch seconds at construction,
 * so a reused instance keeps its original timestamp.
 */
package com.tormeto.mct.model.pub;

import com.tormeto.mct.model.Firmware;

public class UpdateFirmwarePub {
    public long time = System.currentTimeMillis() / 1000;
    public String cmd = "NH105";
    public Firmware firmware;

    public UpdateFirmwarePub(Firmware firmware) {
        this.firmware = firmware;
    }
}
