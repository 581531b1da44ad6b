/*
 * Checks two paths into the sender. Settings chosen on the settings screen are taken up when a
 * refresh starts a new scan. Bluetooth audio is routed to the receiver's named sink while a cast
 * runs. Results are read from the sender's fields and from the A2DP active-device broadcasts.
 */
package com.quadator.kneura;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;

import com.alrelin.android.sender0aar.AirFlyCastSender;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import receiver.Receiver;

@RunWith(RobolectricTestRunner.class)
public class SettingsBluetoothTest {
    private Receiver receiver;

    @After
    public void tearDown() {
        Host.shutdown();
    }

    @Test
    public void theChosenSettingsReachTheSenderAtTheNextScan() throws Exception {
        AirFlyMainActivity main = Host.launch();
        // Settings opens with a plain start, so the test builds it from the intent the main
        // activity sent.
        main.findViewById(R.id.imageButtonSetting).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, started).setup().get();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) settings.getSupportFragmentManager().getFragments().get(0);
        ((ListPreference) screen.findPreference("setting_video_resolution")).setValue("1280x720");
        ((ListPreference) screen.findPreference("setting_video_fps")).setValue("15");
        ((ListPreference) screen.findPreference("setting_video_bitrate")).setValue("2Mbps");
        ((SwitchPreferenceCompat) screen.findPreference("setting_with_audio")).setChecked(true);

        // A new scan is the point at which the sender reads the settings.
        main.findViewById(R.id.refresh_list).performClick();
        AirFlyCastSender sender = Host.sender();
        // 1280x720 splits into width and height, and 2Mbps becomes 2,000,000.
        assertEquals(1280, sender.mVideoResolutionWidth);
        assertEquals(720, sender.mVideoResolutionHeight);
        assertEquals(15, sender.mVideoFrameRate);
        assertEquals(2_000_000, sender.mVideoBitrate);
        assertEquals(AirFlyCastSender.AudioSourceType.MIC, sender.mAudioSourceType);
    }

    private static List<BluetoothDevice> activeDevices() {
        // The devices of every ACTION_ACTIVE_DEVICE_CHANGED broadcast, in order; a null entry
        // means the active device was cleared.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> BluetoothA2dp.ACTION_ACTIVE_DEVICE_CHANGED.equals(intent.getAction()))
                .map(intent -> (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE))
                .collect(Collectors.toList());
    }

    @Test
    public void bluetoothAudioFollowsTheCastToTheReceiversSink() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A bonded, enabled speaker whose name the receiver gives as its sink.
        BluetoothDevice speaker = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(speaker).setName("Room speaker");
        shadowOf(adapter).setBondedDevices(Collections.singleton(speaker));
        shadowOf(adapter).setEnabled(true);
        receiver = Host.receiver("type=Board", "name=Room 101", "bt-sink=Room speaker");
        AirFlyMainActivity main = Host.launch();
        AirFlyCastSender sender = Host.sender();
        sender.setIsWithBtAudioOpen(true);
        // Starts the cast straight through the sender with CastRulesTest's projection, skipping
        // the consent screens.
        sender.sendStartCastScreenEvent(CastRulesTest.projection(), receiver.receiverName(), null, "");
        Host.runUntil(main::isConnected, 5000);
        // Connecting made the speaker the active device, in exactly one broadcast.
        assertEquals(Collections.singletonList(speaker), activeDevices());

        main.findViewById(R.id.imageButtonCastScreen).performClick();
        // Pressing the cast button again must send a second broadcast, one with no device.
        Host.runUntil(() -> activeDevices().size() == 2, 5000);
        assertEquals(null, activeDevices().get(1));

        // With Bluetooth off, a connect attempt asks the user to enable it through an activity
        // started for a result.
        shadowOf(adapter).setEnabled(false);
        sender.getBtA2dpSourceManager().doConnect();
        Host.run(100);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
    }
}
