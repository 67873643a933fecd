package com.norrelix.rfidwedgeservice;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** Each test starts with Host installed, and the main screens it opened are closed after it. */
abstract class HostedTest {

    Application app;

    @Before
    public void installHost() {
        app = RuntimeEnvironment.getApplication();
        Host.install(app);
    }

    @After
    public void closeScreens() {
        Host.close();
    }
}
