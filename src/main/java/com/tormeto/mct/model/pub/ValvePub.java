/*
 * Command envelope for one Valve configuration, timestamped in epoch seconds at construction; it
 * uses the same command code as AudioPub and RelayPub.
 */
package com.tormeto.mct.model.pub;

import com.tormeto.mct.model.Valve;

public class ValvePub {
    public long time = System.currentTimeMillis() / 1000;
    public String cmd = "NH102";
    public Valve valve;

    public ValvePub(Valve valve) {
        this.valve = valve;
    }
}
