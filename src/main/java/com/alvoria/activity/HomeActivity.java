/*
 * Shows one user's home page: the picture and name start from a default and the optional fname
 * extra, then GetDataTask asks UserInfoEngine about the user in the fuid extra and, on success,
 * fills in the real name and picture. The info button opens a centred HomeInfoWindow for the same
 * user, and onDestroy cancels the task and closes the popup. Back presses go to the parent
 * activity when this screen is embedded in one.
 */
package com.alvoria.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alvoria.engine.UserInfoEngine;
import com.alvoria.model.UserInfoModel;

/**
 * 用户主页：extra "fuid"指定的用户的头像、名字，"资料"按钮弹出其资料（HomeInfoWindow）。
 * 可选extra "fname"（先显示的名字）和"location"（"right"表示在右栏）。
 */
public class HomeActivity extends KXDownloadPicActivity {
	private static final String TAG = "HomeActivity";

	private String mFuid;
	private ImageView mIvLogo;
	private TextView mTvName;
	private ProgressBar mProBar;
	private Button mBtnInfo;
	private GetDataTask mGetDataTask;
	private HomeInfoWindow mHomeInfoWindow;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_activity);

		// Both stay null when the intent has no extras; the name view then starts empty.
		String fname = null;
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			mFuid = bundle.getString("fuid");
			fname = bundle.getString("fname");
		}

		mIvLogo = (ImageView) findViewById(R.id.home_logo);
		mTvName = (TextView) findViewById(R.id.home_name);
		mProBar = (ProgressBar) findViewById(R.id.home_probar);
		mBtnInfo = (Button) findViewById(R.id.home_info_open);
		mIvLogo.setImageResource(R.drawable.big_head_icon);
		mTvName.setText(fname);
		mBtnInfo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showHomeInfo();
			}
		});

		mGetDataTask = new GetDataTask();
		mGetDataTask.execute();
	}

	/**
	 * 弹出资料窗口
	 */
	private void showHomeInfo() {
		// Tapping again while the popup is open does nothing, so at most one window from here is
		// showing.
		if (mHomeInfoWindow != null && mHomeInfoWindow.isShowing()) {
			return;
		}
		View popupView = LayoutInflater.from(this).inflate(R.layout.home_info, null);
		float density = getResources().getDisplayMetrics().density;
		// Size is 360 by 480 density-independent pixels converted to pixels, e.g. at density 1.5
		// the popup is 540 by 720.
		mHomeInfoWindow = new HomeInfoWindow(popupView, (int) (360 * density), (int) (480 * density), true,
				this, mFuid);
		mHomeInfoWindow.showAtLocation(mBtnInfo, Gravity.CENTER, 0, 0);
	}

	@Override
	protected void onDestroy() {
		// Both the task and the engine request are cancelled, but only while the task is
		// unfinished.
		if (mGetDataTask != null && mGetDataTask.getStatus() != AsyncTask.Status.FINISHED) {
			mGetDataTask.cancel(true);
			UserInfoEngine.getInstance().cancel();
		}
		if (mHomeInfoWindow != null && mHomeInfoWindow.isShowing()) {
			mHomeInfoWindow.dismiss();
		}
		super.onDestroy();
	}

	// 返回键交给父Activity处理
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// getParent is non-null only when this activity runs inside an ActivityGroup such as
		// MainActivity; the parent then handles back and the event is consumed here.
		Activity pAct = getParent();
		if (pAct != null && keyCode == KeyEvent.KEYCODE_BACK) {
			pAct.onKeyDown(keyCode, event);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// 取用户的名字和头像
	private class GetDataTask extends AsyncTask<Void, Void, Boolean> {
		private String mName;
		private String mLogo;

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// The name and picture are read from the UserInfoModel singleton after the engine
				// call reports success; any exception counts as a failure.
				if (UserInfoEngine.getInstance().getUserInfo(getApplicationContext(), mFuid)) {
					mName = UserInfoModel.getInstance().getRealname();
					mLogo = UserInfoModel.getInstance().getLogo();
					return true;
				}
			} catch (Exception e) {
				Log.e(TAG, "GetDataTask doInBackground", e);
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			mProBar.setVisibility(View.GONE);
			if (result) {
				// An empty name from the server keeps the fname passed in the intent.
				if (!TextUtils.isEmpty(mName)) {
					mTvName.setText(mName);
				}
				displayPicture(mIvLogo, mLogo, R.drawable.big_head_icon);
			} else {
				Toast.makeText(HomeActivity.this, R.string.home_load_failed, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
