/*
 * Prints, rather than asserts, what a launch shows: the receiver rows, the pair button's state,
 * and the foreground notification with its actions.
 */
package com.quadator.kneura;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, outside the default test run (README): launches AirFlyMainActivity as Android
 * would, lets the looper run until the running receivers show (10 s at most), and prints the main
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        AirFlyMainActivity activity = Host.launch();
        RecyclerView list = activity.findViewById(R.id.device_list);
        try {
            // A timeout is caught, so the screen is printed even when no receiver answers.
            Host.runUntil(() -> list.getChildCount() > 0, 10_000);
            // One more second lets later receivers join the list.
            Host.run(1000);
        } catch (AssertionError e) {
            System.out.println("No receiver announced itself.");
        }
        System.out.println("== Main screen");
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("row: " + ((TextView) row.findViewById(R.id.device_type)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.device_name)).getText());
        }
        TextView pair = activity.findViewById(R.id.pair_btn);
        System.out.println("pair button: " + pair.getText() + (pair.getVisibility() == View.VISIBLE ? " (shown)" : " (hidden)"));
        // The service's foreground notification supplies the title, text and actions printed
        // below.
        Notification notification = shadowOf(Host.service.get()).getLastForegroundNotification();
        System.out.println("notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
                + " - " + notification.extras.getString(Notification.EXTRA_TEXT));
        for (Notification.Action action : notification.actions) {
            System.out.println("notification action: " + action.title);
        }
        // Shutdown here, as other tests do in tearDown, ends the sender's threads, the receivers
        // and the ping timer.
        Host.shutdown();
    }
}
