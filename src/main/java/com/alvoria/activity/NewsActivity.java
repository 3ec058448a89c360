/*
 * Shows a four-tab news feed in a ListView, loads it page by page through NewsEngine into the
 * shared NewsModel, and opens detail, comment, photo and home screens for its rows. onCreate
 * builds the title, tabs and list. refresh, refreshMore and onTabChanged all go through
 * refreshData, which starts one GetDataTask at a time. When the task finishes, getNewsData copies
 * the current tab's model list into newslist, the list that backs the adapter. Long-press dialogs
 * store the chosen row in mActiveNewsInfo, which goToHome, PostUpTask and the dialog handlers read
 * later. dispatchKeyEvent moves D-pad focus between the tab host, the refresh button and the list.
 */
package com.alvoria.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvoria.activity.MainActivity.ActivityLocation;
import com.alvoria.db.UserContentObserver;
import com.alvoria.engine.AlbumPhotoEngine;
import com.alvoria.engine.NewsEngine;
import com.alvoria.engine.SecurityErrorException;
import com.alvoria.engine.UpEngine;
import com.alvoria.engine.UpdateEngine;
import com.alvoria.item.NewsInfo;
import com.alvoria.item.PhotoItem;
import com.alvoria.model.NewsModel;
import com.alvoria.model.TVKeyCode;
import com.alvoria.model.User;
import com.alvoria.util.DialogUtil;
import com.alvoria.util.HttpUtil;
import com.alvoria.view.KXBottomTabButton;
import com.alvoria.view.KXBottomTabHost;

import java.util.ArrayList;

/**
 * 新鲜事
 *
 */
