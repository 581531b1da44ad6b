/*
 * Drives the QR path under Robolectric: the QR button opens QRCodeScanActivity, synthetic NV21
 * frames go through the shadow camera, and the scanner's result is handed back to the main
 * activity via Host.answer. A decoded code then leads through a consent, a password prompt and a
 * second consent to a connection with a local Receiver. Other tests cover a missing camera, a
 * refused camera permission and the native resolver's choice of address.
 */
package com.quadator.kneura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.widget.TextView;

import com.alrelin.android.sender0aar.AirFlySenderProtocol;
import com.github.dfqin.grantor.PermissionActivity;
import com.alrelin.android.sender0aar.QrCodeResBean;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;

import receiver.Receiver;

@RunWith(RobolectricTestRunner.class)
public class QrTest {
    /**
     * Preview size of the frames fed to the camera; HEIGHT also sizes the square code, so it must
     * not exceed WIDTH.
     */
    private static final int WIDTH = 320;
    private static final int HEIGHT = 240;
    private Receiver receiver;

    @After
    public void tearDown() {
        Host.shutdown();
    }

    /** An NV21 camera frame showing text as a QR code, or a blank frame for null. */
    private static byte[] frame(String text) throws Exception {
        // NV21 is a full luma plane followed by interleaved chroma at half its size: 76800 + 38400
        // = 115200 bytes for 320 × 240.
        byte[] nv21 = new byte[WIDTH * HEIGHT * 3 / 2];
        Arrays.fill(nv21, (byte) 255);
        // Chroma 128 is neutral, so only luma carries the code.
        Arrays.fill(nv21, WIDTH * HEIGHT, nv21.length, (byte) 128);
        if (text != null) {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, HEIGHT, HEIGHT);
            for (int y = 0; y < HEIGHT; y++) {
                for (int x = 0; x < HEIGHT; x++) {
                    // Only luma is written. The offset (320 − 240) / 2 = 40 centres the 240-wide
                    // code, with dark modules as 0 and light ones as 255.
                    nv21[y * WIDTH + x + (WIDTH - HEIGHT) / 2] = code.get(x, y) ? 0 : (byte) 255;
                }
            }
        }
        return nv21;
    }

    /** Opens the scanner started by the QR button, with a camera when withCamera is set. */
    private static Activity openScanner(AirFlyMainActivity main, boolean withCamera) {
        // Clears cameras left by an earlier test, so withCamera false really means no camera.
        ShadowCamera.clearCameraInfo();
        if (withCamera) {
            ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        }
        Host.grant(Manifest.permission.CAMERA);
        main.findViewById(R.id.imageButtonQrScan).performClick();
        // peek leaves the request queued for Host.answer to take later.
        Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
        // Robolectric starts nothing by itself, so the scanner is built from the intent the main
        // screen sent.
        return Robolectric.buildActivity(QRCodeScanActivity.class, request).setup().get();
    }

    @Test
    public void aScannedQrCodeConnectsToItsReceiver() throws Exception {
        // Started before launch, since the service listens for receivers while the activity
        // starts.
        receiver = Host.receiver("type=Board", "name=Room 101", "password=4321");
        AirFlyMainActivity main = Host.launch();
        Activity scanner = openScanner(main, true);
        Field field = QRCodeScanActivity.class.getDeclaredField("mCamera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(scanner);
        Camera.Parameters parameters = camera.getParameters();
        // Must match the frame layout for the bytes to be read as a 320 × 240 image.
        parameters.setPreviewSize(WIDTH, HEIGHT);
        camera.setParameters(parameters);

        // A frame with no code must leave the scanner open.
        shadowOf(camera).invokePreviewCallback(frame(null));
        assertFalse(scanner.isFinishing());
        shadowOf(camera).invokePreviewCallback(frame(receiver.qrText()));
        assertTrue(scanner.isFinishing());
        Host.answer(main, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());

        // The first attempt stops at the password toast awaited below.
        Host.answer(main, Activity.RESULT_OK, Host.projectionConsent());
        Host.runUntil(() -> "Need Password".equals(ShadowToast.getTextOfLatestToast()), 5000);
        String hello = "hello from Acme Screen naming 127.0.0.1";
        assertTrue(receiver.events().contains(hello));
        // Uses the screen cast tests' password dialog; the retry needs a second consent.
        CastScreenTest.typePassword("4321");
        Host.answer(main, Activity.RESULT_OK, Host.projectionConsent());
        Host.runUntil(main::isConnected, 5000);
        assertTrue(receiver.events().contains("connected Acme Screen"));
        // One hello per attempt: one without the password and one with it.
        assertEquals(2, receiver.events().stream().filter(hello::equals).count());
    }

    @Test
    public void aCameraThatCannotOpenShowsTheDialog() throws Exception {
        AirFlyMainActivity main = Host.launch();
        // With no camera info the scanner cannot open a camera, so it finishes at once with
        // RESULT_CAMERA_FAILED.
        Activity scanner = openScanner(main, false);
        assertEquals(QRCodeScanActivity.RESULT_CAMERA_FAILED, shadowOf(scanner).getResultCode());
        Host.answer(main, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(main.getString(R.string.main_dialog_permission_camera_msg), message.getText().toString());
    }

    @Test
    public void aRefusedCameraPermissionShowsTheTipAndOpensNoScanner() throws Exception {
        AirFlyMainActivity main = Host.launch();
        // Without the CAMERA grant, the click starts the permission library's activity instead of
        // the scanner.
        main.findViewById(R.id.imageButtonQrScan).performClick();
        Intent ask = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity asking = Robolectric.buildActivity(PermissionActivity.class, ask).setup().get();
        asking.onRequestPermissionsResult(64, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        android.app.AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.main_dialog_permission_camera_msg), shadowOf(tip).getMessage().toString());
        tip.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.run(100);
        assertTrue(asking.isFinishing());
        ShadowActivity.IntentForResult started;
        // Takes every activity started for a result until none is left and checks that none is the
        // scanner.
        while ((started = shadowOf(main).getNextStartedActivityForResult()) != null) {
            assertFalse(String.valueOf(started.intent.getComponent()).contains("QRCodeScanActivity"));
        }
    }

    @Test
    public void theResolverPicksTheAddressOnThePhonesNetwork() {
        AirFlySenderProtocol protocol = new AirFlySenderProtocol();
        // The name comes before '#', then the receiver's addresses, separated by commas.
        String qr = "TV|Lab 2|C0A80105|1#10.0.0.5,192.168.1.5";
        QrCodeResBean onNetwork = protocol.nativeResolveQrCode(qr, "192.168.1.20");
        assertEquals("TV|Lab 2|C0A80105|1", onNetwork.getReceiverName());
        assertEquals("192.168.1.5", onNetwork.getIpAddress());
        // With no address on the phone's network, or no phone address at all, the first listed
        // address comes back.
        assertEquals("10.0.0.5", protocol.nativeResolveQrCode(qr, "172.16.0.2").getIpAddress());
        assertEquals("10.0.0.5", protocol.nativeResolveQrCode(qr, "").getIpAddress());
        // Text that is not a receiver code gives a bean with a null name, not an exception.
        assertNull(protocol.nativeResolveQrCode("https://example.org/#x", "192.168.1.20").getReceiverName());
    }
}
