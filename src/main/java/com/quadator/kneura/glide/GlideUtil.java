package com.quadator.kneura.glide;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;

public class GlideUtil {
    /** Loads the image at path into imageView, reporting to listener (which may be null). */
    public static void loadImage(Context context, String path, ImageView imageView, RequestListener<Drawable> listener) {
        Glide.with(context).load(path).listener(listener).into(imageView);
    }
}
