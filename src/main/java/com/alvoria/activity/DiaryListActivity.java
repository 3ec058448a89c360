/*
 * Shows one user's diary entries as a paged list. The owner's uid and name arrive as intent
 * extras. onCreate reads the extras and builds the title and list views, then InitDiaryListTask
 * fetches the first page through DiaryListEngine in the background and reads the rows back from
 * the DiaryListModel singleton into a DiaryListAdapter. When more pages exist, a DiaryInfo with an
 * empty did is appended as a footer row. Tapping that row, clicking it, or scrolling idle onto it
 * calls refreshMore, which runs GetMoreDiaryListTask and re-reads the model. The privacy codes,
 * ismyfriend, and whether mFuid equals the current user's uid decide both what each row shows and
 * what a tap does; onDestroy cancels running tasks and clears the model.
 */
package com.alvoria.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alvoria.engine.DiaryListEngine;
import com.alvoria.engine.SecurityErrorException;
import com.alvoria.item.DiaryInfo;
import com.alvoria.model.DiaryListModel;
import com.alvoria.model.MessageFaceModel;
import com.alvoria.model.Setting;
import com.alvoria.model.User;
import com.alvoria.util.DialogUtil;
import com.alvoria.util.HttpUtil;

import java.util.ArrayList;

/**
 * 日志列表的Activity
 */
