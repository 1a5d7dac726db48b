/*
 * Command envelope for one Relay entry, timestamped in epoch seconds at construction; it shares
 * its command code with AudioPub and ValvePub.
 */
package com.tormeto.mct.model.pub;

import com.tormeto.mct.model.Relay;

public class RelayPub {
    public long time = System.currentTimeMillis() / 1000;
    public String cmd = "NH102";
    public Relay relay;

    public RelayPub(Relay relay) {
        this.relay = relay;
    }
}
