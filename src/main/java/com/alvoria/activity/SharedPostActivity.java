/*
 * Lists shared posts in three tabs, fetched page by page by RepostListHomeEngine into the
 * RepostListHomeModel singleton. GetSharedPostTask copies each page from the model into
 * mSharedPostData, which backs the adapter. While fewer items than the reported total are shown,
 * it appends an extra SharedPost that the adapter draws as the "view more" footer. A tab change
 * cancels any running task, whereas "view more" waits until it has finished. Logout or a security
 * error, delivered to the handler through a content observer and MessageHandlerHolder, closes the
 * screen.
 */
package com.alvoria.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alvoria.db.UserContentObserver;
import com.alvoria.engine.KXEngine;
import com.alvoria.engine.RepostListHomeEngine;
import com.alvoria.engine.SecurityErrorException;
import com.alvoria.model.RepostListHomeModel;
import com.alvoria.model.RepostListHomeModel.SharedPost;
import com.alvoria.util.HttpUtil;
import com.alvoria.view.KXBottomTabButton;
import com.alvoria.view.KXBottomTabHost;

import java.util.ArrayList;

/**
 * 转帖：好友的转帖、热门转帖和我的转帖，分页显示；点一行在右侧打开转帖详情
 */
public class SharedPostActivity extends KXDownloadPicActivity implements KXBottomTabHost.OnTabChangeListener,
		AdapterView.OnItemClickListener {
	private static final String TAG = "SharedPostActivity";

	/**
	 * 各个tab对应的列表类型
	 */
	private static final String[] TYPES = { "normal", "hot", "me" };

	private KXBottomTabHost tabHost;
	private ListView lvSharedPost;
	private TextView tvEmptyList;
	private View mProgressBar;
	private View footerView;
	private TextView footerTV;
	private ProgressBar footerProBar;
	private SharedPostAdapter mAdapter;
	private GetSharedPostTask mGetSharedPostTask;
	/**
	 * Starts as the first tab's type to match setCurrentTab(0); onTabChanged indexes TYPES by tab
	 * position.
	 */
	private String mType = TYPES[0];

	/**
	 * 显示的转帖；id为空的一项是末尾的“查看更多”
	 */
	private ArrayList<SharedPost> mSharedPostData = new ArrayList<SharedPost>();

	private UserContentObserver mContentObserver = null;

	/**
	 * Both message kinds end the screen; onDestroy unregisters this handler and the observer.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UserContentObserver.MSG_USER_LOGOUT:
			case KXEngine.MSG_SECURITY_ERROR:
				finish();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.shared_post_activity);

		mContentObserver = new UserContentObserver(handler);
		getContentResolver().registerContentObserver(Uri.parse("content://com.alvoria.provider/user"), false,
				mContentObserver);
		MessageHandlerHolder.getInstance().addHandler(handler);

		initTabHost();
		initViews();
		AutoFocused();
		initSharedPostData();
	}

	@Override
	public void AutoFocused() {
		// Focus goes to the list when it has rows, otherwise to the tab bar.
		if (lvSharedPost != null && lvSharedPost.getCount() > 0) {
			lvSharedPost.requestFocus();
		} else {
			tabHost.requestFocus();
		}
	}

	private void initTabHost() {
		tabHost = (KXBottomTabHost) findViewById(R.id.shared_post_tabhost);
		tabHost.setOnTabChangeListener(this);
		tabHost.setFocusable(true);
		tabHost.setOutofSide(false, true);

		int[] names = { R.string.shared_post_friend, R.string.shared_post_hot, R.string.shared_post_mine };
		for (int name : names) {
			KXBottomTabButton button = new KXBottomTabButton(this);
			button.setText(getResources().getString(name));
			tabHost.addTab(button);
		}
		tabHost.setCurrentTab(0);
	}

	private void initViews() {
		// One footer instance serves every "more" row, which is why the adapter must not recycle
		// it as a post row.
		footerView = getLayoutInflater().inflate(R.layout.news_more, null);
		footerView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				refreshMore();
			}
		});
		footerTV = (TextView) footerView.findViewById(R.id.news_more_tv);
		footerTV.setText(R.string.look_more);
		footerProBar = (ProgressBar) footerView.findViewById(R.id.news_more_probar);

		tvEmptyList = (TextView) findViewById(R.id.shared_post_empty_item_label);
		lvSharedPost = (ListView) findViewById(R.id.shared_post_list);
		lvSharedPost.setOnItemClickListener(this);
		mAdapter = new SharedPostAdapter(this, mSharedPostData);
		lvSharedPost.setAdapter(mAdapter);
		mProgressBar = findViewById(R.id.shared_post_progress_item);
	}

	/**
	 * 取当前tab的第一页
	 */
	private void initSharedPostData() {
		// Without network all three views are hidden and no task starts.
		if (HttpUtil.checkNetworkAndHint(getApplicationContext()) < 0) {
			lvSharedPost.setVisibility(View.GONE);
			tvEmptyList.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.GONE);
			return;
		}
		// A running page request is cancelled so its result cannot mix with the new tab's first
		// page.
		cancelTask();
		lvSharedPost.setVisibility(View.GONE);
		tvEmptyList.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.VISIBLE);
		mGetSharedPostTask = new GetSharedPostTask();
		// A null second argument asks for the first page; GetSharedPostTask uses it to decide
		// whether to clear the list.
		mGetSharedPostTask.execute(mType, null);
	}

	/**
	 * 取最后一条之后的一页
	 */
	private void refreshMore() {
		// Fewer than two items means no post sits before a footer, so there is nothing to page
		// from.
		if (HttpUtil.checkNetworkAndHint(getApplicationContext()) < 0 || mSharedPostData.size() < 2) {
			return;
		}
		// A running request is not cancelled; the tap is ignored until it finishes.
		if (mGetSharedPostTask == null || mGetSharedPostTask.getStatus() == AsyncTask.Status.FINISHED) {
			footerTV.setTextColor(getResources().getColor(R.drawable.gray2));
			footerProBar.setVisibility(View.VISIBLE);
			// 最后一项是“查看更多”，它前面的一项是最后一条转帖
			String lastId = mSharedPostData.get(mSharedPostData.size() - 2).id;
			mGetSharedPostTask = new GetSharedPostTask();
			mGetSharedPostTask.execute(mType, lastId);
		}
	}

	private void cancelTask() {
		if (mGetSharedPostTask != null && mGetSharedPostTask.getStatus() != AsyncTask.Status.FINISHED) {
			mGetSharedPostTask.cancel(true);
			RepostListHomeEngine.getInstance().cancel();
		}
		mGetSharedPostTask = null;
	}

	@Override
	public void beforeTabChanged(int index) {
	}

	@Override
	public void onTabChanged(int index) {
		// Positions out of range and the tab already shown do nothing, so reselecting a tab does
		// not reload.
		if (index < 0 || index >= TYPES.length || TYPES[index].equals(mType)) {
			return;
		}
		mType = TYPES[index];
		initSharedPostData();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		SharedPost item = mSharedPostData.get(position);
		// The footer item loads the next page instead of opening a detail screen.
		if (TextUtils.isEmpty(item.id)) {
			refreshMore();
			return;
		}
		try {
			Intent intent = new Intent(this, NewsRepostDetailActivity.class);
			intent.putExtra("id", item.id);
			intent.putExtra("fuid", item.fuid);
			intent.putExtra("fname", item.fname);
			intent.putExtra("time", item.strctime);
			intent.putExtra("friendlogo", item.flogo);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			MainActivity.getInstance().addActivity(intent, NewsRepostDetailActivity.class,
					"NewsRepostDetailActivity", MainActivity.ActivityLocation.Right);
		} catch (Exception e) {
			Log.e(TAG, "onItemClick", e);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Activity parent = getParent();
		// 在MainActivity中时，返回键交给它处理
		if (parent != null && keyCode == KeyEvent.KEYCODE_BACK) {
			parent.onKeyDown(keyCode, event);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		MessageHandlerHolder.getInstance().removeHandler(handler);
		cancelTask();
		if (mContentObserver != null) {
			getContentResolver().unregisterContentObserver(mContentObserver);
			mContentObserver = null;
		}
		super.onDestroy();
	}

	private class GetSharedPostTask extends AsyncTask<String, Void, Boolean> {
		private boolean bFirstPage;

		@Override
		protected Boolean doInBackground(String... params) {
			// Set in doInBackground and read in onPostExecute, which AsyncTask runs afterwards.
			bFirstPage = params[1] == null;
			try {
				return RepostListHomeEngine.getInstance().getSharedPostList(getApplicationContext(), params[0],
						params[1]);
			} catch (SecurityErrorException e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result == null) {
				finish();
				return;
			}
			try {
				mProgressBar.setVisibility(View.GONE);
				// On failure the footer returns to its idle look and the shown list is kept.
				if (!result) {
					footerTV.setTextColor(getResources().getColor(R.drawable.blue_link));
					footerProBar.setVisibility(View.INVISIBLE);
					Toast.makeText(SharedPostActivity.this, R.string.get_repost_list_failed, Toast.LENGTH_SHORT)
							.show();
					return;
				}
				RepostListHomeModel model = RepostListHomeModel.getInstance();
				// A first page replaces everything; a later page first drops the old footer, which
				// is then re-added below if still needed.
				if (bFirstPage) {
					mSharedPostData.clear();
				} else if (mSharedPostData.size() > 0) {
					// 去掉末尾的“查看更多”
					mSharedPostData.remove(mSharedPostData.size() - 1);
				}
				mSharedPostData.addAll(model.getSharedPostList());
				// With a total of 50 and two pages of 20, 40 items are shown and a footer is
				// added; after a third page reaches 50, none is.
				if (mSharedPostData.size() < model.getSharedPostTotal()) {
					mSharedPostData.add(new SharedPost());
				}
				mAdapter.notifyDataSetChanged();
				if (mSharedPostData.isEmpty()) {
					lvSharedPost.setVisibility(View.GONE);
					tvEmptyList.setText(R.string.shared_post_empty);
					tvEmptyList.setVisibility(View.VISIBLE);
				} else {
					tvEmptyList.setVisibility(View.GONE);
					lvSharedPost.setVisibility(View.VISIBLE);
				}
				AutoFocused();
			} catch (Exception e) {
				Log.e(TAG, "onPostExecute", e);
			}
		}
	}

	private class SharedPostAdapter extends ArrayAdapter<SharedPost> {

		public SharedPostAdapter(Context context, ArrayList<SharedPost> items) {
			super(context, R.layout.shared_post_item, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SharedPost item = getItem(position);
			if (TextUtils.isEmpty(item.id)) {
				// The footer is reset to its idle look whenever it is drawn, which also ends the
				// loading look set by refreshMore.
				footerTV.setTextColor(getResources().getColor(R.drawable.blue_link));
				footerProBar.setVisibility(View.INVISIBLE);
				return footerView;
			}
			// “查看更多”不能当作普通的行重用
			if (convertView == null || convertView == footerView) {
				convertView = getLayoutInflater().inflate(R.layout.shared_post_item, null);
			}
			ImageView ivLogo = (ImageView) convertView.findViewById(R.id.shared_post_item_logo);
			displayPicture(ivLogo, item.flogo, R.drawable.smallest_head_icon);
			((TextView) convertView.findViewById(R.id.shared_post_item_name)).setText(item.fname);
			((TextView) convertView.findViewById(R.id.shared_post_item_title)).setText(item.title);
			((TextView) convertView.findViewById(R.id.shared_post_item_time)).setText(item.strctime);
			return convertView;
		}
	}
}
