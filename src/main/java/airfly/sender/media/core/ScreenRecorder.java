/*
 * Mirrors the screen through a MediaProjection into an H.264 encoder and passes encoded buffers to
 * frameCallback from a drain thread. start needs mediaProjection set; it configures the encoder
 * from width, height, bitrate and frameRate, points a virtual display at the encoder's input
 * surface, and starts drain. release stops drain, then the display, then the encoder, but keeps
 * the projection, so updateSettings can restart with new fields; stop also ends the projection.
 */
package airfly.sender.media.core;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.function.Consumer;

/**
 * Encodes the screen to H.264: the MediaProjection's virtual display draws into the encoder's input
 * surface, and each encoded buffer goes to frameCallback, no more often than frameInterval (ms)
 * allows. A frame dropped for the interval asks the encoder for a sync frame, so that the next one
 * sent decodes on its own.
 */
public class ScreenRecorder {
    private static final String TAG = "ScreenRecorder";
    private static final String MIME = MediaFormat.MIMETYPE_VIDEO_AVC;

    public long minInterval;
    public volatile long frameInterval;
    public int bitrate;
    public int frameRate;
    public int width = 720;
    public int height = 1280;
    public MediaProjection mediaProjection;
    public MediaCodec encoder;
    public volatile Consumer<ByteBuffer> frameCallback;

    private final Context mContext;
    private VirtualDisplay mVirtualDisplay;
    private Thread mDrainThread;
    private volatile boolean mRunning;
    private final MediaProjection.Callback mProjectionCallback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            Log.i(TAG, "the projection stopped");
        }
    };

    public ScreenRecorder(Context context, int frameRate) {
        mContext = context;
        // A frame rate of zero or less falls back to 30, giving minInterval 1000 / 30 = 33 ms.
        this.frameRate = frameRate > 0 ? frameRate : 30;
        minInterval = 1000 / this.frameRate;
        frameInterval = minInterval;
    }

    public synchronized void start() {
        if (mRunning || mediaProjection == null) {
            return;
        }
        // Recomputed because frameRate is public and may have changed: at 60 fps minInterval is
        // 16, and a frameInterval of 10 is raised to 16.
        minInterval = 1000 / Math.max(frameRate, 1);
        frameInterval = Math.max(frameInterval, minInterval);
        MediaFormat format = MediaFormat.createVideoFormat(MIME, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // Without a set bitrate, width × height × 4 bits per second: 720 × 1280 × 4 = 3,686,400.
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate > 0 ? bitrate : width * height * 4);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        // A key frame each second; after a drop, drain sends nothing but key and config buffers
        // until one arrives.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        try {
            encoder = MediaCodec.createEncoderByType(MIME);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            Surface surface = encoder.createInputSurface();
            encoder.start();
            // Android 14 wants a callback registered before a virtual display is made
            mediaProjection.registerCallback(mProjectionCallback, null);
            mVirtualDisplay = mediaProjection.createVirtualDisplay(TAG, width, height,
                    mContext.getResources().getDisplayMetrics().densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "cannot start the encoder", e);
            // release handles the half-built state, ignoring the encoder's stop throwing when it
            // never started.
            release();
            return;
        }
        mRunning = true;
        MediaCodec codec = encoder;
        mDrainThread = new Thread(() -> drain(codec), TAG);
        mDrainThread.start();
    }

    private void drain(MediaCodec codec) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Zero makes the first non-config buffer pass the interval test.
        long lastSent = 0;
        boolean skipped = false;
        while (mRunning) {
            int index;
            try {
                // The 10 ms timeout lets the loop see mRunning turn false; a codec already stopped
                // throws and ends the thread.
                index = codec.dequeueOutputBuffer(info, 10_000);
            } catch (IllegalStateException e) {
                return;
            }
            if (index < 0) {
                continue;
            }
            ByteBuffer buffer = codec.getOutputBuffer(index);
            long now = System.currentTimeMillis();
            boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
            boolean key = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
            Consumer<ByteBuffer> callback = frameCallback;
            // Config and key buffers always go. Others go only when none was dropped since the
            // last sent buffer and frameInterval has passed: at 100 ms with buffers every 33 ms, 0
            // is sent, 33 is dropped and asks for a sync frame, and later non-key buffers wait for
            // a key frame.
            if (config || key || (!skipped && now - lastSent >= frameInterval)) {
                if (buffer != null && callback != null && info.size > 0) {
                    buffer.position(info.offset).limit(info.offset + info.size);
                    ByteBuffer frame = ByteBuffer.allocate(info.size);
                    // Copied, because releaseOutputBuffer below hands the codec's buffer back.
                    frame.put(buffer).flip();
                    callback.accept(frame);
                }
                // Config buffers carry no picture, so they leave the timing and drop state alone.
                if (!config) {
                    lastSent = now;
                    skipped = false;
                }
            } else if (!skipped) {
                // Only the first drop requests a sync frame; later ones wait for it.
                skipped = true;
                Bundle sync = new Bundle();
                sync.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                codec.setParameters(sync);
            }
            codec.releaseOutputBuffer(index, false);
        }
    }

    /** Applies a new size, frame rate or bitrate to a running recorder. */
    public synchronized void updateSettings() {
        if (mRunning) {
            // release keeps mediaProjection, so start builds a new encoder and display from the
            // current fields.
            release();
            start();
        }
    }

    public synchronized void stop() {
        release();
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
    }

    private void release() {
        mRunning = false;
        // Joined first so drain never uses a released codec; the display then goes before the
        // encoder whose surface it draws into.
        if (mDrainThread != null) {
            try {
                mDrainThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mDrainThread = null;
        }
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
            mVirtualDisplay = null;
        }
        if (encoder != null) {
            try {
                encoder.stop();
            } catch (IllegalStateException ignored) {
            }
            encoder.release();
            encoder = null;
        }
    }
}
