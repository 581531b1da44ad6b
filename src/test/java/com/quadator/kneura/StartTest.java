/*
 * Checks the app's start. The main screen shows its views and a foreground notification with a
 * single Exit action. A second launch brought to front finishes itself without disturbing the
 * running app or its stored pairing. Utils.findIntegerString reads runs of digits.
 */
package com.quadator.kneura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @After
    public void tearDown() {
        Host.shutdown();
    }

    @Test
    public void startShowsTheMainScreenAndTheForegroundService() throws Exception {
        AirFlyMainActivity activity = Host.launch();
        assertTrue(activity.findViewById(R.id.device_list) instanceof RecyclerView);
        assertNotNull(activity.findViewById(R.id.imageButtonCastScreen));
        assertNotNull(Host.sender());
        Notification notification = shadowOf(Host.service.get()).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals(1, notification.actions.length);
        assertEquals("Exit", notification.actions[0].title.toString());
    }

    @Test
    public void aLaunchBroughtToFrontClosesAndLeavesTheRunningAppAlone() throws Exception {
        AirFlyMainActivity running = Host.launch();
        // A stored pairing that the second launch must leave in place.
        SharePrefHelper.getInstance(running).putDeviceName("Board|Room 101|7F000001|1");
        Intent front = new Intent(running, AirFlyMainActivity.class).addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        // Only created: a launch flagged as brought to front finishes during onCreate.
        ActivityController<AirFlyMainActivity> second = Robolectric.buildActivity(AirFlyMainActivity.class, front).create();
        assertTrue(second.get().isFinishing());
        second.destroy();
        // Lets work posted by the destroyed activity run before the running one is checked.
        Host.run(200);
        assertFalse(running.isFinishing());
        assertEquals("Board|Room 101|7F000001|1", SharePrefHelper.getInstance(running).getPairedDeviceName());
    }

    @Test
    public void findIntegerStringReadsTheRunsOfDigits() {
        // Runs of digits come back as strings in order; text without digits gives an empty list.
        assertEquals(Arrays.asList("1280", "720"), Utils.findIntegerString("1280x720"));
        assertEquals(Collections.singletonList("4"), Utils.findIntegerString("4Mbps"));
        assertEquals(Collections.emptyList(), Utils.findIntegerString("none"));
    }
}
