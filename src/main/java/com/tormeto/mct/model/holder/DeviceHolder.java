/*
 * Wraps a DeviceInfo, read from and written to the JSON key gateway rather than device.
 */
package com.tormeto.mct.model.holder;

import com.tormeto.mct.auth.model.DeviceInfo;
import com.google.gson.annotations.SerializedName;

public class DeviceHolder {
    @SerializedName("gateway")
    public DeviceInfo device;
}
