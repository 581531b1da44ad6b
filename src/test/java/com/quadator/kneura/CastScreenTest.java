/*
 * These Robolectric tests drive the main screen's cast icon against test receivers.
 * pairWithReceiver picks and pairs the only receiver found. The first test covers the enable
 * request, the capture consent, password prompts retried through the dialog, the foreground
 * notification, and pings that stop once the receiver reports CAST_OFF. The second covers a
 * refused capture. Both wait out the icon's 3 s tap lock before tapping again.
 */
package com.quadator.kneura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quadator.kneura.activity.HomeFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import receiver.Receiver;

@RunWith(RobolectricTestRunner.class)
public class CastScreenTest {
    @After
    public void tearDown() {
        Host.shutdown();
        // The static photo file is cleared so a later test does not start with this one's file.
        HomeFragment.mPhotoFile = null;
    }

    /** Launches the app and pairs it with the only receiver running. */
    static AirFlyMainActivity pairWithReceiver() throws Exception {
        AirFlyMainActivity activity = Host.launch();
        RecyclerView list = activity.findViewById(R.id.device_list);
        // It waits up to 10 s for exactly one row, which is the receiver to pair with.
        Host.runUntil(() -> list.getChildCount() == 1, 10_000);
        list.getChildAt(0).performClick();
        activity.findViewById(R.id.pair_btn).performClick();
        Host.run(200);
        return activity;
    }

    static void typePassword(String password) {
        // This fills the latest dialog, which must be the password dialog, and confirms it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_main_dialog_password_value)).setText(password);
        dialog.findViewById(R.id.btn_main_dialog_password_confirm).performClick();
    }

    @Test
    public void castIconConnectsWithThePasswordAndPingsUntilCastOff() throws Exception {
        Receiver receiver = Host.receiver("type=Board", "name=Room 101", "password=4321");
        AirFlyMainActivity activity = pairWithReceiver();
        HomeFragment.mPhotoFile = new File(activity.getCacheDir(), "JPEG_earlier.jpg"); // a photo sent before
        // The file is checked at the end: the receiver's output folder must still be empty.
        Files.write(HomeFragment.mPhotoFile.toPath(), new byte[]{1, 2, 3});
        View cast = activity.findViewById(R.id.casting);
        cast.performClick();
        Host.runUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 5000);
        // The receiver has to see the enable request by the time capture consent is asked.
        assertTrue(receiver.events().contains("enable cast"));

        // Each attempt needs a new consent answer. With no password the result is "Need Password",
        // a wrong one gives "Password Error" and the right one connects.
        Host.answer(activity, Activity.RESULT_OK, Host.projectionConsent());
        Host.runUntil(() -> "Need Password".equals(ShadowToast.getTextOfLatestToast()), 5000);
        typePassword("1111");
        Host.answer(activity, Activity.RESULT_OK, Host.projectionConsent());
        Host.runUntil(() -> "Password Error".equals(ShadowToast.getTextOfLatestToast()), 5000);
        typePassword("4321");
        Host.answer(activity, Activity.RESULT_OK, Host.projectionConsent());
        Host.runUntil(activity::isConnected, 5000);

        assertTrue(receiver.events().contains("connected Acme Screen"));
        Notification notification = shadowOf(Host.service.get()).getLastForegroundNotification();
        assertEquals("Stop", notification.actions[0].title.toString());
        // Once connected, the status model shows the cast_selected icon.
        assertEquals(R.drawable.cast_selected, activity.mConnectStatusModel.getConnectionId());

        int connected = receiver.events().indexOf("connected Acme Screen");
        // Only events after the connection are searched, so an earlier ping cannot satisfy the
        // wait.
        Host.runUntil(() -> receiver.events().subList(connected, receiver.events().size()).contains("ping: CAST_ON"), 8000);
        receiver.endCast();
        int ended = receiver.events().size();
        Host.runUntil(() -> receiver.events().subList(ended, receiver.events().size()).contains("ping: CAST_OFF"), 8000);
        int pings = receiver.events().size();
        Host.run(5500);
        // If no events arrive in 5.5 s, pinging has stopped after CAST_OFF. The event list is the
        // failure message.
        assertEquals(receiver.events().toString(), pings, receiver.events().size());
        assertEquals(0, receiver.outputFolder().list().length); // allowing the capture sends no photo

        Host.run(3000); // the icon takes taps again after 3 s
        cast.performClick();
        // A tap while connected ends the cast and disconnects the receiver.
        Host.runUntil(() -> receiver.events().contains("disconnected Acme Screen"), 5000);
        Host.runUntil(() -> !activity.isConnected(), 5000);
    }

    @Test
    public void aRefusedCaptureShowsThePermissionDialog() throws Exception {
        Host.receiver("type=Board", "name=Room 101");
        AirFlyMainActivity activity = pairWithReceiver();
        activity.findViewById(R.id.casting).performClick();
        Host.runUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 5000);
        // A cancel with null data must show the media projection permission message and leave the
        // activity disconnected.
        Host.answer(activity, Activity.RESULT_CANCELED, null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.main_dialog_permission_media_projection_msg), message.getText().toString());
        assertFalse(activity.isConnected());

        Host.run(3000); // the icon takes taps again after 3 s
        activity.findViewById(R.id.casting).performClick();
        // After the lock, a tap must ask for capture consent again.
        Host.runUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 5000);
    }
}
