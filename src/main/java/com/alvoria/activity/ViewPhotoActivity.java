/*
 * Shows one large photo at a time from a list of PhotoItem entries. The list is either copied from
 * AlbumPhotoModel or filled by fetching pages through AlbumPhotoEngine, which writes into that
 * same model. copyFromModel is the only place mPhotoList and mTotal change, both at start-up and
 * after each fetch, and showPhoto then renders mIndex and updates the buttons. At most one
 * GetPhotosTask runs at a time, and one still running is cancelled together with the engine's
 * request in onDestroy.
 */
package com.alvoria.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvoria.engine.AlbumPhotoEngine;
import com.alvoria.item.PhotoItem;
import com.alvoria.model.AlbumPhotoModel;

import java.util.ArrayList;

/**
 * 查看一张大照片，可以在相册的照片中前后翻看。由相册界面（initiator 2，照片已在AlbumPhotoModel中）
 * 和动态列表（initiator 3）打开；模型中不是这个相册的照片时自己去取。
 */
public class ViewPhotoActivity extends KXDownloadPicActivity {
	private static final String TAG = "ViewPhotoActivity";
	private static final int PAGE_NUM = 24;

	private String mAlbumId;
	private String mFuid;
	private String mAlbumTitle;
	private int mIndex = 0;
	/**
	 * Photo count reported by the model. It can exceed mPhotoList.size() while more pages remain,
	 * and the counter and the Next button use the larger of the two.
	 */
	private int mTotal = 0;
	private ArrayList<PhotoItem> mPhotoList = new ArrayList<PhotoItem>();

	private TextView tvTitle, tvPhotoTitle;
	private ImageView ivPhoto;
	private Button btnPrev, btnNext;
	private View waitLayout;
	private GetPhotosTask mGetPhotosTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.view_photo_activity);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			mIndex = bundle.getInt("imgIndex", 0);
			mFuid = bundle.getString("fuid");
			mAlbumId = bundle.getString("albumId");
			mAlbumTitle = bundle.getString("title");
		}
		if (mAlbumTitle == null)
			mAlbumTitle = "";

		tvTitle = (TextView) findViewById(R.id.view_photo_title);
		tvPhotoTitle = (TextView) findViewById(R.id.view_photo_photo_title);
		ivPhoto = (ImageView) findViewById(R.id.view_photo_image);
		waitLayout = findViewById(R.id.view_photo_waitlayout);
		btnPrev = (Button) findViewById(R.id.view_photo_prev);
		btnNext = (Button) findViewById(R.id.view_photo_next);
		btnPrev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showPhoto(mIndex - 1);
			}
		});
		btnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Next moves within the loaded photos. At the end of them, if the total says more
				// exist, it fetches from after the last loaded photo and shows index+1 once the
				// fetch finishes.
				if (mIndex + 1 < mPhotoList.size())
					showPhoto(mIndex + 1);
				else if (mTotal > mPhotoList.size())
					getPhotos(mPhotoList.size(), mIndex + 1);
			}
		});
		findViewById(R.id.view_photo_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// 模型中已有这个相册（或这个用户的头像）的照片时直接显示（不够时接着取），否则从第一页取起，直到给定的那张
		boolean copied = copyFromModel();
		// For example, with 24 photos copied and imgIndex 30, the else branch fetches from 24 up
		// to at least index 30.
		if (copied && mIndex < mPhotoList.size())
			showPhoto(mIndex);
		else
			getPhotos(copied ? mPhotoList.size() : 0, mIndex);
	}

	private boolean isLogo() {
		// An empty or "0" album id selects mFuid's profile-photo list instead of an album.
		return TextUtils.isEmpty(mAlbumId) || "0".equals(mAlbumId);
	}

	/**
	 * 把模型中属于这个相册的照片复制过来，没有时返回false
	 */
	private boolean copyFromModel() {
		AlbumPhotoModel model = AlbumPhotoModel.getInstance();
		ArrayList<PhotoItem> list;
		if (isLogo()) {
			// The model's list is used only if it belongs to the same user or album, but mTotal is
			// taken from the model in both cases.
			list = TextUtils.equals(mFuid, model.getLogoUid()) ? model.getLogoList() : null;
			mTotal = model.getLogoTotal();
		} else {
			list = TextUtils.equals(mAlbumId, model.getPhotoAlbumId()) ? model.getPhotoList() : null;
			mTotal = model.getPhotoTotal();
		}
		if (list == null)
			return false;
		// Copied so that later replacement of the model's list does not change the list shown
		// here.
		mPhotoList = new ArrayList<PhotoItem>(list);
		return true;
	}

	/**
	 * 从start取到至少第show张，然后显示第show张
	 */
	private void getPhotos(int start, int show) {
		// A fetch already in flight makes this call do nothing, so repeated taps never start
		// parallel fetches.
		if (mGetPhotosTask != null && mGetPhotosTask.getStatus() != AsyncTask.Status.FINISHED)
			return;
		waitLayout.setVisibility(View.VISIBLE);
		mGetPhotosTask = new GetPhotosTask();
		mGetPhotosTask.execute(start, show);
	}

	/**
	 * 显示第index张照片，超出已取的范围时不变
	 */
	private void showPhoto(int index) {
		if (index < 0 || index >= mPhotoList.size()) {
			updateButtons();
			return;
		}
		mIndex = index;
		PhotoItem item = mPhotoList.get(index);
		displayPicture(ivPhoto, item.large, R.drawable.photo_default);
		tvPhotoTitle.setText(item.title);
		tvTitle.setText(mAlbumTitle + "(" + (index + 1) + "/" + Math.max(mTotal, mPhotoList.size()) + ")");
		updateButtons();
	}

	private void updateButtons() {
		btnPrev.setEnabled(mIndex > 0);
		btnNext.setEnabled(mIndex + 1 < Math.max(mTotal, mPhotoList.size()));
	}

	private class GetPhotosTask extends AsyncTask<Integer, Void, Boolean> {
		private int mShow;

		@Override
		protected Boolean doInBackground(Integer... params) {
			int start = params[0];
			mShow = params[1];
			// Requests a full page or enough photos to reach mShow, whichever is larger. Start 0
			// with show 30 gives 31; start 24 with show 25 gives 24.
			int num = Math.max(PAGE_NUM, mShow + 1 - start);
			try {
				if (isLogo())
					return AlbumPhotoEngine.getInstance().getLogoPhotoList(getApplicationContext(), mFuid, start, num);
				return AlbumPhotoEngine.getInstance().getAlbumPhotoList(getApplicationContext(), mAlbumId, mFuid, "",
						start, num);
			} catch (Exception e) {
				Log.e(TAG, "GetPhotosTask", e);
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			waitLayout.setVisibility(View.GONE);
			// The engine writes the model only when it returns true, so copying again picks up the
			// list with the new page appended.
			if (result && copyFromModel()) {
				showPhoto(mShow);
			} else {
				Toast.makeText(ViewPhotoActivity.this, R.string.photoview_getlist_failed, Toast.LENGTH_SHORT).show();
				updateButtons();
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (mGetPhotosTask != null && mGetPhotosTask.getStatus() != AsyncTask.Status.FINISHED) {
			mGetPhotosTask.cancel(true);
			AlbumPhotoEngine.getInstance().cancel();
		}
		super.onDestroy();
	}
}
