/*
 * Shows a paged list of records in three tabs (friends, the user's own, any), backed by the shared
 * RecordListModel singleton that RecordListEngine fills over the network. InitRecordListTask loads
 * a first page, and ShowListView copies the model's list for the current type into mRecordListData
 * and builds a new adapter on it. A trailing RecordInfo with an empty rid stands for the "more"
 * row; tapping it or scrolling onto it runs GetMoreRecordListTask, which copies the grown model
 * list back in. Logout and security-error messages end the activity, and onDestroy cancels running
 * tasks and clears the model.
 */
package com.alvoria.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources.NotFoundException;
import android.graphics.Bitmap;
import android.graphics.Matrix;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alvoria.db.UserContentObserver;
import com.alvoria.engine.KXEngine;
import com.alvoria.engine.RecordListEngine;
import com.alvoria.engine.SecurityErrorException;
import com.alvoria.item.KXLinkInfo;
import com.alvoria.item.RecordInfo;
import com.alvoria.model.NewsModel;
import com.alvoria.model.RecordListModel;
import com.alvoria.model.RecordListModel.eRecordType;
import com.alvoria.model.Setting;
import com.alvoria.model.User;
import com.alvoria.util.HttpUtil;
import com.alvoria.view.KXBottomTabButton;
import com.alvoria.view.KXBottomTabHost;
import com.alvoria.view.KXBottomTabHost.OnTabChangeListener;
import com.alvoria.view.KXIntroView;
import com.alvoria.view.KXIntroView.OnClickLinkListener;

import java.util.ArrayList;

/**
 * 
 * <p>Title: RecordListActivity.java</p>
 * <p>Description: 记录列表活动</p>
 */
public class RecordListActivity extends KXDownloadPicActivity implements OnTabChangeListener, OnItemClickListener {
	private static final String TAG = "RecordListActivity";
	
	private KXBottomTabHost 	tabHost;
	private ListView 			lvRecordList;
	/**
	 * Position of the last clicked row, -1 before any click; getView uses it to restore the
	 * highlight on recycled rows.
	 */
	private int 			 	pressItem = -1;
	/**
	 * The row view currently highlighted; it is reset to the default background when another row
	 * is selected or clicked.
	 */
	private View 			 	preView = null;
	private RecordListAdapter 	mAdapter;
	private TextView 			tvEmptyList;
	private View 				footerView;
	private ProgressBar 		footerProBar;
	private TextView 			footerTV;
	//当前类型
	private RecordListModel.eRecordType m_eRecordType = RecordListModel.eRecordType.eRecord_Friend;
	/**
	 * Indexed by tab index 0 to 2; beforeTabChanged stores a first visible position here and
	 * onTabChanged reads it back for the same index.
	 */
	private int[] m_tabIndexArray = new int[3]; 					// 用于记录各tab的选中位置
	/**
	 * Working copy of the model's list for the current tab, plus at most one trailing placeholder
	 * with an empty rid. The adapter wraps this same list object, so it is refilled in place and
	 * never reassigned.
	 */
	private ArrayList<RecordInfo> mRecordListData = new ArrayList<RecordInfo>();
	
	private InitRecordListTask mInitRecordListTask;
	private GetMoreRecordListTask mGetMoreRecordListTask;
	private String mFuid;
	private View mProgressBar;

	private String mGender;
	private Button refreshButton;
	private ProgressBar refreshProgressBar;
	
	private UserContentObserver mContentObserver = null;
	
