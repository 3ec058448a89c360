/*
 * Lets the user forward a record with an optional comment. onCreate rejects a missing record or
 * one whose fpri is 0, then shows the source author and text with faces drawn in, and keeps a live
 * count of characters left. The right title button checks length and network, disables itself and
 * runs ForwardTask, which posts through WeiboEngine with the record id, the typed text and, for a
 * repost, the quoted original text built by getForwardText. Success or a session error closes the
 * screen; a server refusal shows the server's message and re-enables the button.
 */
package com.alvoria.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alvoria.engine.SecurityErrorException;
import com.alvoria.engine.WeiboEngine;
import com.alvoria.item.KXLinkInfo;
import com.alvoria.item.RecordInfo;
import com.alvoria.model.StateFaceModel;
import com.alvoria.util.HttpUtil;

/**
 * 转发一条记录（extra "recordInfo"），可以加上自己说的话；私密的记录不能转发
 */
public class ForwardWeiboActivity extends KXActivity implements View.OnClickListener, TextWatcher {
	/**
	 * Character limit for the typed text; both the live counter and the click check use it.
	 */
	private static final int WEIBO_MAXNUM = 140;

	private RecordInfo mRecordInfo;
	private EditText mEditContent;
	private TextView mTextViewInputCheck;
	private Button btnLeft;
	private Button btnRight;
	private View mProgressBar;
	private ForwardTask mForwardTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.forward_weibo_activity);

		mRecordInfo = (RecordInfo) getIntent().getSerializableExtra("recordInfo");
		// A missing extra and a record with fpri 0 both get the private-record toast and close the
		// screen before any view is wired.
		if (mRecordInfo == null || mRecordInfo.getRecordFeedFpri() == 0) {
			Toast.makeText(this, R.string.private_record_not_post, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		btnLeft = (Button) findViewById(R.id.kaixin_title_bar_left_button);
		btnLeft.setOnClickListener(this);
		((TextView) findViewById(R.id.kaixin_title_bar_center_text)).setText(R.string.forward_weibo_title);
		btnRight = (Button) findViewById(R.id.kaixin_title_bar_right_button);
		btnRight.setOnClickListener(this);

		// 被转发的记录：作者和文字
		StringBuilder sb = new StringBuilder(mRecordInfo.getRecordFeedFname()).append(": ");
		for (KXLinkInfo info : RecordInfo.parseRecordTitleUtil(mRecordInfo.getRecordFeedTitle())) {
			sb.append(info.getContent());
		}
		SpannableString source = new SpannableString(sb);
		// StateFaceModel is initialised with this context before its spans are applied to the
		// source text.
		StateFaceModel.getInstance().init(this);
		StateFaceModel.getInstance().setFaceSpans(this, source);
		((TextView) findViewById(R.id.forward_weibo_source)).setText(source);

		mTextViewInputCheck = (TextView) findViewById(R.id.forward_weibo_input_check);
		// Starts at the full limit; afterTextChanged then shows the limit minus the current
		// length.
		mTextViewInputCheck.setText(getString(R.string.forward_weibo_input_check, WEIBO_MAXNUM));
		mEditContent = (EditText) findViewById(R.id.forward_weibo_content);
		mEditContent.addTextChangedListener(this);
		mProgressBar = findViewById(R.id.forward_weibo_progress_item);
	}

	@Override
	public void onClick(View v) {
		if (v == btnLeft) {
			finish();
		} else if (v == btnRight) {
			String content = mEditContent.getText().toString().trim();
			// Length is measured after trim, so leading and trailing spaces do not count here,
			// although the live counter does count them.
			if (content.length() > WEIBO_MAXNUM) {
				Toast.makeText(this, R.string.content_activity_length_tip, Toast.LENGTH_SHORT).show();
			} else if (HttpUtil.checkNetworkAndHint(getApplicationContext()) >= 0
					&& (mForwardTask == null || mForwardTask.getStatus() == AsyncTask.Status.FINISHED)) {
				// Reached only when the network check returns zero or more and no earlier task is
				// still running, so one tap cannot start two posts; the disabled button blocks
				// further taps until onPostExecute.
				btnRight.setEnabled(false);
				mProgressBar.setVisibility(View.VISIBLE);
				mForwardTask = new ForwardTask();
				// params[0] is the trimmed comment and params[1] the quoted original text, which
				// is empty when the record is not itself a repost.
				mForwardTask.execute(content, getForwardText(mRecordInfo));
			}
		}
	}

	/**
	 * 转发一条转发的记录时，带上它的作者和文字（链接换成服务器的"@uid"格式），前面加分隔符"‖"
	 */
	private static String getForwardText(RecordInfo info) {
		// An original record needs no quoted chain, so the server gets an empty string.
		if (!info.isRepost()) {
			return "";
		}
		// Starts with the double bar, an at sign, the author uid and a full-width colon.
		StringBuilder sb = new StringBuilder("\u2016@").append(info.getRecordFeedFuid()).append("\uff1a");
		for (KXLinkInfo link : RecordInfo.parseRecordTitleUtil(info.getRecordFeedTitle())) {
			// Links of type 0 or -1 are written as @id, other parts keep their text, and parts
			// with null content are skipped; e.g. uid 7 with parts "hi " and a type 0 link with id
			// 42 gives ‖@7：hi @42.
			if ("0".equals(link.getType()) || "-1".equals(link.getType())) {
				sb.append("@").append(link.getId());
			} else if (link.getContent() != null) {
				sb.append(link.getContent());
			}
		}
		return sb.toString();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Counts the raw length including spaces, so the shown number goes negative past the
		// limit, e.g. 150 characters shows -10.
		mTextViewInputCheck.setText(getString(R.string.forward_weibo_input_check, WEIBO_MAXNUM - s.length()));
	}

	@Override
	protected void onDestroy() {
		// Only an unfinished task is cancelled, and WeiboEngine.cancel is called together with the
		// task cancel.
		if (mForwardTask != null && mForwardTask.getStatus() != AsyncTask.Status.FINISHED) {
			mForwardTask.cancel(true);
			WeiboEngine.getInstance().cancel();
		}
		super.onDestroy();
	}

	private class ForwardTask extends AsyncTask<String, Void, Integer> {
		private String mError = "";

		@Override
		protected Integer doInBackground(String... params) {
			try {
				int result = WeiboEngine.getInstance().postWeibo(getApplicationContext(),
						mRecordInfo.getRecordFeedRid(), params[0], params[1]);
				// The engine's last error is read right after the post, on the same background
				// thread, and kept for onPostExecute.
				mError = WeiboEngine.getInstance().getLastError();
				return result;
			} catch (SecurityErrorException e) {
				// A session error becomes null, which onPostExecute treats as a hard failure.
				return null;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			// null closes with the error toast, 1 means success and closes, and any other code
			// keeps the screen open for another try.
			if (result == null) {
				Toast.makeText(ForwardWeiboActivity.this, R.string.repost_error, Toast.LENGTH_SHORT).show();
				finish();
			} else if (result == 1) {
				Toast.makeText(ForwardWeiboActivity.this, R.string.repost_succeed, Toast.LENGTH_SHORT).show();
				finish();
			} else {
				// 服务器拒绝时显示它的消息（例如私密的记录）
				if (TextUtils.isEmpty(mError)) {
					Toast.makeText(ForwardWeiboActivity.this, R.string.repost_fail, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(ForwardWeiboActivity.this, mError, Toast.LENGTH_SHORT).show();
				}
				// Re-enabled only on this path, since the other two paths finish the activity.
				btnRight.setEnabled(true);
				mProgressBar.setVisibility(View.GONE);
			}
		}
	}
}
