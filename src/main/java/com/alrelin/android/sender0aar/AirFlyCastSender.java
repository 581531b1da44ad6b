package com.alrelin.android.sender0aar;

import airfly.sender.media.core.AudioRecorder;
import airfly.sender.media.core.ScreenRecorder;
import airfly.sender.media.core.SenderProtocol;

import android.content.Context;
import android.graphics.Point;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Enumeration;

/**
 * This is the main class of AirFly Cast Sender SDK for Android. Please use the
 * {@link #createCastSender(Context, Callback) createCastSender} method to create
 * instance of AirFlyCastSender. The SDK automatically detects network changes.
 *
 * This SDK supports two modes - mirror screen and send photo. For screen mirroring,
 * please call {@link #sendStartCastScreenEvent(MediaProjection, String, String, String) sendStartCastScreenEvent}
 * method with parameter. The result is reported through the {@link Callback}.
 *
 * For sending photo, call {@link #sendStartCastImageEvent(String) sendStartCastImageEvent}
 * method. Then you can call {@link #sendImageFile(String, int) sendImageFile}
 * method multiple times to send photo until calling
 * {@link #sendStopCastEvent(DisconnectListener) sendStopCastEvent} to stop.
 */
public class AirFlyCastSender {
    public static final String TAG = "AirFlyCastSender";
    public static final int EVENT_WHAT_CHANGE_INTERVALS = 1;
    public static final int EVENT_WHAT_SET_BLUETOOTH_NAME = 2;

    /**
     * CAST_SETTING marks a start that has been posted but not finished. CAST_STOP is both the
     * initial state and the idle state.
     */
    public enum CastState {
        CAST_SETTING,
        CAST_START_SCREEN,
        CAST_START_IMAGE,
        CAST_STOP
    }

    public enum AudioSourceType {
        NONE(-1),
        PHONE(8),
        MIC(1);

        public int type;
        AudioSourceType(int i) {
            type = i;
        }

        private int getType() {
            return type;
        }
    }

    public Context mContext;
    public SenderProtocol mSenderProtocol;
    public HandlerThread mHandlerThreadMain;
    public Handler mHandlerMain;
    public DisconnectListener mDisconnectListener;
    public GetReceiverListener mGetReceiverListener;
    public ScreenRecorder mScreenRecorder;
    /** The projection of a screen start that is posted and has not run yet. */
    private MediaProjection mQueuedProjection;
    public BtA2dpSourceManager mBtA2dpSourceManager;
    public AudioRecorder mAudioRecorder;

    public Callback mExternalCallback;
    public CastState mCurCastState = CastState.CAST_STOP;
    public String mReceiverName;
    public PowerManager.WakeLock mWakeLock;
    public final boolean DEBUG = true;
    /**
     * Empty until the first onAvailable. It can become null when a network has no IPv4 address.
     */
    public String mCurIpAddress = "";
    public ConnectivityManager mConnectivityManager;
    public ConnectivityManager.NetworkCallback mNetworkCallback;

    public int mVideoResolutionWidth = 720; // default is 720x1280(w x h)
    public int mVideoResolutionHeight = 1280;
    public int mVideoFrameRate = 30;
    public int mVideoBitrate = 0;
    public AudioSourceType mAudioSourceType = AudioSourceType.NONE;
    public boolean mIsWithBtAudioOpen = false;

    public static String getVersion() { return "v0.7.8"; }

