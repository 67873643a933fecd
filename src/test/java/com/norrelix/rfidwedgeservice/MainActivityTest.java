/*
 * Tests the main screen: its status texts and their periodic repaint, the location permission
 * requests, and the keyboard, contact and about buttons. Each test starts from Host.install with
 * both location permissions granted. Helpers write the stored reader spec or register the keyboard
 * package, so the screen sees the states it reports.
 */
package com.norrelix.rfidwedgeservice;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.TextView;

import com.norrelix.nurapi.SimulatedReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends HostedTest {

    @Before
    public void setUp() {
        // Granted so screens make no permission request; the permission test denies them again.
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Writes the preferences file and key that WedgeService.connectStoredReader reads, so a
     * service that starts or reloads connects to this spec.
     */
    static void storeSpec(Context context, String spec) {
        context.getSharedPreferences(WedgeService.getSharedPreferencesName(), Context.MODE_PRIVATE)
                .edit().putString("specStr", spec).commit();
    }

    /**
     * Registers a package named NUR_KEYBOARD_PACKAGE, which makes
     * WedgeService.isNURKeyboardInstalled return true.
     */
    static void installKeyboard(Context context) {
        PackageInfo keyboard = new PackageInfo();
        keyboard.packageName = WedgeService.NUR_KEYBOARD_PACKAGE;
        shadowOf(context.getPackageManager()).installPackage(keyboard);
    }

    @Test
    public void mainScreenShowsStatusAndRepaintsIt() throws Exception {
        ActivityController<MainActivity> controller = Host.screen().create();
        MainActivity main = controller.get();
        // After create alone, before any repaint, the texts show no service and no keyboard.
        assertEquals(main.getString(R.string.text_service_down), text(main, R.id.text_service_status));
        assertEquals("NUR Keyboard not installed", text(main, R.id.app_statustext));

        controller.start().resume();
        // Sleeps past the 500 ms repaint period so the posted update is due when the looper runs;
        // the repaint puts the service-down text into app_statustext.
        Thread.sleep(600);
        ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.text_service_down), text(main, R.id.app_statustext));

        controller.pause().stop().destroy();
        ((TextView) main.findViewById(R.id.app_statustext)).setText("");
        // After destroy the timer must no longer write: the cleared text stays empty through
        // another period.
        Thread.sleep(600);
        ShadowLooper.idleMainLooper();
        assertEquals("", text(main, R.id.app_statustext));
    }

    /** Answers the permission request as Android does, through the activity result. */
    private static void answerPermissions(Activity activity, String[] names, int[] results) {
        // The answer comes back as an activity result that carries the names and results extras,
        // so the screen handles it as it would on a device.
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, answer);
    }

    @Test
    public void asksForMissingLocationPermissionsThenForTheDeniedOnes() {
        shadowOf(app).denyPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
        MainActivity main = Host.screen().setup().get();
        assertEquals(41, shadowOf(main).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);

        // Coarse granted and fine denied: accepting the dialog that follows asks again only for
        // the denied permission.
        answerPermissions(main, new String[]{ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION},
                new int[]{PERMISSION_GRANTED, PERMISSION_DENIED});
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION}, shadowOf(main).getLastRequestedPermission().requestedPermissions);

        // Denying again and declining the dialog ends in a toast instead of another request.
        answerPermissions(main, new String[]{ACCESS_FINE_LOCATION}, new int[]{PERMISSION_DENIED});
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Missing permissions", ShadowToast.getTextOfLatestToast());

        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
        // With both granted, a new screen requests nothing.
        assertNull(shadowOf(Host.screen().setup().get()).getLastRequestedPermission());
    }

    @Test
    public void keyboardButtonOffersTheStorePageWhenTheKeyboardIsMissing() {
        // No keyboard package is installed, so the button shows a dialog; accepting it opens a
        // store page with ACTION_VIEW.
        MainActivity main = Host.screen().setup().get();
        main.findViewById(R.id.btn_keyboard_picker).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("?id=com.norrelix.android.softkeyboard"));
    }

    @Test
    public void keyboardButtonOpensTheInstalledKeyboardOrThePicker() {
        installKeyboard(app);
        MainActivity main = Host.screen().setup().get();
        // Called directly so the status refreshes now rather than at the next timer tick; with the
        // keyboard installed and no service, the text is expected to be empty.
        main.connectionStateUpdate();
        assertEquals("", text(main, R.id.app_statustext));

        main.findViewById(R.id.btn_keyboard_picker).performClick();
        ShadowLooper.idleMainLooper();
        // With no launcher activity in the keyboard package, the button falls back to a toast
        // asking the user to pick the keyboard.
        assertEquals("Please pick NUR keyboard to use the service", ShadowToast.getTextOfLatestToast());

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(WedgeService.NUR_KEYBOARD_PACKAGE);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = WedgeService.NUR_KEYBOARD_PACKAGE;
        info.activityInfo.name = "KeyboardSettings";
        // Once the package has a launcher activity, the same button starts it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, info);
        main.findViewById(R.id.btn_keyboard_picker).performClick();
        assertEquals(WedgeService.NUR_KEYBOARD_PACKAGE, shadowOf(main).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void contactDialogNamesTheMaker() {
        MainActivity main = Host.screen().setup().get();
        main.findViewById(R.id.btn_contact).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog's view is a single TextView holding the expected name.
        assertEquals("Norrelix", ((TextView) shadowOf(dialog).getView()).getText().toString());
    }

    @Test
    public void aboutShowsTheConnectedReaderOrNone() {
        MainActivity main = Host.screen().setup().get();
        main.findViewById(R.id.btn_about).performClick();
        View about = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // Without a connected reader, the dialog shows the app version and the no-reader text.
        assertEquals(main.getString(R.string.about_dialog_app) + " 1.3.6", text(about, R.id.app_version));
        assertEquals(main.getString(R.string.no_reader_attached), text(about, R.id.reader_attached_is));

        SimulatedReader reader = new SimulatedReader("Sim-1", "S100", "", "7.2", "4.1");
        reader.accessoryFwVersion = "2.0.3";
        // Attached under the spec that storeSpec then stores, so starting the service with the
        // toggle connects this reader.
        SimulatedReader.attach("type=USB;addr=usb0", reader);
        storeSpec(app, "type=USB;addr=usb0");
        main.findViewById(R.id.btn_tgl_service).performClick();
        Host.run(app);
        main.findViewById(R.id.btn_about).performClick();
        about = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals(main.getString(R.string.attached_reader_info), text(about, R.id.reader_attached_is));
        assertEquals(main.getString(R.string.about_dialog_model) + " Sim-1", text(about, R.id.reader_info_model));
        assertEquals(main.getString(R.string.about_dialog_serial) + " S100", text(about, R.id.reader_info_serial));
        // The reader was built with an empty third value, and the serial_dev row is expected to be
        // hidden.
        assertEquals(View.GONE, about.findViewById(R.id.reader_info_serial_dev).getVisibility());
        assertEquals(main.getString(R.string.about_dialog_firmware) + " 7.2", text(about, R.id.reader_info_firmware));
        assertEquals(main.getString(R.string.about_dialog_bootloader) + " 4.1", text(about, R.id.reader_bootloader_version));
        // The accessory row shows the accessoryFwVersion set on the simulated reader.
        assertEquals(main.getString(R.string.about_dialog_accessory) + " 2.0.3", text(about, R.id.accessory_version));
    }

    /**
     * Overload for views inside dialogs, which are not in the activity's own view tree.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
