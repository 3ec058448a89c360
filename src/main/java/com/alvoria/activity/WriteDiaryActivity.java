/*
 * Lets the user enter a title and a body and posts them as a diary on a background PostDiaryTask.
 * onClick checks both trimmed fields and the network before starting the task. The task has three
 * outcomes: null when the engine threw SecurityErrorException, true on success, and false
 * otherwise, in which case the engine's last error is shown if it has one. A task still running in
 * onDestroy is cancelled and the engine's request is aborted.
 */
package com.alvoria.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.alvoria.engine.DiaryEngine;
import com.alvoria.engine.SecurityErrorException;
import com.alvoria.model.User;
import com.alvoria.util.DialogUtil;
import com.alvoria.util.HttpUtil;

/**
 * 写日记：标题和正文都不能为空，通过DiaryEngine发表
 */
public class WriteDiaryActivity extends KXActivity implements View.OnClickListener {
	private static final String TAG = "WriteDiaryActivity";

	private EditText mEditTitle;
	private EditText mEditContent;
	private Button mButtonPost;
	private View mProgressBar;
	private PostDiaryTask mPostDiaryTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.write_diary_activity);
		User.getInstance().loadDataIfEmpty(getApplicationContext());

		mEditTitle = (EditText) findViewById(R.id.write_diary_title);
		mEditContent = (EditText) findViewById(R.id.write_diary_content);
		mButtonPost = (Button) findViewById(R.id.write_diary_post_button);
		mButtonPost.setOnClickListener(this);
		mProgressBar = findViewById(R.id.write_diary_progress);
		mProgressBar.setVisibility(View.GONE);
		AutoFocused();
	}

	@Override
	public void AutoFocused() {
		mEditTitle.requestFocus();
	}

	@Override
	public void onClick(View v) {
		// Both fields are trimmed, so input made only of spaces is rejected as empty.
		String title = String.valueOf(mEditTitle.getText()).trim();
		String content = String.valueOf(mEditContent.getText()).trim();
		if (TextUtils.isEmpty(title)) {
			DialogUtil.showKXAlertDialog(this, R.string.write_diary_title_empty, null);
		} else if (TextUtils.isEmpty(content)) {
			DialogUtil.showKXAlertDialog(this, R.string.write_diary_content_empty, null);
		} else if (HttpUtil.checkNetworkAndHint(getApplicationContext()) >= 0) {
			// An unfinished task blocks another post, and the button stays disabled until
			// onPostExecute enables it again.
			if (mPostDiaryTask == null || mPostDiaryTask.getStatus() == AsyncTask.Status.FINISHED) {
				mButtonPost.setEnabled(false);
				mProgressBar.setVisibility(View.VISIBLE);
				mPostDiaryTask = new PostDiaryTask();
				mPostDiaryTask.execute(title, content);
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (mPostDiaryTask != null && mPostDiaryTask.getStatus() != AsyncTask.Status.FINISHED) {
			mPostDiaryTask.cancel(true);
			DiaryEngine.getInstance().cancel();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Activity parent = getParent();
		// 在MainActivity中时，返回键交给它处理
		if (parent != null && keyCode == KeyEvent.KEYCODE_BACK) {
			parent.onKeyDown(keyCode, event);
			return true;
		}
		// Keys other than Back, and Back when there is no parent activity, get the default
		// handling.
		return super.onKeyDown(keyCode, event);
	}

	private class PostDiaryTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				return DiaryEngine.getInstance().postDiary(getApplicationContext(), params[0], params[1]);
			} catch (SecurityErrorException e) {
				// The engine's session error is turned into a null result here rather than left as
				// an exception on the worker thread.
				return null;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// null: 登录已失效
			if (result == null) {
				// The activity closes at once, leaving the button and the progress bar as they
				// were.
				finish();
				return;
			}
			try {
				mProgressBar.setVisibility(View.GONE);
				mButtonPost.setEnabled(true);
				if (result) {
					// Fields are cleared only on success, so a failed post keeps the text for
					// another try.
					mEditTitle.setText("");
					mEditContent.setText("");
					Toast.makeText(WriteDiaryActivity.this, R.string.write_diary_success, Toast.LENGTH_SHORT).show();
				} else {
					// The server's msg is preferred; an empty one falls back to the generic
					// failure string.
					String msg = DiaryEngine.getInstance().getLastError();
					if (TextUtils.isEmpty(msg)) {
						msg = getResources().getString(R.string.write_diary_failed);
					}
					Toast.makeText(WriteDiaryActivity.this, msg, Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				Log.e(TAG, "onPostExecute", e);
			}
		}
	}
}
