/*
 * Command envelope wrapping a USB argument, timestamped in epoch seconds when constructed.
 */
package com.tormeto.mct.model.pub;

import com.tormeto.mct.model.USB;

public class USBPub {
    public long time = System.currentTimeMillis() / 1000;
    public String cmd = "NH108";
    public USB usb;

    public USBPub(USB usb) {
        this.usb = usb;
    }
}
