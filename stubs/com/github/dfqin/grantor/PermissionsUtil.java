package com.github.dfqin.grantor;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN for the grantor library's PermissionsUtil (not served by any registry): asks Android for
 * the permissions for real through PermissionActivity, and answers passPermissions when all are
 * granted, forbitPermissions otherwise (after the TipInfo dialog, when showTip is set).
 */
public class PermissionsUtil {
    private static final Map<String, IPermissionsResult> sListeners = new HashMap<>();
    private static int sNextKey;

    public interface IPermissionsResult {
        void passPermissions();

        void forbitPermissions();
    }

    public static class TipInfo {
        final String title;
        final String content;
        final String cancel;
        final String ensure;

        public TipInfo(String title, String content, String cancel, String ensure) {
            this.title = title;
            this.content = content;
            this.cancel = cancel;
            this.ensure = ensure;
        }
    }

    public static void requestPermission(Context context, IPermissionsResult listener, String... permissions) {
        requestPermission(context, listener, permissions, true, null);
    }

    public static void requestPermission(Context context, IPermissionsResult listener, String[] permissions,
                                         boolean showTip, TipInfo tipInfo) {
        boolean granted = true;
        for (String permission : permissions) {
            granted &= context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            listener.passPermissions();
            return;
        }
        String key;
        synchronized (sListeners) {
            key = String.valueOf(sNextKey++);
            sListeners.put(key, listener);
        }
        Intent intent = new Intent(context, PermissionActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(PermissionActivity.EXTRA_KEY, key)
                .putExtra(PermissionActivity.EXTRA_PERMISSIONS, permissions)
                .putExtra(PermissionActivity.EXTRA_SHOW_TIP, showTip);
        if (tipInfo != null) {
            intent.putExtra(PermissionActivity.EXTRA_TIP, new String[]{tipInfo.title, tipInfo.content, tipInfo.cancel, tipInfo.ensure});
        }
        context.startActivity(intent);
    }

    static IPermissionsResult takeListener(String key) {
        synchronized (sListeners) {
            return sListeners.remove(key);
        }
    }
}
