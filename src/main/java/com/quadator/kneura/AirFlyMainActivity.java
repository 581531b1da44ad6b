/*
 * Drives the sender side of screen casting: it lists discovered receivers, lets the user pair with
 * one and hosts the home fragment, then asks for screen-capture consent and hands the projection
 * result plus the chosen receiver to the cast service by broadcast. onCreate wires the buttons and
 * calls initFromService, which registers the status receiver, starts the cast service if it is not
 * running and binds to it. The bound binder is the single route to the sender object, and most
 * actions dereference it, so they depend on onServiceConnected having run. Connection state lives
 * in mConnected and is mirrored into shared preferences and the cast button icon through
 * setConnected, which every connect, fail and disconnect path goes through.
 */
package com.quadator.kneura;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quadator.kneura.activity.HomeFragment;
import com.quadator.kneura.adapter.DeviceListAdapter;
import com.quadator.kneura.networkhelper.FileTransferHelper;
import com.github.dfqin.grantor.PermissionsUtil;
import com.alrelin.android.sender0aar.AirFlyCastSender;
import com.alrelin.android.sender0aar.BtA2dpSourceManager;
import com.alrelin.android.sender0aar.QrCodeResBean;

import java.util.HashMap;
import java.util.List;

public class AirFlyMainActivity extends FragmentActivity implements IDeviceSelectCallback {
    private static final String TAG = "AirFlyMainActivity";

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    private final int REQUEST_MEDIA_PROJECTION = 4;
    private final int REQUEST_CODE_QRCODE_SCAN = 2;
    private final int REQUEST_BLUETOOTH_ENABLE = 3;
    /**
     * Reloaded from preferences before the home fragment is added, set by onDeviceSelected and set
     * to null by onHomeFragmentRemoved.
     */
    public Boolean mIsFileShareEnable = true;
    private ImageButton imageButtonCastScreen;
    private ServiceConnection mServiceConnection;
    private CastSenderService.Binder mServiceBinder;
    private boolean mConnected = false;
    private ProgressDialog mWaitingDialog;
    private String mSelectDeviceIpAddress;
    private String mSelectDeviceName;
    private String mSelectDevicePassword;
    /**
     * True until the first password prompt for the current receiver, so the first NEED_PASSWORD
     * shows "Need Password" and later ones show "Password Error"; NOTICE_CONNECT and a change of
     * receiver name set it back to true.
     */
    private boolean mIsNewConnectTry = true;
    private RecyclerView mRecyclerView;
    private DeviceListAdapter mDeviceListAdapter;
    private ImageView mRotateView;
    private TextView mPairBtn;
    /**
     * A single fragment instance is reused for every add and remove, so isAdded tells whether it
     * is on screen.
     */
    private HomeFragment mHomeFragment = new HomeFragment();
    /**
     * Set when the user declines screen capture; the next startCast call only clears it instead of
     * connecting.
     */
    public boolean isMediaProjectionCancelled = false;
    public ConnectStatusModel mConnectStatusModel = new ConnectStatusModel();
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            Log.d(TAG, "onReceive: Service receive broadcast action: " + action);
            if (action == null) return;
            switch (action) {
                case Common.Action.EXIT_SERVICE:
                    // The activity finishes only when removing the paired device info reports
                    // success; otherwise it stays open and the connection state is left unchanged.
                    if (SharePrefHelper.getInstance(AirFlyMainActivity.this).removePairedDeviceInfo()) {
                        setConnected(false);
                        finish();
                    }


                    break;
                case Common.Action.NOTICE_NETWORK_FAIL: {

                    Toast.makeText(AirFlyMainActivity.this, "Network disconnect.", Toast.LENGTH_SHORT).show();
                    setConnected(false);
                }
                break;
                case Common.Action.NOTICE_CONNECT_FAIL:
                    Toast.makeText(AirFlyMainActivity.this, "Connect fail.", Toast.LENGTH_SHORT).show();
                    setConnected(false);

                    break;
                // A password rejection also counts as a disconnect; the receiver IP from the
                // broadcast is kept so the retry in showPwdDialog targets the same address.
                case Common.Action.NOTICE_NEED_PASSWORD: {
                    setConnected(false);
                    if (mIsNewConnectTry) {
                        Toast.makeText(context, "Need Password", Toast.LENGTH_SHORT).show();
                        mIsNewConnectTry = false;
                    } else {
                        Toast.makeText(context, "Password Error", Toast.LENGTH_SHORT).show();
                    }

                    String ip = intent.getStringExtra(Common.Extra.SELECT_RECEIVER_IP_ADDR);
                    showPwdDialog(ip);
                }


                break;


                case Common.Action.NOTICE_CONNECT: {
                    setConnected(true);
                    mIsNewConnectTry = true;
                }
                break;
                case Common.Action.NOTICE_DISCONNECT:
                    setConnected(false);
                    break;
                // Starts the system prompt to turn Bluetooth on, tagged with
                // REQUEST_BLUETOOTH_ENABLE.
                case BtA2dpSourceManager.ACTION_ENABLE_BLUETOOTH:
                    Intent intentBtEnable = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(intentBtEnable, REQUEST_BLUETOOTH_ENABLE);
                default:
                    break;

            }
        }
    };

    public boolean isConnected() {
        return mConnected;
    }

    /**
     * Central state update: stores the flag, persists it as the casting status, always hides the
     * waiting dialog and swaps the cast button drawable through the status model. The call on
     * disconnect also goes to FileTransferHelper. Requires imageButtonCastScreen to be set, which
     * onCreate does before binding.
     */
    void setConnected(boolean connected) {
        mConnected = connected;
        SharePrefHelper.getInstance(this).setCastingStatus(mConnected);
        showConnectWaitView(false);
        if (mConnected) {
            mConnectStatusModel.setConnectionId(R.drawable.cast_selected);
        } else {
            mConnectStatusModel.setConnectionId(R.drawable.cast_unselected);
            FileTransferHelper.getInstance().enableWifiTouchBack(null, this, false, true, false);
        }
        imageButtonCastScreen.setBackground(getDrawable(mConnectStatusModel.getConnectionId()));

    }

    /**
     * Creates the dialog lazily on first use, as indeterminate and not cancelable, so only
     * setConnected or onDestroy close it.
     */
    void showConnectWaitView(boolean show) {
        if (mWaitingDialog == null) {
            mWaitingDialog = new ProgressDialog(this);
            mWaitingDialog.setIndeterminate(true);
            mWaitingDialog.setCancelable(false);
        }
        if (show) {
            mWaitingDialog.setTitle("Connecting");
            mWaitingDialog.setMessage("Connected to" + mSelectDeviceName + "...");

            mWaitingDialog.show();
        } else {
            mWaitingDialog.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An instance launched with FLAG_ACTIVITY_BROUGHT_TO_FRONT closes at once, before any view
        // setup, receiver registration or service binding.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        setContentView(R.layout.activity_main_airfly);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        findViewById(R.id.imageButtonSetting).setOnClickListener((v) -> {
            Intent intent = new Intent(getApplicationContext(), SettingActivity.class);
            startActivity(intent);
        });

        findViewById(R.id.imageButtonQrScan).setOnClickListener((v) -> {
            // Camera permission is requested through PermissionsUtil with a tip dialog; only when
            // it is granted does the QR scanner start, and its result comes back under
            // REQUEST_CODE_QRCODE_SCAN.
            final String[] deniedPermission = {Manifest.permission.CAMERA};
            PermissionsUtil.TipInfo tipInfo = new PermissionsUtil.TipInfo(getString(R.string.main_dialog_permission__title),
                    getString(R.string.main_dialog_permission_camera_msg),
                    getString(R.string.main_dialog_permission_btn_cancel),
                    getString(R.string.main_dialog_permission_btn_setting));
            PermissionsUtil.requestPermission(getApplicationContext(), new PermissionsUtil.IPermissionsResult() {
                @Override
                public void passPermissions() {
                    Intent intent = new Intent(getApplicationContext(), QRCodeScanActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_QRCODE_SCAN);
                }

                @Override
                public void forbitPermissions() {
                }
            }, deniedPermission, true, tipInfo);
        });


        imageButtonCastScreen = findViewById(R.id.imageButtonCastScreen);

        imageButtonCastScreen.setOnClickListener(v -> handleCastBtnClick());
        findViewById(R.id.imageButtonCastImage).setOnClickListener(v -> {
            PermissionsUtil.requestPermission(getApplicationContext(), new PermissionsUtil.IPermissionsResult() {
                @Override
                public void passPermissions() {
                    startImageViewActivity();
                }

                @Override
                public void forbitPermissions() {
                }

            }, Manifest.permission.READ_EXTERNAL_STORAGE);
        });

        findViewById(R.id.imageButtonExit).setOnClickListener(v -> handleBackPress());
        mRotateView = findViewById(R.id.roter_view);
        mPairBtn = findViewById(R.id.pair_btn);
        mPairBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pairing needs both a non-empty IP and name, which normally come from
                // onDeviceSelected; they are written to preferences before the fragment is added.
                if (mSelectDeviceIpAddress != null && !mSelectDeviceIpAddress.isEmpty()
                        && mSelectDeviceName != null && !mSelectDeviceName.isEmpty()
                ) {

                    SharePrefHelper.getInstance(AirFlyMainActivity.this).putDeviceIP(mSelectDeviceIpAddress);
                    SharePrefHelper.getInstance(AirFlyMainActivity.this).putDeviceName(mSelectDeviceName);

                    addHomeFragment();

                } else {
                    Toast.makeText(AirFlyMainActivity.this, "Please select a device", Toast.LENGTH_LONG).show();
                }

            }
        });
        findViewById(R.id.refresh_list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadReceiverList();
            }
        });

        mRecyclerView = findViewById(R.id.device_list);
        mDeviceListAdapter = new DeviceListAdapter(this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(mDeviceListAdapter);
        // Called last so that every view used by setConnected and showReceiver exists before the
        // binder can arrive.
        initFromService();
    }

    /**
     * When not connected it reapplies the stored video settings and rescans, passing results to
     * showReceiver; when connected it asks the sender to stop and then broadcasts
     * NOTICE_DISCONNECT, which the receiver above turns into setConnected(false). Needs a bound
     * mServiceBinder.
     */
    public void handleCastBtnClick() {
        if (!isConnected()) {
            getPreferences();
            mServiceBinder.getSender().sendScanEvent(this::showReceiver);
        } else {
            mServiceBinder.getSender().sendStopCastEvent(reason -> sendBroadcast(new Intent(Common.Action.NOTICE_DISCONNECT)));
        }
    }

    /**
     * Toggles the label by comparing the current text, ignoring case, with the unpair string:
     * unpair becomes pair with the splash colour, anything else becomes unpair with the disconnect
     * colour.
     */
    private void setPairBtnStatus() {
        if (mPairBtn.getText().toString().equalsIgnoreCase(getResources().getString(R.string.unpair_label))) {
            mPairBtn.setText(getResources().getText(R.string.pair_label));
            mPairBtn.setBackgroundColor(getResources().getColor(R.color.splashColor));
        } else {
            mPairBtn.setText(getResources().getText(R.string.unpair_label));
            mPairBtn.setBackgroundColor(getResources().getColor(R.color.disconnect));
        }

    }

    private void addHomeFragment() {

        // The guard keeps the single fragment instance from being added twice when both onResume
        // and the pair button call this.
        if (!mHomeFragment.isAdded() && !mHomeFragment.isVisible()) {
            mIsFileShareEnable = SharePrefHelper.getInstance(this).getFileShareStatus();
            getSupportFragmentManager().beginTransaction().add(R.id.home_fragment, mHomeFragment, "HomeActivity").commit();
        }

    }

    private void hideHomeFragment() {
        // Drops the status callback before removing the fragment, then shows the pair button
        // again.
        mConnectStatusModel.removeConnectionStatusCallback();
        getSupportFragmentManager().beginTransaction().remove(mHomeFragment).commit();
        showPairButton();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Animation rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.roter_anim);
        rotateAnimation.setFillAfter(true);

        mRotateView.startAnimation(rotateAnimation);
        // loadReceiverList dereferences mServiceBinder without a null check, so this first scan
        // depends on onServiceConnected having run within the 2000 ms delay.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadReceiverList();
            }
        }, 2000);


        String castingReceiverIP = SharePrefHelper.getInstance(this).getDecimalIP();
        String receiverDeviceName = SharePrefHelper.getInstance(this).getPairedDeviceName();
        String currentConnectedDeviceID = SharePrefHelper.getInstance(this).getPairedDeviceIP();
        boolean casting = SharePrefHelper.getInstance(this).getCastingStatus();

        Log.e("sns", "onresume Device: " + receiverDeviceName);
        Log.e("sns", "onresume castIP: " + castingReceiverIP);
        Log.e("sns", "onresume IP: " + currentConnectedDeviceID);
        Log.e("sns", "onresume stst: " + casting);
        // The home fragment is shown again only when all three stored pairing values exist;
        // onDestroy and EXIT_SERVICE clear them through removePairedDeviceInfo.
        if (castingReceiverIP != null && receiverDeviceName != null && currentConnectedDeviceID != null) {
            addHomeFragment();
        }


    }

    /**
     * Same scan path as handleCastBtnClick, but does nothing while connected, so refreshing never
     * stops an active cast.
     */
    private void loadReceiverList() {
        if (!isConnected()) {
            getPreferences();
            mServiceBinder.getSender().sendScanEvent(this::showReceiver);
        }

    }

    /**
     * If the sender is already casting the screen, the user must confirm; confirming stops the
     * screen cast, broadcasts the disconnect from the stop callback and opens the image list.
     * Otherwise the image list opens directly.
     */
    final void startImageViewActivity() {
        if (mServiceBinder.getSender().isCastingScreen()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.cast_image).setIcon(R.mipmap.ic_launcher_round).setMessage(getString(R.string.close_cast_screen_and_cast_image)).setPositiveButton(getString(R.string.confirm), (dialog, id) -> {
                mServiceBinder.getSender().sendStopCastEvent(reason -> sendBroadcast(new Intent(Common.Action.NOTICE_DISCONNECT)));
                dialog.dismiss();
                Intent intent = new Intent(getApplicationContext(), ImageViewListActivity.class);
                startActivity(intent);
            }).setNegativeButton(getString(R.string.cancel), (dialog, id) -> dialog.dismiss());
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } else {
            Intent intent = new Intent(getApplicationContext(), ImageViewListActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Pushes the stored settings into the sender, calling resetFormat after each video setter.
     * Every step checks mServiceBinder for null, so calling this before binding changes nothing.
     */
    void getPreferences() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        // The resolution is applied only when Utils.findIntegerString returns exactly two strings;
        // the first becomes the width and the second the height.
        List<String> videoResolutions = Utils.findIntegerString(sp.getString(getString(R.string.setting_video_resolution), getResources().getStringArray(R.array.video_resolution)[0]));
        if (videoResolutions.size() == 2 && mServiceBinder != null) {
            mServiceBinder.getSender().setVideoResolution(Integer.parseInt(videoResolutions.get(0)), Integer.parseInt(videoResolutions.get(1))).resetFormat();
        }

        // The fps default is the third entry of the video_fps array; the stored string is parsed
        // as a plain integer.
        String videoFps = sp.getString(getString(R.string.setting_video_fps), getResources().getStringArray(R.array.video_fps)[2]);
        if (videoFps != null && mServiceBinder != null) {
            mServiceBinder.getSender()
                    .setFrameRate(Integer.parseInt(videoFps))
                    .resetFormat();
        }

        List<String> videoBitrate = Utils.findIntegerString(sp.getString(getString(R.string.setting_video_bitrate), getResources().getStringArray(R.array.video_bitrate)[0]));
        if (!videoBitrate.isEmpty() && mServiceBinder != null) {
            // The first number of the bitrate setting is taken as megabits: 4 gives 4 * 1000 *
            // 1000 = 4000000.
            mServiceBinder.getSender().setBitrate(Integer.parseInt(videoBitrate.get(0)) * 1000 * 1000).resetFormat();
        }

        boolean audio = sp.getBoolean(getString(R.string.setting_with_audio), false);
        if (mServiceBinder != null) {
            // A true audio setting selects the microphone source; false selects NONE.
            mServiceBinder.getSender().setWithAudio(audio ? AirFlyCastSender.AudioSourceType.MIC : AirFlyCastSender.AudioSourceType.NONE);
        }
        boolean btAudio = sp.getBoolean(getString(R.string.setting_bluetooth_audio), false);
        if (mServiceBinder != null) {
            mServiceBinder.getSender().setIsWithBtAudioOpen(btAudio);
        }
    }

    /**
     * Each receiver string is split on "|" and its third field becomes the map key, so every entry
     * needs at least three fields and entries sharing that field collapse to the last one; for
     * example "x|y|k" is stored under "k". The map is shown with isUnpair false, and the pair
     * button appears once anything was found.
     */
    void showReceiver(String[] receivers) {
        HashMap<String, String> items = new HashMap<>();
        for (int i = 0; i < receivers.length; i++) {
            String[] str = receivers[i].split("\\|");

            items.put(str[2], receivers[i]);
        }
        boolean isUnpair = false;
        mDeviceListAdapter.updateDataset(items, isUnpair);

        if (receivers.length > 0) {
            mPairBtn.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Connects to the selected receiver by name only, with no IP and an empty password. After a
     * declined capture prompt the first call just consumes isMediaProjectionCancelled, so a second
     * call is needed to try again.
     */
    public void startCast() {

        if (!isMediaProjectionCancelled) {
            sendConnectRequest(mSelectDeviceName, null, "");
        } else {
            isMediaProjectionCancelled = false;
        }

    }

    /**
     * The selection fields must be stored before the capture prompt starts, because
     * onActivityResult reads them to build the START_CAST_SCREEN broadcast. A different receiver
     * name resets mIsNewConnectTry. While connected the fields are still updated, but no prompt is
     * shown.
     */
    private void sendConnectRequest(String selectDeviceName, String selectDeviceIpAddress, String selectDevicePassword) {
        if (mSelectDeviceName != null && !mSelectDeviceName.equals(selectDeviceName)) {
            mIsNewConnectTry = true;
        }
        mSelectDeviceName = selectDeviceName;
        mSelectDeviceIpAddress = selectDeviceIpAddress;
        mSelectDevicePassword = selectDevicePassword;
        if (!isConnected()) {
            MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            if (mediaProjectionManager != null) {
                startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION);
            } else {
                Log.w(TAG, "Can't get systemService");
            }
        }
    }

    private void initFromService() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Common.Action.EXIT_SERVICE);
        filter.addAction(Common.Action.NOTICE_NETWORK_FAIL);
        filter.addAction(Common.Action.NOTICE_CONNECT_FAIL);
        filter.addAction(Common.Action.NOTICE_CONNECT);
        filter.addAction(Common.Action.NOTICE_DISCONNECT);
        filter.addAction(Common.Action.NOTICE_NEED_PASSWORD);
        filter.addAction(BtA2dpSourceManager.ACTION_ENABLE_BLUETOOTH);
        // From Android 13 (TIRAMISU) the receiver is registered with RECEIVER_NOT_EXPORTED, so
        // other apps cannot deliver these actions to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mBroadcastReceiver, filter);
        }
        // The service is started only if it is not already running, as a foreground service from
        // Android O onward; binding follows either way with BIND_AUTO_CREATE.
        if (!Utils.isServiceRunning(this, CastSenderService.class)) {
            Intent serviceIntent = new Intent(this, CastSenderService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
        }
        mServiceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.d(TAG, "onServiceConnected: ");
                mServiceBinder = (CastSenderService.Binder) service;
                // Syncs the UI with a cast that may already be running in the service, for example
                // after the activity was recreated.
                setConnected(mServiceBinder.getSender().isCastingScreen());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d(TAG, "onServiceDisconnected: ");
            }
        };
        bindService(new Intent(this, CastSenderService.class), mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_MEDIA_PROJECTION) {
            if (resultCode == RESULT_OK && data != null) {
                Log.e("sns", "REQUEST_MEDIA_PROJECTION RESULT_OK");
                // The waiting dialog stays up until a connect, fail or disconnect broadcast
                // reaches setConnected.
                showConnectWaitView(true);


                // The consent data, its result code and the stored receiver name, IP and password
                // travel to the service in one START_CAST_SCREEN broadcast.
                Intent intent = new Intent(Common.Action.START_CAST_SCREEN);
                intent.putExtra(Common.Extra.DATA, data);
                intent.putExtra(Common.Extra.RESULT_CODE, resultCode);
                intent.putExtra(Common.Extra.SELECT_RECEIVER, mSelectDeviceName);
                intent.putExtra(Common.Extra.SELECT_RECEIVER_IP_ADDR, mSelectDeviceIpAddress);
                intent.putExtra(Common.Extra.SELECT_RECEIVER_PASSWORD, mSelectDevicePassword);
                sendBroadcast(intent);
                isMediaProjectionCancelled = false;
            } else if (resultCode == RESULT_CANCELED) {
                Log.e("sns", "REQUEST_MEDIA_PROJECTION RESULT_NOT_OK");


                if (mHomeFragment != null) {
                    // Marks the refusal for startCast and resets the fragment's casting UI and
                    // receiver pinging before the dialog offering the app's settings is shown.
                    isMediaProjectionCancelled = true;
                    mHomeFragment.disableReceiverCastUI();
                    mHomeFragment.stopPingReceiverServer();
                }

                showMissingPermissionDialog(getString(R.string.main_dialog_permission_media_projection_msg), getString(R.string.main_toast_media_projection_failed));
            }
        } else if (requestCode == REQUEST_CODE_QRCODE_SCAN) {
            if (resultCode == RESULT_OK && data != null) {
                String result = data.getStringExtra(Common.Extra.SELECT_RECEIVER);
                // The scanned text is parsed by the sender; a missing receiver name becomes an
                // empty string and the password is always empty, so a protected receiver will
                // answer with NEED_PASSWORD.
                QrCodeResBean bean = mServiceBinder.getSender().resolveQrCode(result);
                mSelectDeviceName = bean.getReceiverName();
                mSelectDeviceIpAddress = bean.getIpAddress();
                mSelectDeviceName = mSelectDeviceName == null ? "" : mSelectDeviceName;
                mSelectDevicePassword = "";
                sendConnectRequest(mSelectDeviceName, mSelectDeviceIpAddress, mSelectDevicePassword);
            } else if (resultCode == QRCodeScanActivity.RESULT_CAMERA_FAILED) {
                showMissingPermissionDialog(getString(R.string.main_dialog_permission_camera_msg), getString(R.string.main_toast_open_camera_failed));

            }
        }

        // Runs after, and independently of, the checks above for every successful result. The
        // fragment's camera and picker request codes therefore have to differ from this activity's
        // codes 2, 3 and 4, or a single result would be handled twice. Results are forwarded to
        // the fragment's static helper.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case HomeFragment.REQUEST_IMAGE_CAPTURE:
                    if (HomeFragment.mPhotoFile != null) {
                        HomeFragment.mFilePickerHelper.sendImageToServer(HomeFragment.mPhotoFile);
                    }
                    break;
                case FilePickerHelper.REQUEST_PICK_PHOTO:
                    HomeFragment.mFilePickerHelper.onPhotoPicked(data);
                    break;
                case FilePickerHelper.REQUEST_PICK_DOCUMENT:
                    HomeFragment.mFilePickerHelper.onDocumentPicked(data);
                    break;
            }
        }

    }

    /**
     * On confirm, an active cast first resets the fragment's UI and pinging, then EXIT_SERVICE is
     * broadcast; this activity's own receiver handles that action by clearing the pairing and
     * finishing.
     */
    private void handleBackPress() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Exit application").setIcon(R.mipmap.ic_launcher_round)
                .setPositiveButton(getString(R.string.confirm), (dialog, id) -> {
                    if (isConnected() && mHomeFragment != null) {
                        mHomeFragment.disableReceiverCastUI();
                        mHomeFragment.stopPingReceiverServer();
                    }
                    sendBroadcast(new Intent(Common.Action.EXIT_SERVICE));
                    dialog.dismiss();
                })
                .setNegativeButton(getString(R.string.cancel), (dialog, id) -> dialog.dismiss());
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void onBackPressed() {
        handleBackPress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // a launch brought to front finished in onCreate and registered nothing
        if (mServiceConnection == null) {
            return;
        }
        if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
            mWaitingDialog.dismiss();
        }
        unbindService(mServiceConnection);
        // The receiver is unregistered before the final EXIT_SERVICE broadcast, so this activity
        // does not handle its own exit notice.
        unregisterReceiver(mBroadcastReceiver);

        SharePrefHelper.getInstance(this).removePairedDeviceInfo();
        Log.d(TAG, "onDestroy: ");
        sendBroadcast(new Intent(Common.Action.EXIT_SERVICE));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // On the first onStart the binder is usually still null because binding is asynchronous,
        // so scanning is switched on here only on later starts; onStop switches it off while the
        // activity is hidden.
        if (mServiceBinder != null) {
            mServiceBinder.getSender().setDoScan(true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mServiceBinder != null) {
            mServiceBinder.getSender().setDoScan(false);
        }
    }

    /**
     * Retries with the receiver IP from the NEED_PASSWORD broadcast and the trimmed input.
     * sendConnectRequest shows the screen-capture prompt again, and the password is sent only with
     * that new consent result.
     */
    private void showPwdDialog(String ip) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_main_password, null, false);
        EditText etPwd = view.findViewById(R.id.et_main_dialog_password_value);
        AlertDialog pwdDialog = new AlertDialog.Builder(this).setView(view).create();
        view.findViewById(R.id.btn_main_dialog_password_confirm).setOnClickListener(v -> {
            String pwd = etPwd.getText().toString().trim();
            sendConnectRequest(mSelectDeviceName, ip, pwd);
            pwdDialog.dismiss();
        });
        view.findViewById(R.id.btn_main_dialog_password_clear).setOnClickListener(v -> etPwd.setText(""));
        pwdDialog.show();
    }

    /**
     * The dialog cannot be dismissed by tapping outside it. Cancel only shows errMsg as a toast,
     * while the settings button opens this package's app details screen so the permission can be
     * granted there.
     */
    private void showMissingPermissionDialog(String dialogMsg, String errMsg) {
        new AlertDialog.Builder(this).setTitle(R.string.main_dialog_permission__title).setMessage(dialogMsg).setNegativeButton(R.string.main_dialog_permission_btn_cancel, (dialog, which) -> Toast.makeText(AirFlyMainActivity.this, errMsg, Toast.LENGTH_SHORT).show()).setPositiveButton(R.string.main_dialog_permission_btn_setting, (dialog, which) -> {
            Intent settingIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            settingIntent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(settingIntent);
        }).setCancelable(false).show();
    }

    @Override
    public void onDeviceSelected(String selectedDeviceName, String selectedDeviceIp, Boolean fileShareEnabled) {
        mSelectDeviceIpAddress = selectedDeviceIp;
        mSelectDeviceName = selectedDeviceName;
        mIsFileShareEnable = fileShareEnabled;
        SharePrefHelper.getInstance(this).putFileShareStatus(mIsFileShareEnable);
    }

    @Override
    public void onHomeFragmentRemoved() {
        mSelectDeviceIpAddress = null;
        mSelectDeviceName = null;
        mIsFileShareEnable = null;
        // clear the list selection so the item views are redrawn
        mDeviceListAdapter.selectedIP = null;
        mDeviceListAdapter.notifyDataSetChanged();
    }

    /**
     * Clears the stored pairing and then follows the cast button path: it rescans if not
     * connected, or stops the active cast.
     */
    private void removePairedDevice() {
        SharePrefHelper.getInstance(this).removePairedDeviceInfo();
        handleCastBtnClick();

    }

    public void showPairButton() {
        mPairBtn.setVisibility(View.VISIBLE);
    }

    public void hidePairButton() {
        mPairBtn.setVisibility(View.GONE);
    }


}
