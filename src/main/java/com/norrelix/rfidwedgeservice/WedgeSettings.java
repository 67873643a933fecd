package com.norrelix.rfidwedgeservice;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen: the autostart switch, stored as "autostart_switch" in the default shared
 * preferences, where AutostartHandler reads it.
 */
public class WedgeSettings extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.wedge_settings);
    }
}
