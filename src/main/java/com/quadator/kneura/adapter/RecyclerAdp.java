/*
 * Shows a copy of a list of image paths as thumbnails loaded through GlideUtil. A tap reports the
 * row's current position and its ImageView to one optional callback.
 */
package com.quadator.kneura.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quadator.kneura.R;
import com.quadator.kneura.glide.GlideUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of image paths, each row a 200 dp thumbnail.
 */
public class RecyclerAdp extends RecyclerView.Adapter<RecyclerAdp.ViewHolder> {
    public interface OnItemClickCallback {
        void onItemClick(int position, ImageView imageView);
    }

    /**
     * This is the adapter's own copy. Changes to the caller's list show only after the next
     * setData.
     */
    private final List<String> mData = new ArrayList<>();
    private OnItemClickCallback mCallback;

    public void setData(List<String> data) {
        mData.clear();
        mData.addAll(data);
        notifyDataSetChanged();
    }

    public void setOnItemClickCallback(OnItemClickCallback callback) {
        mCallback = callback;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // It passes no listener, so load failures are not reported back here.
        GlideUtil.loadImage(holder.image.getContext(), mData.get(position), holder.image, null);
        holder.image.setOnClickListener(v -> {
            // Taps made before a callback is set are ignored.
            if (mCallback != null) {
                // The position is read when the tap happens, not when the row was bound, so it
                // stays right after rows move. During a layout change it can be
                // RecyclerView.NO_POSITION.
                mCallback.onItemClick(holder.getAdapterPosition(), holder.image);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;

        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
        }
    }
}
