/*
 * Lists device images in a RecyclerView and casts them through CastSenderService, which it binds
 * to and whose broadcasts it listens for. Tapping an item stores that item's view and position,
 * asks the bound sender to scan, and shows the receivers found; picking one opens a wait dialog
 * and sends sendStartCastImageEvent. A NOTICE_CONNECT broadcast then dismisses the dialog and
 * opens the full-screen preview at the stored item. Each image change sends that file, and closing
 * the preview sends a stop unless a NOTICE_DISCONNECT caused the close. The binder stays null
 * until the connection callback runs, so taps before then are ignored.
 */
package com.quadator.kneura;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.quadator.kneura.adapter.RecyclerAdp;
import com.quadator.kneura.glide.GlideUtil;
import com.liyi.viewer.ImageLoader;
import com.liyi.viewer.ImageViewerUtil;
import com.liyi.viewer.ViewData;
import com.liyi.viewer.widget.ImageViewer;

import java.util.ArrayList;
import java.util.List;

public class ImageViewListActivity extends AppCompatActivity {
    private static final String TAG = "ImageViewListActivity";

    /**
     * Set just before a broadcast-driven close so that the status-6 handler in addListener skips
     * sending a stop; that handler clears it again.
     */
    private boolean mIsNoticeCastStop = false;

    private ImageViewer imagePreview;
    private RecyclerView recyclerView;
    private LinearLayoutManager mLinearManager;
    private RecyclerAdp mAdapter;
    protected List<String> mImageList = new ArrayList<>();
    protected List<ViewData> mViewList = new ArrayList<>();

    private CastSenderService.Binder mServiceBinder;
    /**
     * Saved on tap and used when NOTICE_CONNECT arrives, so the preview opens from the tapped
     * item's on-screen position.
     */
    private ImageView mCurImageView;
    private int mCurPosition;
    private String mSelectDeviceName;
    private ProgressDialog mWaitingDialog;

