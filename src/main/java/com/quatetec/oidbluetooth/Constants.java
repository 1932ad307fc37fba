package com.quatetec.oidbluetooth;

/**
 * The app's preference keys.
 */
public class Constants {
    // true once the first-run permission tip has been accepted
    public static final String FIRST_SAVE = "first_save";
}
