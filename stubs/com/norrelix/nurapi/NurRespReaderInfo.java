/*
 * Stand-in for the maker's reader library (com.norrelix.nurapi) and its RFID reader, which no
 * registry serves: a simulated reader, written from this app's calls. Not the real library.
 */
package com.norrelix.nurapi;

/** What a connected reader tells of itself. */
public class NurRespReaderInfo {

    public final String name;
    public final String serial;
    public final String altSerial;
    public final String swVersion;

    NurRespReaderInfo(String name, String serial, String altSerial, String swVersion) {
        this.name = name;
        this.serial = serial;
        this.altSerial = altSerial;
        this.swVersion = swVersion;
    }
}
