/*
 * Tests the autostart path: the settings switch stores its boolean in the default shared
 * preferences, and with it on, a boot broadcast or opening the main screen starts the service in
 * the foreground. Host.run delivers the service starts that Android would perform.
 */
package com.norrelix.rfidwedgeservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AutostartTest extends HostedTest {

    @Test
    public void settingsSwitchStoresAutostart() {
        MainActivity main = Host.screen().setup().get();
        main.findViewById(R.id.btn_service_settings).performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(WedgeSettings.class.getName(), settings.getComponent().getClassName());
        WedgeSettings screen = Robolectric.buildActivity(WedgeSettings.class, settings).setup().get();
        ((SwitchPreference) screen.findPreference("autostart_switch")).setChecked(true);
        // Checking the switch writes through to the default preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("autostart_switch", false));
    }

    @Test
    public void bootStartsTheServiceOnlyWithAutostartOn() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Lets the boot receiver run before Host.run looks for started services.
        ShadowLooper.idleMainLooper();
        Host.run(app);
        // The switch is off by default, so no service was created.
        assertNull(WedgeService.get());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("autostart_switch", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        Host.run(app);
        // A foreground notification shows that onStartCommand ran, not only onCreate.
        assertNotNull(shadowOf(WedgeService.get()).getLastForegroundNotification());
    }

    @Test
    public void mainScreenStartsAndBindsTheServiceWithAutostartOn() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("autostart_switch", true).commit();
        Host.screen().setup();
        Host.run(app);
        assertNotNull(shadowOf(WedgeService.get()).getLastForegroundNotification());
        // The screen binds the service as well as starting it.
        assertTrue(MainActivity.mWedgeConnector.isBound());
    }
}
