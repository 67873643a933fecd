/*
 * Client side of a Messenger link to the wedge service, identified by package name. After binding,
 * onServiceConnected sends MSG_REGISTER_CLIENT with the reply messenger. The service's replies
 * arrive in InboundMessageHandler, which updates the cached connection status and busy flag and
 * notifies the single optional listener. Commands go through sendCommand, which succeeds only
 * after both doBindService has succeeded and onServiceConnected has set the service messenger.
 * doUnbindService unregisters this client before releasing the binding.
 */
package com.norrelix.rfidwedgeservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

/**
 * Interface class for wedge service connection and control.
 */
public class WedgeConnector {

    private final String TAG = "WedgeConnector";

    /**
     * Command codes sent to the service through sendCommand.
     */
    public static final int MSG_PERFORM_RFID 	= 0x0;
    public static final int MSG_PERFORM_BARCODE = 0x1;
    public static final int MSG_PERFORM_BOTH 	= 0x2;
    public static final int MSG_CONNECT_DEVICE 	= 0x7;
    public static final int MSG_DISCONNECT_DEVICE 	= 0x8;
    public static final int MSG_PING			= 0x9;
    public static final int MSG_REQ_UNBIND		= 0xA;


    /**
     * Registration, control and reply codes exchanged with the service; the replies handled here
     * are 0xA, 0xB, 0xC and 0xE.
     */
    public static final int MSG_REGISTER_CLIENT 	= 0x5;
    public static final int MSG_RELOAD_SETTINGS 	= 0x4;
    public static final int MSG_UNREGISTER_CLIENT 	= 0x6;
    public static final int MSG_CONNECTION_STATUS 	= 0xB;
    public static final int MSG_OPERATIONG_PERFORMED = 0xC;
    public static final int MSG_KILL_SELF			= 0xD;
    static final int MSG_CLIENT_REGISTERED  = 0xE; // Wedge service answers with this message when client is succesfully registered

    // Connection status values
    static public final int DEVICE_CONNECTED = 0;
    static public final int DEVICE_CONNECTING = 1;
    static public final int DEVICE_DISCONNECTED = 2;
    static public final int DEVICE_UNDEFINED = 3;

    // Package of the wedge service
    final private String mWedgePackage = "com.norrelix.rfidwedgeservice";


    /**
     * Null until onServiceConnected, and set back to null on disconnect or unbind; sendCommand
     * checks it before sending.
     */
    private Messenger mService = null;
    /**
     * Reply messenger attached to every outgoing message. Its handler uses the looper of the
     * thread that constructs the connector.
     */
    private final Messenger mMessenger = new Messenger(new InboundMessageHandler());
    /**
     * Holds the result of bindService and is cleared only by doUnbindService, so it can be true
     * while mService is still null.
     */
    private boolean mIsServiceBound = false;
    /**
     * Set to whether the last sendCommand was delivered, and cleared when MSG_OPERATIONG_PERFORMED
     * arrives.
     */
    private boolean mServiceBusy = false;
    private Context mContext = null;
    /**
     * Starts as DEVICE_UNDEFINED and is replaced by arg1 of the service's registration or status
     * replies.
     */
    private int mConnectionStatus = DEVICE_UNDEFINED;

    public static interface WedgeConnectorListener {
        void onServiceReady();
        void onServiceConnected();
        void onServiceDisconnected();
    }

    /**
     * At most one listener; registering a new one replaces the previous one.
     */
    private WedgeConnectorListener mWedgeConnectorListener = null;

    public WedgeConnector(Context context) {
        mContext = context;
    }

    public void registerWedgeConnectorListener(WedgeConnectorListener wedgeConnectorListener) {
        mWedgeConnectorListener = wedgeConnectorListener;
    }

    public void unregisterWedgeConnectorListener() {
        mWedgeConnectorListener = null;
    }

    public int getWedgeConnectionStatus() {
        return mConnectionStatus;
    }

    public boolean getWedgeStatus() {
        return mServiceBusy;
    }

    public boolean isBound() {
        return mIsServiceBound;
    }

