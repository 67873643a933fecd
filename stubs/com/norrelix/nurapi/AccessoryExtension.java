/*
 * Stand-in for the maker's reader library (com.norrelix.nurapi) and its RFID reader, which no
 * registry serves: a simulated reader, written from this app's calls. Not the real library.
 */
package com.norrelix.nurapi;

/** The accessory of a connected reader, with its barcode scanner. */
public class AccessoryExtension {

    private final NurApi mApi;

    public AccessoryExtension(NurApi api) {
        mApi = api;
    }

    /** True when the connected reader has an accessory. */
    public boolean isSupported() {
        return mApi.isConnected() && mApi.mReader.accessoryFwVersion != null;
    }

    public FwVersion getFwVersion() throws Exception {
        return new FwVersion(accessory().accessoryFwVersion);
    }

    /** Reads the barcode in front of the scanner; throws when there is none. */
    public String readBarcode() throws Exception {
        String barcode = accessory().barcode;
        if (barcode == null) {
            throw new Exception("No barcode read");
        }
        return barcode;
    }

    private SimulatedReader accessory() throws Exception {
        if (!isSupported()) {
            throw new Exception("Not supported: no accessory attached");
        }
        return mApi.mReader;
    }

    public static class FwVersion {
        private final String mVersion;

        FwVersion(String version) {
            mVersion = version;
        }

        public String getFullApplicationVersion() {
            return mVersion;
        }
    }
}
