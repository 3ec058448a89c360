/*
 * Shows one feed entry's text and its comment thread, and lets the user add a comment or a reply.
 * onCreate reads the entry from the intent extras, clears the shared ObjCommentModel and loads
 * comments in GetDataTask. showComments then copies the model into the adapter's list. New text
 * comes from InputActivity, with the mode as request code, and onActivityResult inserts it into
 * the model locally instead of reloading. The model is a singleton, so it is cleared both before
 * loading and in onDestroy.
 */
package com.alvoria.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvoria.engine.ObjCommentEngine;
import com.alvoria.engine.SecurityErrorException;
import com.alvoria.item.ObjCommentItem;
import com.alvoria.item.RecordInfo;
import com.alvoria.model.NewsModel;
import com.alvoria.model.ObjCommentModel;
import com.alvoria.model.User;
import com.alvoria.util.DialogUtil;
import com.alvoria.util.HttpUtil;
import com.alvoria.util.ParseNewsInfoUtil;
import com.alvoria.util.StringUtil;
import com.alvoria.view.KXIntroView;

import java.util.ArrayList;

/**
 * 新鲜事的一条内容的评论（从新鲜事列表的"查看评论"进入，显示在右栏）。
 * extras: id, type, fuid（内容主人）, fname, title, intro, stime, commentflag（"1"或空时可评论）
 */
public class ObjCommentActivity extends KXDownloadPicActivity implements View.OnClickListener {
	/**
	 * These values are both the InputActivity mode and the request code, so onActivityResult can
	 * tell a new comment from a reply.
	 */
	private static final int COMMENT_MODE = 2;
	private static final int REPLY_MODE = 3;

	private String mId;
	private String mType;
	private String mFuid;
	private String mFname;
	private String mStime;
	private String mCommentFlag;
	/**
	 * Shown at the top and passed to InputActivity; intro is used, and title only when intro is
	 * empty.
	 */
	private String mText;

