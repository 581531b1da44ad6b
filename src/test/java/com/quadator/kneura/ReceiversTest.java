/*
 * Covers discovery and pairing on the main screen with local Receivers: the list fills, Pair needs
 * a selected row, the pairing panel shows and clears, and a stopped receiver drops out after a
 * refresh. Other tests check that Next hides the panel even with the activity stopped, that
 * shutdown stops the scan and frees the discovery port, and that the adapter's selected row
 * follows selectedIP.
 */
package com.quadator.kneura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alrelin.android.sender0aar.AirFlySenderProtocol;
import com.quadator.kneura.adapter.DeviceListAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramSocket;
import java.util.HashMap;

import receiver.Receiver;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    @After
    public void tearDown() {
        Host.shutdown();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void scanListsTheReceiversAndPairShowsTheSelectedOne() throws Exception {
        // Distinct loopback addresses give two separate rows.
        Host.receiver("type=Board", "name=Room 101", "address=127.0.0.1");
        Receiver lab2 = Host.receiver("type=TV", "name=Lab 2", "address=127.0.0.2");
        AirFlyMainActivity activity = Host.launch();
        RecyclerView list = activity.findViewById(R.id.device_list);
        // Discovery results reach the list only while the main looper runs.
        Host.runUntil(() -> list.getChildCount() == 2, 10_000);

        View pair = activity.findViewById(R.id.pair_btn);
        assertEquals(View.VISIBLE, pair.getVisibility());
        pair.performClick();
        assertEquals("Please select a device", ShadowToast.getTextOfLatestToast());

        // Row order is not fixed, so Room 101 is found by its name.
        View room101 = text(list.getChildAt(0), R.id.device_name).equals("Room 101") ? list.getChildAt(0) : list.getChildAt(1);
        room101.performClick();
        pair.performClick();
        Host.run(200);
        FrameLayout panel = activity.findViewById(R.id.home_fragment);
        assertEquals("Board", text(panel, R.id.paired_device_type));
        assertEquals("Room 101", text(panel, R.id.paired_class_name));
        assertEquals("7F000001", text(panel, R.id.paired_class_ip));

        panel.findViewById(R.id.unpair_btn).performClick();
        Host.run(200);
        assertEquals(null, SharePrefHelper.getInstance(activity).getPairedDeviceName());
        assertEquals(0, panel.getChildCount());

        lab2.stop();
        // Three seconds pass after the stop before the refresh, so the rebuilt list holds only
        // Room 101.
        Host.run(3000);
        activity.findViewById(R.id.refresh_list).performClick();
        Host.runUntil(() -> list.getChildCount() == 1, 5000);
        assertEquals("Room 101", text(list.getChildAt(0), R.id.device_name));
    }

    @Test
    public void nextHidesThePanelAlsoWhenTheAppWentToTheBackground() throws Exception {
        AirFlyMainActivity activity = Host.launch();
        SharePrefHelper.getInstance(activity).putDeviceIP("7F000001");
        // A pairing written straight into storage, which the activity reads when it resumes below.
        SharePrefHelper.getInstance(activity).putDeviceName("Board|Room 101|7F000001|1");
        Host.main.pause().resume();
        Host.run(200);
        FrameLayout panel = activity.findViewById(R.id.home_fragment);
        assertEquals("Room 101", text(panel, R.id.paired_class_name));
        panel.findViewById(R.id.next).performClick();
        // Stopped right after Next, so the panel's hiding runs while the app is in the background.
        Host.main.pause().stop();
        Host.run(1200);
        assertEquals(0, panel.getChildCount());
    }

    @Test
    public void releaseStopsTheScan() throws Exception {
        Host.launch();
        AirFlySenderProtocol protocol = (AirFlySenderProtocol) Host.sender().mSenderProtocol;
        Host.run(500);
        // Half a second after launch, the protocol is scanning.
        assertEquals(AirFlySenderProtocol.Status.SCAN, protocol.status);
        Host.shutdown();
        assertEquals(AirFlySenderProtocol.Status.STOP, protocol.status);
        Host.run(300); // the port is let go once the listening thread has left receive()
        // Binds only if the sender has let the port go; otherwise this throws and the test fails.
        new DatagramSocket(AirFlySenderProtocol.DISCOVERY_PORT).close();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theSelectedRowFollowsSelectedIp() throws Exception {
        AirFlyMainActivity activity = Host.launch();
        // A standalone adapter whose rows are bound by hand, not the one on screen.
        DeviceListAdapter adapter = new DeviceListAdapter(activity);
        HashMap<String, String> items = new HashMap<>();
        items.put("7F000001", "Board|Room 101|7F000001|1");
        items.put("7F000002", "TV|Lab 2|7F000002|0");
        // false keeps the selection; the final call with true clears it.
        adapter.updateDataset(items, false);
        adapter.selectedIP = "7F000002";
        FrameLayout parent = new FrameLayout(activity);
        // The raw type lets the test call createViewHolder and bindViewHolder without naming the
        // adapter's holder type.
        @SuppressWarnings("rawtypes") RecyclerView.Adapter rows = adapter;
        RecyclerView.ViewHolder first = rows.createViewHolder(parent, 0);
        // Position 0 must hold 7F000001 and position 1 must hold 7F000002 for the asserts below to
        // pass.
        rows.bindViewHolder(first, 0);
        RecyclerView.ViewHolder second = rows.createViewHolder(parent, 0);
        rows.bindViewHolder(second, 1);
        assertFalse(first.itemView.isSelected());
        assertTrue(second.itemView.isSelected());

        first.itemView.performClick();
        assertEquals("7F000001", adapter.selectedIP);
        adapter.updateDataset(items, true);
        assertEquals(null, adapter.selectedIP);
    }
}
