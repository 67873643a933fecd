/*
 * Stand-in for the maker's reader library (com.norrelix.nurapi) and its RFID reader, which no
 * registry serves: a simulated reader, written from this app's calls. Not the real library.
 */
package com.norrelix.nurapi;

/** The link from a NurApi to the reader at the address that a device spec names. */
public class NurReaderTransport {

    private final NurApi mApi;
    private final NurDeviceSpec mSpec;

    public NurReaderTransport(NurApi api, NurDeviceSpec spec) {
        mApi = api;
        mSpec = spec;
    }

    /** Connects to the reader attached at the spec's address; with none there, stays disconnected. */
    public boolean connect() {
        mApi.mReader = SimulatedReader.at(mSpec.getPart("addr"));
        return mApi.isConnected();
    }

    public void disconnect() {
        mApi.mReader = null;
    }

    public String getDetails() {
        return "Reader " + mSpec.getPart("type") + " at " + mSpec.getPart("addr")
                + (mApi.isConnected() ? ", connected" : ", disconnected");
    }
}
