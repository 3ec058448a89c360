/*
 * Shows the user's friend list in a ListView with a search box as its header, bottom tabs and an
 * alphabet index bar. In COMMON_MODE a tap opens the friend's home page; in SELECT_MODE it returns
 * the friend's fuid and fname as the activity result. A GetDataTask asks FriendsEngine for the
 * current tab's data in the background, and on success refreshData copies that tab's list from the
 * FriendsModel singleton into friendslist and friendslistBak. The adapter shows friendslist, and
 * the search filter replaces that list. friendslistBak keeps the unfiltered copy that every filter
 * pass starts from. The adapter rebuilds its letter sections on each notifyDataSetChanged, and the
 * index bar and each row's section label read them, while dispatchKeyEvent moves D-pad focus
 * between the tabs, the refresh button and the list.
 */
package com.alvoria.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filter.FilterListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.alvoria.activity.MainActivity.ActivityLocation;
import com.alvoria.engine.FriendsEngine;
import com.alvoria.engine.UpdateEngine;
import com.alvoria.item.KXLinkInfo;
import com.alvoria.model.FriendsModel;
import com.alvoria.model.FriendsModel.Friend;
import com.alvoria.model.FriendsModel.Visitor;
import com.alvoria.model.Setting;
import com.alvoria.model.User;
import com.alvoria.util.ChineseToPinyinUtils;
import com.alvoria.util.HttpUtil;
import com.alvoria.util.ParseNewsInfoUtil;
import com.alvoria.util.StringUtil;
import com.alvoria.view.AlphabetIndexerBar;
import com.alvoria.view.AlphabetIndexerBar.OnIndexerChangedListener;
import com.alvoria.view.KXBottomTabButton;
import com.alvoria.view.KXBottomTabHost;
import com.alvoria.view.KXIntroView;

import java.util.ArrayList;
import java.util.List;

/**
 * 朋友页面，可选择朋友
 */

