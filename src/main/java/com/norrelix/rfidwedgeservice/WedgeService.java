/*
 * Runs a foreground service that owns one static reader API and its transport, connects to the
 * reader spec stored in the shared preferences, and reads tags and barcodes on request. Clients
 * bind to get a Messenger, and CommandHandler takes each command on the main looper. Replies go to
 * the message's replyTo; connection changes go through setConnectionStatus, which stores the
 * status and pushes it to every registered client. What an operation reads is broadcast as
 * newline-separated text to the keyboard package, and a static halt flag, shared across service
 * instances, stops reads.
 */
package com.norrelix.rfidwedgeservice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.norrelix.nurapi.AccessoryExtension;
import com.norrelix.nurapi.NurApi;
import com.norrelix.nurapi.NurDeviceSpec;
import com.norrelix.nurapi.NurReaderTransport;

import java.util.ArrayList;

/**
 * Foreground service that reads RFID tags and barcodes through the reader library and hands what
 * was read to NUR Keyboard. Clients send it WedgeConnector's command codes through the Messenger
 * that onBind returns.
 */
public class WedgeService extends Service {

    public static final String TAG = "WedgeService";
    /** Broadcast to NUR Keyboard carrying what was read, as text in EXTRA_WEDGE_DATA. */
    public static final String ACTION_WEDGE_DATA = "com.norrelix.rfidwedgeservice.WEDGE_DATA";
    public static final String EXTRA_WEDGE_DATA = "wedge_data";
    static final String NUR_KEYBOARD_PACKAGE = "com.example.android.softkeyboard";
    private static final String CHANNEL_ID = "wedge_service";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Static, so the API and its accessory extension outlive any one service instance, and the
     * static getters work while no service runs.
     */
    private static final NurApi mNurApi = new NurApi();
    private static final AccessoryExtension mAccessoryExtension = new AccessoryExtension(mNurApi);
    /** Transport of the reader in use; null until a stored reader spec is connected. */
    public static NurReaderTransport mAcTr = null;
    private static WedgeService gInstance = null;
    /**
     * Static like the API, so the halt state holds across service restarts; perform checks it
     * before any read.
     */
    private static boolean mHalted = false;

    /**
     * Reply targets of registered clients; an entry leaves on unregister or when a send to it
     * throws RemoteException.
     */
    private final ArrayList<Messenger> mClients = new ArrayList<>();
    private final Messenger mMessenger = new Messenger(new CommandHandler());
    /**
     * Last value passed to setConnectionStatus, reported to a client on registration and on ping.
     */
    private int mConnectionStatus = WedgeConnector.DEVICE_DISCONNECTED;
    /**
     * Spec of the current connection; disconnect clears it, so a later non-forced connect
     * reconnects even to the same spec.
     */
    private String mSpecInUse = "";

    /** The running service, or null. */
    public static WedgeService get() {
        return gInstance;
    }

    public static NurApi getNurApi() {
        return mNurApi;
    }

    /** Null when the connected reader has no accessory. */
    public static AccessoryExtension getAccessoryExtension() {
        // perform treats null as a reader that cannot read barcodes.
        return mAccessoryExtension.isSupported() ? mAccessoryExtension : null;
    }

    public static String getSharedPreferencesName() {
        return "WedgeServicePrefs";
    }