public class NewsActivity extends KXDownloadPicActivity implements View.OnClickListener , KXBottomTabHost.OnTabChangeListener, AdapterView.OnItemLongClickListener
	{
		/**
		 * Option menu ids, created in onCreateOptionsMenu and matched in onOptionsItemSelected;
		 * they must stay distinct for that switch.
		 */
		public static final int MENU_REFRESH_ID = 401;
		public static final int MENU_TOP_ID = 402;
		public static final int MENU_HOME_ME_ID = 403;
		
		/**@type ListView **/
		private ListView lvHome;
		/**@type ProgressBar **/
		private ProgressBar proBar;
		/**@type ProgressBar **/
		private ProgressBar rightProBar;
		/**@type Button **/
		private Button btnRight;
		/**@type LinearLayout **/
		private LinearLayout waitLayout;
		/**@type NewsItemAdapter **/
		private NewsItemAdapter mAdapter;
		/**@type TextView **/
		private TextView tvEmpty;
		/**@type KXBottomTabHost **/
		private KXBottomTabHost tabHost;
		/**
		 * Shown by getAlbumList while the album password is checked, and dismissed in
		 * GetAlbumTask.onPostExecute.
		 */
		private ProgressDialog mProgressDialog;
		/**@type GetDataTask **/
		private GetDataTask getDataTask;
		/**
		 * At most one "up" request runs at a time: the dialog handlers start a new PostUpTask only
		 * when this one is null, finished or cancelled.
		 */
		private PostUpTask upTask;
		
		/**@type EditText **/
		private EditText mEditVerify = null;
		
		/**@type View **/
		private View preView = null;

		/**@type int **/
		private int prePosition = -1;

		/**
		 * Five values taken from the first photo of a long-pressed photo row, in the order index,
		 * fuid, album title, album id, privacy. GetAlbumTask reads them by position, using 1 as
		 * the user and 3 as the album.
		 */
		private String[] mImgClickParams;
		
		/**
		 * The one open option or alert dialog; each builder dismisses the previous one before
		 * showing its own, so only one is on screen at a time.
		 */
		private AlertDialog mAlertDialog = null;
		UserContentObserver mContentObserver = null;
		
		/**
		 * First visible list position of each tab, saved by beforeTabChanged and restored in
		 * onTabChanged; its size of four matches the four tabs added in initTabHost.
		 */
		private int[] tabIndexArray = new int[4];
		/**@type boolean **/
		private boolean mHasNew = false;
		/**@type boolean **/
		private boolean isRefresh = false;
		/**@type ArrayList<NewsInfo> **/
		private ArrayList<NewsInfo> newslist = new ArrayList<NewsInfo>();
		/**
		 * Per-tab flag that GetDataTask.onPostExecute sets when a load for the current tab
		 * succeeds; onCreate resets every entry to false.
		 */
		private boolean []mPageRefreshed = new boolean[4];
		/**@type GetAlbumTask **/
		private GetAlbumTask getAlbumTask = null;
		
		/**@type NewsInfo **/
		private NewsInfo mActiveNewsInfo = null;
		/** the item that addComment opened the input screen for */
		private NewsInfo mCommentItem = null;

		/**@type NewsModel **/
		private NewsModel newsModel = NewsModel.getInstance();
		
		private static final String TAG="NewsActivity"; 
		
		// Single
		/** 单件模式get接口
		 * @return NewsActivity 单例
		 */
		public static NewsActivity getInstance()
			{
				// Creates the object on the first call and returns the same one afterwards; the
				// static field is assigned only here.
				if( null == instance )
					instance = new NewsActivity();

				return instance;
			}

		/**@type NewsActivity **/
		private static NewsActivity instance = null;
		
		/**
		 * onCreate部分业务逻辑
		 */
		@Override
		public void onCreate( Bundle savedInstanceState )
			{
				super.onCreate(savedInstanceState);

				setContentView(R.layout.news_activity);
				// Loads the user data before any view is built, since later steps such as
				// showHomeMe read the user's UID.
				User.getInstance().loadDataIfEmpty(getApplicationContext());

				initTitle();

				proBar = (ProgressBar) findViewById(R.id.news_loading_bar);
				waitLayout = (LinearLayout)findViewById(R.id.news_wait_layout);
				tvEmpty = (TextView) findViewById(R.id.news_empty_textview);

				// The tab host and the list must exist before getNewsData below, because it reads
				// the current tab and changes the list's visibility.
				initTabHost();
				initListView();

				// When the engine reports news already loaded, the cached model list is shown at
				// once instead of waiting for the network.
				if( UpdateEngine.getInstance().isNewsLoaded() )
					getNewsData();

				// Checks tab 0's cached list (flag "all", no type), which is the current tab at
				// creation; when it is empty, the downloading message and spinner replace the
				// list.
				ArrayList<NewsInfo> list = newsModel.getNewsList(getCurFlag(0), "");
				if(list == null||list.size()==0)
				{
					lvHome.setVisibility(View.GONE);
					waitLayout.setVisibility(View.VISIBLE);
					tvEmpty.setText(R.string.downloading);
					proBar.setVisibility(View.VISIBLE);
				}
				
				for(int i=0; i<mPageRefreshed.length; i++)
				{
					mPageRefreshed[i] = false;
				}
				
				mHasNew = NewsModel.getHasNew();
				// A fresh load starts when the model flags new items or nothing is cached yet;
				// otherwise the cached rows stay as they are.
				if(mHasNew||list == null||list.size()==0)
					refresh();

				AutoFocused();
			}
		
		/**
		 * 自动获取焦点
		 */
		@Override
		public void AutoFocused()
		{
			// Focuses the list only when it has rows, and otherwise the tab host, so the D-pad
			// always has a focused target.
			if( null != lvHome && lvHome.getCount() > 0 )
			{
				lvHome.requestFocus();
			}
			else
				tabHost.requestFocus();
		}
		
		/**
		 * 初始化title
		 */
		private void initTitle(){
			// The refresh button and rightProBar share the title slot: refreshHeaderView and
			// refreshDoneHeader show one and hide the other.
			btnRight = (Button) findViewById(R.id.news_refresh_button);
			btnRight.setOnClickListener(this);
			
			rightProBar = (ProgressBar) findViewById(R.id.news_refresh_progressbar);
		}
		
		/**
		 * 初始化listview
		 */
		private void initListView(){
			lvHome = (ListView) findViewById(R.id.news_lvhome);

			// The adapter holds the same newslist object that getNewsData clears and refills in
			// place, so the field must never be reassigned to a new list.
			mAdapter = new NewsItemAdapter(this, newslist);
			// The "view more" footer re-copies the model list through getNewsData, which calls
			// refreshMore when fewer rows are cached than the tab's total.
			mAdapter.setOnViewMoreClickListener(new NewsItemAdapter.OnViewMoreClickListener() {
				@Override
				public void onViewMoreClick() {
					getNewsData();
				}
			});
			lvHome.setAdapter(mAdapter);
			lvHome.setOnItemLongClickListener(this);
			lvHome.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					onListItemClick( view, position, id );
				}
			});
			// onNothingSelected passes a null view, so onListItemSelected removes the old
			// highlight and the adapter's sub-selection, then returns early.
			lvHome.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					onListItemSelected(view, position, id);
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					onListItemSelected(null, 0, 0);
				}
			});
			// Up and down keys inside a row can move the sub-selection among its reposts, votes or
			// photos before the ListView moves to another row; see onListKeyDown.
			lvHome.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View view, int keyCode, KeyEvent event) {
					return onListKeyDown(view, keyCode, event);
				}
			});
			
			lvHome.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Tells the adapter whether the list holds focus, so it can show or hide its
					// sub-selection.
					if(mAdapter != null)
					{
						mAdapter.onListFocused(hasFocus);
					}
				}
			});
		}
		
		/**
		 * 初始化tab
		 */
		private void initTabHost(){
			// The tabs are added in the order 0 all, 1 repost, 2 record, 3 star. These indexes
			// must match the switches in getCurFlag, getCurType, getCurTotalNum and
			// getCurEmptyResId.
			findViewById(R.id.news_activity_tab_layout).setVisibility(View.VISIBLE);
			tabHost = (KXBottomTabHost)findViewById(R.id.news_tabhost);
			tabHost.setFocusable(true);
			tabHost.setOutofSide(false,true);
			tabHost.setOnTabChangeListener(this);
			
			KXBottomTabButton btnAll = new KXBottomTabButton(this);
			btnAll.setText(R.string.news_all);
			tabHost.addTab(btnAll);
			
			KXBottomTabButton btnRepost = new KXBottomTabButton(this);
			btnRepost.setText(R.string.news_applist_repost);
			tabHost.addTab(btnRepost);
			
			KXBottomTabButton btnRecord = new KXBottomTabButton(this);
			btnRecord.setText(R.string.news_applist_record);
			tabHost.addTab(btnRecord);
			
			KXBottomTabButton btnStar = new KXBottomTabButton(this);
			btnStar.setText(R.string.news_star);
			Bitmap starBmp = BitmapFactory.decodeResource(getResources(), R.drawable.star);
			btnStar.setLeftIcon(starBmp);
			tabHost.addTab(btnStar);
			
			tabHost.setCurrentTab(0);
		}
		
		/**
		 * 刷新中显示正在刷新
		 */
		private void refreshHeaderView() {
			// Shown while a load runs; GetDataTask.onPostExecute and onTabChanged restore the
			// button through refreshDoneHeader.
			rightProBar.setVisibility(View.VISIBLE);
			btnRight.setVisibility(View.GONE);
		}
		/**
		 * 刷新完成显示刷新按钮
		 */
		private void refreshDoneHeader() {
			rightProBar.setVisibility(View.GONE);
			btnRight.setVisibility(View.VISIBLE);
		}
		/**
		 * footer刷新完成
		 */
		private void refreshDoneFooter(){
			// Hides the adapter's "loading more" footer once a page has arrived or its load was
			// cancelled.
			mAdapter.showRefreshingMore(false);
		}
		
		/**
		 * 按钮点击监听
		 */
		@Override
		public void onClick( View v ) {
			if (v.equals(btnRight)) {
				// isRefresh makes the next getNewsData scroll back to the first row, and
				// getNewsData clears it again.
				isRefresh = true;
				refresh();
			}
		}
	
		/**
		 * 验证网络， 刷新数据
		 */
		private void refresh(){
			// Loads only when the network check passes. The running load is cancelled first so
			// that refreshData is not blocked by it, then the first 20 items are requested again.
			if (HttpUtil.checkNetworkAndHint(getApplicationContext()) >= 0) {
				cancelTask();
				AutoFocused();
				refreshHeaderView();
				refreshData(0, 20);
			}
		}
		/**
		 * 停止任务
		 */
		private void cancelTask(){
			// Cancels both the AsyncTask and the engine request, and clears the field so that
			// refreshData sees no pending task. A task that has already finished or been cancelled
			// is left as it is.
			if( getDataTask != null )
			{
				if( getDataTask.isCancelled() == false &&
					getDataTask.getStatus() != AsyncTask.Status.FINISHED)
				{
					getDataTask.cancel(true);
					
					NewsEngine.getInstance().cancel();
					
					getDataTask = null;
				}
			}
		}
		/**
		 * 获取数据
		 */
		private void refreshMore(){
			// Uses checkNetworkAvailable with a threshold of 1, without a hint, because it runs
			// automatically from getNewsData rather than from a user action.
			if( HttpUtil.checkNetworkAvailable(getApplicationContext()) >= 1 )
			{
				boolean task_done = true;
				if( getDataTask != null )
				{
					if( getDataTask.isCancelled() == false &&
						getDataTask.getStatus() != AsyncTask.Status.FINISHED)
					{
						task_done = false;
					}
				}
				if( task_done )
				{
					int tabIndex = tabHost.getCurrentTab();
					String flag = getCurFlag(tabIndex);
						
					String type = getCurType(tabIndex);
					int total = getCurTotalNum(tabIndex);
					// This local list is the model's list for the current tab, not the newslist
					// field. Its size is the next start offset.
					ArrayList<NewsInfo> newslist = newsModel.getNewsList(flag, type);
					int start = 0;
					if( newslist != null )
					{
						start = newslist.size();
					}
					// Fetches the next 20 only while rows are still missing. For example, 20
					// cached of a total of 57 gives refreshData(20, 20); with a total of 0, or 57
					// of 57 cached, nothing loads.
					if( total > 0 && start < total )
					{
						refreshData(start, 20);
					}
				}
			}
		}
		
		/**
		 * 进入我的首页
		 */
		private void showHomeMe(){
			// Broadcasts the selector action with which_select 3, then opens the current user's
			// HomeActivity in MainActivity's middle slot.
			Intent intentBroad = new Intent();
	        intentBroad.putExtra("which_select", 3);  
	        intentBroad.setAction("com.alvoria.activity.desktop.selector");  
	        sendBroadcast(intentBroad);
		    Intent intent = new Intent( this, HomeActivity.class);
		    Bundle bundle = new Bundle();
		    bundle.putString("fuid", User.getInstance().getUID());
		    intent.putExtras(bundle);
		    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		    MainActivity.getInstance().addActivity( intent, HomeActivity.class, "HomeActivity", ActivityLocation.Middle );
		}
		
		@Override
		protected void onStart()
			{
				super.onStart();

				Log.v(TAG, "onStart");
			}
		
		@Override
		protected void onPause()
			{
				super.onPause();
			}

		@Override
		protected void onResume()
			{
				super.onResume();

				Log.v(TAG, "onResume");
			}
	
		@Override
		protected void onStop(){
			super.onStop();
			Log.v(TAG, "onStop");
		}
		
		// To create option menu
		@Override
		public boolean onCreateOptionsMenu( Menu menu )
			{
				super.onCreateOptionsMenu(menu);
				menu.add( 0, MENU_REFRESH_ID, 0, R.string.menu_refresh ).setIcon(R.drawable.menu_refresh);
				menu.add( 0, MENU_TOP_ID, 0, R.string.menu_to_top ).setIcon(R.drawable.menu_to_top);
				menu.add( 0, MENU_HOME_ME_ID, 0, R.string.menu_home_me ).setIcon(R.drawable.menu_home_me);
				return true;
			}

		// To process the option menu
		@Override
		public boolean onOptionsItemSelected( MenuItem item )
			{
				boolean ret = false;
				switch( item.getItemId() )
					{
						case MENU_REFRESH_ID:
							refresh();
							ret = true;
							break;

						case MENU_TOP_ID:
							// Scrolls to the first row without reloading.
							lvHome.setSelection(0);
							ret = true;
							break;

						case MENU_HOME_ME_ID:
							showHomeMe();
							ret = true;
							break;

						default:
							ret = super.onOptionsItemSelected( item );
					}
				return ret;
			}

		// 完成资源的最后清理工作
		@Override
		protected void onDestroy()
			{
				// Dismisses the dialog first, then cancels the pending load. A task cancelled with
				// cancel(true) gets onCancelled instead of onPostExecute, so it cannot touch the
				// views released below.
				if( mAlertDialog != null )
					{
						if( mAlertDialog.isShowing() )
							mAlertDialog.dismiss();
						mAlertDialog = null;
					}

				cancelTask();
				newslist.clear();

				if( lvHome != null )
					{
						// Detaches the adapter before clearing it, so the ListView holds no
						// reference to its data.
						lvHome.setAdapter( null );
						lvHome = null;
					}

				if( mAdapter != null )
					{
						mAdapter.clear();
						mAdapter = null;
					}

				super.onDestroy();
			}
		
		/**
		 * 获取数据并刷新listview
		 */
		private void getNewsData(){
			// Rebuilds newslist from the model's list for the current tab. An empty result shows
			// the wait layout with the tab's empty text and no spinner; otherwise it shows the
			// rows and notifies the adapter.
			newslist.clear();
			
			int tabIndex = tabHost.getCurrentTab();
			String flag = getCurFlag(tabIndex);
			String type = getCurType(tabIndex);
			int total = getCurTotalNum(tabIndex);
			ArrayList<NewsInfo> templist = newsModel.getNewsList(flag, type);
	
			if(templist == null||templist.size()==0)
			{
				lvHome.setVisibility(View.GONE);
				waitLayout.setVisibility(View.VISIBLE);
				proBar.setVisibility(View.GONE);
				tvEmpty.setText(getCurEmptyResId(tabIndex));
			}else
			{
				lvHome.setVisibility(View.VISIBLE);
				waitLayout.setVisibility(View.GONE);
				
				int size = templist.size();
				try{
					newslist.addAll(templist);

					// When fewer rows are cached than the tab's total and the model's refresh
					// count is not zero, the next page is requested at once through refreshMore.
					if( (size < total) && (newsModel.getRefreshNum() != 0) )
					{
						refreshMore();
					}

				}catch( Exception ex )
					{
					Log.e(TAG, "getNewsData", ex);
					}
				if( null != mAdapter )
					{
					mAdapter.notifyDataSetChanged();
					}
			}
			// Scrolls to the top only once after a refresh started from the refresh button, then
			// clears the flag.
			if( isRefresh ){
				lvHome.setSelection(0);
				isRefresh = false;
			}
		}
		
		/**
		 * 获取数据
		 * @param iStart int 起始位置
		 * @param iNum   int 个数
		 */
		private void refreshData( int iStart, int iNum )
			{
				// Does nothing while an earlier GetDataTask is still pending and not cancelled. A
				// cancelled task does not block a new one.
				boolean task_done = true;
				if( getDataTask != null )
					{
						if( getDataTask.isCancelled() == false && getDataTask.getStatus() != AsyncTask.Status.FINISHED )
							{
								task_done = false;
							}
					}

				if( task_done )
					{
						// Parameters are 0 start, 1 count, 2 flag, 3 cursor, 4 type and 5, which
						// is left null. For example, tab 2 with 20 rows cached gives {"20", "20",
						// "all", ctime of the last row, "1018", null}.
						String[] params = new String[6];
						
						params[0] = Integer.toString(iStart);
						params[1] = Integer.toString(iNum);
						
						int index = tabHost.getCurrentTab();
						String flag = getCurFlag(index);
							
						String type = getCurType(index);
						
						params[2] = flag;
						ArrayList<NewsInfo> newslist = newsModel.getNewsList(flag, type);
						
						// The tab's type filter is sent for every page; the cursor only for later
						// pages (start > 0).
						params[4] = TextUtils.isEmpty(type) ? null : type;
						// Later pages also send the ctime of the last cached row as a cursor. For
						// tabs 1 and 2 the switch writes the type code explicitly; tabs 0 and 3
						// keep the value set above, which is null because their type is "".
						if(iStart > 0)
						{
							switch(index)
							{
								case 1:
									params[4] = "1088"; //转帖
									break;
								case 2:
									params[4] = "1018"; //记录
									break;
								case 3:
									break;
								default:
									break;
							}
							// The cursor stays null when the model list is empty or its last item
							// is null.
							String before = null;
							if( newslist != null && newslist.size() > 0 )
							{
								NewsInfo item = newslist.get(newslist.size()-1);
								if( item != null )
								{
									before = item.mCtime;
								}
							}
							params[3] = before;
						}
						
						getDataTask = new GetDataTask();
						getDataTask.execute(params);
					}
			}

		/*
		 * onActivityResult的实现 (non-Javadoc)
		 */
		@Override
		public void onActivityResult( int requestCode, int resultCode, Intent data )
			{
				// Only RESULT_OK results are used. Request 0 stores the returned content as the
				// status, request 10 copies the returned counts, and COMMENT_MODE counts the new
				// comment.
				if (resultCode == RESULT_OK)
					{
					
						if( requestCode == 0 )
							{
								String strContent = data.getStringExtra("content");
								newsModel.setStatus(strContent);
							}
						else if( requestCode == 10 )
							{
								// Copies the comment and up counts returned by the detail screen
								// onto the adapter's current item. Each count keeps its old value
								// when its extra is missing.
								NewsInfo newsItem = mAdapter.getCurrentNewsInfo();
								
								if( newsItem != null )
									{
										String cnum = data.getStringExtra("cnum");
										String upnum = data.getStringExtra("upnum");
										if( cnum != null )
											{
												newsItem.mCnum = cnum;
											}
										if( upnum != null )
											{
												newsItem.mUpnum = upnum;
											}
										mAdapter.updateCurrentItem(newsItem);
									}
							}
						else if( requestCode == InputActivity.COMMENT_MODE )
							{
								// mCommentItem was stored by addComment; its comment count goes up
								// by one, for example "4" becomes "5", and the row is redrawn.
								NewsInfo newsItem = mCommentItem;
								if( newsItem != null )
									{
										int cnum = Integer.parseInt(newsItem.mCnum);
										newsItem.mCnum = String.valueOf(cnum + 1);
										mAdapter.updateCurrentItem(newsItem);
										Toast.makeText(this, R.string.input_comment_suc, Toast.LENGTH_SHORT).show();
								}
							}
					}
			}

		/**
		 * 查看评论
		 * @param newsItem NewsInfo
		 */
		protected void viewComment( NewsInfo newsItem )
			{
				try
					{
						// Opens the comment screen in mode 1 with the row's id, type, author,
						// texts, time and comment flag, placed in MainActivity's right slot. Any
						// exception is only logged.
						Intent intent = new Intent(this, ObjCommentActivity.class);
						Bundle bundle = new Bundle();
						bundle.putInt("mode", 1);
						bundle.putString("id", newsItem.mNewsId);
						bundle.putString("type", newsItem.mNtype);
						bundle.putString("fuid", newsItem.mFuid);
						bundle.putString("fname", newsItem.mFname);
						bundle.putString("title", newsItem.mTitle);
						bundle.putString("intro", newsItem.mIntro);
						bundle.putString("stime", newsItem.mStime);
						bundle.putString("commentflag", newsItem.mCommentFlag); //判断是否有评论权

						intent.putExtras(bundle);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

						MainActivity.getInstance().addActivity(intent, ObjCommentActivity.class,
								"ObjCommentActivity", ActivityLocation.Right);
					}
				catch( Exception ex )
					{
						Log.e(TAG, "CommentOnClickListener", ex);
					}
			}

		/*
		 * 长按的弹出菜单响应 (non-Javadoc)
		 */
		@Override
		public boolean onItemLongClick( AdapterView<?> parent, View view, int position, long id )
			{
				try
					{
						
						// The first call vibrates for 1000 ms. The pattern call then waits 100 ms,
						// vibrates 300 ms, pauses 150 ms and vibrates 400 ms once, since repeat is
						// -1.
						Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
						vibrator.vibrate(1000);
						vibrator.vibrate(new long[] {100, 300, 150, 400}, -1);

						if( newslist == null )
							return false;

						// The row id is used as the index into newslist. A row with an empty fuid,
						// such as the appended marker row, gets no menu and returns false.
						NewsInfo newsItem = newslist.get((int)id);
						String fuid = newsItem.mFuid;
						if( TextUtils.isEmpty(fuid) )
							return false;
						// The row is stored before the dialog opens, because the dialog handlers,
						// goToHome and PostUpTask read mActiveNewsInfo later rather than their own
						// argument.
						mActiveNewsInfo = newsItem;

						// Picks the option dialog by type code: "1088", "3", "1018", "2" and "1"
						// each have a builder, and every other type gets the home-only dialog.
						if( "1088".equals(newsItem.mNtype) )
							{
								onRepostLongClicked(newsItem);
							}
						else if( "3".equals(newsItem.mNtype) )
							{
								onStateLongClicked(newsItem);			
							}
						else if( "1018".equals(newsItem.mNtype) )
							{
								onRecordLongClicked(newsItem);	
							}
						else if( "2".equals(newsItem.mNtype) )
							{
								onDiaryLongClicked(newsItem);
							}
						else if( "1".equals(newsItem.mNtype) )
							{
								onImageLongClicked(newsItem);
							}
						else
							{
								onOtherLongClicked(newsItem);
							}
					}
				catch( Exception ex )
					{
						Log.e(TAG, "onListItemClick", ex);
					}

				// The long press is consumed even when the code above threw and logged an
				// exception.
				return true;
			}

		/**
		 * 转帖新鲜事弹窗
		 * @param newsItem NewsInfo
		 */
		private void onRepostLongClicked( final NewsInfo newsItem )
			{
				if( newsItem != null )
					{
						// Option 0 opens the author's home page; any other choice opens the repost
						// list of the active row's author in the right slot.
						String[] list = { newsItem.mFname + "的首页", "查看转帖" };

						// Every option builder first dismisses and drops the previous dialog, so
						// mAlertDialog always refers to the one on screen.
						if( mAlertDialog != null )
							{
								if( mAlertDialog.isShowing() )
									mAlertDialog.dismiss();
								mAlertDialog = null;
							}

						mAlertDialog = new AlertDialog.Builder(this).setTitle(R.string.home_option_title)
								.setItems(list, new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick( DialogInterface dialog, int which )
									{
										if( which == 0 ) //Home
											goToHome();
										else
											{ // Repost
												Intent intentRepost = new Intent(NewsActivity.this, RepostListHomeActivity.class);
												Bundle bundle = new Bundle();
												bundle.putString("fuid", mActiveNewsInfo.mFuid);
												bundle.putString("fname", mActiveNewsInfo.mFname);
												intentRepost.putExtras(bundle);
												
												intentRepost.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

												MainActivity.getInstance().addActivity(intentRepost, RepostListHomeActivity.class, "RepostListHomeActivity", ActivityLocation.Right);	
											}
									}
								}).setNegativeButton(R.string.cancel, null).show();
					}
			}

		/**
		 * 状态点击弹窗
		 * @param newsItem NewsInfo
		 */
		private void onStateLongClicked( final NewsInfo newsItem )
			{
				if( newsItem != null )
					{
						// Options 0 home, 1 view comments, 2 add comment, 3 up.
						String[] list = { newsItem.mFname + "的首页", "查看评论", "添加评论", "赞"};
						if( mAlertDialog != null )
							{
								if( mAlertDialog.isShowing() )
									mAlertDialog.dismiss();
								mAlertDialog = null;
							}

						mAlertDialog = new AlertDialog.Builder(this).setTitle(R.string.home_option_title)
								.setItems(list, new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick( DialogInterface dialog, int which )
										{
											if( which == 0 ) //Home
												goToHome();
											else if (which == 1)
												viewComment(mActiveNewsInfo);
											else if (which == 2)
												addComment(mActiveNewsInfo);
											else
											{
												// An item already marked as up only gets a toast and
												// sends no request.
												if ( mActiveNewsInfo.mHasUp )
													Toast.makeText(NewsActivity.this, R.string.has_uped, Toast.LENGTH_SHORT).show();
												else 
												{
													// A finished or cancelled upTask is dropped and
													// replaced; a pending one makes this choice do
													// nothing.
													boolean task_done = true;
													if( upTask != null )
													{
														if( upTask.getStatus() == AsyncTask.Status.FINISHED ||
																upTask.isCancelled() == true )
														{
															upTask = null;
														}
														else 
														{
															task_done = false;
														}
													}
													
													if( task_done )
													{
														upTask = new PostUpTask();
														upTask.execute();
													}
												}
												
											}
										}
								}).setNegativeButton(R.string.cancel, null).show();
					}
			}
		
		/**
		 * 记录长安弹窗
		 * @param newsItem NewsInfo
		 */
		private void onRecordLongClicked( final NewsInfo newsItem )
			{
				if( newsItem != null )
					{
						// Five options when the row has exactly two record images (small, large),
						// otherwise four without the photo entry.
						String[] list = null;
						if( newsItem.mRecordImages != null && newsItem.mRecordImages.length == 2 )
							{
								list = new String[5];
								list[0] = newsItem.mFname + "的首页";
								list[1] = "查看记录照片";
								list[2] = "查看评论";
								list[3] = "转发该记录";
								list[4] = "添加评论";
							}
						else
							{
								list = new String[4];
								list[0] = newsItem.mFname + "的首页";
								list[1] = "查看评论";
								list[2] = "转发该记录";
								list[3] = "添加评论";
							}

						if( mAlertDialog != null )
							{
								if( mAlertDialog.isShowing() )
									mAlertDialog.dismiss();
								mAlertDialog = null;
							}

						mAlertDialog = new AlertDialog.Builder(this).setTitle(R.string.home_option_title)
								.setItems(list, new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick( DialogInterface dialog, int which )
										{
											if( which == 0 ) //Home
												goToHome();
											else
												{
													// With the photo entry present, the index is shifted
													// down by one so both layouts share one mapping. For
													// example, picking 2 ("view comments") in the
													// five-entry list becomes 1, and picking 1 in the
													// four-entry list is already 1.
													if( mActiveNewsInfo.mRecordImages != null
															&& mActiveNewsInfo.mRecordImages.length == 2 )
														which--;

													if( which == 0 )
														{
															// Element 0 is passed as the small image and element
															// 1 as the large one to the single-photo preview.
															String[] recordImages = mActiveNewsInfo.mRecordImages.clone();

															Intent intent = new Intent(
																	NewsActivity.this,
																	PreviewUploadPhotoActivity.class);
															intent.putExtra("small", recordImages[0]);
															intent.putExtra("large", recordImages[1]);
															intent.setAction("com.alvoria.VIEW_SINGLE_PHOTO");
															startActivity(intent);
														}
													else if( which == 1 )
														{
															viewComment(mActiveNewsInfo);
														}
													else if( which == 2 )
														{
															mAdapter.forwardWeibo(mActiveNewsInfo);
														}
													else
														{
															addComment(mActiveNewsInfo);
														}
												}
										}
								}).setNegativeButton(R.string.cancel, null).show();
					}
			}
		
		/**
		 * 日志长按弹窗
		 * @param newsItem NewsInfo
		 */
		private void onDiaryLongClicked( final NewsInfo newsItem )
			{
				if( newsItem != null )
					{
						// Options 0 home, 1 view diary, 2 view comments, 3 add comment, 4 up.
						String[] list = { newsItem.mFname + "的首页", "查看日记", "查看评论", "添加评论", "赞"};
						if( mAlertDialog != null )
							{
								if( mAlertDialog.isShowing() )
									mAlertDialog.dismiss();
								mAlertDialog = null;
							}

						mAlertDialog = new AlertDialog.Builder(this).setTitle(R.string.home_option_title)
								.setItems(list, new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick( DialogInterface dialog, int which )
										{
											if( which == 0 ) //Home
												goToHome();
											else if( which == 1 )
												{
													String privacy = mActiveNewsInfo.mPrivacy;
													// Privacy "2" shows the diary_psw_alert toast
													// instead of opening the diary.
													if( "2".equals(privacy) )
														Toast.makeText(NewsActivity.this, R.string.diary_psw_alert, Toast.LENGTH_SHORT).show();
													else
														{
															// The row is stored in the model as the active item
															// before the detail screen opens; the id sent here
															// comes from mNewsDiaryId.
															NewsModel.getInstance().setActiveItem(mActiveNewsInfo);

															Intent intent = new Intent(NewsActivity.this, NewsDiaryDetailActivity.class);
															Bundle bundle = new Bundle();
															bundle.putString("fuid", mActiveNewsInfo.mFuid);
															bundle.putString("fname", mActiveNewsInfo.mFname);
															bundle.putString("id", String.valueOf(mActiveNewsInfo.mNewsDiaryId));
															bundle.putString("time", mActiveNewsInfo.mStime);
															bundle.putString("ismyfriend", "1");
															intent.putExtras(bundle);
															intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
															MainActivity.getInstance().addActivity(intent, NewsDiaryDetailActivity.class, "NewsDiaryDetailActivity", ActivityLocation.Right);	
														}
												}
											else if( which == 2 )
												viewComment(mActiveNewsInfo);
											else if( which == 3 )
												addComment(mActiveNewsInfo);
											else if( which == 4 )
												{
													// Same up logic as the status dialog: a toast if
													// already up, otherwise a new PostUpTask only when
													// none is pending.
													if( mActiveNewsInfo.mHasUp )
														Toast.makeText(NewsActivity.this, R.string.has_uped, Toast.LENGTH_SHORT).show();
													else
														{
															boolean task_done = true;
															if( upTask != null )
																{
																	if( upTask.getStatus() == AsyncTask.Status.FINISHED
																			|| upTask.isCancelled() == true )
																		{
																			upTask = null;
																		}
																	else
																		{
																			task_done = false;
																		}
																}

															if( task_done )
																{
																	upTask = new PostUpTask();
																	upTask.execute();
																}
														}
												}
										}
								}).setNegativeButton(R.string.cancel, null).show();
					}
			}
		
		/**
		 * 照片点击弹窗
		 * @param newsItem NewsInfo
		 */
		private void onImageLongClicked( final NewsInfo newsItem )
			{
				if( newsItem != null )
					{
						// The photo option uses the first entry of mPhotoList and saves its values
						// in mImgClickParams for GetAlbumTask.
						String[] list = { newsItem.mFname + "的首页", "查看照片"};
						if( mAlertDialog != null )
							{
								if( mAlertDialog.isShowing() )
									mAlertDialog.dismiss();
								mAlertDialog = null;
							}

						mAlertDialog = new AlertDialog.Builder(this).setTitle(R.string.home_option_title)
								.setItems(list, new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick( DialogInterface dialog, int which )
										{
											if( which == 0 ) //Home
												goToHome();
											else
												{
													PhotoItem one = mActiveNewsInfo.mPhotoList.get(0);
													String strIndex = one.index;
													String fuid = one.fuid;
													String albumTitle = one.albumTitle;
													String albumId = one.albumId;
													String privacy = one.privacy;
													mImgClickParams = new String[] {strIndex, fuid, albumTitle, albumId, privacy};
													// Privacy "2" asks for the album password first; any
													// other value opens the viewer directly.
													if( "2".equals(privacy) )
														showInputPwd(strIndex, fuid, albumTitle, albumId);
													else
														showViewPhotoActivity(strIndex, fuid, albumTitle, albumId);
												}
										}
								}).setNegativeButton(R.string.cancel, null).show();
					}
			}
		
		/**
		 * 其他类型点击事件响应弹窗
		 * @param newsItem NewsInfo
		 */
		private void onOtherLongClicked( final NewsInfo newsItem )
			{
				if( newsItem != null )
					{
						// Only one option, so any click goes to the author's home page.
						String[] list = { newsItem.mFname + "的首页"};
						if( mAlertDialog != null )
							{
								if( mAlertDialog.isShowing() )
									mAlertDialog.dismiss();
								mAlertDialog = null;
							}

						mAlertDialog = new AlertDialog.Builder(this).setTitle(R.string.home_option_title)
								.setItems(list, new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick( DialogInterface dialog, int which )
										{
											goToHome();
										}
								}).setNegativeButton(R.string.cancel, null).show();
					}
			}

		/**
		 * 输入密码弹窗
		 * @param strIndex
		 * @param fuid
		 * @param title
		 * @param albumId
		 */
		private void showInputPwd( String strIndex, final String fuid, final String title, final String albumId )
			{
				// The EditText is kept in a field because getAlbumList reads the typed password
				// after OK is pressed.
				mEditVerify = new EditText(this);
				mEditVerify.setLayoutParams(new TableLayout.LayoutParams(ListView.LayoutParams.WRAP_CONTENT,
						ListView.LayoutParams.WRAP_CONTENT));
	
				if( mAlertDialog != null )
					{
						if( mAlertDialog.isShowing() )
							mAlertDialog.dismiss();
						mAlertDialog = null;
					}
	
				mAlertDialog = new AlertDialog.Builder(this).setMessage(R.string.albumview_pwd).setTitle(R.string.app_name_titlebar)
						.setView(mEditVerify).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick( DialogInterface dialog, int which )
							{
								getAlbumList();
							}
						}).setNegativeButton(R.string.cancel, null).show();
			}

		// 获取照片数据列表
		private void getAlbumList()
			{
				// Stops when the network check fails or another album task is still pending; a
				// finished or cancelled task is dropped first.
				if( HttpUtil.checkNetworkAndHint(getApplicationContext()) < 0 )
					return;
	
				boolean task_done = true;
				if( getAlbumTask != null )
					{
						if( getAlbumTask.getStatus() == AsyncTask.Status.FINISHED || getAlbumTask.isCancelled() == true )
							{
								getAlbumTask = null;
							}
						else
							{
								task_done = false;
							}
					}
	
				if( false == task_done )
					{
						return;
					}
	
				if( mAlertDialog != null )
					{
						if( mAlertDialog.isShowing() )
							mAlertDialog.dismiss();
						mAlertDialog = null;
					}
	
				// An empty (trimmed) password shows the password alert again instead of starting a
				// task.
				String password = mEditVerify.getText().toString().trim();
	
				if( TextUtils.isEmpty(password) )
					mAlertDialog = DialogUtil.showKXAlertDialog(this, R.string.albumview_pwd, null);
				else
					{
						getAlbumTask = new GetAlbumTask();
						getAlbumTask.execute(password);
	
						// The cancelable progress dialog stops both the engine request and the
						// task when the user backs out.
						mProgressDialog = ProgressDialog.show(this, "", getApplicationContext().getResources().getText(
								R.string.albumview_pwd_verify), true, true, // when
																			// cancel
																			// the
																			// submiting
								new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel( DialogInterface iDlg )
										{
											AlbumPhotoEngine.getInstance().cancel();
											getAlbumTask.cancel(true);
										}
								});
					}
			}

		/**
		 * 查看照片页面
		 */
		private void showViewPhotoActivity( String strIndex, String fuid, String title, String albumId )
			{
				// Opens the photo viewer on its own activity stack with initiator 3.
				Intent intent = new Intent(this, ViewPhotoActivity.class);
				Bundle bl = new Bundle();
				// The viewer opens at the photo's place in its album (strIndex), or at photo 0.
				bl.putInt("imgIndex", TextUtils.isEmpty(strIndex) ? 0 : Integer.parseInt(strIndex));
				bl.putString("fuid", fuid);
				bl.putString("title", title);
				bl.putString("albumId", albumId);
				bl.putInt("initiator", 3);
				intent.putExtras(bl);
				startActivity(intent);
			}

	
		/**
		 * 进入home首页
		 */
		public void goToHome(){
			// Uses mActiveNewsInfo, so a long-press handler must have set it first. The screen is
			// added in the right slot under the tag "FriendHomeActivity".
			Intent intent = new Intent(this, HomeActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("fuid",mActiveNewsInfo.mFuid);
			intent.putExtras(bundle);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			MainActivity.getInstance().addActivity(intent, HomeActivity.class, "FriendHomeActivity", ActivityLocation.Right);
		}
	
		/**
		 * 跳转到添加评论页面
		 * @param newsItem NewsInfo
		 */
		public void addComment( NewsInfo newsItem )
			{
				try
					{
						// The item is remembered so that onActivityResult can raise its comment
						// count. The request code is InputActivity.COMMENT_MODE, the same value as
						// the mode sent.
						mCommentItem = newsItem;
						Intent intent = new Intent(this, InputActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("id", newsItem.mNewsId);
						bundle.putString("title", newsItem.mTitle);
						bundle.putString("type", newsItem.mNtype);
						bundle.putString("ouid", newsItem.mFuid);
						bundle.putInt("mode", InputActivity.COMMENT_MODE);
						bundle.putString("fname", newsItem.mFname);
						bundle.putString("logo", newsItem.mFlogo);
						bundle.putString("intro", newsItem.mIntro);
						bundle.putString("time", newsItem.mStime);
						intent.putExtras(bundle);

						startActivityForResult(intent, InputActivity.COMMENT_MODE);
					}
				catch( Exception ex )
					{
						Log.e(TAG, "CommentOnClickListener", ex);
					}
			}

		/**
		 * list键盘事件响应
		 * @param view 
		 * @param keyCode
		 * @param event
		 * @return boolean
		 */
		private boolean onListKeyDown( View view, int keyCode, KeyEvent event )
			{
				// Handles only key-down on up or down, and only when the adapter has a
				// sub-selection length above zero on a selected row.
				boolean bHandled = false;

				if( event.getAction() != KeyEvent.ACTION_DOWN )
					return bHandled;

				if( keyCode != KeyEvent.KEYCODE_DPAD_DOWN && keyCode != KeyEvent.KEYCODE_DPAD_UP )
					return bHandled;

				if( newslist == null || mAdapter == null || mAdapter.getNSelectedLen() <= 0 )
					return bHandled;

				View vsel = lvHome.getSelectedView();
				int position = lvHome.getSelectedItemPosition();
				if( vsel == null || position < 0 )
					return bHandled;
				NewsInfo newsItem = newslist.get(position);
				String nType = newsItem.mNtype;
				int nSelected = mAdapter.getNSelected();
				// Moves the sub-selection within 0 to length-1. At either edge the key is left
				// unhandled so the ListView moves to the next row; for example, with length 3 and
				// index 2, down returns false.
				if( keyCode == KeyEvent.KEYCODE_DPAD_DOWN )
					{
						if( nSelected < mAdapter.getNSelectedLen() - 1 )
							nSelected++;
						else
							return bHandled;
					}
				else
					{
						if( nSelected > 0 )
							nSelected--;
						else
							return bHandled;
					}

				// Types "1088" and "1016" move the repost or vote highlight, and type "1" moves
				// the photo highlight; other types leave the key to the ListView.
				if( "1088".equals(nType) || "1016".equals(nType) )
					{
						mAdapter.setNSelectedRep(vsel, nSelected);
						bHandled = true;
					}
				else if( "1".equals(nType) )
					{
						mAdapter.setNSelectedPic(vsel, nSelected);
						bHandled = true;
					}
				return bHandled;
			}

		/**
		 * list被选择事件响应
		 * @param view
		 * @param position
		 * @param id
		 */
		private void onListItemSelected( View v, int position, long id ) {
			try {
				if( newslist == null || mAdapter == null )
					return;

				// Clears the old row's highlight, remembers the new view and drops the adapter's
				// sub-selection before anything can return early.
				if( preView != null )
				{
					preView.setBackgroundResource(R.drawable.news_activity_item_default_color);
				}

				preView = v;
		
				mAdapter.clearSelected();

				if( v == null )
					return;

				// Positions outside newslist, such as a footer row, keep the previous prePosition.
				if( position < 0 || position > newslist.size()-1 )
					return;
		
				prePosition = position;
		
				v.setBackgroundResource(R.drawable.news_activity_item_selected_color);

				NewsInfo newsItem = newslist.get(position);
				String fuid = newsItem.mFuid;
				if( TextUtils.isEmpty(fuid) )
					return;

				String nType = newsItem.mNtype;
				// Rows with reposts, votes or photos get a sub-selection that starts at 0, with
				// its length capped at 4. For example, 6 photos give a length of 4 and 2 reposts a
				// length of 2.
				if( "1088".equals(nType) || "1016".equals(nType) )
				{
					int repLen = 0;
					if( "1088".equals(nType) )
						repLen = newsItem.mRepostList.size();
					else
						repLen = newsItem.mVoteList.size();

					if( repLen > 4 )
						repLen = 4;

					mAdapter.setNSelectedLen(repLen);
					mAdapter.setNSelectedRep(v, 0);
				}
				else if( "1".equals(nType) ){
					int picsLen = newsItem.mPhotoList.size();

					if( picsLen > 4 )
						picsLen = 4;

					mAdapter.setNSelectedLen(picsLen);
					mAdapter.setNSelectedPic(v, 0);
				}
			}
			catch( Exception ex )
			{
				Log.e(TAG, "onListItemSelected", ex);
			}
		}
	
		/**
		 * list点击响应
		 * @param view
		 * @param position
		 * @param id
		 */
		private void onListItemClick(View view, int position, long id) {
			try
				{
					if(newslist == null || mAdapter == null)
						return;
					
				// Moves the highlight to the clicked row and also clears the highlight the adapter
				// keeps in its own preView.
				if( preView != null )
				{
					preView.setBackgroundResource(R.drawable.news_activity_item_default_color);
				}

				preView = view;

				if( NewsItemAdapter.getInstance() != null && NewsItemAdapter.getInstance().getPreView() != null )
				{
					NewsItemAdapter.getInstance().getPreView().setBackgroundResource(R.drawable.transparent);
					NewsItemAdapter.getInstance().setPreView(null);
				}
				
				if (view == null) {
					return;
				}
				
				if (position < 0 || position > newslist.size()-1) {
					return;
				}
				
				prePosition = position;
				view.setBackgroundResource(R.drawable.news_activity_item_selected_color);

				NewsInfo newsItem = newslist.get(position);
				String fuid = newsItem.mFuid;
				// A row with an empty fuid is the marker row appended after a later page; clicking
				// it reloads newslist from the model, which may request yet another page.
				if (TextUtils.isEmpty(fuid)) {
					getNewsData();
					return;
				}
				
				String nType = newsItem.mNtype;
				String fname = newsItem.mFname;
				
				// Type "1018" opens the record detail, "2" the diary (unless privacy is "2"),
				// "1088" and "1016" go to the adapter's repost or vote handler, and "1" to its
				// photo handler.
				if( "1018".equals(nType))
					{
						Intent intent = new Intent(this, NewsRecordDetailActivity.class);

						Bundle bundle = new Bundle();
						bundle.putString("id", newsItem.mNewsId);
						bundle.putString("fuid",newsItem.mFuid);
						bundle.putString("fname",newsItem.mFname);
						bundle.putString("time",newsItem.mStime);
						intent.putExtras(bundle);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

						MainActivity.getInstance().addActivity(intent, NewsRecordDetailActivity.class, "NewsRecordDetailActivity", ActivityLocation.Right);
					}
				else if( "2".equals(nType) )
					{
						String privacy = newsItem.mPrivacy;
						if( "2".equals(privacy) )
							Toast.makeText(NewsActivity.this, R.string.diary_psw_alert, Toast.LENGTH_SHORT).show();
						else
							{
								NewsModel.getInstance().setActiveItem(newsItem);
	
								String did = newsItem.mNewsId;
								
								Intent intent = new Intent(this, NewsDiaryDetailActivity.class);
								Bundle bundle = new Bundle();
								bundle.putString("fuid", fuid);
								bundle.putString("fname", fname);
								bundle.putString("id", did);
								bundle.putString("time", newsItem.mStime);
								bundle.putString("ismyfriend", "1");
								intent.putExtras(bundle);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									
								MainActivity.getInstance().addActivity(intent, NewsDiaryDetailActivity.class, "NewsDiaryDetailActivity", ActivityLocation.Right);	
							}
					}
				else if( "1088".equals(nType) || "1016".equals(nType) )
				{
					mAdapter.onRepVoteClick(view, newsItem);
				}
				else if( "1".equals(nType) )
				{
					mAdapter.onPicsClick(view, newsItem);
				}
			}
			catch( Exception ex )
			{
				Log.e(TAG, "onListItemClick", ex);
			}
		}
	
		/**
		 * 发送更新完成广播
		 */
		private void sendNewsUpdateDoneBroadcast(){
			// Announces a completed load to other components; GetDataTask.onPostExecute sends it
			// on every result except a failed first page.
			Intent intent = new Intent("com.alvoria.UPDATE_NEWS_DONE_BROADCAST");
			sendBroadcast(intent);
		}
		
		@Override
		public void beforeTabChanged(int index) {
			// Saves the scroll position of the tab being left, using the index passed in.
			tabIndexArray[index] = lvHome.getFirstVisiblePosition();
		}
		
		@Override
		public void onTabChanged(int index) {
			
			// An unfinished load for the old tab is stopped and the header and footer reset. Since
			// the cancelled task then reports isCancelled, refreshData below is not blocked by it.
			if( getDataTask != null )
			{
				if( getDataTask.getStatus()!=AsyncTask.Status.FINISHED)
				{
					NewsEngine.getInstance().cancel();
					getDataTask.cancel(true);
					refreshDoneHeader();
					refreshDoneFooter();
				}
			}
			
			int tabIndex = tabHost.getCurrentTab();
			String flag = getCurFlag(tabIndex);
			String type = getCurType(tabIndex);
			newsModel.getNewsList(flag, type);
			
			// A tab with cached rows is shown at once; otherwise the downloading view appears and
			// its first 20 items are requested.
			if(newsModel.getNewsList(flag, type) != null &&
					newsModel.getNewsList(flag, type).size()>0){
				getNewsData();
					if(lvHome != null && lvHome.getCount() > 0)
					{
						lvHome.requestFocus();
						// Restores the tab's saved first visible row when it differs from
						// prePosition and is in range. Otherwise it re-applies the selection at
						// prePosition, clamped to 0.
						if( prePosition != tabIndexArray[index]
								&& tabIndexArray[index]<lvHome.getCount())
						{
							lvHome.setSelection(tabIndexArray[index]);
						}
						else
						{
							if(prePosition < 0 || prePosition >= lvHome.getCount())
							{
								prePosition = 0;
							}
							onListItemSelected(lvHome.getChildAt(prePosition), prePosition,
									prePosition);
						}
					}
			}
			else{
				lvHome.setVisibility(View.GONE);
				waitLayout.setVisibility(View.VISIBLE);
				tvEmpty.setText(R.string.downloading);
				proBar.setVisibility(View.VISIBLE);
				refreshData(0, 20);
			}
		}
		/**
		 * 获取刷新资源的空字符串id
		 * @param index int 位置
		 * @return int
		 */
		private int getCurEmptyResId(int index){
			// Every index uses news_nonews except tab 3, which uses news_nostar.
			int resId = R.string.news_nonews;
			switch(index)
			{
				case 0:
					resId = R.string.news_nonews;
					break;
				case 1:
					resId = R.string.news_nonews;	
					break;
				case 2:
					resId = R.string.news_nonews;	
					break;
				case 3:
					resId = R.string.news_nostar;
					break;
				case 4:
					resId = R.string.news_nonews;
					break;
				default:
					resId = R.string.news_nonews;
					break;
			}
			return resId;
		}
		
		/**
		 * 获取刷新的标识字符串
		 * @param index int 位置
		 * @return String
		 */
		private String getCurFlag(int index){
			// Tabs 0 to 2 use the "all" feed and tab 3 the "star" feed; any other index gives "".
			String flag = "";
			switch(index)
			{
				case 0:
					flag = "all";
					break;
				case 1:
					flag = "all";
					break;
				case 2:
					flag = "all";
					break;
				case 3:
					flag = "star";
					break;
	
				default:
					break;
			}
			return flag;
		}
		
		/**
		 * 获取刷新哪个类型
		 * @param index int 位置
		 * @return String
		 */
		private String getCurType(int index){
			// Only tabs 1 and 2 filter by type. "" means no filter, and refreshData turns it into
			// a null parameter.
			String type = "";
			switch(index)
			{
				case 1:
					type = "1088";	
					break;
				case 2:
					type = "1018";
					break;
	
				default:
					break;
			}
			return type;
		}
		
		/**
		 * 获取刷新的总数
		 * @param index int 位置
		 * @return int
		 */
		private int getCurTotalNum(int index){
			// Reads the model's total for the tab's flag and type; this total bounds refreshMore.
			// Index 4 and the default case query other combinations.
			int iNum = 0;
			switch(index)
			{
				case 0:
					iNum = newsModel.getTotalNum("all", null);
					break;
				case 1:
					iNum = newsModel.getTotalNum("all", "1088");
					break;
				case 2:
					iNum = newsModel.getTotalNum("all", "1018");
					break;
				case 3:
					iNum = newsModel.getTotalNum("star", null);
					break;
				case 4:
					iNum = newsModel.getTotalNum("all", "3");
					break;
	
				default:
					iNum = newsModel.getTotalNum("all", null);
					break;
			}
			return iNum;
		}
		
		/**
		 * Returns the start offset on success and -1 on failure. mStart lets onPostExecute tell a
		 * first page (0) from a later one.
		 */
		private class GetDataTask extends AsyncTask<String, Void, Integer> {
			/**@type int **/
			private int mStart = -1;
			
			@Override
			protected Integer doInBackground(String... params)
			{
				// refreshData always passes six parameters, so this branch covers other callers.
				if( params.length < 6 )
				{
					return -1;
				}
				else
				{
					try
					{
						// An unparsable start is treated as 0, which makes a failure count as a
						// failed first page.
						mStart = Integer.parseInt(params[0]);
					}
					catch( Exception e )
					{
						e.printStackTrace();
						mStart = 0;
					}
					try{
						// The engine stores the fetched page in newsModel; this task only reports
						// whether that succeeded.
						if( NewsEngine.getInstance().getNewsData(getApplicationContext(),newsModel, params[0], params[1], params[2], params[3], params[4], params[5]))
						{
							return mStart;
						}
						else
						{
							return -1;
						}
					} catch( Exception ex )
					{
						Log.e(TAG, "GetDataTask", ex);
						return -1;
					}
				}
			}
			@Override
			protected void onPostExecute(Integer result) {
				try{
					proBar.setVisibility(View.GONE);
					refreshDoneHeader();
					refreshDoneFooter();
					
					// Only a failed first page shows the failure toast and text. A failed later
					// page takes the else branch but changes no rows, since result is below 0.
					if(result == -1 && mStart == 0)
					{
						Toast.makeText(NewsActivity.this, R.string.news_refresh_failed, Toast.LENGTH_SHORT).show();				
						tvEmpty.setText(R.string.news_refresh_failed);
					}
					else
					{
						sendNewsUpdateDoneBroadcast();
						
						if( mAdapter != null )
						{
							mAdapter.clearSelected();
						}
							
						// Realigns the tab host's focused tab with the current one after each
						// load.
						tabHost.setFocusedTab(tabHost.getCurrentTab());

						// This tests the list of the current tab.
						ArrayList<NewsInfo> newsList = newsModel.getNewsList(getCurFlag(tabHost.getCurrentTab()), getCurType(tabHost.getCurrentTab()));
						if( result >= 0 && newsList != null )
						{
							mPageRefreshed[tabHost.getCurrentTab()] = true;
							
							// After a later page, one empty-fuid NewsInfo is appended as a marker
							// row unless the last row already is one; clicking it copies the
							// longer model list through getNewsData.
							if(mStart!= 0 && newslist.size()!= 0)
							{
								NewsInfo newsItem = newslist.get(newslist.size() - 1);						
								if (!TextUtils.isEmpty(newsItem.mFuid)) {
									newsItem = new NewsInfo();
									newsItem.mFuid = "";
									
									newslist.add(newsItem);		
									if( null != mAdapter  )
									{
										mAdapter.notifyDataSetChanged();
									}
								}
							}
							else
							{
								// The field is cleared before getNewsData: during onPostExecute
								// this task's status is not yet FINISHED, so refreshMore would
								// otherwise see it as pending and skip the next page.
								getDataTask = null;
								getNewsData();						
							}
							
						}
						if( lvHome != null && lvHome.getCount() > 0 )
							{
								lvHome.requestFocus();
								// An out-of-range prePosition is set to 1. The selection handler
								// is re-run only when it matches the ListView's current selection.
								if(prePosition < 0 || prePosition > newslist.size()-1)
									prePosition = 1;
								if(prePosition == lvHome.getSelectedItemPosition())
									onListItemSelected(lvHome.getChildAt(prePosition), prePosition,
											prePosition); 
							}
						else
							{
								tabHost.requestFocus();
							}
					}
				} catch( Exception ex )
				{
					Log.e(TAG, "onPostExecute", ex);
				}
			}
		}

		/**
		 * 获取相册列表
		 *
		 */
		private class GetAlbumTask extends AsyncTask<String, Void, Integer>
			{
				/**@type String **/
				private String mPassword;
	
				@Override
				protected Integer doInBackground( String... params )
					{
						// Returns -1 without a password, 1 when the engine loads the list, and 0
						// on failure or exception.
						if( params == null || params.length == 0 )
							return -1;
	
						int ret = 0;
						try
							{
								mPassword = params[0];
								// Album id "0" loads the user's logo photos without a password;
								// any other id loads that album with the password. Both request 24
								// items from offset 0.
								if( mImgClickParams[3].compareTo("0") == 0 )
									{
										boolean bSuc = AlbumPhotoEngine.getInstance().getLogoPhotoList(
												getApplicationContext(), mImgClickParams[1], 0, 24);
										if( bSuc )
											ret = 1;
									}
								else
									{
										boolean bSuc = AlbumPhotoEngine.getInstance().getAlbumPhotoList(
												getApplicationContext(), mImgClickParams[3], mImgClickParams[1],
												mPassword, 0, 24);
										if( bSuc )
											ret = 1;
									}
							}
						catch( Exception ex )
							{
								Log.e(TAG, "doInBackground", ex);
							}
						return ret;
					}
	
				@Override
				protected void onPostExecute( Integer result )
					{
						try
							{
								// The progress dialog is dismissed in both outcomes; only success
								// opens the viewer, at the saved index.
								if( mProgressDialog != null )
									mProgressDialog.dismiss();
	
								if( result == 1 )
									{
										showViewPhotoActivity(mImgClickParams[0], mImgClickParams[1], mImgClickParams[2],
												mImgClickParams[3]);
									}
								else
									{
										Toast.makeText(getApplicationContext(), R.string.albumview_pwd_verify_failed, Toast.LENGTH_SHORT).show();
									}
							}
						catch( Exception ex )
							{
								Log.e(TAG, "onPostExecute", ex);
							}
					}
			}

		/**
		 * 顶
		 *
		 */
		private class PostUpTask extends AsyncTask<Void, Void, Integer>
			{
	
				@Override
				protected Integer doInBackground( Void... params )
					{
						// The result stays null when a SecurityErrorException is thrown, and
						// onPostExecute then shows nothing.
						Integer result = null;
						try
							{
								result = UpEngine.getInstance().postUp(getApplicationContext(),
										mActiveNewsInfo.mNtype, mActiveNewsInfo.mNewsId,
										mActiveNewsInfo.mFuid) ? 1 : 0;
							}
						catch( SecurityErrorException e )
							{
							}
						return result;
					}
	
				@Override
				protected void onPostExecute( Integer result )
					{
						if( result != null )
							try
								{
									if( result == 1 )
										{
											// On success the item is marked as up and its count
											// increases by one, for example "7" becomes "8"; the
											// adapter then redraws.
											mActiveNewsInfo.mHasUp = true;
											Toast.makeText(NewsActivity.this, R.string.up_success, Toast.LENGTH_SHORT).show();
											mActiveNewsInfo.mUpnum = String.valueOf(Integer.parseInt(mActiveNewsInfo.mUpnum) + 1);
											if( mAdapter != null )
												mAdapter.notifyDataSetChanged();
										}
									else
										{
											Toast.makeText(NewsActivity.this, R.string.require_fail_for_has_liked, Toast.LENGTH_SHORT).show();
										}
								}
							catch( Exception e )
								{
									Log.e(TAG, "onPostExecute", e);
								}
					}
	
				@Override
				protected void onPreExecute()
					{
						// Runs on the UI thread before the request starts, to confirm that it was
						// sent.
						Toast.makeText(NewsActivity.this, R.string.sending_request, Toast.LENGTH_SHORT).show();
					}
			}

		public void setPreView(View preView) {
			this.preView = preView;
		}

		public View getPreView() {
			return preView;
		}

		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			// Routes D-pad keys between the tab host, the refresh button and the list; a key
			// consumed here is not passed to super.
			boolean bHandled = false;
			
			if(event.getAction() == KeyEvent.ACTION_DOWN)
			{
				if(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT
						|| TVKeyCode.isLeftKey(event.getKeyCode()) 
						|| event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT
						|| TVKeyCode.isRightKey(event.getKeyCode()) )
				{
					View v = getCurrentFocus();
					if(mAdapter != null)
					{
						// Any left or right key takes the sub-selection display off the list
						// first.
						mAdapter.onListFocused(false);
					}
					// Left from the refresh button goes back to the tab host. Right there, and
					// left from the tab host, fall through to super.
					if( v == btnRight )
					{
						if( event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT 
								|| TVKeyCode.isLeftKey(event.getKeyCode()))
						{
							tabHost.requestFocus();
						}
						
					}
					else if( v == tabHost )
					{
						if( event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT
								|| TVKeyCode.isRightKey(event.getKeyCode()))
						{
							// Right on the tab host moves its focused tab. An index past the last
							// tab moves focus to the refresh button, and the key is always
							// consumed.
							if( tabHost.changeFocused(false) >= tabHost.getTabCount() )
							{
								btnRight.requestFocus();
							}
							
							bHandled = true;
							return bHandled;
						}
					}
					else
					{
						// From any other view, such as the list, focus jumps to the tab host
						// first. Right then also steps the tab focus, while left falls through to
						// super.
						tabHost.requestFocus();
						if( event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT
								|| TVKeyCode.isRightKey(event.getKeyCode()))
						{
							if( tabHost.changeFocused(false) >= tabHost.getTabCount() )
							{
								btnRight.requestFocus();
							}
							
							bHandled = true;
							return bHandled;
						}
					}
				}
				else if(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER 
						|| event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
				{
					View v = getCurrentFocus();
					// Center or enter on the tab host, while the focused tab differs from the
					// current one, is forwarded to the tab host so it switches tabs.
					if( tabHost.getCurrentTab() != tabHost.getFocusedTab())
					{
						if( v ==tabHost)
						{
							tabHost.onKeyDown(event.getKeyCode(), event);
							
							bHandled = true;
							return bHandled;
						}
					}
				}	
				else if(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN
						|| TVKeyCode.isDownKey(event.getKeyCode()))
				{
					View v = getCurrentFocus();
					// Down is left to the list when it already has focus on the current tab.
					// Otherwise the focused tab is realigned and focus moves to the list if it has
					// rows; the key is consumed even when the list is empty.
					if( v == lvHome && tabHost.getCurrentTab() == tabHost.getFocusedTab())
					{
						
					}
					else
					{
						tabHost.setFocusedTab(tabHost.getCurrentTab());
						if(lvHome != null && lvHome.getCount() > 0)
						{
							lvHome.requestFocus();
							if(mAdapter != null)
								mAdapter.onListFocused(true);
						}
							
					
						bHandled = true;
						return bHandled;
					}
				}
				else if(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP
						|| TVKeyCode.isUpKey(event.getKeyCode()))
				{
					View v = getCurrentFocus();
					if( v == lvHome )
					{
						// Up on the first row with no sub-selection above 0 moves focus to the tab
						// host and sets its focused tab to 1 when the current tab is 0, otherwise
						// to 0. The key still goes to super.
						if(lvHome.getSelectedItemPosition() == 0
								&& (mAdapter == null || mAdapter.getNSelected() < 0 || mAdapter.getNSelected() <= 0) )
						{
							tabHost.requestFocus();
							if( tabHost.getCurrentTab() == 0)
								tabHost.setFocusedTab(1);
							else
								tabHost.setFocusedTab(0);
						}
					}
				}
			}
			
			if( !bHandled )
			{
				bHandled = super.dispatchKeyEvent(event);
			}
			
			return bHandled;
		}
		
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			boolean bHandled = false;
			
			// When hosted inside a parent activity, back and menu are handed to that parent and
			// consumed; otherwise the default handling applies.
			Activity parentAc = getParent();
			if( parentAc != null )
			{
				if( keyCode == KeyEvent.KEYCODE_BACK 
						|| keyCode == KeyEvent.KEYCODE_MENU)
				{
						parentAc.onKeyDown(keyCode, event);
						bHandled = true;
				}
			}
			
			if( !bHandled )
				bHandled = super.onKeyDown(keyCode, event);
			
			return bHandled;
		}
	}
