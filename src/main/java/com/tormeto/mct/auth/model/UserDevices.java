/*
 * Gson-mapped record of a device's names: its id, its display name, its status and versions, and,
 * for channels 1 to 4, a channel name plus a left and a right name. Each field's JSON key matches
 * its Java name exactly.
 */
package com.tormeto.mct.auth.model;

import com.google.gson.annotations.SerializedName;

public class UserDevices {
    @SerializedName("active")
    public String active;
    @SerializedName("available")
    public String available;
    @SerializedName("device")
    public String device;
    @SerializedName("namedevice")
    public String namedevice;
    @SerializedName("firmware")
    public String firmware;
    @SerializedName("hardware")
    public String hardware;
    /**
     * AudioCell reads only the channelNName fields, where N is 1 to 4, to title a row. The left
     * and right names are not used anywhere shown.
     */
    @SerializedName("channel1Name")
    public String channel1Name;
    @SerializedName("channel1LeftName")
    public String channel1LeftName;
    @SerializedName("channel1RightName")
    public String channel1RightName;
    @SerializedName("channel2Name")
    public String channel2Name;
    @SerializedName("channel2LeftName")
    public String channel2LeftName;
    @SerializedName("channel2RightName")
    public String channel2RightName;
    @SerializedName("channel3Name")
    public String channel3Name;
    @SerializedName("channel3LeftName")
    public String channel3LeftName;
    @SerializedName("channel3RightName")
    public String channel3RightName;
    @SerializedName("channel4Name")
    public String channel4Name;
    @SerializedName("channel4LeftName")
    public String channel4LeftName;
    @SerializedName("channel4RightName")
    public String channel4RightName;

    /**
     * The text form is just the display name, so anything that prints this object shows that name,
     * or null when none was sent.
     */
    @Override
    public String toString() {
        return namedevice;
    }

    /**
     * Same rule as DeviceInfo.isActive: only the exact string online counts as active.
     */
    public boolean isActive(){
        return active != null && active.equals("online");
    }
}