    // mBroadcastReceiver - mBroadcastReceiver is to listen CastSenderService broadcast messages
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            Log.d(TAG, "onReceive: Service receive broadcast action: " + action);
            if (action == null) {
                return;
            }
            // An unmatched action keeps -1 and passes through the second switch without any work.
            int code = -1;
            switch (action) {
                case Common.Action.NOTICE_NETWORK_FAIL:
                    code = 1;
                    break;
                case Common.Action.NOTICE_CONNECT_FAIL:
                    code = 2;
                    break;
                case Common.Action.NOTICE_CONNECT:
                    code = 3;
                    break;
                case Common.Action.NOTICE_DISCONNECT:
                    code = 4;
                    break;
                case Common.Action.EXIT_SERVICE:
                    code = 0;
                    break;
            }
            switch (code) {
                case 1: // Network disconnected
                    Toast.makeText(ImageViewListActivity.this, "Network disconnect.", Toast.LENGTH_SHORT).show();
                    break;
                case 2: // Fail to connect the receiver
                    showConnectWaitView(false);
                    Toast.makeText(ImageViewListActivity.this, "Connect fail.", Toast.LENGTH_SHORT).show();
                    break;
                case 3: // Connected to the receiver, start watch image
                    showConnectWaitView(false);
                    watchImagePreview(mCurPosition, mCurImageView);
                    break;
                case 4: // When casting has been stopped
                    // view state 8: the preview is not shown
                    if (imagePreview.getViewState() == 8)
                        break;
                    // The flag is set before close() so that the close handling in addListener
                    // sees it and does not send a stop back.
                    mIsNoticeCastStop = true;
                    imagePreview.close();
                    break;
                case 0: // When service was exited
                    // Finishing leads to onDestroy, which unbinds and lets the stopping service be
                    // destroyed.
                    finish();
                    break;
            }
        }
    };

    // mServiceConnection - mServiceConnection to bind CastSenderService
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // This cast works only because the service runs in this process and returns its inner
            // Binder.
            mServiceBinder = (CastSenderService.Binder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    // onCreate - set aty_vertical_list.xml as main interface
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_vertical_list);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("投射图片");
        }
        // Binding is asynchronous, so mServiceBinder may still be null when the list first
        // appears.
        initFromService();
        initImageData();
        initView();
        addListener();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (imagePreview.getViewState() == 8) {
                finish();
            } else {
                imagePreview.close();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void initFromService() {
        // add Filter
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Common.Action.EXIT_SERVICE);
        intentFilter.addAction(Common.Action.NOTICE_NETWORK_FAIL);
        intentFilter.addAction(Common.Action.NOTICE_CONNECT_FAIL);
        intentFilter.addAction(Common.Action.NOTICE_CONNECT);
        intentFilter.addAction(Common.Action.NOTICE_DISCONNECT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mBroadcastReceiver, intentFilter);
        }
        bindService(new Intent(this, CastSenderService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void initImageData() {
        // The first loop adds placeholders so that set(i) in the second loop has an index to
        // replace; both lists end up the same length as mImageList.
        mImageList.addAll(Utils.getExternalImagePaths(getApplicationContext()));
        int max = mImageList.size();
        for (int i = 0; i < max; i++) {
            mViewList.add(new ViewData());
        }

        Point screenSize = ImageViewerUtil.getScreenSize(this);
        for (int i = 0, length = mViewList.size(); i < length; i++) {
            ViewData info = new ViewData();
            // Each preview target starts 10 dp from the left, is 20 dp narrower than the screen
            // and 200 dp tall; at density 3 on a 1080 px screen that gives x 30, width 1020 and
            // height 600. The Y position is filled in later from the real view.
            info.setTargetX(ImageViewerUtil.dp2px(this, 10f));
            info.setTargetWidth(screenSize.x - ImageViewerUtil.dp2px(this, 20f));
            info.setTargetHeight(ImageViewerUtil.dp2px(this, 200f));
            mViewList.set(i, info);
        }

    }

    private void initView() {
        imagePreview = findViewById(R.id.imagePreview);
        recyclerView = findViewById(R.id.recyclerview);
        mLinearManager = new LinearLayoutManager(this);
        mLinearManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(mLinearManager);
        mAdapter = new RecyclerAdp();
        mAdapter.setData(mImageList);
        // The adapter and the preview share mImageList, so a position refers to the same image in
        // both.
        imagePreview.setImageData(mImageList);
        // Loads each preview image with Glide and reports success or failure back to the viewer;
        // returning false still lets Glide update the target itself.
        imagePreview.setImageLoader((ImageLoader<String>) (position, url, imageView) -> {
            GlideUtil.loadImage(ImageViewListActivity.this, url, imageView, new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    imagePreview.onImageLoadStatus(position, imageView, false);
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    imagePreview.onImageLoadStatus(position, imageView, true);
                    return false;
                }
            });
        });
    }

    // showConnectWaitView - show the connecting wait sign and dialog
    void showConnectWaitView(boolean show) {
        // The dialog is created once and reused, and the user cannot cancel it, so only the
        // connect or connect-fail broadcast handling dismisses it.
        if (mWaitingDialog == null) {
            mWaitingDialog = new ProgressDialog(this);
            mWaitingDialog.setIndeterminate(true);
            mWaitingDialog.setCancelable(false);
        }

        if (show) {
            mWaitingDialog.setTitle("连接中");
            mWaitingDialog.setMessage("连接到" + mSelectDeviceName + "...");
            mWaitingDialog.show();
        } else {
            mWaitingDialog.dismiss();
        }
    }

    // showReceiver - display receive devices found as a listview
    void showReceiver(final String[] receivers) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // An empty scan still shows a dialog, with the no-devices title and no items to pick.
        builder.setTitle(receivers.length == 0 ? getString(R.string.no_receive_devices) : getString(R.string.cast_image_to))
                .setIcon(R.mipmap.ic_launcher_round)
                .setItems(receivers, (dialog, which) -> {
                    mSelectDeviceName = receivers[which];
                    showConnectWaitView(true);
                    // send image command
                    mServiceBinder.getSender().sendStartCastImageEvent(mSelectDeviceName);
                });
        builder.show();
    }

    private void addListener() {

        mAdapter.setOnItemClickCallback((position, imageView) -> {
            // the service is not bound yet
            if (mServiceBinder == null)
                return;
            mCurImageView = imageView;
            mCurPosition = position;
            // The scan result arrives in showReceiver as an array of receiver names.
            mServiceBinder.getSender().sendScanEvent(this::showReceiver);
        });

        recyclerView.setAdapter(mAdapter);
        mLinearManager.scrollToPositionWithOffset(0, 0);

        imagePreview.setOnPreviewStatusListener((currentStatus, imageView) -> {
            if (currentStatus == 5) {
                // preview is closing: scroll the list so the current item lines up with the closing image
                int top = getTop(imagePreview.getCurrentPosition());
                ViewData info = mViewList.get(imagePreview.getCurrentPosition());
                info.setTargetY(top);
                mViewList.set(imagePreview.getCurrentPosition(), info);
                imagePreview.setViewData(mViewList);
                mLinearManager.scrollToPositionWithOffset(imagePreview.getCurrentPosition(), top);
            } else if (currentStatus == 6) {
                if (mIsNoticeCastStop) {
                    // the preview was closed because casting had already been stopped
                    mIsNoticeCastStop = false;
                } else {
                    // the preview was closed in the app, therefore send the stop casting message to the receiver
                    mServiceBinder.getSender().sendStopCastEvent(result -> {
                        // Broadcasting NOTICE_DISCONNECT makes the service drop its stop button
                        // and Bluetooth audio, the same as a stop from the notification.
                        sendBroadcast(new Intent(Common.Action.NOTICE_DISCONNECT));
                    });
                }
            }
        }).setOnItemClickListener((position, imageView) -> {
            return true;
        }).setOnImageChangedListener((position, imageView) -> {
            // Each image change sends that image's path and position through the sender.
            sendImageFile(mImageList.get(position), position);
        }).setKeepScreenOn(true);

    }

    private void watchImagePreview(int position, ImageView imageView) {
        // The tapped view's on-screen Y becomes the preview's start target; X, width and height
        // were already set in initImageData.
        int[] location = new int[2];
        imageView.getLocationOnScreen(location);
        ViewData info = mViewList.get(position);
        info.setTargetY(location[1]);
        mViewList.set(position, info);
        imagePreview.setStartPosition(position);
        imagePreview.setViewData(mViewList);
        imagePreview.watch();
    }

    private void sendImageFile(final String filePath, final int position) {
        mServiceBinder.getSender().sendImageFile(filePath, position);
    }

    /**
     * Returns the offset from the top of the list at which the item should rest: centered if
     * possible, otherwise limited by the items before or after it, each counted as 210 dp.
     */
    private int getTop(int position) {
        float selfHeight = mViewList.get(position).getTargetHeight();
        // Example: a 2000 px preview and a 600 px item give half 700; at 630 px per item, position
        // 0 has 0 px before it and returns 0, while position 2 has 1260 px before it and, with
        // several items after it, returns 700.
        int half = (int) ((imagePreview.getHeight() - selfHeight) / 2.0f);
        if (half <= 0) {
            //The image is higher than the height of the screen, sliding to the top
            return half;
        }

        float preItemHeight = 0;
        float nextItemHeight = 0;
        for (int i = 0; i < position; i++) {
            preItemHeight += ImageViewerUtil.dp2px(this, 210f);
        }
        for (int i = position + 1, length = mImageList.size(); i < length; i++) {
            nextItemHeight += ImageViewerUtil.dp2px(this, 210f);
        }

        if (preItemHeight < half) {
            //The previous items are not enough to fill the top of the screen, can only slide the distance of those items
            return (int) preItemHeight;
        } else if (nextItemHeight < half) {
            //The following items are not enough to fill the bottom of the screen, slide to the bottom
            return (int) (recyclerView.getHeight() - selfHeight);
        } else {
            return half;
        }
    }

    // onDestroy to unbind CastSenderService and unregister BroadcastReceiver
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinding releases this activity's hold on the service, which lets a stop requested
        // through EXIT_SERVICE complete.
        unbindService(mServiceConnection);
        unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The preview gets every key first; only keys it does not consume reach the activity.
        return imagePreview.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }
}
