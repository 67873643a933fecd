/*
 * Stand-in for the maker's reader library (com.norrelix.nurapi) and its RFID reader, which no
 * registry serves: a simulated reader, written from this app's calls. Not the real library.
 */
package com.norrelix.nurapi;

/** Smart pairing, which the stand-in does not have. */
public class NurSmartPairSupport {

    public static boolean isSupported() {
        return false;
    }

    public static String getVersion() {
        return "";
    }
}
