/*
 * Inflates the bottom sheet and sends each of its four buttons to the matching method of the
 * callback given to newInstance.
 */
package com.quadator.kneura.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quadator.kneura.IBottomDialogCallback;
import com.quadator.kneura.R;

/**
 * The bottom sheet of the send button: Camera, Gallery, Document and Cancel.
 */
public class AddPhotoBottomDialogFragment extends BottomSheetDialogFragment {
    private IBottomDialogCallback mCallback;

    public static AddPhotoBottomDialogFragment newInstance(IBottomDialogCallback callback) {
        AddPhotoBottomDialogFragment fragment = new AddPhotoBottomDialogFragment();
        // newInstance is the only place the callback is set, so the fragment has to be made
        // through it. Every button calls the callback directly.
        fragment.mCallback = callback;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false, so the container only supplies layout params and the fragment
        // attaches the view itself.
        View view = inflater.inflate(R.layout.dialog_add_photo, container, false);
        view.findViewById(R.id.add_photo_camera).setOnClickListener(v -> mCallback.onCameraClick());
        view.findViewById(R.id.add_photo_gallery).setOnClickListener(v -> mCallback.onGalleryClick());
        view.findViewById(R.id.add_photo_document).setOnClickListener(v -> mCallback.onDocumentClick());
        view.findViewById(R.id.add_photo_cancel).setOnClickListener(v -> mCallback.onCancelClick());
        return view;
    }
}
