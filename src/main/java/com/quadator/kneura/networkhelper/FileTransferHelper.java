/*
 * Sends requests to one receiver over HTTP from a single background thread. The receiver's address
 * is read from SharePrefHelper at each call. The three public requests all go through call(),
 * which queues request() on the executor and posts the text answer back through the main-looper
 * handler. The instance is a lazily made singleton, so every caller shares one queue.
 */
package com.quadator.kneura.networkhelper;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alrelin.android.sender0aar.AirFlySenderProtocol;
import com.quadator.kneura.IConnectionStatusCallback;
import com.quadator.kneura.SharePrefHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Calls the paired receiver's HTTP API at its stored address, off the UI thread, and hands each
 * answer to the caller on the main thread.
 */
public class FileTransferHelper {
    private static final String TAG = "FileTransferHelper";
    /**
     * The limit applies separately to connecting and to reading, so a silent receiver fails after
     * about 5 s at each step.
     */
    private static final int TIMEOUT_MS = 5000;
    private static FileTransferHelper sInstance;
    /**
     * There is one worker thread, so requests run one at a time in the order they were queued. A
     * slow upload delays any ping queued behind it.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public interface Answer {
        void onAnswer(String response);
    }

    /**
     * The method is synchronized, so concurrent first calls still get a single instance.
     */
    public static synchronized FileTransferHelper getInstance() {
        if (sInstance == null) {
            sInstance = new FileTransferHelper();
        }
        return sInstance;
    }

    /** Asks the receiver to enable or disable casting (and touch back); the answer is "Success" or a reason. */
    public void enableWifiTouchBack(IConnectionStatusCallback callback, Context context,
                                    boolean enable, boolean disable, boolean touchBack) {
        // Booleans print as "true" or "false". For example, enable on, disable off and touch off
        // give "/cast?enable=true&disable=false&touch=false".
        call(context, "/cast?enable=" + enable + "&disable=" + disable + "&touch=" + touchBack, null, null,
                response -> {
                    if (callback != null) {
                        callback.onResponseEnableAPI(response);
                    }
                });
    }

    /** The answer is "CAST_ON" or "CAST_OFF". */
    public void pingServer(IConnectionStatusCallback callback, Context context) {
        call(context, "/ping", null, null, callback::onResponsePingAPI);
    }

    /** Stores the stream's bytes on the receiver under fileName; the answer is "Success" or a reason. */
    public void uploadFile(Context context, String fileName, InputStream body, Answer answer) {
        // Uri.encode escapes the name, so "my photo.jpg" is sent as "my%20photo.jpg". The helper
        // owns body from here on and closes it on every path.
        call(context, "/upload?name=" + Uri.encode(fileName), body, "POST", answer);
    }

    private void call(Context context, String path, InputStream body, String method, Answer answer) {
        // The address is read on each call, so a new pairing takes effect on the next request.
        String ip = SharePrefHelper.getInstance(context).getDecimalIP();
        // With no stored address nothing is sent and the answer is never called. The body is still
        // closed because the helper owns it.
        if (ip == null) {
            if (body != null) {
                try {
                    body.close();
                } catch (IOException ignored) {
                }
            }
            return;
        }
        mExecutor.execute(() -> {
            String response;
            try {
                // With no body, method is ignored and HttpURLConnection's default GET is used.
                response = request("http://" + ip + ":" + AirFlySenderProtocol.HTTP_PORT + path, body, method);
            } catch (IOException e) {
                Log.w(TAG, path + ": " + e);
                // An I/O failure becomes this fixed text, so a queued request that fails this way
                // still answers once.
                response = "No answer from the receiver";
            }
            // This effectively final copy is needed because the posted lambda cannot capture the
            // reassigned response.
            String result = response;
            mMainHandler.post(() -> answer.onAnswer(result));
        });
    }

    private static String request(String url, InputStream body, String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (body != null) {
                connection.setRequestMethod(method);
                connection.setDoOutput(true);
                // Chunk size 0 picks the default. The upload is streamed without knowing its
                // length and without buffering the whole file.
                connection.setChunkedStreamingMode(0);
                // Both streams are closed before the response code is read, which ends the request
                // body.
                try (InputStream in = body; OutputStream out = connection.getOutputStream()) {
                    copy(in, out);
                }
            }
            int code = connection.getResponseCode();
            // For codes of 400 and above, the error body becomes the answer instead of an
            // exception. A null error stream gives an empty string.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    copy(stream, text);
                }
            }
            return text.toString(StandardCharsets.UTF_8.name());
        } finally {
            // The finally block releases the connection even when sending or reading throws.
            connection.disconnect();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        // read returns -1 at end of stream, which ends the loop.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }
}
