package com.github.dfqin.grantor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

/**
 * STAND-IN, part of the PermissionsUtil stand-in: asks Android for the permissions and reports the
 * answer to the waiting listener; when refused and a tip is wanted, it shows the TipInfo dialog
 * (its ensure button opens the app's settings).
 */
public class PermissionActivity extends Activity {
    static final String EXTRA_KEY = "grantor.key";
    static final String EXTRA_PERMISSIONS = "grantor.permissions";
    static final String EXTRA_SHOW_TIP = "grantor.show_tip";
    static final String EXTRA_TIP = "grantor.tip";
    private static final int REQUEST_CODE = 64;

    private PermissionsUtil.IPermissionsResult mListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mListener = PermissionsUtil.takeListener(getIntent().getStringExtra(EXTRA_KEY));
        if (mListener == null) {
            finish();
            return;
        }
        requestPermissions(getIntent().getStringArrayExtra(EXTRA_PERMISSIONS), REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            mListener.passPermissions();
            finish();
            return;
        }
        String[] tip = getIntent().getStringArrayExtra(EXTRA_TIP);
        if (!getIntent().getBooleanExtra(EXTRA_SHOW_TIP, true) || tip == null) {
            mListener.forbitPermissions();
            finish();
            return;
        }
        new AlertDialog.Builder(this).setTitle(tip[0]).setMessage(tip[1]).setCancelable(false)
                .setNegativeButton(tip[2], (dialog, which) -> {
                    mListener.forbitPermissions();
                    finish();
                })
                .setPositiveButton(tip[3], (dialog, which) -> {
                    mListener.forbitPermissions();
                    startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + getPackageName())));
                    finish();
                })
                .show();
    }
}