    private void networkSetup(Context context) {
        mConnectivityManager = (ConnectivityManager)context.getApplicationContext().
                getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null != mConnectivityManager) {
            mNetworkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    NetworkInfo networkInfo = mConnectivityManager.getNetworkInfo(network);
                    LinkProperties linkProperties = mConnectivityManager.getLinkProperties(network);
                    String hostAddress = null;
                    try {
                        NetworkInterface ni = NetworkInterface.getByName(linkProperties.getInterfaceName());
                        Enumeration<InetAddress> enumIpAddress = ni.getInetAddresses();
                        while(enumIpAddress.hasMoreElements())
                        {
                            InetAddress inetAddress = enumIpAddress.nextElement();

                            // The first non-loopback IPv4 address wins. IPv6 addresses are never
                            // used.
                            if (!inetAddress.isLoopbackAddress() &&
                                    inetAddress instanceof Inet4Address) {
                                hostAddress = inetAddress.getHostAddress();
                                break;
                            }
                        }
                    } catch (SocketException e) {
                        e.printStackTrace();
                        // On failure the stored address is left unchanged and the protocol is not
                        // notified.
                        return;
                    }

                    if (DEBUG) {
                        Log.w(TAG, "change network: " + "mCurIpAddress: " + mCurIpAddress +
                                ", hostAddress: " + hostAddress);
                    }

                    // Any change, including a change to or from null, notifies the protocol.
                    // hostAddress is null when the interface has no non-loopback IPv4 address.
                    // Once null is stored, every later callback notifies again.
                    if (null == mCurIpAddress || !mCurIpAddress.equals(hostAddress)) {
                        mCurIpAddress = hostAddress;
                        if (null != mSenderProtocol) {
                            ((AirFlySenderProtocol)mSenderProtocol).onNetworkChanged();
                        }
                    }

                    if (DEBUG) {
                        // log for convenience of checking bugs.
                        Log.w(TAG, "change network: " + networkInfo.getExtraInfo() + "@" + hostAddress);
                    }
                }
            };

            NetworkRequest request = new NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .addTransportType(NetworkCapabilities.TRANSPORT_BLUETOOTH)
                    .build();
            mConnectivityManager.requestNetwork(request, mNetworkCallback);
        }
    }

    // Used by the native code.
    @SuppressWarnings("unused")
    private void postEventFromNative(int what, int arg1, long arg2, String msg) {
        switch (what) {
            case EVENT_WHAT_CHANGE_INTERVALS:
                // Posted so the interval is written on the same thread that creates and clears
                // mScreenRecorder. A change arriving when no screen cast is running is dropped.
                mHandlerMain.post(() -> applyChangeInterval(arg2));
                break;

            case EVENT_WHAT_SET_BLUETOOTH_NAME:
                // Unlike the interval change, this runs directly on the thread the native side
                // calls from.
                mBtA2dpSourceManager.setSinkDeviceName(msg);
                break;

            default:
                break;
        }

    }

    public static AirFlyCastSender createCastSender(Context context,
                                                    Callback callback)
    {
        return new AirFlyCastSender(context, callback);
    }

    private void applyChangeInterval(long frameInterval) {
        if (mScreenRecorder != null) {
            // The native interval is clamped to the range [minInterval, 5000]. For example, 8000
            // becomes 5000, and 10 with a minInterval of 33 becomes 33. The max is applied last,
            // so minInterval wins if it is above 5000.
            long fi = Math.min(frameInterval, 5000);
            fi = Math.max(fi, mScreenRecorder.minInterval);
            mScreenRecorder.frameInterval = fi;
        }
    }

    public AirFlyCastSender(Context context, Callback callback) {
        mContext = context;
        // The network callback is registered before mSenderProtocol exists. An early onAvailable
        // only records the address, because of the null check on the protocol.
        networkSetup(context);

        mExternalCallback = callback;
        mSenderProtocol = new AirFlySenderProtocol();

        mHandlerThreadMain = new HandlerThread("AirFlyCastSender");
        mHandlerThreadMain.start();
        mHandlerMain = new Handler(mHandlerThreadMain.getLooper());

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (null != pm) {
            mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
                    "AirFlyCastSender:wake lock");
            // Not reference counted, so the repeated acquire calls in setCastState are all undone
            // by a single release.
            mWakeLock.setReferenceCounted(false);
        }
        // The native protocol setup runs on the handler thread, so every later task posted to
        // mHandlerMain runs after it.
        mHandlerMain.post(this::startProtocol);

        // Bluetooth A2DP source
        mBtA2dpSourceManager = new BtA2dpSourceManager();
        mBtA2dpSourceManager.init(context);
    }

    private void startProtocol() {
        AirFlySenderProtocol protocol = (AirFlySenderProtocol) mSenderProtocol;
        protocol.nativeSetup(this);
        protocol.listener = new SenderProtocol.SenderProtocolListener() {
            private void dispatchReceivers(String[] receivers) {
                if (null != mGetReceiverListener) {
                    mGetReceiverListener.onGetReceiverName(receivers);
                }
            }
            @Override
            public void onReceiverNames(String[] receivers) {
                // Receiver names reach the GetReceiverListener on the callback's handler, or
                // inline if it has none.
                mExternalCallback.post(() -> dispatchReceivers(receivers));
            }
        };
        AirFlySenderProtocol.prepare();
        // Thrown on the handler thread, not to the constructor's caller.
        if (protocol.status != AirFlySenderProtocol.Status.STOP) {
            throw new IllegalStateException("Current status is not STOP.");
        }
        protocol.nativeStart("Acme Screen");
        protocol.handlerThread = new HandlerThread("AirFlySenderProtocolmain");
        protocol.handlerThread.start();
        protocol.handler = new Handler(protocol.handlerThread.getLooper());
        protocol.status = AirFlySenderProtocol.Status.START;
        // Left in SCAN. START is only an intermediate value.
        protocol.status = AirFlySenderProtocol.Status.SCAN;
    }

    private void releaseResources() {
        if (null != mConnectivityManager) {
            mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
        }
        if (null != mSenderProtocol) {
            ((AirFlySenderProtocol) mSenderProtocol).release();
            mSenderProtocol = null;
        }
        mHandlerThreadMain.quit();
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
        // mHandlerMain is null once destroy has completed, so an explicit destroy followed by
        // finalization does not tear down twice.
        if (null != mHandlerMain) {
            destroy();
        }
    }

    /**
     * Order matters here. sendStopCastEvent clears the queue and posts the stop, so
     * releaseResources is queued after it and runs second. join then blocks until releaseResources
     * has quit the thread. Only after that are the Bluetooth manager's resources torn down.
     */
    public void destroy() {
        sendStopCastEvent(null);
        mHandlerMain.post(this::releaseResources);
        try {
            mHandlerThreadMain.join();
            mHandlerThreadMain = null;
            mHandlerMain = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
            // The handler thread still runs releaseResources and quits; the caller keeps its
            // interrupt.
            Thread.currentThread().interrupt();
        }
        mBtA2dpSourceManager.doDisconnect();
        mBtA2dpSourceManager.destroy();
    }

    public boolean isWithBtAudioOpen() {
        return mIsWithBtAudioOpen;
    }

    public void setIsWithBtAudioOpen(boolean isWithBtAudioOpen) {
        mIsWithBtAudioOpen = isWithBtAudioOpen;
    }

    public AirFlyCastSender setWithAudio(AudioSourceType type) {
        mAudioSourceType = type;
        return this;
    }

    public AirFlyCastSender setBitrate(int bitrate) {
        mVideoBitrate = bitrate;
        return this;
    }

    public AirFlyCastSender setFrameRate(int frameRate) {
        mVideoFrameRate = frameRate;
        return this;
    }

    public AirFlyCastSender setVideoResolution(int width, int height) {
        mVideoResolutionWidth = width;
        mVideoResolutionHeight = height;
        return this;
    }

    /**
     * Resolves a qr code with the current ip address.
     * @param qr The qr code string.
     * @return The resolved QrCodeResBean.
     */
    public QrCodeResBean resolveQrCode(String qr) {
        // Uses whatever address the last network callback stored, which may be empty or null.
        return ((AirFlySenderProtocol)mSenderProtocol).nativeResolveQrCode(qr, mCurIpAddress);
    }

    /**
     * Set whether to scan devices.
     * @param bEnableScan Whether scanning is enabled.
     */
    public void setDoScan(boolean bEnableScan) {
        ((AirFlySenderProtocol)mSenderProtocol).nativeSetDoScan(bEnableScan);
    }

    public Boolean isRunning() { return isCastingPhoto() || isCastingScreen(); }

    public Boolean isCastingPhoto() { return (mCurCastState == CastState.CAST_START_IMAGE); }

    public Boolean isCastingScreen() { return (mCurCastState == CastState.CAST_START_SCREEN); }

    public BtA2dpSourceManager getBtA2dpSourceManager() { return mBtA2dpSourceManager; }

    public interface DisconnectListener {
        /**
         * This method is the callback of disconnection.
         * @param receiverName The name of the display device which can be obtained via
         * sendScanEvent(GetReceiverListener).
         */
        void onDisconnect(String receiverName);
    }

    public interface GetReceiverListener {
        /**
         * This method is the callback of getting the name of display device list.
         * @param receiverNames The names of display device list.
         */
        void onGetReceiverName(String[] receiverNames);
    }

    /**
     * The callback query for the client.
     */
    public abstract static class Callback {
        public Handler mEventHandler;

        /**
         * Constructor of the AirFlyCastSender.Callback.
         * @param eventHandler The handler.
         */
        public Callback(Handler eventHandler) {
            mEventHandler = eventHandler;
        }

        /**
         * Constructor of the AirFlyCastSender.Callback.
         * @param looper The looper.
         */
        public Callback(Looper looper) {
            this(new Handler(looper));
        }

        /**
         * This method is posting event, or runs it directly if there is no handler.
         * @param command The AirFlyCastSender.Callback Runnable.
         */
        private void post(Runnable command) {
            // With no handler, callbacks run on the posting thread, which is usually the SDK's own
            // handler thread.
            if (mEventHandler != null) {
                mEventHandler.post(command);
            } else {
                command.run();
            }
        }

        /**
         * This method is the callback when a network disconnection occurs.
         * @param receiverName The name of the display device which can be obtained via
         * sendScanEvent(GetReceiverListener).
         */
        public abstract void onNetworkDisconnect(String receiverName);

        /**
         * This method is the callback of AirFlyCastSender.Callback. Calling
         * sendStartCastScreenEvent and
         * sendStartCastImageEvent will trigger
         * this method.
         * @param receiverName The name of the display device which can be obtained via
         * sendScanEvent(GetReceiverListener).
         */
        public abstract void onConnect(String receiverName);

        public abstract void onConnectFail(String receiverName);

        /**
         * This method is the callback that casting screen needs a password but it is not
         * provided.
         */
        public abstract void onNeedPassword();

        /**
         * This method is the callback that casting screen needs a password but it is wrong.
         * @param password The password that was provided.
         */
        public abstract void onNeedPassword(String password);
    }

    /**
     * Stops casting.
     * @param listener The DisconnectListener that accepts disconnection message from
     *                 AirFly SDK.
     */
    public void sendStopCastEvent(DisconnectListener listener) {
        mDisconnectListener = listener;
        // Dropping every pending task on the handler means a queued start, image send or settings
        // change never runs. If a start was still queued, the state is CAST_SETTING and
        // stopCastInternal stops a screen start's projection and resets it to CAST_STOP, with no
        // disconnect and no listener call. A start task that is already running is not interrupted.
        mHandlerMain.removeCallbacksAndMessages(null);
        mHandlerMain.post(this::stopCastInternal);
    }

    private void notifyCastStopped() {
        if (null != mDisconnectListener) {
            mDisconnectListener.onDisconnect(mReceiverName);
        }
    }

    private void sendScreenFrame(ByteBuffer data) {
        try {
            MediaFormat fmt = mScreenRecorder.encoder.getOutputFormat();
            Point vsz = new Point(fmt.getInteger(MediaFormat.KEY_WIDTH),
                    fmt.getInteger(MediaFormat.KEY_HEIGHT));
            ((AirFlySenderProtocol) mSenderProtocol).sendVideoFrame(mReceiverName, data, vsz.x, vsz.y);
        } catch (Exception e) {
            // The disconnect listener is replaced by postConnectFail. Stopping therefore reports
            // onConnectFail to the callback instead of calling the caller's DisconnectListener.
            sendStopCastEvent(this::postConnectFail);
        }
    }

    private void stopMicAudioRecord() {
        mAudioRecorder.stop();
        mAudioRecorder = null;
    }

    private void stopCastInternal() {
        switch (mCurCastState) {
            case CAST_START_IMAGE:
                break;

            case CAST_START_SCREEN:
                // Callbacks are cleared before stopping so that frames or audio produced during
                // shutdown are not sent to a receiver that is being disconnected.
                mScreenRecorder.frameCallback = null;
                // Audio may not be running, because startAudioRecord does nothing for
                // AudioSourceType.NONE.
                if (mAudioRecorder != null) {
                    mAudioRecorder.dataCallback = null;
                }
                mScreenRecorder.stop();
                mScreenRecorder = null;
                if (mAudioRecorder != null) {
                    stopMicAudioRecord();
                }
                break;

            // A start that never finished connecting has nothing to disconnect, and the listener
            // is not called. The projection of a screen start that was dropped is stopped.
            case CAST_SETTING:
            default:
                if (mQueuedProjection != null) {
                    mQueuedProjection.stop();
                    mQueuedProjection = null;
                }
                setCastState(CastState.CAST_STOP);
                return;
        }
        if (null != mSenderProtocol) {
            ((AirFlySenderProtocol) mSenderProtocol).disconnect(mReceiverName);
        }
        // The listener is read when this runs on the callback handler, so it is whichever listener
        // the last sendStopCastEvent stored.
        mExternalCallback.post(this::notifyCastStopped);
        setCastState(CastState.CAST_STOP);
    }

    /**
     * To start casting screen, you should send this event.
     * @param mediaProjection The object of MediaProjection.
     *                        You can get it by calling
     *                        {@link android.media.projection.MediaProjectionManager#getMediaProjection(int, Intent)}
     * @param receiverName The name of the display device which can be obtained via
     * sendScanEvent(GetReceiverListener).
     * @param password The password, or null or empty to connect without one.
     * @param otpData Data passed along when connecting.
     */
    public void sendStartCastScreenEvent(MediaProjection mediaProjection, String receiverName,
                                         String password, String otpData) {
        if (mediaProjection == null || receiverName == null) {
            throw new RuntimeException("Need mediaProjection, receiverName.");
        }
        // A second start while not stopped releases the new projection and returns without any
        // callback.
        if (mCurCastState != CastState.CAST_STOP) {
            mediaProjection.stop();
            return;
        }
        mReceiverName = receiverName;

        // Set on the caller's thread before posting, so a second start made before the task runs
        // is rejected.
        mCurCastState = CastState.CAST_SETTING;
        mQueuedProjection = mediaProjection;
        mHandlerMain.post(() -> startCastScreen(password, otpData, mediaProjection));
    }

    /**
     * To start casting photo(image), you should send this event.
     * @param receiverName The name of the display device which can be obtained via
     * sendScanEvent(GetReceiverListener).
     */
    public void sendStartCastImageEvent(String receiverName) {
        // The state is checked before the null check, so a null receiver while busy returns
        // silently instead of throwing.
        if (mCurCastState != CastState.CAST_STOP) {
            return;
        }
        if (receiverName == null) {
            throw new RuntimeException("Need receiverName.");
        }
        mReceiverName = receiverName;

        mCurCastState = CastState.CAST_SETTING;
        mHandlerMain.post(this::startCastImage);
    }

    private void sendImageFileInternal(String filePath, int imageUUID) {
        if (mCurCastState == CastState.CAST_START_IMAGE) {
            ByteBuffer data = null;
            try {
                data = fileToByteBuffer(filePath);
            } catch (IOException e) {
                e.printStackTrace();
                sendStopCastEvent(this::notifyImageError);
                return;
            }

            try {
                if (DEBUG) {
                    Log.w(TAG, "sendImageFile: " + data + "uuid: " + imageUUID);
                }
                ((AirFlySenderProtocol) mSenderProtocol).sendImage(mReceiverName, data, imageUUID);
            } catch (Exception e) {
                sendStopCastEvent(this::notifyImageError);
            }
        }
    }

    /**
     * To send image file, you can call this API after sendStartCastImageEvent.
     * @param filePath Image file path.
     */
    public void sendImageFile(String filePath, int imageUUID) {
        // Queued behind any pending start. It is ignored unless the state is CAST_START_IMAGE when
        // it runs.
        mHandlerMain.post(() -> { sendImageFileInternal(filePath, imageUUID); });
    }

    public void sendScanEvent(GetReceiverListener listener) {
        mGetReceiverListener = listener;
        ((AirFlySenderProtocol) mSenderProtocol).startScan();
    }

    public void resetFormat() {
        mHandlerMain.post(this::applyCastSettings);
    }

    private void applyCastSettings() {
        // Only applied while screen casting. Otherwise the fields are read at the next
        // startCastScreen.
        if (mCurCastState == CastState.CAST_START_SCREEN) {
            if (null != mScreenRecorder) {
                mScreenRecorder.bitrate = mVideoBitrate;
                // A frame rate of zero or below keeps the recorder's current rate. Bitrate and
                // size are copied unconditionally.
                if (mVideoFrameRate > 0) {
                    mScreenRecorder.frameRate = mVideoFrameRate;
                }
                mScreenRecorder.width = mVideoResolutionWidth;
                mScreenRecorder.height = mVideoResolutionHeight;
                mScreenRecorder.updateSettings();
            }
            // Audio is only started or stopped here. Switching between PHONE and MIC while already
            // recording keeps the running recorder.
            if (mAudioRecorder != null) {
                if (mAudioSourceType == AudioSourceType.NONE) {
                    Log.i(TAG, "resetFormat: stop");
                    stopMicAudioRecord();
                }
            } else {
                if (mAudioSourceType != AudioSourceType.NONE) {
                    Log.i(TAG, "resetFormat: start");
                    startAudioRecord();
                }
            }
        }
    }

    public static String getSDKVersionName() {
        return AirFlySenderProtocol.nativeGetVersionName();
    }

    private void startAudioRecord() {
        if (mAudioSourceType != AudioSourceType.NONE) {
            mAudioRecorder = new AudioRecorder(mContext);
            mAudioRecorder.dataCallback = this::sendAudioFrame;
            mAudioRecorder.start();
        }
    }

    private void startCastScreen(String password, String otpData, MediaProjection mediaProjection) {
        mQueuedProjection = null;
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        Log.i(TAG, "sendStartCastScreenEvent: connect...");
        // A null or empty password connects without one.
        if (password == null || password.isEmpty()) {
            int status = ((AirFlySenderProtocol) mSenderProtocol).connect(mReceiverName, otpData);
            if (status != 0) {
                // Set directly instead of through setCastState, because the wake lock was never
                // acquired for this attempt.
                mCurCastState = CastState.CAST_STOP;
                mediaProjection.stop();
                // -2: the receiver requires a password
                if (-2 == status) {
                    mExternalCallback.post(this::notifyPasswordRequired);
                } else {
                    mExternalCallback.post(this::notifyStartFailed);
                }
                ((AirFlySenderProtocol) mSenderProtocol).disconnect(mReceiverName);
                return;
            }
        } else {
            int status = ((AirFlySenderProtocol) mSenderProtocol).connectWithPassword(mReceiverName, password, otpData);
            if (status != 0) {
                mCurCastState = CastState.CAST_STOP;
                mediaProjection.stop();
                // With a password supplied, -2 means the given password was rejected, so it is
                // passed back to onNeedPassword.
                if (-2 == status) {
                    mExternalCallback.post(() -> notifyNeedPassword(password));
                } else {
                    mExternalCallback.post(this::notifyScreenConnectFailed);
                }
                ((AirFlySenderProtocol) mSenderProtocol).disconnect(mReceiverName);
                return;
            }
        }

        // The rate is given to the constructor as well. The assignment below only overrides it
        // when it is positive.
        mScreenRecorder = new ScreenRecorder(mContext, mVideoFrameRate);
        mScreenRecorder.bitrate = mVideoBitrate;
        if (mVideoFrameRate > 0) {
            mScreenRecorder.frameRate = mVideoFrameRate;
        }
        mScreenRecorder.width = mVideoResolutionWidth;
        mScreenRecorder.height = mVideoResolutionHeight;
        MediaProjection previousProjection = mScreenRecorder.mediaProjection;
        // A projection already on the recorder is stopped only if it is not the one being
        // installed.
        if (previousProjection != null && previousProjection != mediaProjection) {
            previousProjection.stop();
        }
        mScreenRecorder.mediaProjection = mediaProjection;
        mScreenRecorder.frameCallback = this::sendScreenFrame;
        mScreenRecorder.start();
        startAudioRecord();

        mExternalCallback.post(this::notifyScreenConnected);
        // The wake lock is acquired only after the encoder and audio have started.
        setCastState(CastState.CAST_START_SCREEN);
    }

    private void notifyScreenConnected() {
        mExternalCallback.onConnect(mReceiverName);
    }

    private void notifyScreenConnectFailed() {
        mExternalCallback.onConnectFail(mReceiverName);
    }

    private void notifyPasswordRequired() {
        mExternalCallback.onNeedPassword();
    }

    private void notifyNeedPassword(String password) {
        mExternalCallback.onNeedPassword(password);
    }

    private void notifyStartFailed() {
        mExternalCallback.onConnectFail(mReceiverName);
    }

    public static ByteBuffer fileToByteBuffer(String fileName) throws IOException {
        File file = new File(fileName);
        // Checked up front so a missing file fails with its name rather than inside the channel
        // code.
        if (!file.exists()) {
            throw new FileNotFoundException(fileName);
        }
        FileInputStream fileInputStream = null;
        FileChannel fileChannel = null;
        try{
            fileInputStream = new FileInputStream(file);
            fileChannel = fileInputStream.getChannel();
            // The file size must fit in an int, because it is cast for the allocation. An empty
            // file gives a zero-capacity buffer.
            ByteBuffer data = ByteBuffer.allocate((int) fileChannel.size());
            while (fileChannel.read(data) > 0);
            ((Buffer) data).flip();
            return data;
        }catch(IOException e){
            e.printStackTrace();
            throw e;
        }finally{
            try{
                if (fileChannel != null)
                    fileChannel.close();
            }catch(IOException e){
                e.printStackTrace();
            }
            try {
                if (fileInputStream != null)
                    fileInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void notifyImageError(String receiverName) {
        postConnectFail(receiverName);
    }

    private void startCastImage() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        Log.i(TAG, "startCast: connect...");
        // Image casting always connects with empty OTP data and no password.
        int endStatus = ((AirFlySenderProtocol) mSenderProtocol).connect(mReceiverName, "");
        if (endStatus == 0) {
            Log.i(TAG, "startCast: connect success");
            mExternalCallback.post(this::notifyConnected);
            setCastState(CastState.CAST_START_IMAGE);
            return;
        } else {
            mCurCastState = CastState.CAST_STOP;
        }
        mExternalCallback.post(this::notifyConnectFailed);
        ((AirFlySenderProtocol) mSenderProtocol).disconnect(mReceiverName);
    }

    private void postConnectFail(String receiverName) {
        mExternalCallback.post(() -> notifyConnectFail(receiverName));
    }

    private void notifyConnected() {
        mExternalCallback.onConnect(mReceiverName);
    }

    private void notifyConnectFailed() {
        mExternalCallback.onConnectFail(mReceiverName);
    }

    private void notifyConnectFail(String receiverName) {
        mExternalCallback.onConnectFail(receiverName);
    }

    /**
     * Entering either casting state acquires without a timeout. Only CAST_STOP releases the lock.
     */
    private void setCastState(CastState castState) {
        mCurCastState = castState;
        if (null != mWakeLock) {
            switch(mCurCastState) {
                case CAST_START_IMAGE:
                case CAST_START_SCREEN:
                    mWakeLock.acquire();
                    break;
                case CAST_STOP:
                    if (mWakeLock.isHeld()) {
                        mWakeLock.release();
                    }
                    break;
                default: /* the lock is left unchanged while setting. */
                    break;
            }
        }
    }

    private void sendAudioFrame(ByteBuffer data) {
        try {
            ((AirFlySenderProtocol) mSenderProtocol).sendAudio(mReceiverName, data);
        } catch (Exception e) {
            // The listener is called directly on the delivering thread, not through
            // mExternalCallback, and casting is not stopped.
            if (mDisconnectListener != null) {
                mDisconnectListener.onDisconnect(mReceiverName);
            }
        }
    }
}