    public boolean doBindService() {
        Intent intent = new Intent();
        intent.setPackage(mWedgePackage);
        // The intent carries only the package name. The bound flag records whether bindService
        // accepted the request, and the log line is written either way.
        mIsServiceBound = mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        Log.d(TAG, "Wedge service bound");
        return mIsServiceBound;
    }

    /**
     * Avoids a second bindService call while a binding is already held, and reports true in that
     * case.
     */
    public boolean tryBindWedge() {
        if (!mIsServiceBound) {
            return doBindService();
        }
        return true;
    }

    public void doUnbindService() {
        if (mIsServiceBound) {
            if (mService != null) {
                try {
                    // Unregistering before unbinding tells the service to stop replying to this
                    // messenger; a send failure is ignored so the unbind still happens.
                    Message msg = Message.obtain(null, MSG_UNREGISTER_CLIENT);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                } catch (RemoteException e) {
                    // There is nothing special we need to do if the service has crashed.
                }
            }
            // Detach our existing connection.
            mContext.unbindService(mServiceConnection);
            mService = null;
            mIsServiceBound = false;
            Log.d(TAG, "Wedge service unbound");
        }
    }

    /**
     * Returns false for a null message or a RemoteException. It assumes mService is not null,
     * which sendCommand checks before calling it.
     */
    private boolean sendMessage(Message msg) {
        if (msg != null) {
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Returns false without sending when not bound or not yet connected. The busy flag changes
     * only when a send is attempted, so a rejected call leaves it as it was.
     */
    public boolean sendCommand(int cm) {
        boolean retval = false;

        if (!mIsServiceBound) {
            return false;
        }

        if (mService != null) {
            Message msg = Message.obtain(null, cm);
            msg.replyTo = mMessenger;
            retval =  sendMessage(msg);
            mServiceBusy = retval;
        }
        return retval;
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iservice) {
            // Registers this client with its reply messenger. The listener's onServiceConnected
            // fires only if that registration send succeeds.
            mService = new Messenger(iservice);
            Log.d(TAG, "Wedge service connected");
            try {
                Message msg = Message.obtain(null, MSG_REGISTER_CLIENT);
                msg.replyTo = mMessenger;
                mService.send(msg);
                if (mWedgeConnectorListener != null) {
                    mWedgeConnectorListener.onServiceConnected();
                }
            } catch (RemoteException e) {
                // There is nothing special we need to do if the service has crashed.
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called when the service process dies. The binding stays, and Android connects it
            // again once the service is back, so the bound flag is kept.
            mService = null;
            if (mWedgeConnectorListener != null) {
                mWedgeConnectorListener.onServiceDisconnected();
            }
            Log.d(TAG, "Wedge service disconnected");
        }
    };

    class InboundMessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            mContext.getApplicationContext().getPackageName();

            switch (msg.what) {
                case MSG_CLIENT_REGISTERED:
                    // The registration reply carries the current DEVICE_* status in arg1 and marks
                    // the service ready for commands.
                    mConnectionStatus = msg.arg1;
                    if (mWedgeConnectorListener != null) {
                        mWedgeConnectorListener.onServiceReady();
                    }
                    break;
                // The service can ask this client to unbind. The listener gets
                // onServiceDisconnected here as well, after the binding is released.
                case MSG_REQ_UNBIND:
                    Log.d(TAG, "Wedge connector : Unbind request from Wedge service");
                    doUnbindService();
                    if (mWedgeConnectorListener != null) {
                        mWedgeConnectorListener.onServiceDisconnected();
                    }
                    break;
                case MSG_CONNECTION_STATUS:
                    mConnectionStatus = msg.arg1;
                    break;
                // arg1 == 1 means success and shows nothing. Otherwise arg2 selects the message: 1
                // gives "Command not supported by the reader", -1 gives "Operation failed", and
                // any other value is appended, so arg2 = 5 gives "Operation failed error code: 5".
                case MSG_OPERATIONG_PERFORMED:
                    mServiceBusy=false;
                    if (msg.arg1 != 1) {
                        String cause;
                        if (msg.arg2 == 1) {
                            cause = "Command not supported by the reader";
                        } else if (msg.arg2 == -1) {
                            cause = "Operation failed";
                        } else {
                            cause = "Operation failed error code: " + msg.arg2;
                        }
                        Toast.makeText(mContext, cause, Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
}