public class FriendsActivity extends KXDownloadPicActivity implements
		KXBottomTabHost.OnTabChangeListener, OnClickListener,
		OnItemClickListener {
	private final static String TAG = "FriendsActivity";
	/**
	 * Extras key read in onCreate; its int value selects COMMON_MODE or SELECT_MODE, and a missing
	 * key or missing extras leaves COMMON_MODE.
	 */
	public static final String MODE_KEY = "MODE";
	public static final int COMMON_MODE = 0;
	public static final int SELECT_MODE = 1;
	/**
	 * Request code checked in onActivityResult and passed to finishActivity whenever a friend is
	 * picked in SELECT_MODE.
	 */
	public static final int FRIEND_SELECTED = 4;

	/**
	 * Option menu ids dispatched in onOptionsItemSelected; onCreateOptionsMenu adds them only
	 * outside SELECT_MODE.
	 */
	protected static final int MENU_REFRESH_ID = 401;
	protected static final int MENU_TOP_ID = 402;
	protected static final int MENU_DESKTOP_ID = 403;
	protected static final int MENU_HOME_ME_ID = 404;

	/**
	 * Set once in onCreate before initTabHost runs, so it decides the tab count: four tabs in
	 * COMMON_MODE and two in SELECT_MODE.
	 */
	private int mode = COMMON_MODE;

	private KXBottomTabHost tabHost;
	private Button btnRight;
	private ProgressBar rightProBar;
	private ProgressBar headerProBar;

	private ListView friendListView;
	private FriendsAdapter friendsAdapter;
	/**
	 * Row last highlighted by onItemClick; its background is reset to the default color when
	 * another row is clicked.
	 */
	private View preView; // 上一次选中的item
	private TextView tvOnlineNum;
	private EditText searchHintTxt;// 输入查找文本

	private RelativeLayout searchLayout;

	private AlphabetIndexerBar mViewAlphabetIndexer = null; // 字母定位对象

	/**
	 * Rows currently displayed: getCount and getView read this field, and publishResults swaps in
	 * a new list object after each search.
	 */
	private ArrayList<FriendsModel.Friend> friendslist = new ArrayList<Friend>();
	/**
	 * Unfiltered copy of the current tab's data, cleared and refilled together with friendslist,
	 * so an empty search brings back every row.
	 */
	private ArrayList<FriendsModel.Friend> friendslistBak = new ArrayList<Friend>();

	/**
	 * At most one fetch is meant to run: refresh cancels a running task before starting another,
	 * and initialData starts one only when none is running.
	 */
	private GetDataTask getDataTask;

	/**
	 * First visible position saved per tab index by beforeTabChanged; sized for the four tabs of
	 * COMMON_MODE.
	 */
	private int tabIndexArray[] = new int[4];

	// 监听器对象
	private TextWatcher mTextWatcher = new TextWatcher() {

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		// 进行过滤
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Called for every edit, including setText("") from refresh and onTabChanged; empty
			// text makes the filter copy all of friendslistBak back into view.
			String searchParam = FriendsActivity.this.searchHintTxt.getText()
					.toString();
			Filter filter = FriendsActivity.this.friendsAdapter.getFilter();
			filter.filter(searchParam, new FilterListener() {
				public void onFilterComplete(int resultCount) {

					// Filtering finishes asynchronously; zero matches shows the not-found view,
					// and any match hides it again.
					if (resultCount == 0) {
						findViewById(R.id.not_found_friends)
								.setVisibility(View.VISIBLE);
					} else {
						findViewById(R.id.not_found_friends)
								.setVisibility(View.GONE);
					}

				}
			});
		}

		public void afterTextChanged(Editable s) {
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(3, 3);
		this.setContentView(R.layout.friends_activity);

		Bundle bundle = getIntent().getExtras();
		if (null != bundle) {
			// Chooses the mode before the tab host is built, because initTabHost reads it.
			mode = bundle.getInt(MODE_KEY, COMMON_MODE);
		}

		// 获取字母定位对象
		mViewAlphabetIndexer = (AlphabetIndexerBar) findViewById(R.id.view_alphabet_indexer);
		// 设置索引改变事件的监听器
		mViewAlphabetIndexer
				.setOnIndexerChangedListener(new OnIndexerChangedListener() {

					// A " " item jumps to the top. Any other letter scans the sections from last
					// to first and takes the last section whose letter sorts at or before it.
					// Example: sections [A, C, F] starting at [0, 5, 9] and "D" touched: i=2 fails
					// ("D" < "F"), i=1 matches, so nPosition = 5.
					public void onIndexerChanged(String strIndexerItem) {
						if (strIndexerItem != null) {
							System.out.println("onIndexerChanged>>"
									+ strIndexerItem);
							if (strIndexerItem.equals(" "))
							{
								friendListView.setSelection(0);
							} else
							{
								Object[] sections = friendsAdapter.getSections();
								if (sections == null || sections.length == 0)
									return;
								int nPosition = 0;
								for (int i = sections.length - 1; i >= 0; i--) {
									if (strIndexerItem.compareTo(sections[i]
											.toString()) >= 0) {
										nPosition = friendsAdapter
												.getPositionForSection(i);
										break;
									}
								}
								// 需要加上头部的View个数
								nPosition += friendListView
										.getHeaderViewsCount();
								if (nPosition < 0) {
									nPosition = 0;
								}
								friendListView.setSelection(nPosition);
							}
						}
					}
				});
		
		// 获取朋友们列表
		friendListView = (ListView) findViewById(R.id.friends_list);
		// Enables the ListView's own text filtering; searching here is driven by mTextWatcher on
		// the header's EditText.
		friendListView.setTextFilterEnabled(true);
		// 获取添加到头部的View项
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View friendHeaderView = inflater.inflate(R.layout.friend_header_item,
				null);
		searchLayout = (RelativeLayout) friendHeaderView
				.findViewById(R.id.friend_header_search_layout);
		searchHintTxt = (EditText) friendHeaderView.findViewById(R.id.friend_header_search_edit);
		searchHintTxt.addTextChangedListener(mTextWatcher);
		headerProBar = (ProgressBar) friendHeaderView
				.findViewById(R.id.friend_header_probar);
		tvOnlineNum = (TextView) friendHeaderView
				.findViewById(R.id.friends_header_online);

		// 加入到头部
		friendListView.addHeaderView(friendHeaderView, null, false);

		// 适配器
		friendsAdapter = new FriendsAdapter(this, R.layout.friends_item,
				friendslist);
		friendListView.setAdapter(friendsAdapter);
		friendListView.setOnItemClickListener(this);

		// Any scroll state change hides the soft keyboard and re-runs AutoFocused.
		friendListView.setOnScrollListener(new OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				AutoFocused();
				hideInputMethod();
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		// 初始化标题
		initTitle();
		// 初始化tabhost
		initTabHost();
		// 初始化数据
		initialData();
		this.AutoFocused();
	}
	
	 @Override
	 public void AutoFocused()
	 {
		  // getCount includes the header row, so a count above 1 means at least one friend row
		  // exists; otherwise focus goes to the tab host.
		  if(friendListView != null && friendListView.getCount() > 1){
			  friendListView.requestFocus();
		 }else
			  tabHost.requestFocus();
	
	 }

	private void initTitle() {
		btnRight = (Button) findViewById(R.id.refresh_button);
		btnRight.setOnClickListener(this);
		rightProBar = (ProgressBar) findViewById(R.id.news_refresh_progressbar);
	}

	private void initTabHost() {
		tabHost = (KXBottomTabHost) findViewById(R.id.friends_tabhost);
		tabHost.setOnTabChangeListener(this);
		tabHost.setFocusable(true);
		tabHost.setOutofSide(false, true);

		KXBottomTabButton btnTMP = new KXBottomTabButton(this);
		btnTMP.setText(R.string.friends_all);
		tabHost.addTab(btnTMP);

		btnTMP = new KXBottomTabButton(this);
		btnTMP.setText(R.string.friends_online);
		tabHost.addTab(btnTMP);

		if (mode == COMMON_MODE) {
			btnTMP = new KXBottomTabButton(this);
			btnTMP.setText(R.string.friends_visitor);
			tabHost.addTab(btnTMP);

			btnTMP = new KXBottomTabButton(this);
			btnTMP.setText(R.string.friends_star);
			btnTMP.setLeftIcon(R.drawable.star);
			tabHost.addTab(btnTMP);
		}

		// Starts on tab 0, the all-friends tab.
		tabHost.setCurrentTab(0);
	}

	/**
	 * Tab 3 substitutes the model's star total for "*" in friends_star_num; every other tab
	 * appends the friends_online_num text to the online total, e.g. "12" plus that suffix. A null
	 * or empty total leaves the previous text on screen.
	 */
	private void showOnlineNumText() {
		int index = tabHost.getCurrentTab();
		String strNum = null;
		if (index == 3) {
			strNum = FriendsModel.getInstance().getStotal();
		} else {
			strNum = FriendsModel.getInstance().getOnlinetotal();
		}

		if (!TextUtils.isEmpty(strNum)) {
			if (index == 3) {
				strNum = getResources().getString(R.string.friends_star_num)
						.replace("*", strNum);
			} else {
				String strPre = getResources().getString(
						R.string.friends_online_num);
				strNum = strNum + strPre;
			}
			tvOnlineNum.setText(strNum);
		}
	}

	@Override
	public void beforeTabChanged(int currentIndex) {
		// Records the scroll position of the tab being left; currentIndex is used directly as the
		// array index, so only indices 0 to 3 fit.
		tabIndexArray[currentIndex] = friendListView.getFirstVisiblePosition();
	}

	protected void onDestroy() {
		// Cancels a running fetch and its engine request so that no onPostExecute touches this
		// activity after it is destroyed, then empties both lists.
		if (getDataTask != null
				&& getDataTask.getStatus() != AsyncTask.Status.FINISHED) {
			getDataTask.cancel(true);
			if (FriendsEngine.getInstance() != null) {
				FriendsEngine.getInstance().cancel();
			}
		}
		if (friendslist != null) {
			friendslist.clear();
			friendslistBak.clear();
		}
		super.onDestroy();
	}

	/*
	 * 设置菜单显示
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Returning false in SELECT_MODE shows no options menu at all.
		if (mode != SELECT_MODE) {
			MenuItem item = menu.add(0, MENU_REFRESH_ID, 0, R.string.menu_refresh);
			item.setIcon(R.drawable.menu_refresh);

			item = menu.add(0, MENU_TOP_ID, 0, R.string.menu_to_top);
			item.setIcon(R.drawable.menu_to_top);

			item = menu.add(0, MENU_HOME_ME_ID, 0, R.string.menu_home_me);
			item.setIcon(R.drawable.menu_home_me);
			return true;
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;
		// Handle item selection
		switch (item.getItemId()) {
		case MENU_REFRESH_ID:
			refresh();
			break;
		case MENU_TOP_ID:
			friendListView.setSelection(0);
			break;
		case MENU_HOME_ME_ID:
			showHomeMe();
			break;
		default:
			res = super.onOptionsItemSelected(item);
			break;
		}
		return res;
	}

	// 显示菜单--首页==>我的主页
	private void showHomeMe() {
		// Sends a broadcast carrying which_select=3, then opens HomeActivity for the signed-in
		// user's UID in MainActivity's middle location, clearing the activities above it.
		Intent intentBroad = new Intent();
		intentBroad.putExtra("which_select", 3);
		intentBroad.setAction("com.alvoria.activity.desktop.selector");
		sendBroadcast(intentBroad);

		Intent intent = new Intent(FriendsActivity.this, HomeActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("fuid", User.getInstance().getUID());
		intent.putExtras(bundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		MainActivity.getInstance().addActivity(intent, HomeActivity.class,
				"HomeActivity", ActivityLocation.Middle);
	}

	/**
	 * The index bar shows only on tab 0, the only tab where getView draws section labels.
	 * refreshData swaps in the new tab's data before the search text is cleared, so the watcher's
	 * filter runs over the new backup list.
	 */
	public void onTabChanged(int index) {

		if (mViewAlphabetIndexer != null) {
			mViewAlphabetIndexer.setVisibility((index == 0 ? View.VISIBLE : View.INVISIBLE));
		}
		findViewById(R.id.not_found_friends).setVisibility(View.GONE);

		showOnlineNumText();

		refreshData();

		if (searchHintTxt != null)
			searchHintTxt.setText("");
		if (friendListView.getCount() > 1){//tab切换时焦点定位
			int listindex = 1;
			friendListView.setSelection(listindex);//小于1的话 焦点会上移出头部区域.
			friendListView.requestFocus();
		}
	}

	/**
	 * 隐藏输入法
	 */
	private void hideInputMethod() {
		// Hides the keyboard only when some view has focus, because the window token comes from
		// that view.
		View focus = this.getCurrentFocus();
		if (focus != null) {
			InputMethodManager imm = (InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focus.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	// 单击事件
	public void onClick(View view) {
		hideInputMethod();

		// In COMMON_MODE the right button reloads the current tab; in SELECT_MODE it closes the
		// picker without setting a result.
		if (view.equals(btnRight)) {
			if (mode == COMMON_MODE) {
				refresh();
			} else {
				finish();
			}
		}
	}

	// 刷新
	private void refresh() {
		// Clears the search first so the reloaded list is not shown filtered, then swaps the
		// button for the progress bars until onPostExecute.
		if (searchHintTxt != null)
			searchHintTxt.setText(""); // 清空输入框文本
		rightProBar.setVisibility(View.VISIBLE);
		btnRight.setVisibility(View.GONE);
		headerProBar.setVisibility(View.VISIBLE);
		if (getDataTask != null
				&& getDataTask.getStatus() != AsyncTask.Status.FINISHED) {
			if (FriendsEngine.getInstance() != null) {
				FriendsEngine.getInstance().cancel();
			}
			getDataTask.cancel(true);
		}

		// Maps the tab to the parameter passed unchanged to FriendsEngine.getFriendsList: tab 0
		// and any unlisted index give "0", tab 1 "4", tab 2 "2", tab 3 "3".
		String strParameter = "0";
		int index = tabHost.getCurrentTab();
		switch (index) {
		case 0:
		default:
			strParameter = "0";
			break;
		case 1:
			strParameter = "4";
			break;
		case 2:
			strParameter = "2";
			break;
		case 3:
			strParameter = "3";
			break;
		}

		getDataTask = new GetDataTask();
		getDataTask.execute(strParameter);
		this.AutoFocused();
	}

	/** 初始化数据 */
	private void initialData() {
		int netStatus = HttpUtil.checkNetworkAndHint(getApplicationContext());
		// A negative status means no network. Cached friends are shown only once UpdateEngine
		// reports them loaded, and loading never starts while a task is still running.
		if (netStatus >= 0) {
			if (getDataTask == null
					|| getDataTask.isCancelled()
					|| getDataTask.getStatus() == AsyncTask.Status.FINISHED) {
				headerProBar.setVisibility(View.VISIBLE);
				rightProBar.setVisibility(View.VISIBLE);
				this.btnRight.setVisibility(View.GONE);
				// When UpdateEngine already reports the friends as loaded and the model holds
				// some, they are shown at once and the request uses "5" instead of "0".
				if (UpdateEngine.getInstance().isFriendLoaded()) {
					String strParam = "0";
					if (FriendsModel.getInstance().getFriends().size() != 0) {
						showAllFriends();
						showOnlineNumText();
						strParam = "5";
					}

					getDataTask = new GetDataTask();
					getDataTask.execute(strParam);
				} else {
					getDataTask = new GetDataTask();
					getDataTask.execute("0");
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Copies the model's friends into both lists and rebuilds the sections through the adapter's
	 * notifyDataSetChanged. Any exception is only logged.
	 */
	private void showAllFriends() {
		try {
			this.friendslist.clear();
			this.friendslistBak.clear();
			// 获取朋友列表
			ArrayList<Friend> listFriend = FriendsModel.getInstance()
					.getFriends();
			this.friendslist.addAll(listFriend);
			this.friendslistBak.addAll(listFriend);

			this.friendsAdapter.notifyDataSetChanged();

			// Restores the list position that onItemClick saved on tab 0, then resets it to 0 so
			// it is used once; 0 means nothing was saved, which is the header row anyway.
			if (mode == SELECT_MODE) {
				int nIndex = FriendsModel.getInstance().getSelectedIndex();
				if (nIndex > 0) {
					friendListView.setSelection(nIndex);
					FriendsModel.getInstance().setSelectedIndex(0);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "showAllFriends", e);
		}
	}

	/**
	 * Used for the online and star tabs; the new list replaces both the displayed rows and the
	 * backup copy.
	 */
	public void showCommonFriends(ArrayList<Friend> listFriend) {
		if (null != friendslist) {
			this.friendslist.clear();
			this.friendslistBak.clear();
			// 获取朋友列表
			this.friendslist.addAll(listFriend);
			this.friendslistBak.addAll(listFriend);
			this.friendsAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Visitors are stored in the Friend lists, and getView casts them back to Visitor on tab 2 to
	 * show the visit time.
	 */
	public void showVisitors(ArrayList<Visitor> listVisitor) {
		if (null != friendslist) {
			this.friendslist.clear();
			this.friendslistBak.clear();
			// 获取访客列表
			this.friendslist.addAll(listVisitor);
			this.friendslistBak.addAll(listVisitor);
			this.friendsAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Any tab index other than 0 to 3 leaves the lists unchanged.
	 */
	private void refreshData() {
		int index = tabHost.getCurrentTab();
		switch (index) {
		case 0:
			showAllFriends();
			break;
		case 1:
			showCommonFriends(FriendsModel.getInstance().getOnlines());
			break;
		case 2:
			showVisitors(FriendsModel.getInstance().getVisitors());
			break;
		case 3:
			showCommonFriends(FriendsModel.getInstance().getStarFriends());
			break;
		}

	}

	// 获取朋友数据
	private class GetDataTask extends AsyncTask<String, Void, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			// Result codes: 1 when getFriendsList returns true; 0 when it returns false or no
			// parameter was given; null when it throws.
			Integer nResult = null;
			if (params == null || params.length == 0) {
				nResult = 0;
			} else {
				try {
					boolean bResult = FriendsEngine.getInstance().getFriendsList(
							getApplicationContext(), params[0]);
					if (bResult) {
						nResult = 1;
					} else {
						nResult = 0;
					}
				} catch (Exception e) {
					Log.e(TAG, "GetDataTask doInBackground", e);
					nResult = null;
				}
			}
			return nResult;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// null means getFriendsList threw. The toast is shown and the task reference is left as
			// it was; the progress bars give way to the refresh button in every case.
			rightProBar.setVisibility(View.GONE);
			btnRight.setVisibility(View.VISIBLE);
			headerProBar.setVisibility(View.GONE);
			if (result == null) {
				Toast.makeText(FriendsActivity.this, R.string.have_no_friend,
						Toast.LENGTH_SHORT).show();
			} else {
				try {
					// Only 1 reloads the tab from the model; 0 keeps the rows already shown.
					if (result.intValue() == 1) {
						showOnlineNumText();
						refreshData();
					}

					getDataTask = null;
				} catch (Exception e) {
					Log.e(TAG, "onPostExecute", e);
				}

			}
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		// Forwards a pick made in a child activity started with FRIEND_SELECTED: it copies fuid
		// and fname into this activity's result and closes it. This happens only in SELECT_MODE.
		if (resultCode == RESULT_OK && requestCode == FRIEND_SELECTED
				&& mode == SELECT_MODE) {
			String fuid = data.getStringExtra("fuid");
			String fname = data.getStringExtra("fname");
			Intent dataIntent = new Intent();
			dataIntent.putExtra("fuid", fuid);
			dataIntent.putExtra("fname", fname);
			setResult(RESULT_OK, dataIntent);
			finishActivity(FRIEND_SELECTED);
			finish();
		}
	}

	/**
	 * Item事件监听器，进入朋友主页、选择朋友
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
		// position counts the header, while itemId comes from the ArrayAdapter, whose ids equal
		// adapter positions. So itemId indexes friendslist: the first friend row has position 1
		// and itemId 0. The bounds check covers a friendslist that has shrunk after a search.
		if (null != preView) {
			preView.setBackgroundResource(R.drawable.news_activity_item_default_color);
		}
		preView = view;
		view.setBackgroundResource(R.drawable.news_activity_item_selected_color);

		try {
			if (null == friendslist || friendslist.size() == 0) {
				return;
			}
			if (itemId < 0 || itemId >= friendslist.size()) {
				return;
			}

			Friend data = friendslist.get((int) itemId);
			String id = data.getFuid();
			if (TextUtils.isEmpty(id)) {
				return;
			}
			String name = data.getFname();
			if (mode == COMMON_MODE) {
				// 进入朋友主页
				Intent intent = new Intent(FriendsActivity.this,
						HomeActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("fuid", id);
				bundle.putString("location", "right");
				intent.putExtras(bundle);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				MainActivity.getInstance().addActivity(intent,
						HomeActivity.class, "FriendHomeActivity",
						ActivityLocation.Right);
			} else {
				// 选择朋友
				if (tabHost.getCurrentTab() == 0) {
					// Saves the list position only on tab 0, because showAllFriends is where it is
					// restored the next time the picker opens.
					FriendsModel.getInstance().setSelectedIndex(position);
				}
				Intent intent = new Intent();
				intent.putExtra("fuid", id);
				intent.putExtra("fname", name);
				setResult(RESULT_OK, intent);
				this.finishActivity(FRIEND_SELECTED);
				FriendsActivity.this.finish();

			}
		} catch (Exception e) {
			Log.e(TAG, "onItemClick", e);
		}
	}

	/**
	 * getCount and getView read the outer friendslist field, not the list given to super, so rows
	 * follow whichever list the filter last published. mListSections and mListSecPos are parallel
	 * lists: a section's letter and the adapter position where it starts.
	 */
	private class FriendsAdapter extends ArrayAdapter<FriendsModel.Friend>
			implements SectionIndexer {
		private Filter friendsFilter;

		private ArrayList<String> mListSections = new ArrayList<String>(); // 存放字母
		private ArrayList<Integer> mListSecPos = new ArrayList<Integer>(); // 各字母开头的位置

		public FriendsAdapter(Context context, int textViewResourceId,
				ArrayList<Friend> items) {
			super(context, textViewResourceId, items);
		}

		public Filter getFilter() {
			if (friendsFilter == null) {
				friendsFilter = new FriendsFilter();
			}
			return friendsFilter;
		}

		private class FriendsFilter extends Filter {

			/**
			 * Runs on the Filter's worker thread and reads only friendslistBak. A non-empty prefix
			 * keeps a friend when StringUtil.isFuzzyMatch accepts the raw name, or failing that
			 * the upper-cased prefix against the name's pinyin string. An empty prefix copies
			 * every entry, nulls included.
			 */
			protected FilterResults performFiltering(CharSequence prefix) {
				FilterResults results = new FilterResults();

				String prefixStr = prefix.toString();
				if (prefixStr.length() > 0) {
					int count = friendslistBak.size();
					List<FriendsModel.Friend> filter = new ArrayList<FriendsModel.Friend>(
							count);
					for (int i = 0; i < count; i++) {
						FriendsModel.Friend value = friendslistBak.get(i);
						if (value != null) {
							String friendName = value.getFname();
							boolean contained = StringUtil.isFuzzyMatch(
									prefixStr, friendName);
							if (contained) {
								filter.add(value);
							} else {
								contained = StringUtil.isFuzzyMatch(prefixStr
										.toUpperCase(), ChineseToPinyinUtils
										.chineseToPinyinString(friendName));
								if (contained) {
									filter.add(value);
								}
							}
						}
					}
					results.values = filter;
					results.count = filter.size();

				} else {
					int count = friendslistBak.size();
					List<FriendsModel.Friend> filter = new ArrayList<FriendsModel.Friend>(
							count);
					for (int i = 0; i < count; i++) {
						FriendsModel.Friend value = friendslistBak.get(i);
						filter.add(value);
					}
					results.values = filter;
					results.count = filter.size();
				}

				return results;
			}

			@SuppressWarnings("unchecked")
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// Runs on the UI thread. Only friendslist is replaced, so the backup stays
				// complete for the next search. A non-zero count rebuilds the sections through
				// notifyDataSetChanged, while zero only invalidates and leaves the old sections in
				// place.
				friendslist = (ArrayList<FriendsModel.Friend>) results.values;
				if (results.count > 0) {
					notifyDataSetChanged();
				} else {

					notifyDataSetInvalidated();

				}
			}

		}

		public int getCount() {
			return (friendslist != null ? friendslist.size() : 0);
		}

		/**
		 * A section label appears only on tab 0 and only on the first row of its section, and
		 * never for a " " section; with starts [0, 5, 9], row 5 shows the second letter. Tab 2
		 * rows show a visit time, and every tab except 0 shows the end arrow. Errors are logged
		 * and convertView is still returned.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (Setting.getInstance().isDebug()) {
				Log.d(TAG, "getView with [position]=" + position);
			}
			int index = tabHost.getCurrentTab();

			try {
				Friend data = friendslist.get(position);

				FriendItemViewTag itemTag = null;
				if (convertView == null) {
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.friends_item, null);
					itemTag = new FriendItemViewTag(convertView);
					convertView.setTag(itemTag);
				} else {
					// Recycled rows keep their FriendItemViewTag in the view's tag, so views are
					// looked up only when a row is first inflated.
					itemTag = (FriendItemViewTag) convertView.getTag();
				}

				boolean bShowSection = false;
				int nSection = -1;
				if (index == 0) {
					nSection = getSectionForPosition(position);
					if (position == getPositionForSection(nSection)
							&& !mListSections.get(nSection).equals(" ")) {
						bShowSection = true;
					} else {
						bShowSection = false;
					}
				}
				if (bShowSection) {
					itemTag.setSection(mListSections.get(nSection));
				} else {
					itemTag.setSection(null);
				}
				itemTag.updateFriend(data, index == 2, index == 0 ? false : true);

				convertView.setBackgroundResource(R.drawable.listview_item_bg);

			} catch (Exception e) {
				Log.e(TAG, "getView", e);
			}

			return convertView;
		}

		/**
		 * 方法名：notifyDataSetChanged 功能描述：重载Adapter的notifyDataSetChanged()方法
		 * 
		 * @see android.widget.BaseAdapter#notifyDataSetChanged() 返回类型：void
		 */
		public void notifyDataSetChanged() {
			// Rebuilds the sections from the first letter of each friend's first pinyin entry,
			// upper-cased. An entry with no pinyin takes the previous letter, and consecutive
			// equal letters are skipped, so a letter that reappears later starts another section.
			// The "-1" start lets the first real letter always open a section. Example: a, a, b,
			// none, c gives A at 0, B at 2, C at 4.
			mListSections.clear();
			mListSecPos.clear();

			String strSection = "-1";
			String strLastSection = strSection;
			String pys[] = null;
			for (int i = 0; i < friendslist.size(); i++) {
				// 获取汉字拼音的首字母
				pys = friendslist.get(i).getPy();
				if (pys == null || pys.length == 0) {
					strSection = "";
				} else {
					strSection = pys[0];
				}

				if (!TextUtils.isEmpty(strSection)) {
					strSection = strSection.substring(0, 1).toUpperCase(); // 转换为大写
				} else {
					strSection = strLastSection;
				}

				// 首字符未变化（与前一个相同），需筛除
				if (strSection.equals(strLastSection)) {
					continue;
				} else {
					strLastSection = strSection;

					mListSections.add(strSection);
					mListSecPos.add(i);
				}
			}

			// The super call must come last so that views redrawn by it see the new sections.
			super.notifyDataSetChanged();
		}

		/**
		 * 方法名：getPositionForSection 功能描述：重写SectionIndexer接口的getPositionForSection()
		 * 方法，用于获取指定目录位置的项目位置
		 * 
		 * @see android.widget.SectionIndexer#getPositionForSection(int)
		 *      参数：@param section 目录位置 返回类型：int
		 */
		public int getPositionForSection(int section) {
			// An index outside the list falls back to position 0.
			if (section >= 0 && section < mListSecPos.size()) {
				return (mListSecPos.get(section));
			}
			return 0;
		}

		/**
		 * 方法名：getSectionForPosition 功能描述：重写SectionIndexer接口的getSectionForPosition
		 * )方法，用于获取指定项目所处的目录位置
		 * 
		 * @see android.widget.SectionIndexer#getSectionForPosition(int)
		 *      参数：@param position 项目位置 返回类型：int
		 */
		public int getSectionForPosition(int position) {
			// Scans the starts in order and keeps the last one not greater than position; with
			// starts [0, 5, 9], position 7 gives section 1. A position past the end returns the
			// last section, which is -1 when there are none.
			if (position < 0) {
				return 0;
			}
			if (position >= friendslist.size()) {
				return mListSecPos.size() - 1;
			}
			int nSection = 0;
			for (int i = 0; i < mListSecPos.size(); i++) {
				if (position < mListSecPos.get(i)) {
					break;
				}

				nSection = i;
			}

			return nSection;
		}

		/**
		 * 方法名：getSections 功能描述：重写SectionIndexer接口的getSections()方法
		 * 
		 * @see android.widget.SectionIndexer#getSections() 返回类型：Object[]
		 */
		public Object[] getSections() {
			return mListSections.toArray();
		}
	}

	// 控件视图缓存器
	private class FriendItemViewTag {
		private TextView tvName = null;
		private KXIntroView tvDescrible = null;
		private TextView tvTime = null;
		private TextView tvSection = null;
		private ImageView ivLogo = null;
		private ImageView ivOnline = null;
		private ImageView ivEnd = null;

		private FriendItemViewTag(View view) {
			this.tvName = (TextView) view.findViewById(R.id.friends_item_name);
			this.tvDescrible = (KXIntroView) view
					.findViewById(R.id.friend_item_describle);
			this.tvTime = (TextView) view.findViewById(R.id.friends_item_time);
			this.tvSection = (TextView) view.findViewById(R.id.txt_section);

			this.ivLogo = (ImageView) view.findViewById(R.id.friends_item_icon);
			this.ivOnline = (ImageView) view
					.findViewById(R.id.friends_item_icon_online);
			this.ivEnd = (ImageView) view.findViewById(R.id.friends_item_icon_end);
		}

		/**
		 * Fills one row. A name click opens the friend's home page whatever the mode is. Online
		 * "1" and "2" select the two online icons, and any other value clears the icon. bNeedTime
		 * casts data to Visitor, so it must be true only for visitor rows.
		 */
		public void updateFriend(final Friend data, boolean bNeedTime, 
				boolean bShowArrow) throws Exception {
			String url = data.getFlogo();
			displayPicture(ivLogo, url, R.drawable.news_head);

			String fname = data.getFname();
			this.tvName.setText(fname);
			this.tvName.setTextColor(getResources().getColor(
					R.drawable.blue_link));
			this.tvName.setPadding(0, 2, 0, 2);
			this.tvName.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					tvName.setBackgroundResource(R.drawable.name_background_color_bg);

					// 朋友主页
					Intent intent = new Intent(FriendsActivity.this,
							HomeActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("fuid", data.getFuid());
					bundle.putString("location", "right");
					intent.putExtras(bundle);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					MainActivity.getInstance().addActivity(intent,
							HomeActivity.class, "FriendHomeActivity",
							ActivityLocation.Right);
				}
			});

			// 是否在线
			String online = data.getOnline();
			if (online.compareTo("1") == 0) {
				this.ivOnline.setImageResource(R.drawable.online);
			} else if(online.compareTo("2") == 0){
				this.ivOnline.setImageResource(R.drawable.mobileonline);
			} else {
				this.ivOnline.setImageBitmap(null);
			}
			// 状态
			String sState = data.getState();
			// Long states are cut to 25 characters plus "...", so a 30-character state shows as 28
			// characters.
			if (sState != null && sState.length() > 25) {
				sState = sState.substring(0, 25) + "...";
			}
			setStateText(sState);
			// 时间
			if (bNeedTime) {
				Visitor visitor = (Visitor) data;
				this.tvTime.setText(visitor.getStrvtime());
			} else {
				this.tvTime.setText(null);
			}

			this.ivEnd.setVisibility(bShowArrow ? View.VISIBLE : View.GONE);
		}

		/**
		 * An empty state clears the view; otherwise the text is parsed into link pieces of type
		 * "state" for KXIntroView.
		 */
		private void setStateText(String strModel) {
			if (TextUtils.isEmpty(strModel)) {
				tvDescrible.setText(null);
				return;
			}
			ArrayList<KXLinkInfo> links = ParseNewsInfoUtil.parseLinkString(
					strModel, "state");
			tvDescrible.setTitleList(links);
		}

		/**
		 * A null or empty letter hides the section label, which recycled rows need so an old label
		 * does not stay visible.
		 */
		public void setSection(String strSection) {
			if (TextUtils.isEmpty(strSection)) {
				tvSection.setVisibility(View.GONE);
			} else {
				tvSection.setVisibility(View.VISIBLE);
				tvSection.setText(strSection);
			}
		}
	}

	// 重载dispatchKeyEvent方法处理按键事件
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Handles key-down D-pad moves itself and hands everything else to the default dispatch.
		// Each "return res" consumes the key, and res is still true at that point.
		boolean res = true;
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			int keyCode = event.getKeyCode();
			View v = this.getCurrentFocus();

			if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
					|| keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				// Left on the refresh button moves focus back to the tab host; right on the button
				// does nothing special.
				if (v == btnRight) {
					if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
						tabHost.requestFocus();
					}
				} else if (v == tabHost) {
					if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
						// Moving right past the last tab, shown by changeFocused reaching the tab
						// count, hands focus on to the refresh button.
						if (tabHost.changeFocused(false) >= tabHost.getTabCount()) {
							btnRight.requestFocus();
						}
						return res;
					}
				} else {
					// From any other view, left or right first pulls focus onto the tab host; left
					// then continues to the default dispatch.
					tabHost.requestFocus();
					if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
						if (tabHost.changeFocused(false) >= tabHost.getTabCount()) {
							btnRight.requestFocus();
						}
						return res;
					}
				}
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
					|| keyCode == KeyEvent.KEYCODE_ENTER) {
				// Center or enter on a tab that is focused but not yet current is forwarded to the
				// tab host, which selects it.
				if (v == tabHost && tabHost.getCurrentTab() != tabHost.getFocusedTab()) {
					tabHost.onKeyDown(keyCode,event);
					return res;
				}
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
				// Down resets the focused tab to the current one and jumps into the list when it
				// has friend rows, unless focus is already in the list on the current tab.
				if (v != friendListView || tabHost.getCurrentTab() != tabHost.getFocusedTab()) {
					tabHost.setFocusedTab(tabHost.getCurrentTab());
					if (friendListView != null && friendListView.getCount() > 1)
						friendListView.requestFocus();
					return res;
				}

			}else if(keyCode == KeyEvent.KEYCODE_DPAD_UP){
				// Position 1 is the first friend row, because the header holds position 0. Up from
				// that row moves focus to the tab host, highlighting tab 1 when tab 0 is current
				// and tab 0 otherwise.
				if (v == friendListView)
					 if(friendListView.getSelectedItemPosition() == 1){
						 tabHost.requestFocus();
						 if(tabHost.getCurrentTab() == 0)
							 tabHost.setFocusedTab(1);
						 else
							 tabHost.setFocusedTab(0);						 
					 }			
			}
		}

		res = super.dispatchKeyEvent(event);

		return res;
	}

	// 返回键交给父Activity处理
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When this activity runs inside a parent activity, back is passed to the parent and
		// reported as handled; every other case uses the default handling.
		boolean res = true;
		Activity pAct = this.getParent();
		if (pAct != null && keyCode == KeyEvent.KEYCODE_BACK) {
			pAct.onKeyDown(keyCode, event);
		} else {
			res = super.onKeyDown(keyCode, event);
		}

		return res;
	}

}
