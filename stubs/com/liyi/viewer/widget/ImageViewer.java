package com.liyi.viewer.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.liyi.viewer.ImageLoader;
import com.liyi.viewer.ViewData;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the image viewer library's ImageViewer (not served by any registry): a full-screen
 * pager over the image list, without the library's open and close animations. It calls the
 * ImageLoader for each page it shows, calls the image-changed listener for the page it opens on and
 * each page swiped to, and reports status 5 (closing) then 6 (closed) on close. getViewState() is
 * the view's visibility: 8 (GONE) while not shown.
 */
public class ImageViewer extends FrameLayout {
    public static final int STATUS_CLOSING = 5;
    public static final int STATUS_CLOSED = 6;

    public interface OnPreviewStatusListener {
        void onPreviewStatus(int status, ImageView imageView);
    }

    public interface OnItemClickListener {
        boolean onItemClick(int position, ImageView imageView);
    }

    public interface OnImageChangedListener {
        void onImageSelected(int position, ImageView imageView);
    }

    private final ViewPager mPager;
    private final SparseArray<ImageView> mPages = new SparseArray<>();
    private List<?> mImageData = new ArrayList<>();
    private List<ViewData> mViewData = new ArrayList<>();
    @SuppressWarnings("rawtypes")
    private ImageLoader mImageLoader;
    private int mStartPosition;
    private OnPreviewStatusListener mStatusListener;
    private OnItemClickListener mItemClickListener;
    private OnImageChangedListener mImageChangedListener;
    private boolean mOpening;

    public ImageViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        setVisibility(GONE);
        mPager = new ViewPager(context);
        addView(mPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (!mOpening) {
                    imageChanged(position);
                }
            }
        });
    }

    public void setImageData(List<?> imageData) {
        mImageData = imageData;
    }

    @SuppressWarnings("rawtypes")
    public void setImageLoader(ImageLoader imageLoader) {
        mImageLoader = imageLoader;
    }

    public void setStartPosition(int position) {
        mStartPosition = position;
    }

    /**
     * The list is stored but never read in this stub, so the preview neither opens from nor closes
     * back to the on-screen spots that each ViewData gives, as the library's viewer does with its
     * animations.
     */
    public void setViewData(List<ViewData> viewData) {
        mViewData = viewData;
    }

    /** The loader's report: a page that failed to load shows a dark grey placeholder. */
    public void onImageLoadStatus(int position, ImageView imageView, boolean success) {
        if (!success) {
            imageView.setBackgroundColor(Color.DKGRAY);
        }
    }

    public int getViewState() {
        return getVisibility();
    }

    public int getCurrentPosition() {
        return mPager.getCurrentItem();
    }

    public ImageViewer setOnPreviewStatusListener(OnPreviewStatusListener listener) {
        mStatusListener = listener;
        return this;
    }

    public ImageViewer setOnItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
        return this;
    }

    public ImageViewer setOnImageChangedListener(OnImageChangedListener listener) {
        mImageChangedListener = listener;
        return this;
    }

    /** Opens the preview on the start position. */
    public void watch() {
        mPages.clear();
        setVisibility(VISIBLE);
        mOpening = true;
        mPager.setAdapter(new Pages());
        mPager.setCurrentItem(mStartPosition, false);
        mOpening = false;
        imageChanged(mStartPosition);
    }

    public void close() {
        if (getVisibility() != VISIBLE) {
            return;
        }
        ImageView current = page(getCurrentPosition());
        if (mStatusListener != null) {
            mStatusListener.onPreviewStatus(STATUS_CLOSING, current);
        }
        setVisibility(GONE);
        if (mStatusListener != null) {
            mStatusListener.onPreviewStatus(STATUS_CLOSED, current);
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && getVisibility() == VISIBLE) {
            close();
            return true;
        }
        return false;
    }

    private void imageChanged(int position) {
        if (mImageChangedListener != null && position >= 0 && position < mImageData.size()) {
            mImageChangedListener.onImageSelected(position, page(position));
        }
    }

    @SuppressWarnings("unchecked")
    private ImageView page(int position) {
        ImageView imageView = mPages.get(position);
        if (imageView == null) {
            imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ImageView view = imageView;
            imageView.setOnClickListener(v -> {
                if (mItemClickListener == null || !mItemClickListener.onItemClick(position, view)) {
                    close();
                }
            });
            mPages.put(position, imageView);
            if (mImageLoader != null) {
                mImageLoader.displayImage(position, mImageData.get(position), imageView);
            }
        }
        return imageView;
    }

    private class Pages extends PagerAdapter {
        @Override
        public int getCount() {
            return mImageData.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            ImageView imageView = page(position);
            if (imageView.getParent() == null) {
                container.addView(imageView);
            }
            return imageView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }
    }
}
