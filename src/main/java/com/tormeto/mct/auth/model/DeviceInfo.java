/*
 * Device state decoded from JSON, plus builders for topic strings. Each topic is nh/iotc/, then
 * the mac, then a fixed suffix.
 */
package com.tormeto.mct.auth.model;

public class DeviceInfo {
    public String mac;
    public String ip;
    public String hardware;
    public String firmware;
    public String[] music;
    public String status;
    public String available;
    public String active;

    /**
     * Falls back to status only when active is unset, so an explicit active value always wins.
     */
    public void checkStatus() {
        if (active == null) active = status;
    }

    /**
     * Only the exact, case-sensitive value online counts as active.
     */
    public boolean isActive() {
        return active != null && active.equals("online");
    }

    public String subDeviceInfo() {
        return "nh/iotc/" + mac + "/info/";
    }

    public String subTopicAudioStatus() {
        return "nh/iotc/" + mac + "/push/audio/sensors/";
    }

    public String subTopicSensorsStatus() {
        return "nh/iotc/" + mac + "/push/device/sensors/";
    }

    public String subTopicAudioSetting() {
        return "nh/iotc/" + mac + "/push/audio/settings/";
    }

    public String subTopicSensorsSetting() {
        return "nh/iotc/" + mac + "/push/device/settings/";
    }

    /**
     * The channel number is inserted as given; for example, 2 gives
     * nh/iotc/<mac>/push/valve/control/2/.
     */
    public String subTopicValveControl(int chanel) {
        return "nh/iotc/" + mac + "/push/valve/control/" + chanel + "/";
    }

    public String pubTopicData() {
        return "nh/iotc/" + mac + "/pull/";
    }
}