public class DiaryListActivity extends KXActivity implements
		AdapterView.OnItemClickListener {
	/**
	 * Tag used for all log output, including the adapter's and the tasks'.
	 */
	private static String TAG = "DiaryListActivity";
	/**
	 * Uid of the diary owner; it is compared against User.getInstance().getUID() to tell whether
	 * the viewer is looking at their own diary.
	 */
	private String mFuid;
	private String mFname;
	private String mGender;
	private GetMoreDiaryListTask mGetMoreDiaryListTask;
	private InitDiaryListTask mInitDiaryListTask;
	private ArrayList<DiaryInfo> mDiaryListData;
	private DiaryListAdapter mAdapter;
	/**
	 * Position of the last clicked row, or -1 before any click; getView uses it to keep the
	 * highlight on recycled row views.
	 */
	private int pressItem = -1;
	/**
	 * Row view currently painted with the selected color, so the next selection or click can reset
	 * it to the default color.
	 */
	private View preView = null;
	private ListView lvDiaryList;
	private View mProgressBar;

	private TextView tvEmptyList;
	private TextView textTitle;
	/**
	 * "1" means the viewer is the owner's friend; it stays "0" unless the extra is supplied.
	 */
	private String ismyfriend = "0";
	/**
	 * Footer row shared by every placeholder entry; it shows a "look more" label and a spinner
	 * while the next page loads.
	 */
	private View footerView;
	private TextView footerTV;
	private ProgressBar footerProBar;
	/**
	 * Name used in the title, cut to at most three characters plus an ellipsis.
	 */
	private String mViewFname;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDiaryListData = new ArrayList<DiaryInfo>();
		setContentView(R.layout.diary_list_activity);
		String tmp;
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			tmp = bundle.getString("fuid");
			if (tmp != null)
				mFuid = tmp;
			tmp = bundle.getString("fname");
			if (tmp != null)
				mFname = tmp;
			// 是否是我的好友 1是 0不是
			tmp = bundle.getString("ismyfriend");
			if (tmp != null)
				ismyfriend = tmp;
		}
		// Names longer than three characters are shortened, for example "Alexander" becomes
		// "Ale..."; names of three characters or fewer are used whole.
		if (mFname.length() > 3) {
			StringBuilder sb = new StringBuilder();
			sb.append(mFname.substring(0, 3)).append("...");
			mViewFname = sb.toString();
		} else
			mViewFname = mFname;
		// Order matters: the title needs mFuid and mViewFname, AutoFocused needs textTitle and
		// lvDiaryList, and the data load needs the views that initViews looks up.
		setTitleBar();
		initViews();
		AutoFocused();
		initDiaryListData(0);
	}

	@Override
	public void AutoFocused() {
		// On first creation the list has no adapter yet, so its count is 0 and focus goes to the
		// title.
		if (lvDiaryList != null && lvDiaryList.getCount() > 0) {
			lvDiaryList.requestFocus();
		} else {
			textTitle.requestFocus();
		}
	}

	protected void setTitleBar() {
		Button leftButton = (Button) findViewById(R.id.kaixin_title_bar_left_button);
		leftButton.setVisibility(View.GONE);
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		textTitle = (TextView) findViewById(R.id.kaixin_title_bar_center_text);
		textTitle.setFocusable(true);
		String ofDiaryList = this.getResources().getString(R.string.of_diary_list);
		// compareTo returns 0 only for equal strings, so the owner sees the "my diary list" title
		// and anyone else sees the shortened name followed by the suffix.
		if (User.getInstance().getUID().compareTo(mFuid) == 0)
			textTitle.setText(this.getResources().getString(
					R.string.my_diary_list));
		else
			textTitle.setText(mViewFname + ofDiaryList);
		textTitle.setVisibility(View.VISIBLE);
	}

	private void initViews() {
		// Inflated once; the adapter returns this same view for the placeholder entry instead of
		// inflating a new row.
		footerView = getLayoutInflater().inflate(
				R.layout.news_more, null);
		footerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshMore();
			}
		});
		footerTV = (TextView) footerView
				.findViewById(R.id.news_more_tv);
		footerTV.setText(R.string.look_more);
		footerProBar = (ProgressBar) footerView
				.findViewById(R.id.news_more_probar);

		tvEmptyList = (TextView) findViewById(R.id.diary_list_empty_item_label);
		lvDiaryList = (ListView) findViewById(R.id.diary_list_activity_list);
		lvDiaryList.setOnItemClickListener(this);
		lvDiaryList
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// Keyboard or trackball selection moves the highlight the same way
						// onItemClick does, but it does not record pressItem.
						if (preView != null)
							preView.setBackgroundResource(R.drawable.news_activity_item_default_color);
						preView = view;
						view.setBackgroundResource(R.drawable.news_activity_item_selected_color);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		mProgressBar = findViewById(R.id.diary_list_progress_item);
	}

	private void initDiaryListData(int start) {
		// A negative result means no network: all three views are hidden and no request is made.
		if (HttpUtil.checkNetworkAndHint(getApplicationContext()) < 0) {
			lvDiaryList.setVisibility(View.GONE);
			tvEmptyList.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.GONE);
		} else if (mInitDiaryListTask == null
				|| mInitDiaryListTask.isCancelled()
				|| mInitDiaryListTask.getStatus() == AsyncTask.Status.FINISHED) {
			lvDiaryList.setVisibility(View.GONE);
			tvEmptyList.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.VISIBLE);

			mInitDiaryListTask = new InitDiaryListTask();
			// AsyncTask params are Strings, so the offset is passed as text and parsed back in
			// doInBackground.
			mInitDiaryListTask.execute(String.valueOf(start));
		}
	}

	private void refreshMoreDiaryListData(int start) {
		if (HttpUtil.checkNetworkAndHint(getApplicationContext()) < 0)
			return;
		// Same single-task guard as the first-page load, so extra taps while a page is loading are
		// ignored.
		if (mGetMoreDiaryListTask == null
				|| mGetMoreDiaryListTask.isCancelled()
				|| mGetMoreDiaryListTask.getStatus() == AsyncTask.Status.FINISHED) {
			mGetMoreDiaryListTask = new GetMoreDiaryListTask();
			mGetMoreDiaryListTask.execute(String.valueOf(start));
		}
	}

	private void refreshMore() {
		if(HttpUtil.checkNetworkAndHint(this) < 0)
		{
			return;
		}
		
		// Gray text and a visible spinner mark the footer as loading; getView restores the blue
		// text and hides the spinner the next time the footer is drawn.
		footerTV
				.setTextColor(getResources().getColor(R.drawable.gray2));
		footerProBar.setVisibility(View.VISIBLE);
		// The last element is the placeholder row, so size minus one is the count of real entries;
		// with 20 entries plus the placeholder the next request starts at 20.
		int start = mDiaryListData.size() - 1;
		refreshMoreDiaryListData(start);
	}

	private String getEmptyTextView() {
		String ta;
		// The owner gets the "me" wording; otherwise a null or "0" gender selects "he" and any
		// other value selects "she", and the word is then formatted into the empty-list message.
		if (User.getInstance().getUID().compareTo(mFuid) == 0)
			ta = this.getResources().getString(R.string.me);
		else if (mGender == null || mGender.compareTo("0") == 0)
			ta = this.getResources().getString(R.string.he);
		else
			ta = this.getResources().getString(R.string.she);
		String str = this.getResources().getString(R.string.diary_list_empty,
				ta);
		return str;
	}

	@Override
	protected void onDestroy() {
		// Only unfinished tasks are cancelled, and the engine is told to stop its request as well.
		if (mInitDiaryListTask != null
				&& mInitDiaryListTask.getStatus() != AsyncTask.Status.FINISHED) {
			mInitDiaryListTask.cancel(true);
			mInitDiaryListTask = null;
			if(DiaryListEngine.getInstance() != null)
			{
				DiaryListEngine.getInstance().cancel();
			}
		}

		if (mGetMoreDiaryListTask != null
				&& mGetMoreDiaryListTask.getStatus() != AsyncTask.Status.FINISHED) {
			mGetMoreDiaryListTask.cancel(true);
			mGetMoreDiaryListTask = null;
			if(DiaryListEngine.getInstance() != null)
			{
				DiaryListEngine.getInstance().cancel();
			}
		}
		
		// The model is a shared singleton, so it is cleared to keep this list's entries from
		// appearing in the next instance.
		if(DiaryListModel.getInstance() != null)
		{
			DiaryListModel.getInstance().clear();
		}
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		Activity parent = getParent();
		// When this activity is hosted inside a parent activity, the back key goes to the parent
		// and is reported as handled.
		if (parent != null && keyCode == KeyEvent.KEYCODE_BACK) {
			parent.onKeyDown(keyCode, event);
			handled = true;
		} else
			handled = super.onKeyDown(keyCode, event);
		return handled;
	}

	/**
	 * 日志列表适配器
	 */
	private class DiaryListAdapter extends ArrayAdapter<DiaryInfo> {
		/**
		 * This is the same list handed to the superclass; getView reads entries from it directly.
		 */
		private ArrayList<DiaryInfo> items;
	
		public DiaryListAdapter(Context context, int textViewResourceId,
				ArrayList<DiaryInfo> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}
	
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (Setting.getInstance().isDebug())
				Log.d(TAG, "getView with [position]=" + position);
	
			final DiaryInfo item = items.get(position);
			
			try
			{
				String id = item.getDid();
				// An empty did marks the placeholder, which is drawn with the shared footer view
				// reset to its idle look.
				if (TextUtils.isEmpty(id)) {
					footerProBar.setVisibility(View.INVISIBLE);
					footerTV.setTextColor(getResources().getColor(
							R.drawable.blue_link));
					return footerView;
				}
				
				DiaryListItemViewTag tag = null;
				// The footer view cannot be reused as a diary row because its tag is not a
				// DiaryListItemViewTag, so a fresh row is inflated instead.
				if (convertView == null || convertView == footerView) {
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.diary_list_item, null);
					tag = new DiaryListItemViewTag(convertView);
					convertView.setTag(tag);
				} else {
					// Recycled views keep their old background, so the highlight is re-applied
					// only to the clicked position.
					if (pressItem != position)
						convertView
								.setBackgroundResource(R.drawable.news_activity_item_default_color);
					else {
						preView = convertView;
						convertView
								.setBackgroundResource(R.drawable.news_activity_item_selected_color);
					}
					tag = (DiaryListItemViewTag) convertView.getTag();
				}
				tag.setDiaryItem(item);
				
			}
			catch (Exception e) {
				Log.e(TAG, "getView", e);
			}
	
			return convertView;
		}
	}

	/**
	 * 日志列表项类
	 */
	private class DiaryListItemViewTag {
		private TextView tvName;
		private TextView tvTitle;
		private TextView contView;
		private TextView tvTime; 
		private LinearLayout privacyView;
		private LinearLayout leftLayoutView;
	
		public DiaryListItemViewTag(View v) {
			tvName = (TextView) v.findViewById(R.id.diary_list_name);
			tvTitle = (TextView) v.findViewById(R.id.diary_list_item_title);
			contView = (TextView) v.findViewById(R.id.diary_list_item_abstract);
			tvTime = (TextView) v.findViewById(R.id.diary_list_item_time);
			privacyView = (LinearLayout) v.findViewById(R.id.diary_list_item_diary_pwd);
			leftLayoutView = (LinearLayout) v.findViewById(R.id.diary_list_item_leftlayout);
		}
	
		public void setDiaryItem(DiaryInfo item) {
			leftLayoutView.setVisibility(View.VISIBLE);
			try {
					String privacy = item.getPrivacy();
					// Privacy "0" is public, and "1" shows the abstract to friends and the owner only;
					// "2" hides it behind the lock view for anyone but the owner.
					if ( privacy.compareTo("0") == 0 ||
							(privacy.compareTo("1") == 0 && ismyfriend.compareTo("1") == 0) ) {
						privacyView.setVisibility(View.GONE);
						contView.setVisibility(View.VISIBLE);
					}
					else if (privacy.compareTo("2") == 0 && User.getInstance().getUID().compareTo(mFuid) != 0) {
						privacyView.setVisibility(View.VISIBLE);
						contView.setVisibility(View.GONE);
					}
					else if (privacy.compareTo("1") ==0)
					{
						privacyView.setVisibility(View.GONE);
						contView.setVisibility(User.getInstance().getUID().compareTo(mFuid) == 0 ? View.VISIBLE : View.GONE);
					}
					
					// Every entry belongs to the same owner, so each row shows the full owner name
					// rather than a per-entry author.
					String strName = mFname;
					tvName.setText(strName);
					String strTitle = item.getTitle();
					tvTitle.setText(strTitle);

					String abscont = item.getContent();
					// The abstract is passed through the face processor so that face markup in the
					// text is rendered as spans.
					SpannableString absText = MessageFaceModel.getInstance().processTextForFace(abscont);
					contView.setText(absText);

					String strTime = item.getCtime();
					// The publish label is appended after a space.
					strTime += " " + getResources().getString(R.string.input_publish);
					tvTime.setText(strTime);
				}
			catch (Exception e)
			{
				Log.e(TAG, "setDiaryItem", e);
			}
		}
	}

	/**
	 * 初始化日志列表任务类
	 */
	private class InitDiaryListTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			int start = Integer.parseInt(params[0]);

			// The result stays null only when SecurityErrorException is thrown; onPostExecute then
			// closes the activity, while false shows a toast.
			Boolean result = null;
			try {
				result = DiaryListEngine.getInstance().getDiaryList(
						getApplicationContext(), mFuid, start);
			}
			catch (SecurityErrorException ex) {

			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result == null) {
				finish();
				return;
			}
			
			try {
				if (result) {
					mDiaryListData = DiaryListModel.getInstance().getDiaryList();
					// The placeholder is added only for a full first page with more entries
					// remaining: 20 rows of 45 gives 21 rows, while 20 of 20 gives none.
					if (mDiaryListData.size() >= 20
							&& DiaryListModel.getInstance().getTotal() > 20) {
						DiaryInfo item = new DiaryInfo();
						item.setDid("");
						mDiaryListData.add(item);
					}

					// With no entries, the empty message replaces both the spinner and the list.
					if (mDiaryListData == null || mDiaryListData.size() == 0) {
						tvEmptyList.setText(getEmptyTextView());
						mProgressBar.setVisibility(View.GONE);
						lvDiaryList.setVisibility(View.GONE);
						tvEmptyList.setVisibility(View.VISIBLE);
					} else {
						mAdapter = new DiaryListAdapter(DiaryListActivity.this, R.layout.diary_list_item,
								mDiaryListData);
						lvDiaryList.setAdapter(mAdapter);
						mProgressBar.setVisibility(View.GONE);
						tvEmptyList.setVisibility(View.GONE);
						lvDiaryList.setVisibility(View.VISIBLE);
						lvDiaryList.requestFocus();

						// The scroll listener is attached only when there are rows to scroll.
						lvDiaryList
								.setOnScrollListener(new AbsListView.OnScrollListener() {
									@Override
									public void onScroll(AbsListView view,
											int firstVisibleItem,
											int visibleItemCount,
											int totalItemCount) {
									}

									@Override
									public void onScrollStateChanged(
											AbsListView view, int scrollState) {
										// lv is the last visible position and cnt is the adapter
										// row count. With 20 entries, a placeholder and a total of
										// 45, lv is 20 and cnt is 21, so stopping on the
										// placeholder loads more.
										int lv = view.getLastVisiblePosition();
										int cnt = view.getAdapter().getCount();
										if(mDiaryListData.size() >= lv)
										{
										    try{
												DiaryInfo item = mDiaryListData
														.get(lv);
												String did = item.getDid();
		
												int total = DiaryListModel
														.getInstance()
														.getTotal();
												if (lv < total && TextUtils
														.isEmpty(did) && scrollState == SCROLL_STATE_IDLE && lv == cnt - 1)
													refreshMore();
		
												// Once the last visible position equals the total,
												// the final element is dropped. For example, with 45
												// entries plus the placeholder and lv at 45, the
												// placeholder is removed.
												if (lv == total) {
													mDiaryListData
															.remove(mDiaryListData
																	.size() - 1);
													mAdapter.notifyDataSetChanged();
												}
											}
											catch (Exception e) {
												Log.e(TAG, "onScrollStateChanged", e);
											}
										}
									}
								});
					}
					// Focus moves to the list when it has rows and to the title otherwise.
					AutoFocused();
				} else {
				    mProgressBar.setVisibility(View.GONE);
					Toast.makeText(DiaryListActivity.this,
							R.string.get_diary_list_failed, Toast.LENGTH_SHORT)
							.show();
				}
			}
			catch (Exception e) {
				Log.e(TAG, "onPostExecute", e);
			}
		}
	}

	/**
	 * 获取更多日志列表
	 */
	private class GetMoreDiaryListTask extends
			AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			int start = Integer.parseInt(params[0]);

			Boolean result = null;
			try {
				result = DiaryListEngine.getInstance().getDiaryList(
						getApplicationContext(), mFuid, start);
			}
			catch (SecurityErrorException ex) {

			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// As on the first load, a null result from a security error closes the activity.
			if (result == null) {
				finish();
				return;
			}
			
			try {
				if (result) {
					// The rows are re-read from the model after the fetch, and the placeholder is
					// appended again while fewer than the total are loaded: 40 of 45 keeps it, 45
					// of 45 drops it.
					mDiaryListData = DiaryListModel.getInstance().getDiaryList();
					if (mDiaryListData.size() < DiaryListModel.getInstance().getTotal()) {
						DiaryInfo item = new DiaryInfo();
						item.setDid("");
						mDiaryListData.add(item);
					}

					mAdapter.notifyDataSetChanged();
				} else {
					Toast.makeText(DiaryListActivity.this,
							R.string.get_diary_list_failed, Toast.LENGTH_SHORT)
							.show();
				}
			}
			catch (Exception e) {
				Log.e(TAG, "onPostExecute", e);
			}
		}
	}

	/**
	 * 日志列表项单击事件响应方法
	 */
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		
		// This check guards against a click arriving before any data is set.
		if (mDiaryListData == null)
			return;
		
		// The clicked position is recorded so that getView keeps this row highlighted after
		// scrolling recycles its view.
		pressItem = position;
		if (preView != null)
			preView.setBackgroundResource(R.drawable.news_activity_item_default_color);
		preView = view;
		view.setBackgroundResource(R.drawable.news_activity_item_selected_color);

		DiaryInfo item = mDiaryListData.get(position);
		try {
			String privacy = item.getPrivacy();
			String did = item.getDid();
			
			// Tapping the placeholder loads the next page instead of opening an entry.
			if (TextUtils.isEmpty(did)) {
				refreshMore();
				return;
			}
			
			// The detail page opens for a public entry, for a friends-only entry when the viewer
			// is a friend, and for codes "2" or "3" when the viewer is the owner. The owner, entry
			// id, time and friend flag are passed along to it.
			if ( privacy.compareTo("0") == 0 ||
					( privacy.compareTo("1") == 0 && ismyfriend.compareTo("1") == 0)   ||
					(privacy.compareTo("2") == 0 && User.getInstance().getUID().compareTo(mFuid) == 0 ) ||
					( privacy.compareTo("3") == 0 && User.getInstance().getUID().compareTo(mFuid) == 0 ) ) {
					Intent intent = new Intent(this, NewsDiaryDetailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("fuid", mFuid);
					bundle.putString("fname", mFname);
					bundle.putString("id", did);
					bundle.putString("time", item.getCtime());
					bundle.putString("ismyfriend", ismyfriend);
					intent.putExtras(bundle);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					MainActivity.getInstance().addActivity(intent,
							NewsDiaryDetailActivity.class,
							"NewsDiaryDetailActivity",
							MainActivity.ActivityLocation.Right);
			} else if (privacy.compareTo("2") == 0
					&& User.getInstance().getUID().compareTo(mFuid) !=0) {
				DialogUtil.showKXAlertDialog(this, R.string.diary_psw_alert, null);
			} else if (privacy.compareTo("1") == 0 && ismyfriend.compareTo("0") ==0)
				DialogUtil.showKXAlertDialog(this, R.string.diary_only_friend_alert, null);
		}
		catch (Exception e) {
			Log.e(TAG, "onItemClick", e);
		}
	}
	
	
	private void currentPageClose() {
		MainActivity.getInstance().closeThirdActivity(true);
	}
}
