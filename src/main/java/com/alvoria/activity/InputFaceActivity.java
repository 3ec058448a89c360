/*
 * Shows the state or message face icons in a grid and returns the tapped position as the face
 * extra with RESULT_OK. The state_mode extra picks the model, whose icon list backs FaceAdapter,
 * and the caller has to read the returned position against that same model's list.
 */
package com.alvoria.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.alvoria.model.MessageFaceModel;
import com.alvoria.model.StateFaceModel;

import java.util.ArrayList;

/**
 * 选表情的界面。extra "state_mode"为true时用状态的表情，否则用消息的表情；
 * 选中后返回RESULT_OK，extra "face"为表情的序号。
 */
public class InputFaceActivity extends KXActivity implements AdapterView.OnItemClickListener {

	private ArrayList<Bitmap> mFaceIcons;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.input_face_activity);

		// Each model is initialised with the application context before its icon list is read.
		if (getIntent().getBooleanExtra("state_mode", false)) {
			StateFaceModel.getInstance().init(getApplicationContext());
			mFaceIcons = StateFaceModel.getInstance().getFaceIcons();
		} else {
			MessageFaceModel.getInstance().init(getApplicationContext());
			mFaceIcons = MessageFaceModel.getInstance().getFaceIcons();
		}

		GridView gridView = (GridView) findViewById(R.id.input_face_activity_gridview);
		gridView.setAdapter(new FaceAdapter());
		gridView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent();
		// The grid position is the face index, which holds only while the grid shows the icons in
		// list order.
		intent.putExtra("face", position);
		setResult(RESULT_OK, intent);
		finish();
	}

	private class FaceAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mFaceIcons.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself; callers work with the index, not the bitmap.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled ImageView when one is given; the layout size is raw pixels, 50 by
			// 50, not scaled for density.
			ImageView view = (convertView instanceof ImageView) ? (ImageView) convertView : new ImageView(InputFaceActivity.this);
			view.setLayoutParams(new GridView.LayoutParams(50, 50));
			view.setScaleType(ImageView.ScaleType.CENTER);
			view.setBackgroundResource(R.drawable.news_headborder);
			view.setImageBitmap(mFaceIcons.get(position));
			return view;
		}
	}
}
