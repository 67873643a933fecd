/*
 * Stand-in for the maker's reader library (com.norrelix.nurapi) and its RFID reader, which no
 * registry serves: a simulated reader, written from this app's calls. Not the real library.
 */
package com.norrelix.nurapi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A simulated reader. Whoever plays the device (a test, or a run of the app that wants a reader)
 * makes it and attaches it at a device spec; nothing here is fixed.
 */
public class SimulatedReader {

    /** Attached readers by their spec string, in the order they were attached. */
    static final Map<String, SimulatedReader> sAttached = new LinkedHashMap<>();

    public final String name;
    public final String serial;
    /** The device serial; may be empty. */
    public final String altSerial;
    public final String swVersion;
    public final String bootloaderVersion;
    /** Firmware of the accessory with the barcode scanner; null when no accessory is attached. */
    public String accessoryFwVersion;
    /** EPCs of the tags in the reader's field. */
    public final List<String> tagsInField = new ArrayList<>();
    /** The barcode in front of the accessory's scanner; null when there is none. */
    public String barcode;

    public SimulatedReader(String name, String serial, String altSerial, String swVersion, String bootloaderVersion) {
        this.name = name;
        this.serial = serial;
        this.altSerial = altSerial;
        this.swVersion = swVersion;
        this.bootloaderVersion = bootloaderVersion;
    }

    /** Makes the reader reachable at the spec's address and lists it in NurDeviceListActivity. */
    public static void attach(String spec, SimulatedReader reader) {
        sAttached.put(spec, reader);
    }

    public static void detachAll() {
        sAttached.clear();
    }

    /** The reader attached at this address, or null. */
    static SimulatedReader at(String address) {
        for (Map.Entry<String, SimulatedReader> e : sAttached.entrySet()) {
            if (address != null && address.equals(new NurDeviceSpec(e.getKey()).getPart("addr"))) {
                return e.getValue();
            }
        }
        return null;
    }
}
