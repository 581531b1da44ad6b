/*
 * Runs screen casting as a foreground service: commands arrive as broadcasts and are passed to the
 * sender, and the sender's callbacks are turned back into broadcasts. The service registers for
 * NOTICE_CONNECT and NOTICE_DISCONNECT itself, so a connect or stop loops back through
 * mBroadcastReceiver, which swaps the notification and drives Bluetooth audio, while activities
 * listening for the same actions update their UI. Bound clients reach the sender directly through
 * the local Binder. onCreate must run first, since it creates the sender that every handler
 * dereferences; onDestroy releases it and ends the process.
 */
package com.quadator.kneura;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.alrelin.android.sender0aar.AirFlyCastSender;

import java.util.Objects;

public class CastSenderService extends Service {
    private static final String TAG = "CastSenderService";

    private AirFlyCastSender mAirFlyCastSender;
    private Binder mBinder = new Binder();
    /**
     * The first switch maps each registered action to a small code so the second switch can group
     * the work; an action that matches nothing keeps -1 and is only logged.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        // onReceive - handles the cast command broadcasts
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "onReceive: Service receive broadcast action: " + action);
            // A switch on a null String throws a NullPointerException, so an intent without an
            // action is dropped here.
            if (action == null) {
                return;
            }
            int code = -1;
            switch (action) {
                case Common.Action.START_CAST_SCREEN:
                    code = 0;
                    break;
                case Common.Action.STOP_CAST:
                    code = 1;
                    break;
                case Common.Action.NOTICE_CONNECT:
                    code = 2;
                    break;
                case Common.Action.NOTICE_DISCONNECT:
                    code = 3;
                    break;
                case Common.Action.EXIT_SERVICE:
                    code = 4;
                    break;
                case Intent.ACTION_SCREEN_OFF:
                    code = 5;
                    break;
            }
            switch (code) {
                case 0: {
                    // receive broadcast command message "Common.Action.START_CAST_SCREEN"
                    // parse the extra messages given with the broadcast
                    Log.d(TAG, "onReceive: start cast screen 1");
                    // The result code and data intent are the pair that getMediaProjection expects
                    // from the screen-capture consent prompt; a missing code reads as 0.
                    int resultCode = intent.getIntExtra(Common.Extra.RESULT_CODE, 0);
                    Intent data = intent.getParcelableExtra(Common.Extra.DATA);
                    String receiverName = intent.getStringExtra(Common.Extra.SELECT_RECEIVER);
                    // The IP address and password may be null and are forwarded as they are; only
                    // a missing receiver name blocks the cast below.
                    String receiverIpAddress = intent.getStringExtra(Common.Extra.SELECT_RECEIVER_IP_ADDR);
                    String receiverPassword = intent.getStringExtra(Common.Extra.SELECT_RECEIVER_PASSWORD);
                    MediaProjectionManager projectionManager =
                            (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                    if (projectionManager == null) {
                        new Exception().printStackTrace();
                    } else {
                        MediaProjection mediaProjection = projectionManager.getMediaProjection(resultCode, data);
                        // Either missing value stops the cast with only a printed stack trace, and
                        // no broadcast is sent.
                        if (mediaProjection == null || receiverName == null) {
                            new Exception().printStackTrace();
                        } else {
                            // all the parameters are input properly, then start casting to the selected receiver
                            Log.e("snssns","ediaProjection - "+ mediaProjection +" receiverName - "+ receiverName);
                            mAirFlyCastSender.sendStartCastScreenEvent(mediaProjection, receiverName, receiverIpAddress, receiverPassword);
                            Log.d(TAG, "onReceive: start cast screen 2");
                        }
                    }
                    Log.d(TAG, "onReceive: start cast screen 3");
                    break;
                }
                case 1: // Receive action - STOP_CAST
                {
                    // The completion callback broadcasts NOTICE_DISCONNECT, which this same
                    // receiver then handles in case 3 to drop the stop action and Bluetooth audio,
                    // and which listening activities use to close their views.
                    mAirFlyCastSender.sendStopCastEvent(result -> {
                        // broadcast to update the UI
                        sendBroadcast(new Intent(Common.Action.NOTICE_DISCONNECT));
                    });

                    break;
                }
                case 2:    // Receive action - NOTICE_CONNECT : show notification with the stop action and connect Bluetooth audio if enabled
                    // NOTICE_CONNECT is sent by mCallback.onConnect, so this follows a reported
                    // connection; the notification is rebuilt with the stop button next to exit.
                    showNotification(true);
                    if (mAirFlyCastSender.isWithBtAudioOpen())
                        mAirFlyCastSender.getBtA2dpSourceManager().doConnect();
                    break;
                case 3:    // Receive action - NOTICE_DISCONNECT :
                    showNotification(false);
                    // Unlike the connect branch, the disconnect is issued whether or not Bluetooth
                    // audio was ever connected.
                    mAirFlyCastSender.getBtA2dpSourceManager().doDisconnect();
                    break;
                case 4:
                    Log.d(TAG, "onReceive: exit");
                    // While an activity is still bound, the service is not destroyed until that
                    // binding is released; bound activities also receive EXIT_SERVICE and finish,
                    // which unbinds them.
                    CastSenderService.this.stopSelf();
                    break;
                case 5:
                    // Screen-off is registered but does no work; this case only keeps it out of
                    // the default log line.
                    break;
                default:
                    Log.i(TAG, "onReceive: " + action);
                    break;
            }
        }
    };

    // CastSender Callback
    private AirFlyCastSender.Callback mCallback = new AirFlyCastSender.Callback(Looper.getMainLooper()) {
        // connected to the receiver
        @Override
        public void onConnect(String name) {
            Log.d(TAG, "onGetReceiverName: ");
            // The notification update and the Bluetooth connect happen when this service's own
            // receiver handles the broadcast, not here.
            sendBroadcast(new Intent(Common.Action.NOTICE_CONNECT));
        }

        // Receive network disconnect
        @Override
        public void onNetworkDisconnect(String name) {
            Log.d(TAG, "onNetworkDisconnect: ");
            showNotification(false);
            sendBroadcast(new Intent(Common.Action.NOTICE_NETWORK_FAIL));
        }

        // Receive connection failure with the receiver
        @Override
        public void onConnectFail(String name) {
            Log.d(TAG, "onConnectFail: ");
            showNotification(false);
            sendBroadcast(new Intent(Common.Action.NOTICE_CONNECT_FAIL));
            mAirFlyCastSender.getBtA2dpSourceManager().doDisconnect();
        }

        // The receiver requires a password to connect
        @Override
        public void onNeedPassword() {
            Log.d(TAG, "onNeedPassword: ");
            showNotification(false);
            sendBroadcast(new Intent(Common.Action.NOTICE_NEED_PASSWORD));
            mAirFlyCastSender.getBtA2dpSourceManager().doDisconnect();
        }

        @Override
        public void onNeedPassword(String ipAddress) {
            Log.d(TAG, "onNeedPassword: IP-Direct");
            showNotification(false);
            Intent intent = new Intent();
            intent.setAction(Common.Action.NOTICE_NEED_PASSWORD);
            intent.putExtra(Common.Extra.SELECT_RECEIVER_IP_ADDR, ipAddress);
            sendBroadcast(intent);
            mAirFlyCastSender.getBtA2dpSourceManager().doDisconnect();
        }
    };

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate: ");
        // Covers the commands handled in mBroadcastReceiver, including this service's own notice
        // broadcasts and the notification's stop and exit actions.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Common.Action.START_CAST_SCREEN);
        intentFilter.addAction(Common.Action.STOP_CAST);
        intentFilter.addAction(Common.Action.NOTICE_CONNECT);
        intentFilter.addAction(Common.Action.NOTICE_DISCONNECT);
        intentFilter.addAction(Common.Action.EXIT_SERVICE);
        // From API 33 the receiver is registered as not exported, so only this app's broadcasts
        // and system broadcasts reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(mBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(mBroadcastReceiver, intentFilter);
        }

        // The callback field already exists from construction, so the sender can report events as
        // soon as it is created.
        mAirFlyCastSender = AirFlyCastSender.createCastSender(this, mCallback);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand: ");
        // Each start request puts the service in the foreground with only the exit button; the
        // stop button is added once a connection is reported.
        showNotification(false);
        return super.onStartCommand(intent, flags, startId);
    }

    // createNotificationChannel - creates the channel for the casting notification on Android O (8.0) and above
    private String createNotificationChannel(String channelID, String channelName) {
        // IMPORTANCE_NONE keeps the channel silent; creating a channel with an existing ID does
        // not add a second one, so calling this on every showNotification reuses the same channel.
        NotificationChannel channel = new NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_NONE);
        channel.setLightColor(Color.BLUE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Objects.requireNonNull(manager).createNotificationChannel(channel);
        return channelID;
    }


    /**
     * Builds and posts the foreground notification; withStopAction adds a STOP_CAST button before
     * the EXIT_SERVICE button, which is always added.
     */
    void showNotification(boolean withStopAction) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, createNotificationChannel("CastSenderService","cast screen"));
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(R.mipmap.ic_launcher_round)
                .setOngoing(true)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Casting screen");
        if (withStopAction) {
            // Request codes 11 and 10 keep the two broadcast PendingIntents apart;
            // FLAG_UPDATE_CURRENT reuses an existing one for the same intent.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 11,
                    new Intent(Common.Action.STOP_CAST), PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(R.drawable.ic_action_stop, getString(R.string.action_stop), pendingIntent);
        }
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 10,
                new Intent(Common.Action.EXIT_SERVICE), PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(R.drawable.ic_action_exit, getString(R.string.action_exit), pendingIntent);
        // Reusing notification id 1 replaces the current notification, so switching between true
        // and false swaps the buttons in place.
        startForeground(1, builder.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind: ");
        // Every client gets the same local Binder, which callers in this process cast back to the
        // inner class.
        return mBinder;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mAirFlyCastSender != null) {
            // Tells the sender to reset its format after a change such as rotation; the null check
            // is needed because the sender is only created in onCreate.
            mAirFlyCastSender.resetFormat();
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind: ");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy: ");
        // The sender is released first, then the receiver stops taking commands; System.exit then
        // ends the whole process.
        mAirFlyCastSender.destroy();
        unregisterReceiver(mBroadcastReceiver);
        System.exit(0);
    }

    /**
     * Hands bound clients the sender itself, so they call methods such as sendScanEvent and
     * sendStartCastImageEvent directly instead of sending broadcasts.
     */
    class Binder extends android.os.Binder {
        AirFlyCastSender getSender() {
            return mAirFlyCastSender;
        }
    }
}
