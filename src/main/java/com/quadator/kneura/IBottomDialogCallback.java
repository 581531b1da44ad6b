/*
 * Receives the choice made in a bottom dialog: camera, gallery, document or cancel.
 */
package com.quadator.kneura;

public interface IBottomDialogCallback {
    void onCameraClick();
    void onGalleryClick();
    void onDocumentClick();
    void onCancelClick();
}