    /** True on the maker's own handheld, which has an integrated reader. */
    public static boolean isNorrelixDevice() {
        return "Norrelix".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isNURKeyboardInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(NUR_KEYBOARD_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isNURKeyboardEnabled(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Only package names are compared, so any enabled input method from that package counts.
        for (InputMethodInfo info : imm.getEnabledInputMethodList()) {
            if (info.getPackageName().equals(NUR_KEYBOARD_PACKAGE)) {
                return true;
            }
        }
        return false;
    }

    /** True from the service's creation until it is destroyed. */
    public static boolean isWedgeServiceRunning(Context context) {
        return gInstance != null;
    }

    /** While halted, an operation reads nothing and sends nothing to the keyboard. */
    public static void haltWedgeService(boolean halt) {
        mHalted = halt;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        gInstance = this;
        // Not forced: at first creation mSpecInUse is empty, so any non-empty stored spec is
        // connected.
        connectStoredReader(false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification.Builder builder;
        // Android 8.0 (API 26) and later need a notification channel, so the channel is created
        // before the builder that names it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "RFID Wedge Service", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        startForeground(NOTIFICATION_ID, builder.setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentTitle("RFID Wedge Service is running").build());
        // START_STICKY asks the system to recreate the service after its process is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the binder of the same Messenger, so all commands reach one
        // CommandHandler.
        return mMessenger.getBinder();
    }

    @Override
    public void onDestroy() {
        // disconnect runs before mAcTr is cleared because it needs the transport.
        disconnect();
        mAcTr = null;
        gInstance = null;
        super.onDestroy();
    }

    /**
     * Connects to the reader spec stored as "specStr" in the preferences file MainActivity writes.
     * Unless always is set, a spec that is already in use is left as it is.
     */
    private void connectStoredReader(boolean always) {
        String spec = getSharedPreferences(getSharedPreferencesName(), MODE_PRIVATE).getString("specStr", "");
        // Example: with "type=USB;addr=usb0" already in use, MSG_RELOAD_SETTINGS (always false)
        // returns here, while MSG_CONNECT_DEVICE (always true) drops and reconnects the same
        // reader.
        if (spec.isEmpty() || (!always && spec.equals(mSpecInUse))) {
            return;
        }
        // Drops any earlier connection before a new transport replaces mAcTr. mSpecInUse is set
        // before connecting, so a failed attempt is not retried by a non-forced call with the same
        // spec.
        disconnect();
        mSpecInUse = spec;
        setConnectionStatus(WedgeConnector.DEVICE_CONNECTING);
        try {
            mAcTr = new NurReaderTransport(mNurApi, new NurDeviceSpec(spec));
            // Clients see CONNECTING first, then connect's boolean picks CONNECTED or
            // DISCONNECTED.
            setConnectionStatus(mAcTr.connect() ? WedgeConnector.DEVICE_CONNECTED : WedgeConnector.DEVICE_DISCONNECTED);
        } catch (Exception e) {
            Log.e(TAG, "Connecting to " + spec + " failed", e);
            setConnectionStatus(WedgeConnector.DEVICE_DISCONNECTED);
        }
    }

    private void disconnect() {
        mSpecInUse = "";
        // Status is pushed only when the API reports a live connection, so disconnecting an idle
        // service sends clients nothing.
        if (mAcTr != null && mNurApi.isConnected()) {
            mAcTr.disconnect();
            setConnectionStatus(WedgeConnector.DEVICE_DISCONNECTED);
        }
    }

    private void setConnectionStatus(int status) {
        mConnectionStatus = status;
        sendToClients(WedgeConnector.MSG_CONNECTION_STATUS, status);
    }

    private void sendToClients(int what, int arg1) {
        // Iterates over a copy because send removes a client whose send throws, which would break
        // iteration over mClients itself.
        for (Messenger client : new ArrayList<>(mClients)) {
            send(client, what, arg1, 0);
        }
    }

    private void send(Messenger to, int what, int arg1, int arg2) {
        // A command sent without replyTo arrives here with null and gets no answer.
        if (to == null) {
            return;
        }
        try {
            to.send(Message.obtain(null, what, arg1, arg2));
        } catch (RemoteException e) {
            mClients.remove(to);
        }
    }

    /**
     * Reads the tags, the barcode or both, and hands the text to NUR Keyboard. The sender gets
     * MSG_OPERATIONG_PERFORMED: arg1 1 on success, else arg2 1 when the reader can't read a
     * barcode, or -1 when nothing was read.
     */
    private void perform(Message msg) {
        // Each EPC and the barcode end with a newline: tags E2001 and E2002 plus barcode
        // 4006381333931 under MSG_PERFORM_BOTH give "E2001\nE2002\n4006381333931\n".
        StringBuilder read = new StringBuilder();
        // Sent in arg2 only on failure; it stays -1 unless a barcode-only request finds no
        // accessory.
        int cause = -1;
        if (!mHalted && mNurApi.isConnected()) {
            try {
                // Tags are read for MSG_PERFORM_RFID and MSG_PERFORM_BOTH.
                if (msg.what != WedgeConnector.MSG_PERFORM_BARCODE) {
                    for (String epc : mNurApi.inventory()) {
                        read.append(epc).append('\n');
                    }
                }
                // For MSG_PERFORM_BOTH, a missing accessory leaves cause at -1, and the tags alone
                // can still succeed.
                if (msg.what != WedgeConnector.MSG_PERFORM_RFID) {
                    AccessoryExtension accessory = getAccessoryExtension();
                    if (accessory != null) {
                        read.append(accessory.readBarcode()).append('\n');
                    } else if (msg.what == WedgeConnector.MSG_PERFORM_BARCODE) {
                        cause = 1;
                    }
                }
            } catch (Exception e) {
                // What was appended before the exception is kept, so tags read before a failing
                // barcode read are still sent.
                Log.w(TAG, "Read failed: " + e.getMessage());
            }
        }
        // An inventory with no tags and no barcode counts as failure.
        boolean success = read.length() > 0;
        if (success) {
            // setPackage limits the broadcast to the keyboard package.
            sendBroadcast(new Intent(ACTION_WEDGE_DATA).setPackage(NUR_KEYBOARD_PACKAGE)
                    .putExtra(EXTRA_WEDGE_DATA, read.toString()));
        }
        // Example: barcode-only with no accessory replies arg1 0, arg2 1; halted or disconnected
        // replies arg1 0, arg2 -1.
        send(msg.replyTo, WedgeConnector.MSG_OPERATIONG_PERFORMED, success ? 1 : 0, success ? 0 : cause);
    }

    private class CommandHandler extends Handler {

        CommandHandler() {
            // Bound to the main looper, so commands run one at a time on the main thread, the
            // reader calls in perform included.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WedgeConnector.MSG_REGISTER_CLIENT:
                    // Duplicates are not checked; a client that registers twice gets each status
                    // twice.
                    mClients.add(msg.replyTo);
                    // The current status rides on the registration reply, so the client need not
                    // wait for the next change.
                    send(msg.replyTo, WedgeConnector.MSG_CLIENT_REGISTERED, mConnectionStatus, 0);
                    break;
                case WedgeConnector.MSG_UNREGISTER_CLIENT:
                    mClients.remove(msg.replyTo);
                    break;
                case WedgeConnector.MSG_CONNECT_DEVICE:
                    connectStoredReader(true);
                    break;
                case WedgeConnector.MSG_DISCONNECT_DEVICE:
                    disconnect();
                    break;
                case WedgeConnector.MSG_PING:
                    send(msg.replyTo, WedgeConnector.MSG_CONNECTION_STATUS, mConnectionStatus, 0);
                    break;
                case WedgeConnector.MSG_RELOAD_SETTINGS:
                    connectStoredReader(false);
                    break;
                case WedgeConnector.MSG_PERFORM_RFID:
                case WedgeConnector.MSG_PERFORM_BARCODE:
                case WedgeConnector.MSG_PERFORM_BOTH:
                    perform(msg);
                    break;
                case WedgeConnector.MSG_KILL_SELF:
                    // Clients are asked to unbind before the reader is released and the service
                    // stops.
                    sendToClients(WedgeConnector.MSG_REQ_UNBIND, 0);
                    disconnect();
                    stopSelf();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
}
