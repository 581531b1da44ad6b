/*
 * Routes audio over A2DP to a bonded Bluetooth device chosen by name. init must run first: it
 * fetches the default adapter and requests the A2DP proxy, which arrives later through the
 * listener, so doConnect connects nothing until that proxy and a sink name are both set. doConnect
 * and doDisconnect reach the proxy's methods by reflection, and destroy hands the proxy back.
 */
package com.alrelin.android.sender0aar;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Plays the phone's audio on the receiver's Bluetooth sink: connects A2DP to the bonded device
 * whose name the receiver sent, and asks the app to turn Bluetooth on when it is off.
 */
public class BtA2dpSourceManager {
    private static final String TAG = "BtA2dpSourceManager";
    public static final String ACTION_ENABLE_BLUETOOTH = "com.alrelin.android.sender0aar.enable_bluetooth";

    private Context mContext;
    private BluetoothAdapter mAdapter;
    private BluetoothA2dp mA2dp;
    private volatile String mSinkDeviceName;
    private BluetoothDevice mConnectedDevice;

    private final BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BluetoothProfile.A2DP) {
                // Set asynchronously after init; doConnect and doDisconnect skip their work while
                // it is null.
                mA2dp = (BluetoothA2dp) proxy;
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.A2DP) {
                mA2dp = null;
            }
        }
    };

    public void init(Context context) {
        mContext = context;
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mAdapter != null) {
            mAdapter.getProfileProxy(context, mProfileListener, BluetoothProfile.A2DP);
        }
    }

    public void setSinkDeviceName(String name) {
        mSinkDeviceName = name;
    }

    public void doConnect() {
        if (mAdapter == null) {
            return;
        }
        if (!mAdapter.isEnabled()) {
            // Sent only to this app's package; doConnect returns without connecting, so it has to
            // be called again once Bluetooth is on.
            mContext.sendBroadcast(new Intent(ACTION_ENABLE_BLUETOOTH).setPackage(mContext.getPackageName()));
            return;
        }
        String name = mSinkDeviceName;
        if (mA2dp == null || name == null) {
            Log.w(TAG, "doConnect: no A2DP profile or no sink name");
            return;
        }
        for (BluetoothDevice device : mAdapter.getBondedDevices()) {
            // Exact, case-sensitive match against the first bonded device so named; a device
            // without a name never matches.
            if (name.equals(device.getName())) {
                call("connect", device);
                call("setActiveDevice", device);
                // Recorded once a name matches, whether or not the reflective calls succeeded.
                mConnectedDevice = device;
                return;
            }
        }
        Log.w(TAG, "doConnect: no bonded device named " + name);
    }

    public void doDisconnect() {
        if (mA2dp != null && mConnectedDevice != null) {
            call("disconnect", mConnectedDevice);
            call("setActiveDevice", null);
        }
        // Cleared even when no proxy was present, so a repeated doDisconnect does nothing.
        mConnectedDevice = null;
    }

    public void destroy() {
        if (mAdapter != null && mA2dp != null) {
            mAdapter.closeProfileProxy(BluetoothProfile.A2DP, mA2dp);
        }
        mA2dp = null;
    }

    /** BluetoothA2dp's connect, disconnect and setActiveDevice are not in the public SDK. */
    private void call(String method, BluetoothDevice device) {
        try {
            // Failures are logged and swallowed; the caller learns nothing of them.
            BluetoothA2dp.class.getMethod(method, BluetoothDevice.class).invoke(mA2dp, device);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.w(TAG, method + ": " + e);
        }
    }
}
