/*
 * Command envelope wrapping a ValveControl under the field valve, with its epoch-second time
 * captured at construction.
 */
package com.tormeto.mct.model.pub;

import com.tormeto.mct.model.ValveControl;

public class ControlPub {
    public long time = System.currentTimeMillis() / 1000;
    public String cmd = "NH104";
    public ValveControl valve;

    public ControlPub(ValveControl valve) {
        this.valve = valve;
    }
}
