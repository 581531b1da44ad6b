/*
 * Shows the paired device's type, name and IP, read from SharePrefHelper, with cast, send, next
 * and unpair buttons. The fragment registers itself as the activity's connection-status callback
 * in onViewCreated and unregisters in dismissSelf and onDestroy. When the activity is not
 * connected, the cast button asks FileTransferHelper to enable the receiver, passing this fragment
 * as callback. onResponseEnableAPI, on a "Success" reply, starts the cast and a five-second ping
 * timer, which stops when a ping answer is "CAST_OFF". When connected, the button disables the
 * receiver, stops pinging and calls the activity's cast handler. Send opens a bottom sheet for
 * camera, gallery or document, each checking its permission first.
 */
package com.quadator.kneura.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quadator.kneura.AirFlyMainActivity;
import com.quadator.kneura.FilePickerHelper;
import com.quadator.kneura.IBottomDialogCallback;
import com.quadator.kneura.IConnectionStatusCallback;
import com.quadator.kneura.R;
import com.quadator.kneura.SharePrefHelper;
import com.quadator.kneura.fragment.AddPhotoBottomDialogFragment;
import com.quadator.kneura.networkhelper.FileTransferHelper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class HomeFragment extends Fragment implements IConnectionStatusCallback {

    private TextView mDeviceType;
    private TextView mNameTxt;
    private TextView mIPTxt;
    private ImageView mCast;
    private ImageView mSendBtn;
    private ImageView mNext;
    private Button mUnpairBtn;
    /**
     * Non-null only while pinging; startPingReceiverServer and stopPingReceiverServer cancel it
     * before dropping it.
     */
    private Timer mPingServerTimer;

    private AirFlyMainActivity mAirFlyMainActivity;
    private AddPhotoBottomDialogFragment mAddPhotoBottomDialogFragment;


    private final int REQUEST_PERMISSION_CAMERA = 1011;
    private final int REQUEST_PERMISSION_FILE = 1012;


    public static final int REQUEST_IMAGE_CAPTURE = 1;
    public static FilePickerHelper mFilePickerHelper;
    /**
     * Holds the file handed to the camera as EXTRA_OUTPUT, set just before the capture activity
     * starts. Being static, it is shared across fragment instances.
     */
    public static File mPhotoFile;



    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.home_main_layout, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Assumes the host is an AirFlyMainActivity; any other host throws ClassCastException
        // here.
        mAirFlyMainActivity = (AirFlyMainActivity) getActivity();
        mAirFlyMainActivity.mConnectStatusModel.setConnectionStatusCallback(this);

        mDeviceType = view.findViewById(R.id.paired_device_type);
        mNameTxt = view.findViewById(R.id.paired_class_name);
        mIPTxt = view.findViewById(R.id.paired_class_ip);

        mCast = view.findViewById(R.id.casting);
        mSendBtn = view.findViewById(R.id.send);
        mNext = view.findViewById(R.id.next);
        mUnpairBtn = view.findViewById(R.id.unpair_btn);

        if(!mAirFlyMainActivity.mIsFileShareEnable){
            mSendBtn.setVisibility(View.GONE);
        }

        String deviceName = SharePrefHelper.getInstance(mAirFlyMainActivity).getPairedDeviceName();
        String deviceIP = SharePrefHelper.getInstance(mAirFlyMainActivity).getPairedDeviceIP();
        // With no stored pairing, the fragment unregisters and removes itself instead of wiring
        // its buttons.
        if(deviceName == null || deviceIP == null){
            dismissSelf();
            return;
        }
        // The stored name must have the form "type|name"; without a '|', details[1] throws
        // ArrayIndexOutOfBoundsException.
        String[] details = deviceName.split("\\|");
        mDeviceType.setText(details[0]);
        mNameTxt.setText(details[1]);
        mIPTxt.setText(deviceIP);


        mCast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("sns","setOnClickListener");
                // Clicks are turned off for 3000 ms so repeated taps cannot start overlapping
                // enable or stop requests.
                mCast.setClickable(false);
                Log.e("sns","setOnClickListener disable click");
                mCast.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mCast.setClickable(true);
                        Log.e("sns","setOnClickListener enable click");
                    }
                }, 3000);
                if(!mAirFlyMainActivity.isConnected()){
                    enableReceiverCastUI();
                }else {
                    disableReceiverCastUI();
                    stopPingReceiverServer();
                    mAirFlyMainActivity.handleCastBtnClick();
                }
            }
        });

        mSendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onFileShareClick();
            }
        });

        mNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                dismissSelf();
            }
        });

        mUnpairBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                unpairDevice();
            }
        });

        setCastBGIcon();
        // Replaces the shared static picker on each view creation, bound to the current activity.
        mFilePickerHelper = new FilePickerHelper(mAirFlyMainActivity);
    }

    /**
     * Disables the buttons and unregisters the callback at once, then removes the fragment after
     * 1000 ms. Handler() binds to the main looper because this runs on the UI thread. The
     * NullPointerException is swallowed for the case where the fragment has already lost its
     * activity.
     */
    private void dismissSelf(){
        mDeviceType.setClickable(false);
        mNameTxt.setClickable(false);
        mCast.setClickable(false);
        mSendBtn.setClickable(false);
        mAirFlyMainActivity.mConnectStatusModel.removeConnectionStatusCallback();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try{
                    removeHomeFragment();
                }catch (NullPointerException e){

                }
            }
        }, 1000);
    }

    private void setCastBGIcon(){
        try{
            // The connection id is used directly as a drawable resource id. A detached fragment,
            // with a null activity, is ignored through the catch.
            mCast.setImageDrawable(getActivity().getDrawable(mAirFlyMainActivity.mConnectStatusModel.getConnectionId()));
        }catch (NullPointerException e){

        }
    }

    private void removeHomeFragment(){
        // commitAllowingStateLoss lets the removal go through even after the activity has saved
        // its state, where a plain commit would throw IllegalStateException.
        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }

    private void onFileShareClick(){
        showBottomDialog();
    }

    private void showBottomDialog(){
        // Each option acts if permission is already granted, otherwise it requests permission;
        // either way it then closes the sheet through onCancelClick.
        mAddPhotoBottomDialogFragment = AddPhotoBottomDialogFragment.newInstance(new IBottomDialogCallback() {
            @Override
            public void onCameraClick(){
                if (isCameraPermissionGranted()) {
                    dispatchTakePictureIntent();
                } else {
                    requestCameraPermission();
                }
                onCancelClick();
            }

            @Override
            public void onGalleryClick() {
                if (isFilePermissionGranted()) {
                    onGallerySelect();
                } else {
                    requestFilePermission();
                }
                onCancelClick();
            }

            @Override
            public void onDocumentClick() {
                if (isFilePermissionGranted()) {
                    uploadDocument();
                } else {
                    requestFilePermission();
                }
                onCancelClick();
            }

            @Override
            public void onCancelClick() {
                mAddPhotoBottomDialogFragment.dismiss();
            }
        });
        mAddPhotoBottomDialogFragment.show(getActivity().getSupportFragmentManager(), "add_photo_dialog_fragment");
    }

    private boolean isCameraPermissionGranted() {
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    protected void requestCameraPermission() {
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA},
                REQUEST_PERMISSION_CAMERA);
    }

    protected void requestFilePermission() {
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                REQUEST_PERMISSION_FILE);
    }

    /**
     * Gallery and document picking both gate on WRITE_EXTERNAL_STORAGE.
     */
    private boolean isFilePermissionGranted() {
        return ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void onGallerySelect(){
        if(mFilePickerHelper!=null){
            mFilePickerHelper.showFileImportDialog();
        }
    }

    private void uploadDocument(){
        if(mFilePickerHelper!=null){
            mFilePickerHelper.showDocFileImportDialog();
        }
    }

    /**
     * The capture is started through the activity, so the result reaches the activity's
     * onActivityResult rather than this fragment's. Nothing is launched if no camera app resolves
     * the intent or the file cannot be created.
     */
    private void dispatchTakePictureIntent(){
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                Uri photoURI = FileProvider.getUriForFile(getActivity(),
                        "com.quadator.kneura.galileo.provider",
                        photoFile);
                mPhotoFile = photoFile;
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                getActivity().startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    /**
     * createTempFile adds unique digits between the prefix and ".jpg", so captures in the same
     * second do not collide. The directory is the app-specific external Pictures folder.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getActivity().getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        return image;
    }

    private void enableReceiverCastUI(){
        // Same call as disableReceiverCastUI with the first two flags swapped; the fragment passes
        // itself so the helper can report back.
        FileTransferHelper.getInstance().enableWifiTouchBack(this, getActivity(),true,false,false);
    }

    public void disableReceiverCastUI(){
        FileTransferHelper.getInstance().enableWifiTouchBack(this, getActivity(),false,true,false);
    }

    /**
     * Any running timer is cancelled first, so only one pinger exists at a time. The first ping
     * runs immediately, then every 5000 ms on the Timer's own thread, where getActivity() may
     * already return null.
     */
    private void startPingReceiverServer(){
        if(mPingServerTimer != null){
            mPingServerTimer.cancel();
            mPingServerTimer = null;
        }
        mPingServerTimer = new Timer();
        mPingServerTimer.scheduleAtFixedRate(
                new TimerTask() {
                    @Override
                    public void run() {
                        FileTransferHelper.getInstance().pingServer(HomeFragment.this,getActivity());
                    }
                },0,5000);
    }

    public void stopPingReceiverServer(){
        if(mPingServerTimer != null){
            mPingServerTimer.cancel();
            mPingServerTimer = null;
        }
    }

    @Override
    public void onConnectionStatusChange() {
        Log.e("sns","onConnectionStatusChange");
        setCastBGIcon();
    }

    @Override
    public void onResponseEnableAPI(String response) {
        Log.e("sns","onResponseEnableAPI"+response);
        // Only a case-insensitive "Success" starts casting; any other reply is shown as a toast.
        // The toast is posted to the UI thread because this callback may arrive off it. Failures
        // such as a detached activity are only printed.
        if(response != null && response.equalsIgnoreCase("Success")) {
            mAirFlyMainActivity.startCast();
            startPingReceiverServer();
        }else {
            try {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getContext(),response ,Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onResponsePingAPI(String response) {
        Log.e("sns","onResponsePingAPI"+response);
        // This can be called from the ping timer's own thread; cancelling a Timer from inside its
        // task is allowed.
        if(response != null && response.equalsIgnoreCase("CAST_OFF")) {
            Log.e("sns","CAST OFF");
            stopPingReceiverServer();
        }
    }

    /**
     * The projection is marked cancelled before teardown. Pinging stops only if all pairing keys
     * were cleared, but the cast handler, the activity notification and the removal run in every
     * case.
     */
    private void unpairDevice(){
        mAirFlyMainActivity.isMediaProjectionCancelled = true;
        disableReceiverCastUI();
        if(SharePrefHelper.getInstance(mAirFlyMainActivity).removePairedDeviceInfo()){
            stopPingReceiverServer();
        }
        mAirFlyMainActivity.handleCastBtnClick();
        if(getActivity() instanceof AirFlyMainActivity){
            ((AirFlyMainActivity)getActivity()).onHomeFragmentRemoved();
        }
        removeHomeFragment();
    }

    /**
     * Stops the ping and the connection-status callback, and tears down the receiver cast and the
     * cast itself only if a connection is still active when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        if(mAirFlyMainActivity.isConnected()){
            disableReceiverCastUI();
            mAirFlyMainActivity.handleCastBtnClick();
        }
        // Runs whether or not a connection was active, so no timer outlives the fragment.
        stopPingReceiverServer();
        mAirFlyMainActivity.mConnectStatusModel.removeConnectionStatusCallback();
        super.onDestroy();
    }
}
