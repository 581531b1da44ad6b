package com.liyi.viewer;

import android.widget.ImageView;

/** STAND-IN for the image viewer library's loader: shows src, the image at position, in imageView. */
public interface ImageLoader<T> {
    void displayImage(int position, T src, ImageView imageView);
}
