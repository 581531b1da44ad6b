/*
 * These Robolectric tests drive AirFlyCastSender and its protocol directly against test receivers.
 * They check that a start while a cast is unfinished releases the new projection and that a stop
 * queued before its start sends nothing. They also cover the clamping of the receiver's frame
 * interval, the connect results for password, address and unknown receivers, destroy with the
 * interrupt flag set, and a send on a lost session.
 */
package com.quadator.kneura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import com.alrelin.android.sender0aar.AirFlyCastSender;
import com.alrelin.android.sender0aar.AirFlySenderProtocol;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import receiver.Receiver;

@RunWith(RobolectricTestRunner.class)
public class CastRulesTest {
    @After
    public void tearDown() {
        Host.shutdown();
    }

    static MediaProjection projection() {
        MediaProjectionManager manager = (MediaProjectionManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // The projection is built from the consent intent that Host supplies, the same path as a
        // granted capture.
        return manager.getMediaProjection(Activity.RESULT_OK, Host.projectionConsent());
    }

    /** Keeps the sender's handler thread busy until the returned latch is counted down. */
    private static CountDownLatch holdHandler(AirFlyCastSender sender) throws InterruptedException {
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch busy = new CountDownLatch(1);
        // started proves the posted task is running, so later posts queue behind it. Without that
        // wait the test could race the handler thread.
        sender.mHandlerMain.post(() -> {
            started.countDown();
            try {
                // The interrupt is swallowed, and the task ends either way.
                busy.await();
            } catch (InterruptedException ignored) {
            }
        });
        started.await();
        return busy;
    }

    @Test
    public void aSecondStartWhileNotStoppedReleasesTheNewProjection() throws Exception {
        Host.launch();
        AirFlyCastSender sender = Host.sender();
        // Forcing CAST_SETTING stands for a cast that has not stopped. The new projection must
        // then receive stop and the state must stay unchanged.
        sender.mCurCastState = AirFlyCastSender.CastState.CAST_SETTING;
        Host.projectionCalls.clear();
        // The receiver name has the form type|name|hex|flag.
        sender.sendStartCastScreenEvent(projection(), "Board|Room 101|7F000001|1", null, "");
        assertTrue(Host.projectionCalls.contains("stop"));
        assertEquals(AirFlyCastSender.CastState.CAST_SETTING, sender.mCurCastState);
    }

    @Test
    public void aStopBeforeTheStartRanSendsNoDisconnect() throws Exception {
        Receiver receiver = Host.receiver("type=Board", "name=Room 101");
        Host.launch();
        AirFlyCastSender sender = Host.sender();
        CountDownLatch busy = holdHandler(sender);
        // Both events are queued while the handler is held, so the stop is posted before the start
        // has run.
        sender.sendStartCastScreenEvent(projection(), receiver.receiverName(), null, "");
        List<String> stopped = new ArrayList<>();
        sender.sendStopCastEvent(stopped::add);
        busy.countDown();
        Host.runUntil(() -> sender.mCurCastState == AirFlyCastSender.CastState.CAST_STOP, 3000);
        Host.run(500);
        // The stop callback gets nothing, and the receiver never logs a greeting.
        assertTrue(stopped.isEmpty());
        assertFalse(receiver.events().contains("hello from Acme Screen"));
    }

    @Test
    public void theReceiversFrameIntervalIsClamped() throws Exception {
        // The two receivers use different addresses so both can run at once.
        Receiver slow = Host.receiver("type=Board", "name=Slow", "address=127.0.0.1", "interval=8000");
        Receiver fast = Host.receiver("type=Board", "name=Fast", "address=127.0.0.2", "interval=10");
        Host.launch();
        AirFlyCastSender sender = Host.sender();
        sender.sendStartCastScreenEvent(projection(), slow.receiverName(), null, "");
        // The receiver asks for 8000 ms and the sender caps it at 5000.
        Host.runUntil(() -> sender.mScreenRecorder != null && sender.mScreenRecorder.frameInterval == 5000, 5000);
        sender.sendStopCastEvent(null);
        Host.runUntil(() -> sender.mCurCastState == AirFlyCastSender.CastState.CAST_STOP, 3000);
        sender.sendStartCastScreenEvent(projection(), fast.receiverName(), null, "");
        // It waits for the connection so the interval read below comes from the fast receiver.
        Host.runUntil(() -> sender.mScreenRecorder != null && fast.events().contains("connected Acme Screen"), 5000);
        Host.run(300);
        // The receiver asks for 10 ms and the floor is 1000 / 30, which is 33 ms with integer
        // division.
        assertEquals(1000 / 30, sender.mScreenRecorder.frameInterval);
    }

    @Test
    public void aPasswordIsAskedByNameAndFromAnAddress() throws Exception {
        Receiver receiver = Host.receiver("type=Board", "name=Room 101", "password=4321");
        Host.launch();
        AirFlySenderProtocol protocol = (AirFlySenderProtocol) Host.sender().mSenderProtocol;
        String name = receiver.receiverName();
        // The results are -2 for an empty or wrong password, 0 for the right one and -1 for a
        // receiver that is not found. Each success is followed by a disconnect before the next
        // connect.
        assertEquals(-2, protocol.connect(name, ""));
        assertEquals(-2, protocol.connect(name, "1111"));
        assertEquals(0, protocol.connect(name, "4321"));
        protocol.disconnect(name);
        assertEquals(-2, protocol.connectWithPassword(name, "127.0.0.1", ""));
        assertEquals(0, protocol.connectWithPassword(name, "127.0.0.1", "4321"));
        protocol.disconnect(name);
        assertEquals(-1, protocol.connect("TV|Gone|7F000009|1", ""));
    }

    @Test
    public void anInterruptedDestroyKeepsTheProcessAndTheInterrupt() throws Exception {
        Host.launch();
        AirFlyCastSender sender = Host.sender();
        CountDownLatch busy = holdHandler(sender);
        // The flag is set before destroy. Thread.interrupted both checks that destroy left it set
        // and clears it for later tests.
        Thread.currentThread().interrupt();
        sender.destroy();
        assertTrue(Thread.interrupted());
        busy.countDown();
        // The handler is released first because the thread can only end after the held task
        // returns.
        sender.mHandlerThreadMain.join(3000);
        assertFalse(sender.mHandlerThreadMain.isAlive());
    }

    @Test
    public void aSendOnALostSessionEndsTheCast() throws Exception {
        Receiver receiver = Host.receiver("type=Board", "name=Room 101");
        AirFlyMainActivity activity = Host.launch();
        AirFlyCastSender sender = Host.sender();
        // MIC audio is used so that audio packets are expected next to the video.
        sender.setWithAudio(AirFlyCastSender.AudioSourceType.MIC);
        sender.sendStartCastScreenEvent(projection(), receiver.receiverName(), null, "");
        Host.runUntil(activity::isConnected, 5000);
        ByteBuffer frame = ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x65});
        sender.mScreenRecorder.frameCallback.accept(frame);
        // The five-byte frame must reach the receiver as a 1920x1080 video packet of 5 bytes.
        Host.runUntil(() -> receiver.events().contains("video 1920x1080, 5 bytes")
                && receiver.events().stream().anyMatch(e -> e.startsWith("audio ")), 3000);

        receiver.stop();
        // Frames keep being fed after the receiver stops, since the loss is found on a send. The
        // loop ends once the activity reports it is disconnected.
        Host.runUntil(() -> {
            if (sender.mScreenRecorder != null) {
                sender.mScreenRecorder.frameCallback.accept(frame);
            }
            return !activity.isConnected();
        }, 5000);
        assertEquals("Connect fail.", ShadowToast.getTextOfLatestToast());
        assertEquals(AirFlyCastSender.CastState.CAST_STOP, sender.mCurCastState);
    }
}
