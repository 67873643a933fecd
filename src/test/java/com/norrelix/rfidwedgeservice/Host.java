package com.norrelix.rfidwedgeservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IInterface;

import com.norrelix.nurapi.SimulatedReader;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays Android's part for WedgeService under Robolectric: creates the service when the app starts
 * it (or binds to it while it does not run), hands its binder to bindService, and destroys it once
 * it has stopped itself.
 */
class Host {

    static ServiceController<WedgeService> sService;
    private static final List<ActivityController<MainActivity>> sScreens = new ArrayList<>();

    /** A main screen that close() destroys at the end of the test. */
    static ActivityController<MainActivity> screen() {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class);
        sScreens.add(screen);
        return screen;
    }

    /** Destroys the screens left open, whose timers would otherwise post into the next test. */
    static void close() {
        for (ActivityController<MainActivity> screen : sScreens) {
            if (!screen.get().isDestroyed()) {
                screen.destroy();
            }
        }
        sScreens.clear();
    }

    /** Starts with no service, no reader and the wedge not halted. */
    static void install(Application app) {
        if (sService != null) {
            sService.destroy();
            sService = null;
        }
        SimulatedReader.detachAll();
        WedgeService.haltWedgeService(false);
        // As on Android, unbindService does not call onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WedgeService.class), new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return service(new Intent()).get().onBind(null).queryLocalInterface(descriptor);
            }
        });
    }

    /** The running service, created with this intent when there is none. */
    static ServiceController<WedgeService> service(Intent intent) {
        if (sService == null) {
            // Set before create(), which runs the main looper, where the next bind may ask again.
            sService = Robolectric.buildService(WedgeService.class, intent);
            sService.create();
        }
        return sService;
    }

    /** Runs what waits on the main looper, starting and stopping the service as the app asks. */
    static void run(Application app) {
        for (int round = 1; round <= 2; round++) {
            Intent start;
            while ((start = shadowOf(app).getNextStartedService()) != null) {
                if (start.getComponent() != null && start.getComponent().getClassName().equals(WedgeService.class.getName())) {
                    service(start).withIntent(start).startCommand(0, round);
                }
            }
            ShadowLooper.idleMainLooper();
            if (sService != null && shadowOf(sService.get()).isStoppedBySelf()) {
                sService.destroy();
                sService = null;
            }
        }
    }
}