	private Button mButtonLeft;
	private Button mButtonComment;
	private View mWaitLayout;
	private ListView mListView;
	private ArrayList<ObjCommentItem> mCommentList = new ArrayList<ObjCommentItem>();
	private CommentAdapter mAdapter;
	private GetDataTask mGetDataTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.obj_comment_activity);

		Bundle bundle = getIntent().getExtras();
		mId = bundle.getString("id");
		mType = bundle.getString("type");
		mFuid = bundle.getString("fuid");
		mFname = bundle.getString("fname");
		mStime = bundle.getString("stime");
		mCommentFlag = bundle.getString("commentflag");
		mText = TextUtils.isEmpty(bundle.getString("intro")) ? bundle.getString("title") : bundle.getString("intro");

		((TextView) findViewById(R.id.kaixin_title_bar_center_text)).setText(R.string.obj_comment_title);
		mButtonLeft = (Button) findViewById(R.id.kaixin_title_bar_left_button);
		mButtonLeft.setText(R.string.back);
		mButtonLeft.setOnClickListener(this);
		mButtonComment = (Button) findViewById(R.id.kaixin_title_bar_right_button);
		mButtonComment.setText(R.string.obj_comment_add);
		mButtonComment.setOnClickListener(this);

		((TextView) findViewById(R.id.obj_comment_fname)).setText(mFname);
		((TextView) findViewById(R.id.obj_comment_time)).setText(mStime);
		((KXIntroView) findViewById(R.id.obj_comment_text)).setTitleList(ParseNewsInfoUtil.parseLinkString(mText, "state"));

		mWaitLayout = findViewById(R.id.obj_comment_waitlayout);
		mListView = (ListView) findViewById(R.id.obj_comment_list);
		mAdapter = new CommentAdapter(this, mCommentList);
		mListView.setAdapter(mAdapter);

		// Without network nothing is loaded and the list stays empty.
		if (HttpUtil.checkNetworkAndHint(getApplicationContext()) >= 0) {
			ObjCommentModel.getInstance().clear();
			mGetDataTask = new GetDataTask();
			mGetDataTask.execute();
		}
	}

	@Override
	protected void onDestroy() {
		if (mGetDataTask != null && mGetDataTask.getStatus() != AsyncTask.Status.FINISHED) {
			// Both the running task and the engine's request are cancelled before the shared model
			// is cleared.
			mGetDataTask.cancel(true);
			ObjCommentEngine.getInstance().cancel();
		}
		ObjCommentModel.getInstance().clear();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (v.equals(mButtonLeft)) {
			MainActivity.getInstance().closeThirdActivity(true);
			return;
		}
		// Commenting and replying are allowed when the flag is empty or "1"; any other value shows
		// the closed-comments dialog.
		if (!TextUtils.isEmpty(mCommentFlag) && !"1".equals(mCommentFlag)) {
			DialogUtil.showKXAlertDialog(this, R.string.objcomment_close, null);
			return;
		}
		Intent intent = new Intent(this, InputActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("fname", mFname);
		bundle.putString("time", mStime);
		bundle.putString("intro", mText);
		bundle.putString("title", mText);
		if (v.equals(mButtonComment)) {
			bundle.putInt(InputActivity.MODE_KEY, COMMENT_MODE);
			bundle.putString("type", mType);
			bundle.putString("id", mId);
			bundle.putString("ouid", mFuid);
		} else {
			// 回复按钮的tag：thread_cid, 主评论作者的uid, 按钮行的位置, mtype
			String[] tag = (String[]) v.getTag();
			bundle.putInt(InputActivity.MODE_KEY, REPLY_MODE);
			bundle.putString("thread_cid", tag[0]);
			bundle.putString("fuid", tag[1]);
			bundle.putString("index", tag[2]);
			bundle.putString("mtype", tag[3]);
		}
		intent.putExtras(bundle);
		startActivityForResult(intent, bundle.getInt(InputActivity.MODE_KEY));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled input changes nothing.
		if (resultCode != RESULT_OK) {
			return;
		}
		ObjCommentModel model = ObjCommentModel.getInstance();
		String content = data.getStringExtra(InputActivity.RESULT_STRING_KEY);
		String stime = getString(R.string.objcomment_newtime);
		String logo = NewsModel.getInstance().getLogo();
		String name = NewsModel.getInstance().getRealname();
		if (requestCode == COMMENT_MODE) {
			// 去掉"还没有评论"的占位行，新评论放在最前面
			if (model.getTotalComment() == 1 && TextUtils.isEmpty(model.getCommentList().get(0).getThread_cid())) {
				model.clear();
			}
			model.addMainComment(0, content, data.getStringExtra("cid"), stime, User.getInstance().getUID(), logo, name,
					data.getStringExtra("mtype"));
		} else if (requestCode == REPLY_MODE) {
			// index is the row position stored as text in the button tag; parseInt throws if it is
			// not numeric.
			model.addReply(Integer.parseInt(data.getStringExtra("index")), data.getStringExtra("thread_cid"), content,
					stime, User.getInstance().getUID(), logo, name);
		}
		showComments();
	}

	private void showComments() {
		ObjCommentModel model = ObjCommentModel.getInstance();
		// An empty model gets one all-empty main comment; its empty thread_cid is what
		// onActivityResult later checks for when removing it.
		if (model.getCommentList().size() == 0) {
			model.addMainComment(0, "", "", "", "", "", "", "");
		}
		mCommentList.clear();
		// The adapter holds a separate list refreshed only here, so model changes appear after
		// this call.
		mCommentList.addAll(model.getCommentList());
		mAdapter.notifyDataSetChanged();
	}

	private class GetDataTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				return ObjCommentEngine.getInstance().getObjCommentList(getApplicationContext(), mId, mType, mFuid);
			} catch (SecurityErrorException e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			// null means SecurityErrorException, which closes the screen.
			if (result == null) {
				finish();
				return;
			}
			mWaitLayout.setVisibility(View.GONE);
			// A result of 0 shows a toast but still calls showComments, so the placeholder row
			// appears.
			if (result == 0) {
				Toast.makeText(ObjCommentActivity.this, R.string.obj_comment_load_failed, Toast.LENGTH_SHORT).show();
			}
			showComments();
		}
	}

	/**
	 * 评论行：主评论、缩进的回复、主线末尾的回复按钮，或"还没有评论"
	 */
	private class CommentAdapter extends ArrayAdapter<ObjCommentItem> {

		public CommentAdapter(Context context, ArrayList<ObjCommentItem> items) {
			super(context, R.layout.objcomment_item, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ObjCommentItem item = getItem(position);
			LayoutInflater inflater = LayoutInflater.from(ObjCommentActivity.this);
			// The placeholder row is inflated anew each time and never reused.
			if ("1".equals(item.getMainthread()) && TextUtils.isEmpty(item.getThread_cid())) {
				View v = inflater.inflate(R.layout.embed_empty_item, null);
				((TextView) v.findViewById(R.id.embed_empty_item_label)).setText(R.string.objcomment_empty);
				return v;
			}
			// Only a view whose id is objcomment_item is reused, so a recycled placeholder view is
			// replaced.
			View v = (convertView != null && convertView.getId() == R.id.objcomment_item) ? convertView
					: inflater.inflate(R.layout.objcomment_item, null);
			// mainthread "-1" marks the reply-button row at the end of a thread, "1" a main
			// comment, and any other value a reply.
			boolean button = "-1".equals(item.getMainthread());
			boolean main = "1".equals(item.getMainthread());
			Button btnReply = (Button) v.findViewById(R.id.objcomment_BtnReplay);
			btnReply.setVisibility(button ? View.VISIBLE : View.GONE);
			// The tag is set on every bind, even on hidden buttons, because recycled views keep
			// their old tag.
			btnReply.setTag(new String[] { item.getThread_cid(), item.getFuid(), String.valueOf(position), item.getMtype() });
			btnReply.setOnClickListener(ObjCommentActivity.this);
			v.findViewById(R.id.objcomment_divider).setVisibility(main ? View.VISIBLE : View.GONE);
			v.findViewById(R.id.objcomment_wtext).setVisibility(main && "1".equals(item.getMtype()) ? View.VISIBLE : View.GONE);
			TextView tvName = (TextView) v.findViewById(R.id.objcomment_subntext);
			TextView tvTime = (TextView) v.findViewById(R.id.objcomment_subttext);
			KXIntroView tvContent = (KXIntroView) v.findViewById(R.id.objcomment_subexttext);
			ImageView ivLogo = (ImageView) v.findViewById(R.id.objcomment_subappicon);
			int visibility = button ? View.GONE : View.VISIBLE;
			tvName.setVisibility(visibility);
			tvTime.setVisibility(visibility);
			tvContent.setVisibility(visibility);
			ivLogo.setVisibility(visibility);
			if (!button) {
				// The signed-in user's own comments show the "me" string in place of the name.
				tvName.setText(User.getInstance().getUID().equals(item.getFuid()) ? getString(R.string.me) : item.getFname());
				tvTime.setText(item.getStime());
				tvContent.setFaceType(0);
				tvContent.setTitleList(RecordInfo.parseObjCommentUtil(StringUtil.processTextForAt(item.getAbscont())));
				displayPicture(ivLogo, item.getFlogo(), R.drawable.smallest_head_icon);
			}
			// 回复缩进显示在主评论下
			v.setPadding(main || button ? 4 : 54, 4, 4, 4);
			return v;
		}
	}
}
