/*
 * Static builders for per-chip topic strings: the prefix, then the chip id, then a fixed suffix.
 */
package com.tormeto.mct.auth.model;

public class Topics {
    /**
     * These fields are public and not final, so changing one alters every topic built afterwards.
     */
    public static String prefixTopic = "nh/iotc/";
    public static String firmwareExtentsTopic = "/push/device/firmware/";
    public static String musicExtentsTopic = "/push/device/music/";
    public static String usbExtentsTopic = "/push/device/usb/";

    public static String subTopicUpdate(String chip) {
        return prefixTopic + chip + firmwareExtentsTopic;
    }

    public static String subTopicMusic(String chip) {
        return prefixTopic + chip + musicExtentsTopic;
    }

    public static String subTopicUSB(String chip) {
        return prefixTopic + chip + usbExtentsTopic;
    }

    /**
     * Gives the same string as DeviceInfo.pubTopicData when chip is the device mac.
     */
    public static String pubTopicData(String chip) {
        return prefixTopic + chip + "/pull/";
    }
}
