/*
 * Scans a QR code from the first camera's preview frames. onResume opens the camera and starts
 * previews with this activity as the frame callback, surfaceCreated attaches the preview surface
 * when the camera is open, and onPause detaches the callback and releases the camera. Each frame's
 * luminance is decoded, and the first that reads finishes the activity with its text.
 */
package com.quadator.kneura;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * Shows the camera's preview and decodes each preview frame until a QR code reads; returns its text
 * under Common.Extra.SELECT_RECEIVER, or result code 1 when the camera cannot open.
 */
@SuppressWarnings("deprecation")
public class QRCodeScanActivity extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback {
    private static final String TAG = "QRCodeScanActivity";
    /**
     * Equals Activity.RESULT_FIRST_USER, so it differs from RESULT_OK and RESULT_CANCELED.
     */
    public static final int RESULT_CAMERA_FAILED = 1;

    private Camera mCamera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_scan);
        ((SurfaceView) findViewById(R.id.qr_preview)).getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Opened on each resume because onPause releases it; no camera, or one that fails to
            // open, ends the activity.
            mCamera = Camera.getNumberOfCameras() > 0 ? Camera.open(0) : null;
        } catch (RuntimeException e) {
            Log.w(TAG, "camera: " + e);
            mCamera = null;
        }
        if (mCamera == null) {
            setResult(RESULT_CAMERA_FAILED);
            finish();
            return;
        }
        mCamera.setPreviewCallback(this);
        mCamera.startPreview();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mCamera != null) {
            // Cleared first so no frame arrives for a camera being released.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Read per frame, since the byte array carries no size.
        Camera.Size size = camera.getParameters().getPreviewSize();
        String text = decode(data, size.width, size.height);
        if (text != null) {
            setResult(RESULT_OK, new Intent().putExtra(Common.Extra.SELECT_RECEIVER, text));
            finish();
        }
    }

    /** The text of the QR code in an NV21 frame, or null when none reads. */
    static String decode(byte[] nv21, int width, int height) {
        try {
            // The crop is the whole frame; NV21 begins with width × height luminance bytes, which
            // is the plane decoded, so a 640 × 480 frame uses its first 307,200 bytes.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(nv21, width, height, 0, 0, width, height, false);
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException | IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Attached only while a camera is open.
            if (mCamera != null) {
                mCamera.setPreviewDisplay(holder);
            }
        } catch (IOException e) {
            Log.w(TAG, "preview: " + e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
