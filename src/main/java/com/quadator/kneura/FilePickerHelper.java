/*
 * Starts a system picker for an image or any openable document and, when the picked result comes
 * back, uploads the chosen content under its display name through FileTransferHelper;
 * sendImageToServer uploads a file from disk the same way. Each upload, and each failure to open
 * the source, ends in a short toast naming the file or the error.
 */
package com.quadator.kneura;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.widget.Toast;

import com.quadator.kneura.networkhelper.FileTransferHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Picks an image or a document through Android's pickers (the activity's onActivityResult hands the
 * result back) and uploads it, or a captured photo, to the paired receiver.
 */
public class FilePickerHelper {
    /**
     * Request codes passed to startActivityForResult, so the two pickers' results can be told
     * apart.
     */
    public static final int REQUEST_PICK_PHOTO = 233;
    public static final int REQUEST_PICK_DOCUMENT = 234;

    private final AirFlyMainActivity mActivity;

    public FilePickerHelper(AirFlyMainActivity activity) {
        mActivity = activity;
    }

    public void showFileImportDialog() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        mActivity.startActivityForResult(intent, REQUEST_PICK_PHOTO);
    }

    public void showDocFileImportDialog() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        mActivity.startActivityForResult(intent, REQUEST_PICK_DOCUMENT);
    }

    public void sendImageToServer(File file) {
        try {
            // The stream goes to uploadFile as is; this class does not close it.
            upload(file.getName(), new FileInputStream(file));
        } catch (IOException e) {
            showResult(file.getName(), e.getMessage());
        }
    }

    public void onPhotoPicked(Intent data) {
        sendPicked(data);
    }

    public void onDocumentPicked(Intent data) {
        sendPicked(data);
    }

    /**
     * Both pickers return their choice as the intent's data URI; a cancelled pick or a missing URI
     * does nothing.
     */
    private void sendPicked(Intent data) {
        Uri uri = data == null ? null : data.getData();
        if (uri == null) {
            return;
        }
        String name = displayName(uri);
        try {
            InputStream in = mActivity.getContentResolver().openInputStream(uri);
            if (in == null) {
                throw new IOException("cannot open " + uri);
            }
            upload(name, in);
        } catch (IOException | SecurityException e) {
            showResult(name, e.getMessage());
        }
    }

    /**
     * Only content URIs are queried for DISPLAY_NAME; other schemes, or a query with no row or a
     * null name, fall back to the last path segment, which may itself be null.
     */
    private String displayName(Uri uri) {
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = mActivity.getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                    return cursor.getString(0);
                }
            }
        }
        return uri.getLastPathSegment();
    }

    private void upload(String name, InputStream in) {
        FileTransferHelper.getInstance().uploadFile(mActivity, name, in, response -> showResult(name, response));
    }

    private void showResult(String name, String response) {
        // Only the exact response Success counts; any other text, including an exception message,
        // is shown as the failure reason.
        String text = "Success".equals(response)
                ? mActivity.getString(R.string.file_sent) + ": " + name
                : mActivity.getString(R.string.file_send_failed) + ": " + response;
        Toast.makeText(mActivity, text, Toast.LENGTH_SHORT).show();
    }
}
