/*
 * Stand-in for the maker's reader library (com.norrelix.nurapi) and its RFID reader, which no
 * registry serves: a simulated reader, written from this app's calls. Not the real library.
 */
package com.norrelix.nurapi;

public class NurApiAndroid {

    public static String getVersion() {
        return "stand-in";
    }
}
