/*
 * Captures microphone audio on a worker thread and hands each read to dataCallback as its own
 * ByteBuffer. start builds and starts the AudioRecord, then runs the read loop while mRunning
 * holds; stop clears the flag, joins the thread, and only then stops and releases the record.
 */
package airfly.sender.media.core;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.function.Consumer;

/**
 * Records the microphone as 16-bit stereo PCM at 44.1 kHz on its own thread, handing each block
 * to dataCallback.
 */
public class AudioRecorder {
    private static final String TAG = "AudioRecorder";
    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNELS = AudioFormat.CHANNEL_IN_STEREO;
    private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    public volatile Consumer<ByteBuffer> dataCallback;

    private final Context mContext;
    private AudioRecord mAudioRecord;
    private Thread mThread;
    private volatile boolean mRunning;

    public AudioRecorder(Context context) {
        mContext = context;
    }

    public synchronized void start() {
        if (mRunning) {
            return;
        }
        // whole frames of two 16-bit channels
        int size = (Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNELS, ENCODING), 4096) + 3) / 4 * 4;
        try {
            // The size above is at least 4096 bytes and a multiple of 4: a minimum of 5001 gives
            // 5004, and a negative error result from getMinBufferSize gives 4096.
            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNELS, ENCODING, size);
            mAudioRecord.startRecording();
        } catch (IllegalStateException | SecurityException e) {
            Log.e(TAG, "cannot record audio (is RECORD_AUDIO granted to " + mContext.getPackageName() + "?)", e);
            // The constructor can succeed before startRecording fails; mRunning stays false, so
            // stop has no thread to join.
            if (mAudioRecord != null) {
                mAudioRecord.release();
                mAudioRecord = null;
            }
            return;
        }
        mRunning = true;
        AudioRecord record = mAudioRecord;
        mThread = new Thread(() -> {
            byte[] buffer = new byte[size];
            while (mRunning) {
                int n = record.read(buffer, 0, buffer.length);
                // Read once so the null check and the call see the same callback even if another
                // thread replaces it.
                Consumer<ByteBuffer> callback = dataCallback;
                if (n > 0 && callback != null) {
                    // A fresh buffer per block, since buffer is overwritten by the next read while
                    // the callback may keep the block.
                    ByteBuffer block = ByteBuffer.allocate(n);
                    block.put(buffer, 0, n).flip();
                    callback.accept(block);
                }
            }
        }, TAG);
        mThread.start();
    }

    public synchronized void stop() {
        // The loop notices this only after its current blocking read returns; join waits for that
        // before the record is stopped.
        mRunning = false;
        if (mThread != null) {
            try {
                mThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mThread = null;
        }
        if (mAudioRecord != null) {
            mAudioRecord.stop();
            mAudioRecord.release();
            mAudioRecord = null;
        }
    }
}
