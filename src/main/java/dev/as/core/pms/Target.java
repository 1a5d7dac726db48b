/*
 * Lists permission groups the app asks for together, each with the names passed to
 * requestPermissions and a request code that onResponse matches against.
 */
package dev.as.core.pms;

import android.Manifest;

public enum Target {
    /**
     * Request codes run from 44438 to 44445, one per constant; keep them distinct, since
     * onResponse tells requests apart only by code.
     */
    MICRO(new String[]{Manifest.permission.RECORD_AUDIO}, 44438),
    PHONE(new String[]{Manifest.permission.CALL_PHONE}, 44439),
    CAMERA(new String[]{Manifest.permission.CAMERA}, 44440),
    /**
     * Entry order matters: PmsManager checks only values[0], so READ_EXTERNAL_STORAGE alone
     * decides whether STORAGE counts as granted.
     */
    STORAGE(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 44441),
    LOCATION(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 44442),
    CONTACT(new String[]{Manifest.permission.READ_CONTACTS}, 44443),
    MESSAGE(new String[]{Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS}, 44444),
    BLUETOOTH(new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN}, 44445);

    public final String[] values;
    public final int requestCode;

    Target(String[] permissions, int requestCode) {
        this.values = permissions;
        this.requestCode = requestCode;
    }
}
