/*
 * Shows one picture full screen, from the large URL in the extras or the small one when large is
 * empty, with a close button that finishes the screen.
 */
package com.alvoria.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

/**
 * 查看一张图片（记录中的图片）：显示extra中的大图large，没有大图时显示小图small
 */
public class PreviewUploadPhotoActivity extends KXDownloadPicActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.preview_upload_photo_activity);

		String small = getIntent().getStringExtra("small");
		String large = getIntent().getStringExtra("large");
		ImageView iv = (ImageView) findViewById(R.id.preview_photo_image);
		// TextUtils.isEmpty treats null and "" alike, so a missing large extra also falls back to
		// small.
		displayPicture(iv, TextUtils.isEmpty(large) ? small : large, R.drawable.photo_default);

		findViewById(R.id.preview_photo_close).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
