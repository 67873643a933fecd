/*
 * Main screen that starts and stops the wedge service, chooses the reader device and keyboard,
 * opens settings, and shows status, about and contact dialogs. onCreate asks for location
 * permissions and, on integrated devices, seeds a default reader spec string. It then creates the
 * shared static WedgeConnector, wires the buttons, and runs a 500 ms timer that posts status
 * refreshes to the main thread. Starting the service is an explicit start followed by a bind
 * through the connector, and stopping sends MSG_KILL_SELF over that binding. The on-screen status
 * combines the connector's cached connection state with static fields on WedgeService. onResume
 * and onStop keep the shared mMainActivityVisible flag current, and they pass true or false to
 * WedgeService.haltWedgeService.
 */
package com.norrelix.rfidwedgeservice;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.norrelix.nurapi.AccessoryExtension;
import com.norrelix.nurapi.BleScanner;
import com.norrelix.nurapi.NurApi;
import com.norrelix.nurapi.NurApiAndroid;
import com.norrelix.nurapi.NurDeviceListActivity;
import com.norrelix.nurapi.NurDeviceSpec;
import com.norrelix.nurapi.NurRespReaderInfo;
import com.norrelix.nurapi.NurSmartPairSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity implements View.OnClickListener
{
    public static final String TAG = "WedgeService";
    /**
     * Shared static connector, replaced by a new instance each time onCreate runs; all service
     * commands and binding from this screen go through it.
     */
    public static WedgeConnector mWedgeConnector = null;
    /**
     * True between onResume and onStop; connectionStateUpdate reads it before calling
     * haltWedgeService(true).
     */
    public static boolean mMainActivityVisible = false;
    public static boolean mSettings;
    /**
     * Request code passed when the settings activity is launched for a result.
     */
    private static final int SETTINGS_CHANGE = 0x42;

    /**
     * Location permission request code, reused when denied permissions are asked for again, so
     * every answer comes back through onRequestPermissionsResult.
     */
    private final int APP_PERMISSION_REQ_CODE = 41;

    private ToggleButton mToggleService;
    private Button mKeyboardPicker;
    private Button mConnBtn;
    private Button mSettingsBtn;
    private Button mAboutBtn;
    private Button mContactBtn;
    private TextView mServiceStatus;
    private TextView mConnectionStatus;

    /**
     * Static reference to the most recently created activity, set at the start of onCreate.
     */
    public static MainActivity gInstance = null;

    /**
     * Fires postStateUpdate every 500 ms on a timer thread until onDestroy cancels it.
     */
    private Timer mActivityCheckTimer;

    /**
     * Asks for coarse and fine location together when either is missing. If the platform reports
     * that a rationale should be shown for either one, no request is made here at all.
     */
    void checkPermissions() {

        // Android 6.0 application permissions
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            //Check if we need to show info to the user why we need the permissions
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {

            } else {
                //If not granted, then request them
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION},
                        APP_PERMISSION_REQ_CODE);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Set before any other setup, so the static reference is available even while the rest of
        // onCreate runs.
        gInstance = this;

        // Android 6.0 application permissions
        checkPermissions();

        super.onCreate(savedInstanceState);

        BleScanner.init(this);

        // When isNorrelixDevice() is true, the stored reader spec defaults to the integrated
        // reader on first run.
        if (WedgeService.isNorrelixDevice()) {

            // Set default NUR integrated
            SharedPreferences sp = this.getSharedPreferences(WedgeService.getSharedPreferencesName(), Context.MODE_PRIVATE);
            // An empty string means no reader has been chosen yet, so a spec the user already
            // saved is never overwritten.
            String devSpecStr = sp.getString("specStr", "");
            if (devSpecStr.isEmpty()) {
                SharedPreferences.Editor ed = sp.edit();
                ed.putString("specStr", "type=INT;addr=integrated_reader");
                ed.apply();
            }
        }

        // Must exist before serviceStateUpdate, connectionStateUpdate or the autostart path below,
        // because all of them use the connector.
        mWedgeConnector = new WedgeConnector(this);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_main);

        mConnBtn = findViewById(R.id.btn_connection);
        mSettingsBtn = findViewById(R.id.btn_service_settings);
        mKeyboardPicker = findViewById(R.id.btn_keyboard_picker);
        mServiceStatus = findViewById(R.id.text_service_status);
        mConnectionStatus = findViewById(R.id.app_statustext);
        mToggleService = findViewById(R.id.btn_tgl_service);
        mAboutBtn = findViewById(R.id.btn_about);
        mContactBtn = findViewById(R.id.btn_contact);

        mConnBtn.setOnClickListener(this);
        mToggleService.setOnClickListener(this);
        mKeyboardPicker.setOnClickListener(this);
        mSettingsBtn.setOnClickListener(this);
        mAboutBtn.setOnClickListener(this);
        mContactBtn.setOnClickListener(this);

        // These write into the status text views, so they have to run after the findViewById calls
        // above.
        serviceStateUpdate();
        connectionStateUpdate();
        mActivityCheckTimer = new Timer();
        // TimerTask runs on a background thread, which is why it only posts the refresh to the
        // main looper instead of touching views. The first run comes 500 ms after scheduling, then
        // every 500 ms.
        mActivityCheckTimer.scheduleAtFixedRate(new TimerTask()
        {
            @Override public void run()
            {

                postStateUpdate();
            }
        },500, 500);

        // Autostart at launch takes the same path as the toggle, so it both starts the service and
        // binds to it.
        if (AutostartHandler.isAutoStartEnabled(this))
        {
            handleServiceStartStop(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        final List<String> missingPermissions = new ArrayList<String>();
        String permissionsStr = "";

        switch (requestCode) {

            // Application permissions
            case APP_PERMISSION_REQ_CODE:
                // Collects each denied permission. Names are appended to permissionsStr without a
                // separator, so two denials appear run together in the dialog text.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        missingPermissions.add(permissions[i]);
                        permissionsStr += permissions[i];
                    }
                }

                // "Grant Permissions" re-requests only the missing ones with the same request
                // code, so the answer lands back here and the dialog can repeat.
                if (missingPermissions.size() > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(permissionsStr + "\nApplication will not work properly without all requested permissions. Do you want to grant them now ?")
                            .setPositiveButton("Grant Permissions", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    ActivityCompat.requestPermissions(MainActivity.this,
                                            missingPermissions.toArray(new String[]{}), APP_PERMISSION_REQ_CODE);
                                }
                            })
                            .setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Toast.makeText(MainActivity.this, "Missing permissions", Toast.LENGTH_SHORT).show();
                                }
                            });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                break;
        }
    }

    @Override
    public void onClick(View v)
    {
        // Routes each click by view id to its handler; ids not listed are ignored.
        switch (v.getId())
        {
            case R.id.btn_connection:
                handleConnectionClick();
                break;
            case R.id.btn_tgl_service:
                // The toggle has already flipped when onClick runs, so its new checked state
                // selects start or stop.
                handleServiceStartStop(mToggleService.isChecked());
                break;
            case R.id.btn_keyboard_picker:
                handleKeyboardPicker();
                break;
            case R.id.btn_service_settings:
                runServiceSettings();
                break;
            case R.id.btn_about:
                handleAboutClick();
                break;
            case R.id.btn_contact:
                handleContactClick();
                break;
        }
    }

    /**
     * Start and bind use separate intents: the explicit one here names WedgeService, while
     * doBindService binds with an intent that carries only the package.
     */
    void handleServiceStartStop(boolean start)
    {
        Intent i = new Intent(getApplicationContext(), WedgeService.class);
        i.addCategory("WedgeService");

        if (start)
        {
            // From API 26 a foreground start is used, as in AutostartHandler.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(i);
            } else {
                startService(i);
            }
            mWedgeConnector.doBindService();
        }
        else
        {
            // Stopping relies on the binding. sendCommand returns false and sends nothing until
            // the connector is bound and connected, so the stop command goes through only while
            // the binding is live.
            mWedgeConnector.sendCommand(WedgeConnector.MSG_KILL_SELF);
        }
    }

    /**
     * Builds the connection line from the connector's cached status, which is DEVICE_UNDEFINED
     * until the service first reports one, so the first refreshes take the default branch. Only
     * DEVICE_CONNECTED turns the text green; every other value shows amber.
     */
    void connectionStateUpdate()
    {
        String text = "";
        int cs = mWedgeConnector.getWedgeConnectionStatus();

        switch (cs)
        {
            case WedgeConnector.DEVICE_CONNECTED:
                mConnectionStatus.setTextColor(Color.GREEN);
                // Runs on every 500 ms refresh while the reader is connected and this screen is
                // visible, so haltWedgeService(true) is called repeatedly rather than once.
                if (mMainActivityVisible)
                {
                    WedgeService.haltWedgeService(true);
                }
                break;
            case WedgeConnector.DEVICE_CONNECTING:
                mConnectionStatus.setTextColor(Color.parseColor("#ffb84d"));
                break;

            case WedgeConnector.DEVICE_DISCONNECTED:
                mConnectionStatus.setTextColor(Color.parseColor("#ffb84d"));
                break;

            default:
                mConnectionStatus.setTextColor(Color.parseColor("#ffb84d"));
        }

            // Shows the details of WedgeService.mAcTr when it is set. If it is not set but a
            // service instance exists, "No connection defined" is shown instead. If neither
            // exists, the line stays empty.
            if (WedgeService.mAcTr != null) {
                text += WedgeService.mAcTr.getDetails() + "\n";

                WedgeService.getNurApi().isConnected();
            }
            else if (WedgeService.get() != null)
            {
                text += "No connection defined\n";
            }




        // Runs after the color switch, so a missing keyboard overrides any status color with red
        // and appends its note to the text.
        if (!WedgeService.isNURKeyboardInstalled(this))
        {
            mConnectionStatus.setTextColor(Color.parseColor("#ff471a"));
            text += "NUR Keyboard not installed";

        }

        mConnectionStatus.setText(text);
    }

    /**
     * When the service is down, this also overwrites the connection text and color set by
     * connectionStateUpdate.
     */
    void serviceStateUpdate()
    {
        if (WedgeService.isWedgeServiceRunning(this))
        {
            mServiceStatus.setTextColor(Color.parseColor("#27ae60"));
            mServiceStatus.setText(R.string.text_service_up);
        }
        else
        {
            mServiceStatus.setTextColor(Color.parseColor("#c0392b"));
            mServiceStatus.setText(R.string.text_service_down);
            mConnectionStatus.setTextColor(Color.parseColor("#ff471a"));
            mConnectionStatus.setText(R.string.text_service_down);
        }
    }

    /**
     * A failure to launch the settings activity is turned into a long toast instead of
     * propagating.
     */
    void runServiceSettings() {

        Intent intent = new Intent(this, WedgeSettings.class);

        try {
            startActivityForResult(intent, SETTINGS_CHANGE);
        } catch (Exception e) {

            longToast("Fatal error when starting service settings:\n" + e.getMessage());
        }
    }

    /**
     * Writes the same "specStr" key, in the same WedgeService preferences file, that onCreate
     * seeds for integrated devices.
     */
    private void saveDeviceSpecs(NurDeviceSpec spec) {
        SharedPreferences sp = this.getSharedPreferences(WedgeService.getSharedPreferencesName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("specStr", spec.getSpec());
        ed.apply();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Result of the device selection started from NurDeviceListActivity
        if (requestCode == NurDeviceListActivity.REQUEST_SELECT_DEVICE && data != null && resultCode == NurDeviceListActivity.RESULT_DEVICE_SELECTED) {
            // The spec string from the device list is parsed by NurDeviceSpec before saving. If
            // parsing or saving throws, the exception is only logged, and no connect command is
            // sent.
            String specStr = data.getStringExtra("SPECSTR");
            try {
                NurDeviceSpec devSpec = new NurDeviceSpec(specStr);
                saveDeviceSpecs(devSpec);

                // Asks the service to connect using the spec just saved; this has no effect if the
                // connector is not bound and connected.
                mWedgeConnector.sendCommand(WedgeConnector.MSG_CONNECT_DEVICE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * If the keyboard is installed, this tries to launch the app by the package name given here.
     * When that package has no launch intent, it reminds the user to enable the NUR keyboard if
     * needed and opens the system input method picker. If the keyboard is not installed, it offers
     * to open the store page instead.
     */
    private void handleKeyboardPicker()
    {
        if (WedgeService.isNURKeyboardInstalled(this))
        {
            Intent launchIntent = this.getPackageManager().getLaunchIntentForPackage("com.example.android.softkeyboard");
            if (launchIntent != null)
            {
                startActivity(launchIntent);
            }
            else
            {
                if (!WedgeService.isNURKeyboardEnabled(this))
                {
                    postToast("Please pick NUR keyboard to use the service");
                }
                InputMethodManager imeManager = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imeManager.showInputMethodPicker();
            }
        }
        else
        {
            // Both dialog buttons share this listener, and only the positive button acts.
            DialogInterface.OnClickListener cl = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int clickId) {

                    if (clickId == AlertDialog.BUTTON_POSITIVE) {

                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.norrelix.android.softkeyboard"));
                            startActivity(intent);
                        } catch (Exception ex) {
                            // Reached when starting the view intent throws, for example when no
                            // installed app can open the store link.
                            Toast.makeText(getApplicationContext(), "Unable to Connect Try Again...", Toast.LENGTH_LONG).show();
                            ex.printStackTrace();

                        }
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage("NUR Keyboard is required by the service and was not detected on your device. would you like to install it now ?")
                    .setPositiveButton("Yes", cl)
                    .setNegativeButton("No", cl).show();
        }
    }

    @Override
    protected void onResume() {

        // Set first, so refreshes triggered during resume already see the screen as visible.
        mMainActivityVisible = true;

        // When the service is already running, the toggle is synced to it, the connector binds
        // only if it is not bound yet, and haltWedgeService(true) is called.
        if (WedgeService.isWedgeServiceRunning(this))
        {
            mToggleService.setChecked(true);
            mWedgeConnector.tryBindWedge();
            WedgeService.haltWedgeService(true);
            Log.i(TAG, "onResume wedge running");
        }
        else
        {
            Log.i(TAG, "onResume wedge NOT running");
        }

        super.onResume();
    }

    @Override
    protected void onStop() {

        // Cleared before the running check, so connectionStateUpdate stops calling
        // haltWedgeService(true) once the screen is no longer visible.
        mMainActivityVisible = false;

        if (WedgeService.isWedgeServiceRunning(this)) {

            Log.i(TAG, "onStop wedge running");
            // Counterpart of the call in onResume, made only while the service is running.
            WedgeService.haltWedgeService(false);
        }




        super.onStop();
    }

    @Override
    protected void onDestroy() {

        // Cancelling the timer stops further posts to the main looper for this destroyed activity;
        // unbinding happens only if the connector is still bound.
        mActivityCheckTimer.cancel();
        if (mWedgeConnector.isBound())
            mWedgeConnector.doUnbindService();

        super.onDestroy();
    }

    void handleConnectionClick()
    {
            // Opens the device picker with the service's NurApi; the chosen spec returns through
            // onActivityResult with REQUEST_SELECT_DEVICE.
            NurDeviceListActivity.startDeviceRequest(this, WedgeService.getNurApi());
    }

    /**
     * Posting to the main looper lets this be called from any thread.
     */
    void postToast(final String msg)
    {
        Handler handler = new Handler(this.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {

                shortToast(msg);
            }
        });
    }

    /**
     * The order matters: serviceStateUpdate runs second, so when the service is down its text
     * replaces the connection details.
     */
    void postStateUpdate()
    {
        Handler handler = new Handler(this.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {

                connectionStateUpdate();
                serviceStateUpdate();
            }
        });
    }

    /**
     * isLong picks LENGTH_LONG, otherwise LENGTH_SHORT; shortToast and longToast are fixed-flag
     * wrappers.
     */
    void toast(String msg, boolean isLong)
    {
        Toast.makeText(this, msg, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    void shortToast(String msg)
    {
        toast(msg, false);
    }
    void longToast(String msg)
    {
        toast(msg, true);
    }

    /**
     * Cached version text for the about dialog. An empty string means it has not been built yet,
     * so it is computed on the first About click and then reused.
     */
    String mNurApiVersion = "";
    void handleAboutClick()
    {
        String versionName = "";
        try {
            // Reads this package's version name. If the package lookup fails, "0.0" is shown
            // instead.
            versionName = this.getPackageManager().getPackageInfo("com.norrelix.rfidwedgeservice", 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = "0.0";
        }

        LayoutInflater layoutInflaterAndroid = getLayoutInflater();
        View dialogView = layoutInflaterAndroid.inflate(R.layout.dialog_about, null);

        TextView appTextView = dialogView.findViewById(R.id.app_version);
        appTextView.setText(getString(R.string.about_dialog_app) + " " + versionName);

        if (mNurApiVersion.length() == 0) {
            // Combines the NurApi file version and the Android API version, and adds the smart
            // pair version only when that support is available.
            mNurApiVersion = new NurApi().getFileVersion();
            mNurApiVersion += "; androidapi " + NurApiAndroid.getVersion();
            if (NurSmartPairSupport.isSupported())
                mNurApiVersion += "; smartpair " + NurSmartPairSupport.getVersion();
        }
        TextView nurTextView = dialogView.findViewById(R.id.nur_api_version);
        nurTextView.setText(getString(R.string.about_dialog_nurapi) + " " + mNurApiVersion);
        nurTextView.setVisibility(View.VISIBLE);

        AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(this);
        alertDialogBuilderUserInput.setView(dialogView);

        // Reader details are read only when the service is running and its NurApi reports a
        // connection; otherwise the "no reader attached" text is shown.
        NurApi nurApi = null;
        AccessoryExtension accessoryExtension = null;
        if (WedgeService.isWedgeServiceRunning(this)) {
            nurApi = WedgeService.getNurApi();
            accessoryExtension = WedgeService.getAccessoryExtension();
        }
        TextView connectedTextView = dialogView.findViewById(R.id.reader_attached_is);
        if (nurApi != null && nurApi.isConnected()) {

            connectedTextView.setText(getString(R.string.attached_reader_info));

            try {

                NurRespReaderInfo ri = nurApi.getReaderInfo();

                TextView riTextView = dialogView.findViewById(R.id.reader_info_model);
                riTextView.setText(getString(R.string.about_dialog_model) + " " + ri.name);
                riTextView.setVisibility(View.VISIBLE);

                TextView riSerialTextView = dialogView.findViewById(R.id.reader_info_serial);
                riSerialTextView.setText(getString(R.string.about_dialog_serial) + " " + ri.serial);
                riSerialTextView.setVisibility(View.VISIBLE);

                TextView riSerialDevTextView = dialogView.findViewById(R.id.reader_info_serial_dev);
                // The alternate serial row is hidden when that field is empty.
                if (ri.altSerial.length() > 0) {
                    riSerialDevTextView.setText(getString(R.string.about_dialog_serial_dev) + " " + ri.altSerial);
                    riSerialDevTextView.setVisibility(View.VISIBLE);
                } else {
                    riSerialDevTextView.setVisibility(View.GONE);
                }

                TextView readerFirmwareTextView = dialogView.findViewById(R.id.reader_info_firmware);
                readerFirmwareTextView.setText(getString(R.string.about_dialog_firmware) + " " + ri.swVersion);
                readerFirmwareTextView.setVisibility(View.VISIBLE);

                TextView readerBootldrTextView = dialogView.findViewById(R.id.reader_bootloader_version);
                readerBootldrTextView.setText(getString(R.string.about_dialog_bootloader) + " " + nurApi.getVersions().secondaryVersion);
                readerBootldrTextView.setVisibility(View.VISIBLE);

                TextView accessoryVersionTextView = dialogView.findViewById(R.id.accessory_version);
                // The accessory firmware row appears only when the service provides an accessory
                // extension.
                if (accessoryExtension != null) {
                    accessoryVersionTextView.setText(getString(R.string.about_dialog_accessory) + " " + accessoryExtension.getFwVersion().getFullApplicationVersion());
                    accessoryVersionTextView.setVisibility(View.VISIBLE);
                } else {
                    accessoryVersionTextView.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } else {
            connectedTextView.setText(getString(R.string.no_reader_attached));
        }

        // show it
        alertDialogBuilderUserInput.show();
    }

    /**
     * Shows the contact layout as a dialog with no buttons or bindings added.
     */
    void handleContactClick()
    {
        LayoutInflater layoutInflaterAndroid = getLayoutInflater();
        View dialogView = layoutInflaterAndroid.inflate(R.layout.dialog_contact, null);
        AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(this);
        alertDialogBuilderUserInput.setView(dialogView);

        // show it
        alertDialogBuilderUserInput.show();
    }
}
