/*
 * Pairs an ImageView with a URL, so a loaded Bitmap can be matched through getUrl. update sets the
 * bitmap only when both the view and the bitmap are non-null.
 */
package com.alvoria.view;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class ViewHolder {
    private ImageView mImageView = null;

    private String mUrl = null;

    public ViewHolder(ImageView view, String url) {
        mImageView = view;
        mUrl = url;
    }

    public void update(Bitmap bm) {
        if (mImageView != null && bm != null) {
            mImageView.setImageBitmap(bm);
        }
    }

    public String getUrl() {
        return mUrl;
    }
}
