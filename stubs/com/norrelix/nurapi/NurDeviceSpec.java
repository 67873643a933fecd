/*
 * Stand-in for the maker's reader library (com.norrelix.nurapi) and its RFID reader, which no
 * registry serves: a simulated reader, written from this app's calls. Not the real library.
 */
package com.norrelix.nurapi;

import java.util.HashMap;
import java.util.Map;

/**
 * A reader's device spec: key=value pairs split by ';', such as "type=INT;addr=integrated_reader".
 */
public class NurDeviceSpec {

    private final String mSpec;
    private final Map<String, String> mParts = new HashMap<>();

    public NurDeviceSpec(String spec) {
        for (String part : spec.split(";")) {
            if (part.isEmpty()) {
                continue;
            }
            int eq = part.indexOf('=');
            if (eq < 1) {
                throw new IllegalArgumentException("Not a key=value pair in device spec: " + part);
            }
            mParts.put(part.substring(0, eq), part.substring(eq + 1));
        }
        mSpec = spec;
    }

    public String getSpec() {
        return mSpec;
    }

    /** The value of a key, or null when the spec has none. */
    public String getPart(String key) {
        return mParts.get(key);
    }
}
