/*
 * Stand-in for the maker's reader library (com.norrelix.nurapi) and its RFID reader, which no
 * registry serves: a simulated reader, written from this app's calls. Not the real library.
 */
package com.norrelix.nurapi;

import android.content.Context;

/** Bluetooth LE scanning; there is no radio to scan with here. */
public class BleScanner {

    public static void init(Context context) {
    }
}
