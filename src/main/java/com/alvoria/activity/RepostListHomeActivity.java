/*
 * Shows one user's reposts as a paged list. onCreate reads the "fuid" and "fname" extras, sets the
 * title and starts GetRepostListTask with an empty id for the first page. The task asks
 * RepostListHomeEngine to load data into the RepostListHomeModel singleton, and onPostExecute
 * copies the model into mRepostListData. When more rows remain, an item with an empty id is
 * appended; the adapter draws it as the shared footerView. Tapping that footer, or scrolling to
 * it, loads the next page using the id of the last real item.
 */
package com.alvoria.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alvoria.activity.R;
import com.alvoria.db.UserContentObserver;
import com.alvoria.engine.KXEngine;
import com.alvoria.engine.RepostListHomeEngine;
import com.alvoria.item.RepostHomeInfo;
import com.alvoria.model.RepostListHomeModel;
import com.alvoria.model.Setting;
import com.alvoria.model.User;
import com.alvoria.util.CrashRecoverUtil;
import com.alvoria.util.DialogUtil;
import com.alvoria.util.HttpUtil;

import java.util.ArrayList;

public class RepostListHomeActivity extends KXActivity implements
		AdapterView.OnItemClickListener {
	private static final String TAG = "RepostListHomeActivity";
	private ListView lvRepostList;
	private View footerView;
	private TextView footerTV;
	private ProgressBar footerProBar;
	private RepostListAdapter mAdapter;
	/**
	 * Row last shown as selected; onItemClick resets its background before highlighting a new row,
	 * and getView reassigns it when a recycled view lands on the pressed position.
	 */
	private View preView = null;
	/**
	 * Starts as "" so the title truncation and the item name still work when the extra is absent.
	 */
	private String mFname = "";
	private String mFuid;
	private String mGender;
	private String mViewFname;
	private TextView textTitle;
	private TextView tvEmptyList;
	private View mProgressBar;
	private GetRepostListTask mGetRepostListTask;
	/**
	 * Tells onPostExecute whether to rebuild the list (INIT_DATA_TASK) or refresh it in place
	 * (MORE_DATA_TASK); it is set just before each execute, so it describes the most recently
	 * started task.
	 */
	private int mCurTaskIndex = 0;

	protected final static int INIT_DATA_TASK = 0;
	protected final static int MORE_DATA_TASK = 1;

	/**
	 * The same ArrayList instance is handed to mAdapter, so it is cleared and refilled in place
	 * and notifyDataSetChanged picks up the new rows; its last element may be the empty-id footer
	 * placeholder.
	 */
	private ArrayList<RepostHomeInfo> mRepostListData = new ArrayList<RepostHomeInfo>();

	private UserContentObserver mContentObserver = null;

	/**
	 * Registered with both UserContentObserver and MessageHandlerHolder; a logout or
	 * security-error message closes this screen.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UserContentObserver.MSG_USER_LOGOUT:
				finish();
				break;
			case KXEngine.MSG_SECURITY_ERROR:
				finish();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String action = getIntent().getAction();
		// A launch with some other non-null action after an earlier crash runs crash recovery and
		// goes back to the desktop, skipping all setup below.
		if (action != null
				&& action.equals("com.alvoria.VIEW_REPOST_LIST") == false
				&& CrashRecoverUtil.isCrashBefore()) {
			CrashRecoverUtil.crashRecover(getApplicationContext());
			returnToDesktop();
			return;
		}

		requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题栏
		setContentView(R.layout.repost_list_home_activity);

		// Loads user data before setTitleBar and getEmptyTextView read getUID.
		User.getInstance().loadDataIfEmpty(getApplicationContext());
		
		Uri uri = Uri.parse("content://com.alvoria.provider/user");
		mContentObserver = new UserContentObserver(handler);
		getContentResolver().registerContentObserver(uri, false,
				mContentObserver);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			String tmp = bundle.getString("fuid");
			if (tmp != null)
				mFuid = tmp;
			tmp = bundle.getString("fname");
			if (tmp != null)
				mFname = tmp;
		}
		// Display names longer than three characters are cut, e.g. "Alexander" becomes "Ale...";
		// shorter names are used as they are.
		if (mFname != null && mFname.length() > 3)
			mViewFname = mFname.substring(0, 3) + "...";
		else
			mViewFname = mFname;

		// Order matters: setTitleBar assigns textTitle, which AutoFocused uses, and initViews
		// assigns the views that initRepostListData changes.
		setTitleBar();

		initViews();

		AutoFocused();

		initRepostListData();

		MessageHandlerHolder.getInstance().addHandler(handler);
	}

	@Override
	public void AutoFocused() {
		// In onCreate the list has no adapter yet, so its count is 0 and the title takes focus;
		// after loading, the list takes it.
		if (lvRepostList != null && lvRepostList.getCount() > 0) {
			lvRepostList.requestFocus();
		} else {
			textTitle.requestFocus();
		}
	}

	protected void setTitleBar() {
		Button leftButton = (Button) findViewById(R.id.kaixin_title_bar_left_button);
		leftButton.setVisibility(View.GONE);
		leftButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});

		textTitle = (TextView) findViewById(R.id.kaixin_title_bar_center_text);
		textTitle.setFocusable(true);
		String ofRepostList = getResources().getString(R.string.of_repost_list);
		// With no logged-in UID, an alert is shown whose button relaunches KaixinDesktop with mode
		// 2 and clear-top. Otherwise the title reads "my repost list" when the viewed uid is the
		// user's own, and the truncated name plus a suffix when it is not.
		if (TextUtils.isEmpty(User.getInstance().getUID())) {
			DialogUtil.showKXAlertDialog(this, R.string.crash_error,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(
									RepostListHomeActivity.this,
									KaixinDesktop.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.putExtra("mode", 2);
							startActivity(intent);
						}
					});
		} else {
			if (User.getInstance().getUID().compareTo(mFuid) == 0) {
				textTitle.setText(getResources().getString(R.string.my_repost_list));
			} else {
				textTitle.setText(mViewFname + ofRepostList);
			}
			textTitle.setVisibility(View.VISIBLE);
		}

	}

	private void initViews() {
		// A single footer view is reused for the placeholder row. refreshMore switches it to the
		// loading style (gray text, visible progress), and getView switches it back to the idle
		// style (blue text, hidden progress).
		footerView = getLayoutInflater().inflate(R.layout.news_more, null);
		footerView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				refreshMore();
			}
		});
		footerTV = (TextView) footerView.findViewById(R.id.news_more_tv);
		footerTV.setText(R.string.look_more);
		footerProBar = (ProgressBar) footerView
				.findViewById(R.id.news_more_probar);

		tvEmptyList = (TextView) findViewById(R.id.repost_list_home_empty_item_label);
		lvRepostList = (ListView) findViewById(R.id.repost_list_home_activity_list);

		lvRepostList.setOnItemClickListener(this);

		mProgressBar = findViewById(R.id.repost_list_home_progress_item);
	}

	private void initRepostListData() {
		// A negative result means there is no network, so every view is hidden. Otherwise a new
		// first-page load starts only when no task is running.
		if (HttpUtil.checkNetworkAndHint(getApplicationContext()) < 0) {
			lvRepostList.setVisibility(View.GONE);
			tvEmptyList.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.GONE);
		} else {
			if (mGetRepostListTask == null || mGetRepostListTask.isCancelled()
					|| mGetRepostListTask.getStatus() == AsyncTask.Status.FINISHED) {
				lvRepostList.setVisibility(View.GONE);
				tvEmptyList.setVisibility(View.GONE);
				mProgressBar.setVisibility(View.VISIBLE);

				mCurTaskIndex = INIT_DATA_TASK;
				mGetRepostListTask = new GetRepostListTask();
				mGetRepostListTask.execute("");
			}
		}
	}
	
	/**
	 * lpid is the id of the last real item and serves as the paging cursor for the engine. The
	 * call returns quietly without network or while a task is still running.
	 */
	private void refreshMoreRepostListData(String lpid) {
		if (lpid == null) {
			return;
		}

		if (HttpUtil.checkNetworkAndHint(getApplicationContext()) < 0) {
			return;
		}

		if (HttpUtil.checkNetworkAndHint(getApplicationContext()) < 0) {
			return;
		}
		if (mGetRepostListTask == null || mGetRepostListTask.isCancelled()
				|| mGetRepostListTask.getStatus() == AsyncTask.Status.FINISHED) {
			mCurTaskIndex = MORE_DATA_TASK;
			mGetRepostListTask = new GetRepostListTask();
			mGetRepostListTask.execute(lpid);
		}
	}

	/**
	 * Fills the list from the model and builds a new adapter. An empty model shows the empty-list
	 * label instead.
	 */
	private void initRepostList() {
		ArrayList<RepostHomeInfo> repostlist = RepostListHomeModel.getInstance()
				.getAllRepostList();
		if (repostlist == null || repostlist.size() == 0) {
			tvEmptyList.setText(getEmptyTextView());
			mProgressBar.setVisibility(View.GONE);
			lvRepostList.setVisibility(View.GONE);
			tvEmptyList.setVisibility(View.VISIBLE);
			return;
		}

		mRepostListData.clear();

		int length = repostlist.size();
		for (int i = 0; i < length; i++) {
			mRepostListData.add(repostlist.get(i));
		}
		int total = RepostListHomeModel.getInstance().getAllTotal();
		// an item with an empty id stands for the "more" footer
		if (mRepostListData.size() >= 10 && total > 10) {
			RepostHomeInfo footer = new RepostHomeInfo();
			footer.id = "";
			mRepostListData.add(footer);
		}
		mAdapter = new RepostListAdapter(this, R.layout.repost_list_home_item, mRepostListData);

		lvRepostList.setAdapter(mAdapter);	

		mProgressBar.setVisibility(View.GONE);
		tvEmptyList.setVisibility(View.GONE);
		lvRepostList.setVisibility(View.VISIBLE);
		lvRepostList.requestFocus();
		// Loads more once scrolling stops with the footer as the last visible row, while lv <
		// total and lv < 99, which keeps the list near 100 rows. Example: 10 items plus the
		// footer, lv = 10, total 25 leads to refreshMore. Any exception here is logged and
		// ignored.
		lvRepostList.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				int lv = view.getLastVisiblePosition();
				int cnt = view.getAdapter().getCount();
				if (mRepostListData.size() < lv) {
					return;
				}
				try {
					int total = RepostListHomeModel.getInstance().getAllTotal();
					RepostHomeInfo item = RepostListHomeActivity.this.mRepostListData
							.get(lv);
					String id = item.id;
					if (lv < total
							&& lv < 99
							&& TextUtils.isEmpty(id)
							&& scrollState == SCROLL_STATE_IDLE && lv == cnt - 1) {
						refreshMore();
					}
					
					// When the last visible position equals the total, the last element is removed
					// from the list and the adapter is refreshed.
					if (lv == total) {
						RepostListHomeActivity.this.mRepostListData.remove(RepostListHomeActivity.this.mRepostListData.size() - 1);
						RepostListHomeActivity.this.mAdapter.notifyDataSetChanged();
					}
				} catch (Exception ex) {
					Log.e("GetRepostListTask", "onScrollStateChanged", ex);
				}
			}
		});
	}

	/**
	 * size - 1 - 1 skips the footer to reach the last real item; with 10 items plus the footer (11
	 * rows) it reads index 9.
	 */
	private void refreshMore() {
		if (HttpUtil.checkNetworkAndHint(getApplicationContext()) < 0) {
			return;
		}
		footerTV.setTextColor(getResources().getColor(
				R.drawable.gray2));
		footerProBar.setVisibility(View.VISIBLE);

		String id = this.mRepostListData.get(this.mRepostListData.size() - 1 - 1).id;
		refreshMoreRepostListData(id);
	}

	/**
	 * The pronoun is "me" for the user's own list, the female form when mGender equals "1", and
	 * the male form otherwise; it is inserted into the repost_list_empty format string.
	 */
	private String getEmptyTextView() {
		String ta;
		if (User.getInstance().getUID().compareTo(mFuid) == 0)
			ta = getResources().getString(R.string.me);
		else if (!TextUtils.isEmpty(mGender)
				&& mGender.compareTo("1") == 0)
			ta = getResources().getString(R.string.she);
		else
			ta = getResources().getString(R.string.he);
		String str = getResources().getString(R.string.repost_list_empty, ta);
		return str;
	}

	@Override
	protected void onDestroy() {
		MessageHandlerHolder.getInstance().removeHandler(handler);
		
		// Only an unfinished task is cancelled, and the engine request is cancelled with it. The
		// model singleton is cleared so a later instance starts empty.
		if (mGetRepostListTask != null
				&& mGetRepostListTask.getStatus() != AsyncTask.Status.FINISHED) {
			mGetRepostListTask.cancel(true);
			mGetRepostListTask = null;
			RepostListHomeEngine.getInstance().cancel();
		}
		mCurTaskIndex = 0;
		RepostListHomeModel.getInstance().clear();

		if (mContentObserver != null) {
			getContentResolver().unregisterContentObserver(mContentObserver);
			mContentObserver = null;
		}

		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// 判断是否子页面，如果是，传递过去处理

		Activity parent = getParent();
		// When hosted inside a parent activity, Back is passed to the parent and consumed here.
		if (parent != null && keyCode == KeyEvent.KEYCODE_BACK) {
			parent.onKeyDown(keyCode, event);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * The parameter is the last item id ("" for the first page). doInBackground returns the
	 * engine's success flag, and any exception gives false. The engine writes the model, which
	 * onPostExecute reads on the UI thread.
	 */
	private class GetRepostListTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			boolean bRet = false;
			try {
				String lasturpid = params[0];
				bRet = RepostListHomeEngine.getInstance().getRepostList(
						RepostListHomeActivity.this.getApplicationContext(),
						RepostListHomeActivity.this.mFuid,
						lasturpid, "");
			} catch (Exception e) {
				Log.e(TAG, "doInBackground", e);
			}
			return bRet;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if (result) {
					if (mCurTaskIndex == INIT_DATA_TASK) {
						initRepostList();
					} else if (mCurTaskIndex == MORE_DATA_TASK) {
						// Rebuilds mRepostListData from the model's full list instead of
						// appending. The footer comes back only while rows remain and fewer than
						// 100 are shown: with total 25, 20 loaded keeps the footer and 25 loaded
						// drops it.
						ArrayList<RepostHomeInfo> repostlist = RepostListHomeModel.getInstance()
								.getAllRepostList();
						int total = RepostListHomeModel.getInstance().getAllTotal();
						if (repostlist != null && mRepostListData != null) {
							mRepostListData.clear();

							int length = repostlist.size();
							for (int i = 0; i < length; i++) {
								mRepostListData.add(repostlist.get(i));
							}

							if (mRepostListData.size() >= 10 && total > 10
									&& mRepostListData.size() < total && mRepostListData.size() < 100) {
								RepostHomeInfo footer = new RepostHomeInfo();
								footer.id = "";
								mRepostListData.add(footer);
							}
						}
						mAdapter.notifyDataSetChanged();
					}
					AutoFocused();
				} else {
					// On failure the spinner is hidden only for the first load; a toast is shown
					// in both cases.
					if (mCurTaskIndex == INIT_DATA_TASK) {
						mProgressBar.setVisibility(View.GONE);
					}
					Toast.makeText(RepostListHomeActivity.this,
							R.string.get_repost_list_failed, Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				Log.e(TAG, "onPostExecute", e);
			}
		}
	}
	
	private class RepostListAdapter extends ArrayAdapter<RepostHomeInfo> {

		/**
		 * Refers to the same list as mRepostListData.
		 */
		private ArrayList<RepostHomeInfo> items;

		public RepostListAdapter(Context context, int textViewResourceId,
				ArrayList<RepostHomeInfo> repostItems) {
			super(context, textViewResourceId, repostItems);
			this.items = repostItems;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (Setting.getInstance().isDebug()) {
				Log.d(TAG, "getView with [position]=" + position);
			}
			RepostHomeInfo item = items.get(position);
			try {
				String id = item.id;
				// The footer placeholder always returns the shared footerView, reset to its idle
				// style.
				if (TextUtils.isEmpty(id)) {
					footerTV.setTextColor(getResources().getColor(R.drawable.blue_link));
					footerProBar.setVisibility(View.INVISIBLE);
					return footerView;
				}
				
				RepostListItemViewTag tag;
				// footerView has no view tag, so it is never recycled as a normal row. Recycled
				// rows get the selected background only at pressItem, where they also become
				// preView.
				if (convertView != null && convertView != footerView) {
					if (pressItem != position) {
						convertView.setBackgroundResource(R.drawable.news_activity_item_default_color);
					}
					else {
						preView = convertView;
						convertView.setBackgroundResource(R.drawable.news_activity_item_selected_color);
					}
					
					tag = (RepostListItemViewTag) convertView.getTag();
				} else {
					LayoutInflater inflater = (LayoutInflater) RepostListHomeActivity.this
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.repost_list_home_item,
							null);
					tag = new RepostListItemViewTag(convertView);
					convertView.setTag(tag);
				}
				tag.setRepostItem(item);
			} catch (Exception ex) {
				Log.e("RepostListAdapter", "getView", ex);
			}
			return convertView;
		}

	}
	
	private class RepostListItemViewTag {
		private TextView tvName;
		private TextView tvTitle;
		private TextView tvTime;
		
		public RepostListItemViewTag(View v) {
			tvName = (TextView) v.findViewById(R.id.repost_list_home_item_name);
			tvTitle = (TextView) v.findViewById(R.id.repost_list_home_item_title);
			tvTime = (TextView) v.findViewById(R.id.repost_list_home_item_time);
		}
		
		public void setRepostItem(RepostHomeInfo item) {
			// The name column always shows mFname, because every row belongs to the viewed user.
			String strName = mFname;
			tvName.setText(strName);
			String strTitle = item.title;
			tvTitle.setText(strTitle);
			String strTime = item.strctime;
			tvTime.setText(strTime);
		}
	}
	
	/**
	 * Position of the last clicked row; -1 until a click happens.
	 */
	private int pressItem = -1;
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Highlights the clicked row. Tapping the footer placeholder loads more; any other row
		// opens NewsRepostDetailActivity on the right through MainActivity, passing fname, fuid,
		// the repost id and its time.
		pressItem = position;
		if (preView != null) 
			preView.setBackgroundResource(R.drawable.news_activity_item_default_color);
		preView = view;
		view.setBackgroundResource(R.drawable.news_activity_item_selected_color);
		
		RepostHomeInfo item = mRepostListData.get(position);
		try {
		String rpid = item.id;
		if (TextUtils.isEmpty(rpid)) {
			refreshMore();
		} else {
		    Intent intent = new Intent(this, NewsRepostDetailActivity.class);
			intent.putExtra("fname", mFname);
			intent.putExtra("fuid", mFuid);
		    intent.putExtra("id", rpid);
		    intent.putExtra("time", item.strctime);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			MainActivity.getInstance().addActivity(intent, NewsRepostDetailActivity.class, "NewsRepostDetailActivity", MainActivity.ActivityLocation.Right);
		}
		} catch (Exception e) {
			 Log.e(TAG, "onItemClick", e);
		}
	}

	public void returnToDesktop() {
		// Opens the new-activity screen and then finishes this one.
		MainActivity.launchNewActivityScreen(this);
		finish();
	}
	
	private void currentPageClose(){
		// Asks MainActivity to close its third activity.
		MainActivity.getInstance().closeThirdActivity(true);
	}
}
