/*
 * Shows a default drawable at once and fills in a network picture later. displayPicture records
 * which url each ImageView should show, answers from the shared cache when it can, and otherwise
 * starts a DownloadPicTask on the thread pool so several pictures load in parallel.
 */
package com.alvoria.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import com.alvoria.util.HttpUtil;
import com.alvoria.view.ViewHolder;

import java.util.WeakHashMap;

/**
 * 能从网上取图片显示的界面的基类
 */
public class KXDownloadPicActivity extends KXActivity {

	/**
	 * 已下载的图片，所有界面共用
	 */
	private static final LruCache<String, Bitmap> sPicCache = new LruCache<String, Bitmap>(64);

	/**
	 * 每个ImageView当前应该显示的图片地址；列表的行被重用时，旧的下载结果不再显示
	 */
	private final WeakHashMap<ImageView, String> mPicUrls = new WeakHashMap<ImageView, String>();

	/**
	 * Set in onDestroy so downloads that finish later stop touching this activity's views.
	 */
	private boolean mDestroyed = false;

	/**
	 * 先显示默认图片，取到url的图片后再显示它
	 */
	public void displayPicture(ImageView iv, String url, int defaultResId) {
		if (iv == null) {
			return;
		}
		// Recorded before any early return, so an older download for this view no longer matches
		// its url.
		mPicUrls.put(iv, url);
		Bitmap bmp = TextUtils.isEmpty(url) ? null : sPicCache.get(url);
		if (bmp != null) {
			iv.setImageBitmap(bmp);
			return;
		}
		iv.setImageResource(defaultResId);
		if (!TextUtils.isEmpty(url)) {
			new DownloadPicTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ViewHolder(iv, url));
		}
	}

	@Override
	protected void onDestroy() {
		mDestroyed = true;
		super.onDestroy();
	}

	private class DownloadPicTask extends AsyncTask<ViewHolder, Void, Bitmap> {
		private ViewHolder mHolder;

		@Override
		protected Bitmap doInBackground(ViewHolder... params) {
			mHolder = params[0];
			byte[] data = new HttpUtil().getBytes(KXDownloadPicActivity.this, mHolder.getUrl());
			Bitmap bmp = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
			// Only successful decodes are cached; with LruCache's default size the cache holds at
			// most 64 bitmaps.
			if (bmp != null) {
				sPicCache.put(mHolder.getUrl(), bmp);
			}
			return bmp;
		}

		@Override
		protected void onPostExecute(Bitmap bmp) {
			if (mDestroyed || bmp == null) {
				return;
			}
			// Every view whose latest url equals this download's url is updated, so views that
			// moved on to another url keep their picture; views already collected have dropped out
			// of the weak map.
			for (java.util.Map.Entry<ImageView, String> e : mPicUrls.entrySet()) {
				if (mHolder.getUrl().equals(e.getValue())) {
					new ViewHolder(e.getKey(), mHolder.getUrl()).update(bmp);
				}
			}
		}
	}
}
