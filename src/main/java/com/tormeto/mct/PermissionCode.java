/*
 * Holds one integer code, 500, named for reading external storage.
 */
package com.tormeto.mct;

public class PermissionCode {
    public static final int READ_EXTERNAL_STORAGE = 500;
}
