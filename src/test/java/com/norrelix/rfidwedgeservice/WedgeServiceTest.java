/*
 * Tests WedgeService through the main screen and through WedgeConnector clients: starting and
 * stopping, choosing and storing a reader, command handling, reading into the keyboard broadcast,
 * and halting. Readers are SimulatedReader instances attached under a spec string, and storeSpec
 * plus a bind makes the service connect to one. Each command helper sends through a connector and
 * then runs Host.run, so the handler, its replies and any service start or stop finish before the
 * assertions.
 */
package com.norrelix.rfidwedgeservice;

import static com.norrelix.rfidwedgeservice.MainActivityTest.storeSpec;
import static com.norrelix.rfidwedgeservice.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.widget.ListView;
import android.widget.TextView;

import com.norrelix.nurapi.NurDeviceListActivity;
import com.norrelix.nurapi.SimulatedReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WedgeServiceTest extends HostedTest {

    /**
     * Count the listener's onServiceReady and onServiceDisconnected calls across one test.
     */
    private int ready;
    private int disconnected;

    private SimulatedReader attach(String spec, String... tags) {
        // The model name comes from the spec's length: "type=BLE;addr=AA:BB" has 19 characters and
        // gives "Sim-19".
        SimulatedReader reader = new SimulatedReader("Sim-" + spec.length(), "S1", "D1", "1.0", "0.9");
        // These become the EPCs an inventory returns, in this order.
        reader.tagsInField.addAll(List.of(tags));
        SimulatedReader.attach(spec, reader);
        return reader;
    }

    /** A client of its own, bound and registered. */
    private WedgeConnector connect() {
        WedgeConnector connector = new WedgeConnector(app);
        connector.registerWedgeConnectorListener(new WedgeConnector.WedgeConnectorListener() {
            public void onServiceReady() {
                ready++;
            }

            public void onServiceConnected() {
            }

            public void onServiceDisconnected() {
                disconnected++;
            }
        });
        // Binding creates the service through Host if none runs; Host.run then completes the
        // registration exchange.
        assertTrue(connector.doBindService());
        Host.run(app);
        return connector;
    }

    private String storedSpec() {
        return app.getSharedPreferences(WedgeService.getSharedPreferencesName(), Context.MODE_PRIVATE).getString("specStr", "");
    }

    private void command(WedgeConnector connector, int command) {
        assertTrue(connector.sendCommand(command));
        Host.run(app);
    }

    /**
     * Only the last broadcast is checked, and it must be the wedge action addressed to the
     * keyboard package.
     */
    private String lastKeyboardText() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals(WedgeService.ACTION_WEDGE_DATA, last.getAction());
        assertEquals(WedgeService.NUR_KEYBOARD_PACKAGE, last.getPackage());
        return last.getStringExtra(WedgeService.EXTRA_WEDGE_DATA);
    }

    @Test
    public void toggleStartsTheServiceInTheForegroundAndStopsIt() {
        MainActivity main = Host.screen().setup().get();
        main.findViewById(R.id.btn_tgl_service).performClick();
        Host.run(app);
        assertNotNull(shadowOf(WedgeService.get()).getLastForegroundNotification());
        assertTrue(MainActivity.mWedgeConnector.isBound());
        main.postStateUpdate();
        Host.run(app);
        assertEquals(main.getString(R.string.text_service_up), text(main, R.id.text_service_status));
        // A service with no stored spec and no keyboard reports both lines.
        assertEquals("No connection defined\nNUR Keyboard not installed", text(main, R.id.app_statustext));

        main.findViewById(R.id.btn_tgl_service).performClick();
        Host.run(app);
        // The second toggle stops the service; Host.run destroys it once it has stopped itself,
        // and the connector is unbound.
        assertNull(WedgeService.get());
        assertFalse(MainActivity.mWedgeConnector.isBound());
        main.postStateUpdate();
        Host.run(app);
        assertEquals(main.getString(R.string.text_service_down), text(main, R.id.text_service_status));
    }

    @Test
    public void chosenReaderIsSavedAndConnected() {
        MainActivityTest.installKeyboard(app);
        attach("type=BLE;addr=AA:BB");
        MainActivity main = Host.screen().setup().get();
        main.findViewById(R.id.btn_tgl_service).performClick();
        Host.run(app);

        main.findViewById(R.id.btn_connection).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // The request code the connection button starts the device list with.
        assertEquals(32778, request.requestCode);
        NurDeviceListActivity list = Robolectric.buildActivity(NurDeviceListActivity.class, request.intent).setup().get();
        ListView rows = (ListView) shadowOf(list).getContentView();
        // Picking the first row sets the list's result, which is then fed back to the main screen
        // as Android would deliver it.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        shadowOf(main).receiveResult(request.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        Host.run(app);

        assertEquals("type=BLE;addr=AA:BB", storedSpec());
        main.postStateUpdate();
        Host.run(app);
        // A connected reader is shown with its transport details, in green.
        assertEquals("Reader BLE at AA:BB, connected\n", text(main, R.id.app_statustext));
        assertEquals(Color.GREEN, ((TextView) main.findViewById(R.id.app_statustext)).getCurrentTextColor());
    }

    @Test
    public void norrelixDeviceDefaultsToItsIntegratedReaderAndKeepsAChosenOne() {
        Host.screen().setup();
        // On another manufacturer, opening the screen stores no spec.
        assertEquals("", storedSpec());

        ShadowBuild.setManufacturer("Norrelix");
        Host.screen().setup();
        // With the manufacturer that isNorrelixDevice matches, the integrated reader's spec is
        // stored when none was.
        assertEquals("type=INT;addr=integrated_reader", storedSpec());

        storeSpec(app, "type=BLE;addr=AA:BB");
        Host.screen().setup();
        // A spec that is already stored is kept.
        assertEquals("type=BLE;addr=AA:BB", storedSpec());
    }

    @Test
    public void connectorRegistersFollowsTheStatusAndShowsResults() {
        attach("type=BLE;addr=AA:BB");
        storeSpec(app, "type=BLE;addr=AA:BB");
        WedgeConnector connector = connect();
        assertEquals(1, ready);
        assertEquals(WedgeConnector.DEVICE_CONNECTED, connector.getWedgeConnectionStatus());

        // The service's process dies; Android keeps the binding and connects it again.
        ServiceConnection binding = shadowOf(app).getBoundServiceConnections().get(0);
        // Simulates the process dying: destroy the service, tell the binding it disconnected, then
        // reconnect it to a new service's binder, whose onCreate connects the stored reader again.
        ComponentName name = new ComponentName(app, WedgeService.class);
        Host.sService.destroy();
        Host.sService = null;
        binding.onServiceDisconnected(name);
        binding.onServiceConnected(name, Host.service(new Intent()).get().onBind(null));
        Host.run(app);

        command(connector, WedgeConnector.MSG_PERFORM_BARCODE);
        // This reader has no accessory, so a barcode-only request replies arg2 1, which appears as
        // this toast.
        assertEquals("Command not supported by the reader", ShadowToast.getTextOfLatestToast());
        assertFalse(connector.getWedgeStatus());

        command(connector, WedgeConnector.MSG_DISCONNECT_DEVICE);
        assertEquals(WedgeConnector.DEVICE_DISCONNECTED, connector.getWedgeConnectionStatus());
        command(connector, WedgeConnector.MSG_PERFORM_RFID);
        // While disconnected, the request reads nothing and replies arg2 -1.
        assertEquals("Operation failed", ShadowToast.getTextOfLatestToast());

        command(connector, WedgeConnector.MSG_CONNECT_DEVICE);
        assertEquals(WedgeConnector.DEVICE_CONNECTED, connector.getWedgeConnectionStatus());

        command(connector, WedgeConnector.MSG_KILL_SELF);
        // One disconnect comes from the simulated process death and one from MSG_KILL_SELF.
        assertEquals(2, disconnected);
        assertFalse(connector.isBound());
        // The connector unbinds the same ServiceConnection that Android kept across the restart.
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(binding));
        assertNull(WedgeService.get());
    }

    @Test
    public void reloadSettingsConnectsToANewlyStoredReader() {
        attach("type=BLE;addr=AA:BB");
        attach("type=USB;addr=usb0");
        storeSpec(app, "type=BLE;addr=AA:BB");
        WedgeConnector connector = connect();

        storeSpec(app, "type=USB;addr=usb0");
        command(connector, WedgeConnector.MSG_RELOAD_SETTINGS);
        // Reload connects because the stored spec differs from the one in use.
        assertEquals("Reader USB at usb0, connected", WedgeService.mAcTr.getDetails());
    }

    @Test
    public void operationsHandWhatWasReadToTheKeyboard() {
        SimulatedReader reader = attach("type=BLE;addr=AA:BB", "E2001", "E2002");
        storeSpec(app, "type=BLE;addr=AA:BB");
        WedgeConnector connector = connect();

        command(connector, WedgeConnector.MSG_PERFORM_RFID);
        assertEquals("E2001\nE2002\n", lastKeyboardText());

        // With these set, barcode requests are expected to succeed.
        reader.accessoryFwVersion = "2.0";
        reader.barcode = "4006381333931";
        command(connector, WedgeConnector.MSG_PERFORM_BARCODE);
        assertEquals("4006381333931\n", lastKeyboardText());
        command(connector, WedgeConnector.MSG_PERFORM_BOTH);
        // BOTH appends the tags first, then the barcode.
        assertEquals("E2001\nE2002\n4006381333931\n", lastKeyboardText());
        // No failure toast was shown for any of the three operations.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void wedgeIsHaltedWhileTheMainScreenIsInFront() {
        attach("type=BLE;addr=AA:BB", "E2001");
        storeSpec(app, "type=BLE;addr=AA:BB");
        ActivityController<MainActivity> main = Host.screen().setup();
        main.get().findViewById(R.id.btn_tgl_service).performClick();
        Host.run(app);
        // Pausing and resuming the main screen halts the wedge while the screen is in front.
        main.pause().resume();
        WedgeConnector connector = connect();

        command(connector, WedgeConnector.MSG_PERFORM_RFID);
        // While halted, nothing is read and nothing is broadcast.
        assertEquals("Operation failed", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        // Once the screen is stopped, the wedge reads again.
        main.pause().stop();
        command(connector, WedgeConnector.MSG_PERFORM_RFID);
        assertEquals("E2001\n", lastKeyboardText());
    }
}