	/**
	 * Runs on the UI thread; logout and security errors both end the activity.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			// Only redraws the current rows, and does nothing before the first adapter exists.
			case 8001:{
				if(mAdapter != null){
					mAdapter.notifyDataSetChanged();
				}
				break;
			}	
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
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.record_list_activity);
        
        // notifyForDescendants is false, so only changes reported for this exact URI reach the
        // observer, which posts to handler; onDestroy unregisters it.
        Uri uri = Uri.parse("content://com.alvoria.provider/user");
		mContentObserver = new UserContentObserver(handler);
		this.getContentResolver().registerContentObserver(uri, false, mContentObserver);
		
        // This UID is sent with every list request and compared with the current user in
        // getEmptyTextView.
        mFuid = User.getInstance().getUID();
        mGender = NewsModel.getInstance().getGender();
        
        // Order matters: initRecordListData touches lvRecordList, mProgressBar and the refresh
        // views, and AutoFocused may focus tabHost, so all of them must exist first.
        initTitleBar();  
        initTabHost();
        initViews();
        AutoFocused();
        initRecordListData(0);
    }
    
	@Override
	public void AutoFocused(){
		// The list only takes focus when it has rows, so D-pad focus never lands on a hidden or
		// empty list.
		if(lvRecordList != null && lvRecordList.getCount() > 0)
			lvRecordList.requestFocus();
		else
			tabHost.requestFocus();
	}
	
	private void initTitleBar(){
		refreshButton = (Button)findViewById(R.id.refresh_button);
		refreshProgressBar = (ProgressBar)findViewById(R.id.refresh_progressbar);
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reloads the first page of the current tab; the request is dropped while a
				// first-page load is still running.
				initRecordListData(0);
			}
		});
	}
    
    private void initTabHost(){
    	tabHost = (KXBottomTabHost)findViewById(R.id.news_tabhost);
    	tabHost.setOnTabChangeListener(this);
		tabHost.setFocusable(true);
    	tabHost.setOutofSide(false, true);
		
    	// Tabs are added in the order friend, mine, any, giving indices 0, 1 and 2, which
    	// onTabChanged maps to record types; the order here and there must match.
    	KXBottomTabButton btnFriends = new KXBottomTabButton(this);
		String s_FriendRecord = getResources().getString(R.string.record_list_activity_friend_record);
		btnFriends.setText(s_FriendRecord);
		tabHost.addTab(btnFriends);
			
		KXBottomTabButton btnMe = new KXBottomTabButton(this);
		String s_MyRecord = getResources().getString(R.string.record_list_activity_my_record);
		btnMe.setText(s_MyRecord);
		tabHost.addTab(btnMe);
			
		KXBottomTabButton btnAny = new KXBottomTabButton(this);
		String s_AnyRecord = getResources().getString(R.string.record_list_activity_any_record);
		btnAny.setText(s_AnyRecord);
		tabHost.addTab(btnAny);
		
		// m_eRecordType already starts as the friend type, so if this call reaches onTabChanged
		// with index 0 the types are equal and nothing loads.
		tabHost.setCurrentTab(0);
    }
    
    private void initViews(){
    	// Initialize the "Footer View" for List Display.
    	footerView = getLayoutInflater().inflate(R.layout.news_more, null);
    	// The footer is never attached with addFooterView; getView returns this one instance for
    	// the placeholder row, and a click on it loads the next page.
    	footerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshMore();
			}
		});
    	footerTV = (TextView)footerView.findViewById(R.id.news_more_tv);
    	footerTV.setText(R.string.look_more);
    	footerProBar = (ProgressBar)footerView.findViewById(R.id.news_more_probar);
    	
    	tvEmptyList = (TextView)findViewById(R.id.record_list_empty_item_label);
		lvRecordList = (ListView)findViewById(R.id.record_list_activity_list);
		lvRecordList.setOnItemClickListener(this);
		// Highlights rows reached by key navigation, the same way onItemClick highlights touched
		// rows.
		lvRecordList.setOnItemSelectedListener(new OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View selectedView,
					int position, long id) {
				if(preView != null)
					preView.setBackgroundResource(R.drawable.news_activity_item_default_color);
				preView = selectedView;
				selectedView.setBackgroundResource(R.drawable.news_activity_item_selected_color);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		mProgressBar = findViewById(R.id.record_list_progress_item);
    }
    
	/**
	 * Every caller passes 0. With no network the list, empty label and spinner are all hidden. A
	 * new task only starts when none is running, so a request made during a load is dropped;
	 * InitRecordListTask.onPostExecute makes up for a tab switch made in the meantime.
	 */
	private void initRecordListData(int start) {		
		if (HttpUtil.checkNetworkAndHint(getApplicationContext()) < 0){
			lvRecordList.setVisibility(View.GONE);
			tvEmptyList.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.GONE);
		}
		else if (HttpUtil.checkNetworkAndHint(getApplicationContext()) < 0) {
			Toast.makeText(getApplicationContext(), R.string.require_data_fail,
					Toast.LENGTH_SHORT).show();
		} else if (mInitRecordListTask == null
				|| mInitRecordListTask.isCancelled()
				|| mInitRecordListTask.getStatus() == AsyncTask.Status.FINISHED) {
			// The list and empty label stay hidden and the refresh button is swapped for a spinner
			// until onPostExecute swaps them back.
			lvRecordList.setVisibility(View.GONE);
			tvEmptyList.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.VISIBLE);
			refreshProgressBar.setVisibility(View.VISIBLE);
			refreshButton.setVisibility(View.GONE);
			mInitRecordListTask = new InitRecordListTask();
			mInitRecordListTask.execute(String.valueOf(start));
		}
	}
    
    /**
     * Rebuilds the rows for m_eRecordType from the model. A placeholder is appended when at least
     * 20 rows are held and the total exceeds 20: with 20 rows and a total of 57, the list becomes
     * 21 rows whose last has an empty rid. The rid check on the last row keeps a second
     * placeholder from being added.
     */
    private void ShowListView(){
    	getRecordListData(RecordListModel.getInstance()
    			.getRecordList(m_eRecordType));
    	
		if (null != mRecordListData && mRecordListData.size()>=20
				&& RecordListModel.getInstance().getTotal(m_eRecordType)>20){
			if (!mRecordListData.get(mRecordListData.size() - 1)
					.getRecordFeedRid().equals("")) {
				RecordInfo record = new RecordInfo();
				record.setRecordFeedRid("");
				mRecordListData.add(record);
			}
		}
		
    	// Empty result: the label text depends on the tab, and focus moves to the refresh button
    	// since the list is hidden.
    	if(mRecordListData == null || mRecordListData.size() == 0){
    		tvEmptyList.setText(getEmptyTextView());
    		mProgressBar.setVisibility(View.GONE);
			lvRecordList.setVisibility(View.GONE);
    		tvEmptyList.setVisibility(View.VISIBLE);
			refreshButton.requestFocus();
    	}else{
    		Log.i("mRecordListData", "mRecordListData.size="+mRecordListData.size());
    		// A new adapter is built on each call; it wraps mRecordListData itself rather than a
    		// copy.
    		mAdapter  = new RecordListAdapter(this,R.layout.record_list_item,mRecordListData); 
    		lvRecordList.setAdapter(mAdapter);
    		mProgressBar.setVisibility(View.GONE);
    		tvEmptyList.setVisibility(View.GONE);
    		lvRecordList.setVisibility(View.VISIBLE);
			lvRecordList.setOnScrollListener(new OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// Loads more only when scrolling stops with the placeholder as the last
					// visible and last adapter row, and its position is below the total. With 20
					// real rows, a placeholder at 20 and a total of 57: lv 20, cnt 21, so
					// refreshMore runs.
					int lv = view.getLastVisiblePosition();
					int cnt =  view.getAdapter().getCount();
					if (mRecordListData != null && mRecordListData.size() >= lv) {
						try {
							RecordInfo item = mRecordListData.get(lv);
							String rid = item.getRecordFeedRid();
							int total = RecordListModel.getInstance().getTotal(
									m_eRecordType);
							if (lv < total && TextUtils.isEmpty(rid)) {
								if (lv == cnt - 1 && scrollState == SCROLL_STATE_IDLE) {
									refreshMore();
								}
							}
							// When the last visible position equals the total, the final row is
							// dropped; for a total of 40 with 40 real rows and a placeholder at
							// 40, the placeholder goes.
							if (lv == total) {
								mRecordListData.remove(mRecordListData.size() - 1);
								mAdapter.notifyDataSetChanged();
							}
						} catch (Exception ex) {
							Log.e(TAG, "GetRecordListTask onScrollStateChanged", ex);
						}
					}
				}
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {}
			});
			mAdapter.notifyDataSetChanged();
    	}
    }
    
    /**
     * Refills the list in place so the adapter built on mRecordListData sees the change; a null
     * list from the model just empties it.
     */
    private void getRecordListData(ArrayList<RecordInfo> list){
    	if(list != null){
    		Log.i("list.size", "list.size="+list.size());
    		mRecordListData.clear();
    		mRecordListData.addAll(list);
    	}else{
    		mRecordListData.clear();
    	}
    }
    
    /**
     * start is the offset of the next page. The type travels as its integer form because the
     * task's parameters are strings; doInBackground turns it back with getTypeFromInt. Only one
     * such task runs at a time.
     */
    private void refreshMoreRecordListData(int start) {
		if (mGetMoreRecordListTask == null
				|| mGetMoreRecordListTask.isCancelled()
				|| mGetMoreRecordListTask.getStatus() == AsyncTask.Status.FINISHED) {
			// Other screens clear the shared model; the next page is then appended to the rows shown.
			if (RecordListModel.getInstance().getRecordList(m_eRecordType) == null)
				RecordListModel.getInstance().setRecordList(m_eRecordType, new ArrayList<RecordInfo>(mRecordListData.subList(0, start)));
			// subList(0, start) above keeps the rows before the placeholder: with 21 rows from
			// refreshMore, start is 20, so the model is seeded with the 20 real rows.
			mGetMoreRecordListTask = new GetMoreRecordListTask();
			int nOrder = RecordListModel.getInstance().getIntFromType(
					m_eRecordType);
			String sType = Integer.toString(nOrder);
			String[] sParams = new String[2];
			sParams[0] =  String.valueOf(start);
			sParams[1] = sType;
			mGetMoreRecordListTask.execute(sParams);
		}
	}
    
    /**
     * The offset is size - 1, on the assumption that the last row is the placeholder: 21 rows give
     * 20. An empty list falls back to a first-page load from offset 0 instead. Nothing at all
     * happens without a network.
     */
    private void refreshMore() {
		if(HttpUtil.checkNetworkAndHint(getApplicationContext()) >= 0){
			footerProBar.setVisibility(View.VISIBLE);
			footerTV.setTextColor(getResources().getColor(R.drawable.gray2));
			footerProBar.setVisibility(View.VISIBLE);
			refreshProgressBar.setVisibility(View.VISIBLE);
			refreshButton.setVisibility(View.GONE);
			if(mRecordListData != null) {
				if (mRecordListData.size() > 0) {
					int start;
					start = mRecordListData.size() - 1;
					refreshMoreRecordListData(start);
				} else {
					if (mInitRecordListTask == null
							|| mInitRecordListTask.isCancelled()
							|| mInitRecordListTask.getStatus() == AsyncTask.Status.FINISHED) {
						int start;
						start = 0;
						mInitRecordListTask = new InitRecordListTask();
						mInitRecordListTask.execute(String.valueOf(start));
					}

				}
			}
		}
	}
    
    /**
     * The branch follows the model's current new-data type, not m_eRecordType. Other types format
     * the message with "me" when mFuid is the logged-in user, else with he for gender "0" and she
     * for anything else.
     */
    private String getEmptyTextView(){
    	String str = "";
		if(RecordListModel.getInstance().getCurrentNewDataType().equals(RecordListModel.eRecordType.eRecord_Friend)){
			str = getResources().getString(R.string.record_list_norecord);
		}else{
			String ta = "";
			if(User.getInstance().getUID().compareTo(mFuid) == 0){
				ta = getResources().getString(R.string.me);
			}else{
				if(mGender.compareTo("0") == 0)
					ta = getResources().getString(R.string.he);
				else
					ta = getResources().getString(R.string.she);
			}
			str = getResources().getString(R.string.record_list_empty, ta);
		}
		return str;
    }
    
    /**
     * Running tasks are cancelled with interruption and the engine's request is cancelled too; the
     * shared model is cleared so a later instance starts from an empty cache.
     */
    @Override
    protected void onDestroy() {
    	MessageHandlerHolder.getInstance().removeHandler(handler);
    	if((mInitRecordListTask != null) && (mInitRecordListTask.getStatus() != AsyncTask.Status.FINISHED)){
    		mInitRecordListTask.cancel(true);
    		mInitRecordListTask = null;
    		RecordListEngine.getInstance().cancel();
    	}
    	if((mGetMoreRecordListTask != null) && (mGetMoreRecordListTask.getStatus() != AsyncTask.Status.FINISHED)){
    		mGetMoreRecordListTask.cancel(true);
    		mGetMoreRecordListTask = null;
    		RecordListEngine.getInstance().cancel();
    	}
    	RecordListModel.getInstance().clear();
    	if(mContentObserver != null){
    		getContentResolver().unregisterContentObserver(mContentObserver);
    		mContentObserver = null;
    	}
    	super.onDestroy();
    }
    
    /**
     * Scales each axis on its own, so aspect can change: a 200x100 bitmap with a 100x100 target
     * gets scales 0.5 and 1.0. createBitmap returns a new filtered bitmap.
     */
    public static Bitmap zoomBitmap(Bitmap target, float tarWidth, float tarHeight) {
    	 int width = target.getWidth();
    	 int height = target.getHeight();
    	 
    	 Matrix matrix = new Matrix();
    	 float scaleWidth = tarWidth / width;
    	 float scaleHeight = tarHeight / height;

    	 matrix.postScale(scaleWidth, scaleHeight);
    	 Bitmap result = Bitmap.createBitmap(target, 0, 0, width, height, matrix, true);
    	 return result;
    }
    
    /**
     * Shows the thumbnail through the inherited displayPicture with picpre as placeholder. An
     * empty thumbnail URL hides the whole frame; otherwise a click opens the preview with both
     * URLs.
     */
    public void setThumbnail(String recordThumbnail, String recordLarge, ImageView iv, FrameLayout fl) {

		displayPicture(iv,recordThumbnail, R.drawable.picpre);
		if (!TextUtils.isEmpty(recordThumbnail)) {
			final String[] params = new String[]{recordThumbnail, recordLarge};
			iv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(), PreviewUploadPhotoActivity.class);
					intent.putExtra("small", params[0]);
					intent.putExtra("large", params[1]);
					intent.setAction("com.alvoria.VIEW_SINGLE_PHOTO");
					startActivity(intent);
				}
			});
		} else {
			fl.setVisibility(View.GONE);
		}

	}
    
    /**
     * Results with request code 10 or 110 copy the returned comment count (cnum) and repost count
     * (tnum) onto every row whose rid matches, then redraw. Absent extras or a null intent throw,
     * and the catch only logs.
     */
    @SuppressWarnings("static-access")
	@Override
	public void onActivityResult(int requestCode, int resultCode,Intent data) {
		try {
			if(resultCode == Activity.RESULT_OK && (requestCode == 10 
					|| requestCode == 110)){
				String rid = data.getStringExtra("rid");
				String cnum = data.getStringExtra("cnum");
				String repostnum = data.getStringExtra("tnum");

				for(RecordInfo item : mRecordListData){
					if(rid.equals(item.getRecordFeedRid())){
						item.setRecordFeedCnum(cnum);
						item.setRecordFeedTnum(repostnum);
					}
				}
				mAdapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			Log.e(TAG, "onActivityResult", e);
		}
	}
    
    /**
     * Called before a switch, so the position saved is the list as it still shows the tab that is
     * being left.
     */
    @Override
	public void beforeTabChanged(int index){
		m_tabIndexArray[index] = lvRecordList.getFirstVisiblePosition();
	}
    
    /**
     * An index outside 0 to 2, or the tab already shown, changes nothing. A tab with cached rows
     * is shown at once with its saved position; one with nothing cached loads its first page.
     */
    @Override
	public void onTabChanged(int nIndex) {		
		RecordListModel.eRecordType eTempType = m_eRecordType;
		switch (nIndex) {
		case 0:
			eTempType = RecordListModel.eRecordType.eRecord_Friend;
			break;
		case 1:
			eTempType = RecordListModel.eRecordType.eRecord_Mine;
			break;
		case 2:
			eTempType = RecordListModel.eRecordType.eRecord_Anything;
			break;
		default:
			break;
		} 
		if(eTempType != m_eRecordType){
			m_eRecordType = eTempType;
			ArrayList<RecordInfo> listTemp = RecordListModel
					.getInstance().getRecordList(m_eRecordType);
			if (listTemp == null || listTemp.size() == 0) {
				initRecordListData(0);
			} else {
				ShowListView();
				AutoFocused();
				if(lvRecordList != null && lvRecordList.getCount() > 0){
					lvRecordList.requestFocus();
					// A saved position past the current rows is reset: a saved 30 with only 21
					// rows selects row 0.
					if(m_tabIndexArray[nIndex] >= lvRecordList.getCount())
						m_tabIndexArray[nIndex] = 0;
					lvRecordList.setSelection(m_tabIndexArray[nIndex]);
				}
			}
		}
	}
    
	/**
	 * Rows with a non-empty fuid open the detail screen through MainActivity.addActivity on the
	 * right; any other row, the placeholder included, loads the next page.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mRecordListData != null){
				pressItem = position;
				if(preView != null)
					preView.setBackgroundResource(R.drawable.news_activity_item_default_color);
				preView = view;
				view.setBackgroundResource(R.drawable.news_activity_item_selected_color);
				RecordInfo item = mRecordListData.get(position);
				try {
					if(!TextUtils.isEmpty(item.getRecordFeedFuid())){
						Intent intent = new Intent(RecordListActivity.this, NewsRecordDetailActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("id", item.getRecordFeedRid());
						bundle.putString("fuid", item.getRecordFeedFuid());
						bundle.putString("fname", item.getRecordFeedFname());
						bundle.putString("time", item.getRecordFeedTime());
						intent.putExtras(bundle);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						MainActivity.getInstance().addActivity(intent, NewsRecordDetailActivity.class,
								"NewsRecordDetailActivity", MainActivity.ActivityLocation.Right);
					} else {
						refreshMore();
					}
				} catch (Exception e) {
					Log.e(TAG, "RepostListActivity onItemClick", e);
				}
		}
	}
	
	/**
	 * Only key-down events are steered; ret true keeps an event from super. LEFT/RIGHT move focus
	 * among the refresh button, the tabs and the list, and RIGHT past the last tab lands on the
	 * refresh button.
	 */
	@Override 
    public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = false;
		if (event.getAction() == KeyEvent.ACTION_DOWN){
			int keyCode = event.getKeyCode();
			View v = this.getCurrentFocus();
			if((keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)){
				if(v == refreshButton){
					if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT){
						tabHost.requestFocus();
					}
				}else if(v == tabHost){
					if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){
						int index = tabHost.changeFocused(false);
						if(index >= tabHost.getTabCount())
							refreshButton.requestFocus();
						ret = true;
					}
				}else{
					tabHost.requestFocus();
					if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){
						int index = tabHost.changeFocused(false);
						if(index >= tabHost.getTabCount())
							refreshButton.requestFocus();
						ret = true;
					}
				}
			}else if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER){
				// Enter on a focused tab that is not the current one is passed to the tab host,
				// which makes it current.
				if(tabHost.getCurrentTab() != tabHost.getFocusedTab() && v == tabHost){
					tabHost.onKeyDown(keyCode, event);
					ret = true;
				}
			}else if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN){
				// DOWN is consumed except when the list already has focus and the focused tab is
				// the current one, so ordinary list scrolling still reaches the list.
				if(!(v == lvRecordList && tabHost.getCurrentTab() == tabHost.getFocusedTab())){
					tabHost.setFocusedTab(tabHost.getCurrentTab());
					if(lvRecordList != null && lvRecordList.getCount() > 0){
						lvRecordList.requestFocus();
					}
					ret = true;
				}
			}else if(keyCode == KeyEvent.KEYCODE_DPAD_UP){
				// UP from the top row moves to the tab host and focuses a tab other than the
				// current one: tab 1 when tab 0 is current, else tab 0. UP is never consumed, so
				// super sees it too.
				if(v == lvRecordList && lvRecordList.getSelectedItemPosition() == 0){
					tabHost.requestFocus();
					if(tabHost.getCurrentTab() == 0)
						tabHost.setFocusedTab(1);
					else
						tabHost.setFocusedTab(0);
				}
			}
		}
		if (!ret) {
			ret = super.dispatchKeyEvent(event);
		}
		return ret;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// When this activity is embedded in a parent, BACK goes to the parent instead of closing
		// this activity.
		if(getParent() != null && keyCode == KeyEvent.KEYCODE_BACK){
			getParent().onKeyDown(keyCode, event);
			handled = true;
		}else{
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
    
	// Loads the first page of records
	private class InitRecordListTask extends AsyncTask<String, Void, Boolean> {
		/**
		 * Captured at construction, so it is the tab that was current when initRecordListData ran.
		 */
		private RecordListModel.eRecordType mType = m_eRecordType;

		@Override
		protected Boolean doInBackground(String... params) {
			// The record type is the tab's when the task is created, not when it runs. A null
			// result means SecurityErrorException was thrown.
			int start = Integer.parseInt(params[0]);
			Boolean result = null;
			try {
				result = RecordListEngine.getInstance().getRecordList(getApplicationContext(),
						mFuid, start, mType, "");
			} catch (SecurityErrorException e) {
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The refresh button comes back before any branch, including the early return.
			refreshProgressBar.setVisibility(View.GONE);	
			refreshButton.setVisibility(View.VISIBLE);
			// A tab with nothing cached that was chosen while this page loaded was skipped by
			// initRecordListData, so its first page is loaded now.
			ArrayList<RecordInfo> shown = RecordListModel.getInstance().getRecordList(m_eRecordType);
			if (mType != m_eRecordType && (shown == null || shown.size() == 0)) {
				mInitRecordListTask = null;
				initRecordListData(0);
				return;
			}
			if (result == null) {
				mProgressBar.setVisibility(View.GONE);
				Toast.makeText(RecordListActivity.this,
						R.string.get_record_list_failed, Toast.LENGTH_SHORT)
						.show();
			} else {
				try {
					// ShowListView reads the model for the tab shown now, which is mType unless
					// the switch went to a tab with cached rows.
					if (result) {
						ShowListView();
						AutoFocused();
					} else {
						mProgressBar.setVisibility(View.GONE);
						Toast.makeText(RecordListActivity.this,
								R.string.get_record_list_failed,
								Toast.LENGTH_SHORT).show();
					}
				} catch (NotFoundException e) {
					Log.e(TAG, "onPostExecute", e);
				}
			}
		}
	}

	// Loads the next page of records
	private class GetMoreRecordListTask extends
			AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			// The engine is called with "more" here, where the first page passes "", and with the
			// type from params rather than m_eRecordType.
			int start = Integer.parseInt(params[0]);
			int nOrder = Integer.parseInt(params[1]);
			eRecordType recordType = RecordListModel.getInstance()
					.getTypeFromInt(nOrder);
			Boolean result = null;
			try {
				result = RecordListEngine.getInstance().getRecordList(getApplicationContext(),
						mFuid, start, recordType, "more");
			} catch (SecurityErrorException e) {
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			refreshProgressBar.setVisibility(View.GONE);	
			refreshButton.setVisibility(View.VISIBLE);
			// A security error ends the activity here, whereas on the first page it only shows a
			// toast.
			if (result == null) {
				finish();
			} else {
				try {
					if (result) {
						if (mAdapter != null) {
							// Rows are merged only when the model's new-data type matches the tab
							// on screen; otherwise the rows are just redrawn. resetNewDataType
							// clears the mark so the same data is not merged twice.
							if (RecordListModel.getInstance().getCurrentNewDataType() == m_eRecordType) {
								RecordListModel.getInstance()
										.resetNewDataType();
								footerProBar.setVisibility(View.GONE);
								getRecordListData(RecordListModel.getInstance()
										.getRecordList(m_eRecordType));
								// A fresh placeholder is appended while rows remain: 40 rows with
								// a total of 57 put a placeholder at index 40.
								if(mRecordListData != null && mRecordListData.size() < RecordListModel.getInstance().getTotal(m_eRecordType)){
									RecordInfo record = new RecordInfo();
									record.setRecordFeedRid("");
									mRecordListData.add(record);
								}
							}
							mAdapter.notifyDataSetChanged();
						}
					} else {
						footerProBar.setVisibility(View.GONE);
						Toast.makeText(RecordListActivity.this,
								R.string.get_record_list_failed,
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Log.e(TAG, "RecordListActivity onPostExecute", e);
				}
			}
		}
	}
	
	/**
	 * Renders the placeholder row as the shared footer and real rows through a
	 * RecordListItemViewTag kept in each row's tag; it also takes link clicks from the rows' intro
	 * views.
	 */
	private class RecordListAdapter extends ArrayAdapter<RecordInfo> implements OnClickLinkListener
	{		
		private ArrayList<RecordInfo> items;
		private Context context;
		
		public RecordListAdapter(Context context,int textViewResourceId,ArrayList<RecordInfo> items) {
			super(context,textViewResourceId, items);
			this.items = items;
			this.context = context;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View v = convertView;
			if (Setting.getInstance().isDebug())
				Log.d(TAG, "getView with [position]=" + position);
			RecordInfo item = items.get(position);
			try {
				String rid = item.getRecordFeedRid();
				// Each bind resets the footer to its idle look, spinner hidden and link color, so
				// after a load it reads as clickable again.
				if (TextUtils.isEmpty(rid)) {
					// 获取更多item
					footerProBar.setVisibility(View.INVISIBLE);
					footerTV.setTextColor(getResources().getColor(R.drawable.blue_link));
					v = footerView;
				}else{
					RecordListItemViewTag holder = null;
					// The footer carries no holder tag, so a recycled footer is never reused as a
					// record row; a new row is inflated instead.
					if (v == null || v == footerView) {
						LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						v = vi.inflate(R.layout.record_list_item, null);
						holder = new RecordListItemViewTag(v, context);
						v.setTag(holder);
					}else{
						// Only recycled rows have their background reset here, so a row that
						// scrolls back into view keeps the highlight that pressItem marks.
						if (pressItem != position) {
							v.setBackgroundResource(R.drawable.news_activity_item_default_color);
						} else {
							preView = v;
							v.setBackgroundResource(R.drawable.news_activity_item_selected_color);
						}
						holder = (RecordListItemViewTag) v.getTag();
					}
					holder.setRecordItem(item);
				}
			} catch (Exception e) {
				Log.e(TAG, "RecordListAdapter getView", e);
			}
			return v;
		}

		/**
		 * The link's id is used as the friend's fuid, and that friend's home page opens on the
		 * right through MainActivity.
		 */
		@Override
		public void onClick(KXLinkInfo linkInfo) {
			String fuid = linkInfo.getId();
			Intent intent = new Intent(context, HomeActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("fuid", fuid);
			bundle.putString("location", "right");
			intent.putExtras(bundle);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			MainActivity.getInstance().addActivity(intent, HomeActivity.class, "FriendHomeActivity",
					MainActivity.ActivityLocation.Right);
		}
	}
	
	/**
	 * View holder for one record row: finds the child views once, and setRecordItem fills them
	 * each time the row is bound.
	 */
	private class RecordListItemViewTag {
		private ImageView imFlogo;
		private ImageView ivInfo;
		private ImageView ivSubInfo;
		private TextView  tvTime;
		private LinearLayout recordDesLayout;
		private LinearLayout mll_recordCommentLayOut = null;//评论布局
		private TextView tvRepost;
		private TextView tvComment;
		private FrameLayout flRecordImage;
		private LinearLayout ivLocationLayout;
		private ImageView ivSource;
		private TextView tvSource;
		private TextView tvCommentButton;
		private KXIntroView kxiv;
		private LinearLayout llSubInfo;
		private KXIntroView kxivSubTitle;
		private FrameLayout flSubRecordImage;
		private KXIntroView kvLocation;
		private RecordInfo riItem;
		private Context mContext;
		private ArrayList<KXLinkInfo> stateList;
		private ArrayList<KXLinkInfo> stateList1;
		
		public RecordListItemViewTag(View v,Context context) {
			mContext = context;
			imFlogo = (ImageView)v.findViewById(R.id.record_list_item_avatar);			
			ivInfo = (ImageView)v.findViewById(R.id.record_list_item_image);
			tvTime = (TextView)v.findViewById(R.id.record_item_exttext);
			recordDesLayout = (LinearLayout)v.findViewById(R.id.record_list_item_des_layout);
			mll_recordCommentLayOut = (LinearLayout)v.findViewById(R.id.record_CommentLayOut);
			tvRepost = (TextView) v.findViewById(R.id.record_list_item_repost_num);
			tvComment = (TextView) v.findViewById(R.id.record_list_item_comment_num);
			flRecordImage = (FrameLayout) v.findViewById(R.id.record_picture1_layout);
			ivLocationLayout = (LinearLayout) v.findViewById(R.id.news_item_layout_location);
			tvCommentButton = (TextView) v.findViewById(R.id.records_item_addcomment);
			kxiv = (KXIntroView)v.findViewById(R.id.records_item_content);
			llSubInfo = (LinearLayout)v.findViewById(R.id.news_item_layout_subinfo);
			flSubRecordImage = (FrameLayout) v.findViewById(R.id.picture1_layout);
			ivSubInfo = (ImageView)v.findViewById(R.id.img_subinfo);
			kxivSubTitle = (KXIntroView)v.findViewById(R.id.record_subinfo_title);
			kvLocation = (KXIntroView)v.findViewById(R.id.news_item_txt_location_name);
			ivSource = (ImageView)v.findViewById(R.id.news_item_img_client_icon);
			tvSource = (TextView)v.findViewById(R.id.record_item_client_name);
		}
		
		/**
		 * Opens InputActivity in comment mode with the record's id, owner, name, logo, title and
		 * time, under request code 2. Rows with an empty rid are skipped.
		 */
		private void commentAction(){
			if (mRecordListData != null){
				RecordInfo item = riItem; 
				try {
					String rid = item.getRecordFeedRid();
					if(!TextUtils.isEmpty(rid)){
						Intent intent = new Intent(RecordListActivity.this, InputActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("id", riItem.getRecordFeedRid());
						bundle.putString("type", "1018"); //type for record
						bundle.putString("ouid", riItem.getRecordFeedFuid());
						bundle.putInt("mode", InputActivity.COMMENT_MODE);
						bundle.putString("fname", riItem.getRecordFeedFname());
						bundle.putString("logo", riItem.getRecordFeedFlogo());
						bundle.putString("intro", riItem.getRecordFeedTitle());
						bundle.putString("time", riItem.getRecordFeedTime());
						intent.putExtras(bundle);
						startActivityForResult(intent, 2);
					}
				} catch (Exception e) {
					Log.e(TAG, "onItemClick", e);
				}
			}
		}
		
		@SuppressWarnings("static-access")
		private void weiboAction(){
			if(riItem.getRecordFeedFpri() == 0){
				Toast.makeText(RecordListActivity.this, R.string.private_record_not_post, Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = new Intent();
				intent.setClass(RecordListActivity.this, ForwardWeiboActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("recordInfo", riItem);
				intent.putExtras(bundle);				
				startActivity(intent);
			}
		}

		/**
		 * Every row gets the same icon, the app icon for type "1018", not the poster's own avatar.
		 */
		private void addLogo() {
			imFlogo.setImageResource(Setting.getInstance().getAppIcon("1018"));
		}
		
		/**
		 * Views are recycled, so every optional part is made visible first and then hidden as this
		 * record needs. The title line is built as markup: name N, fuid 7 and star "1" give
		 * "[|s|]N: [|m|]7[|m|]-1[|e|]" followed by the title, parsed by parseRecordTitleUtil, with
		 * link clicks going to mAdapter.
		 */
		private void setViewVisibility(RecordInfo item){
			ivInfo.setVisibility(View.VISIBLE);
			llSubInfo.setVisibility(View.VISIBLE);
			ivSubInfo.setVisibility(View.VISIBLE);
			ivLocationLayout.setVisibility(View.VISIBLE);
			flRecordImage.setVisibility(View.VISIBLE);
			flSubRecordImage.setVisibility(View.VISIBLE);
			ivSource.setVisibility(View.VISIBLE);
			tvSource.setVisibility(View.VISIBLE);
		
			StringBuilder sBuilder = new StringBuilder("[|s|]");
			sBuilder.append(riItem.getRecordFeedFname());
			sBuilder.append(": ");
			sBuilder.append("[|m|]");
			sBuilder.append(riItem.getRecordFeedFuid());
			sBuilder.append("[|m|]");
			if(riItem.getRecordStar().equals("1"))
				sBuilder.append("-1");
			else
				sBuilder.append("0");
			sBuilder.append("[|e|]");
			stateList = RecordInfo.parseRecordTitleUtil(new StringBuilder(sBuilder.toString()).append(riItem.getRecordFeedTitle()).toString());
			kxiv.setTitleList(stateList);
			kxiv.setOnClickLinkListener(mAdapter);
			
			if (item != null) {
				
				if(item.getRecordFeedSource() == null){
					ivSource.setVisibility(View.GONE);
					tvSource.setVisibility(View.GONE);
				}
				
				// An original record shows its own picture and hides the quoted part; a repost
				// hides the main picture and location, and shows the quoted record's thumbnail in
				// the sub frame.
				if (!item.isRepost()) {

					if(item.getRecordFeedLocation() == null || item.getRecordFeedLocation().equals("")){
						ivLocationLayout.setVisibility(View.GONE);
					}
					llSubInfo.setVisibility(View.GONE);
					ivSubInfo.setVisibility(View.GONE);
					setThumbnail(item.getRecordThumbnail(), item.getRecordLarge(), ivInfo, flRecordImage);

				} else {
					flRecordImage.setVisibility(View.GONE);
					ivInfo.setVisibility(View.GONE);
					ivLocationLayout.setVisibility(View.GONE);
					setThumbnail(item.getRecordSubThumbnail(), item.getRecordSubLarge(), ivSubInfo, flSubRecordImage);
				}
			}
		}
		
		/**
		 * Binds one record; any exception is logged and leaves the row partly filled.
		 */
		public void setRecordItem(RecordInfo item){
			riItem = item;
			try {
				addLogo();
				setViewVisibility(item);
				
				tvCommentButton.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						new AlertDialog.Builder(mContext).setTitle(R.string.home_option_title)
							.setItems(R.array.record_options1, new DialogInterface.OnClickListener() 
						{						
								@Override
								public void onClick(DialogInterface dialog, int which) 
								{
									// Option 0 forwards the record, and any other option opens the
									// comment input.
									if(which == 0)
									{
										if(item != null && item.getRecordFeedFpri() == 0){
											Toast.makeText(RecordListActivity.this, R.string.private_record_not_post, Toast.LENGTH_SHORT).show();
										} else {
											weiboAction();
										}
									}
									else
									{
										commentAction();
									}
								}
							}).setNegativeButton(R.string.cancel, null).show();
					}
					
				});
				
				//分享信息
				String subContent = new StringBuilder().append(riItem.getRecordFeedSubTitle()).append(riItem.getRecordFeedSubLocation()).toString();
				// The quoted title and quoted location are joined into one string before parsing
				// into link items.
				stateList1 = RecordInfo.parseRecordTitleUtil(subContent);
				kxivSubTitle.setTitleList(stateList1);
				kxivSubTitle.setOnClickLinkListener(mAdapter);
				kvLocation.setTitleList(RecordInfo.parseRecordTitleUtil(item.getRecordFeedLocation()));

				String strTime = item.getRecordFeedTime();
				tvTime.setText(strTime);

				// Counts are compared as strings; when both are "0" the counts row is hidden,
				// otherwise each number is shown with its suffix.
				if (item.getRecordFeedTnum().equals("0") && item.getRecordFeedCnum().equals("0")){
					mll_recordCommentLayOut.setVisibility(View.GONE);					
				} else {
					mll_recordCommentLayOut.setVisibility(View.VISIBLE);
					String repost = item.getRecordFeedTnum();
					repost += getResources().getString(R.string.record_repost1);
					tvRepost.setText(repost);

					String comment = item.getRecordFeedCnum();
					comment += getResources().getString(R.string.comment_num);
					tvComment.setText(comment);
				}
				// The record is kept on the description layout's tag so code holding that view can
				// reach it.
				recordDesLayout.setTag(item);
			} catch (Exception e) {
				Log.e(TAG, "RecordListItemViewTag setRecordItem", e);
			}
		}
	}
	
}
