/*
 * Stand-in for the maker's reader library (com.norrelix.nurapi) and its RFID reader, which no
 * registry serves: a simulated reader, written from this app's calls. Not the real library.
 */
package com.norrelix.nurapi;

import java.util.ArrayList;
import java.util.List;

/**
 * The reader API. A NurReaderTransport connects it to a reader; until then every reader query
 * throws.
 */
public class NurApi {

    /** The connected reader, or null. */
    SimulatedReader mReader;

    public String getFileVersion() {
        return "stand-in";
    }

    public boolean isConnected() {
        return mReader != null;
    }

    public NurRespReaderInfo getReaderInfo() throws Exception {
        SimulatedReader r = connectedReader();
        return new NurRespReaderInfo(r.name, r.serial, r.altSerial, r.swVersion);
    }

    public Versions getVersions() throws Exception {
        Versions v = new Versions();
        v.secondaryVersion = connectedReader().bootloaderVersion;
        return v;
    }

    /** Inventory: the EPCs of the tags in the reader's field. */
    public List<String> inventory() throws Exception {
        return new ArrayList<>(connectedReader().tagsInField);
    }

    SimulatedReader connectedReader() throws Exception {
        if (mReader == null) {
            throw new Exception("No reader connected");
        }
        return mReader;
    }

    /** Reader versions; the secondary one is the bootloader's. */
    public static class Versions {
        public String secondaryVersion;
    }
}
