/*
 * Shows one user's records as a paged list. onCreate reads the "fuid" and "fname" extras, builds
 * the title and views, then starts InitRecordListTask, which fills the RecordListModel singleton
 * through RecordListEngine. ShowListView then copies the model's list into mRecordListData and may
 * append a sentinel item with an empty rid, which the adapter draws as the shared "look more"
 * footer. Tapping that footer, clicking it as a list item, or letting a scroll stop on it calls
 * refreshMore, which runs GetMoreRecordListTask and rebuilds the same list from the model. Row
 * clicks open other screens through MainActivity, and onDestroy cancels pending tasks and clears
 * the model.
 */
package com.alvoria.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alvoria.engine.RecordListEngine;
import com.alvoria.engine.SecurityErrorException;
import com.alvoria.item.KXLinkInfo;
import com.alvoria.item.RecordInfo;
import com.alvoria.model.RecordListModel;
import com.alvoria.model.Setting;
import com.alvoria.util.HttpUtil;
import com.alvoria.view.KXIntroView;

import java.util.ArrayList;

/**
 * The activity is its own click listener for the title bar and its own item-click listener for the
 * list, so both paths share the selection state held in preView and pressItem.
 */
public class RecordListHomeActivity extends KXDownloadPicActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private static final String TAG = "RecordListHomeActivity";
	/**
	 * The row view that currently shows the selected background. The selection listener,
	 * onItemClick and getView all reset the previous row before replacing it, so only one row
	 * stays highlighted.
	 */
	private View preView = null;
	/**
	 * The position last clicked, or -1 before any click. getView compares it with each position so
	 * a recycled row view gets the right background again.
	 */
	private int pressItem = -1;
	private String mFuid;
	/**
	 * Starts as an empty string so the length check in onCreate works when no "fname" extra is
	 * given.
	 */
	private String mFname = "";
	/**
	 * This is the same list instance the adapter is built over, so any change to it only shows
	 * after notifyDataSetChanged. It may end with a footer sentinel whose rid is empty.
	 */
	private ArrayList<RecordInfo> mRecordListData = new ArrayList<RecordInfo>();
	private RecordListAdapter mAdapter;
	private View footerView;
	private ProgressBar footerProBar;
	private TextView footerTV;
	/**
	 * The record type used for every model lookup and for the first fetch.
	 */
	private RecordListModel.eRecordType m_eRecordType = RecordListModel.eRecordType.eRecord_User;
	private ListView lvRecordList;
	private View mProgressBar;
	private TextView tvEmptyList;
	/**
	 * Kept so that initRecordListData and refreshMoreRecordListData can refuse to start a second
	 * task while one is still running, and so onDestroy can cancel it.
	 */
	private InitRecordListTask mInitRecordListTask;
	private GetMoreRecordListTask mGetMoreRecordListTask;
	/**
	 * A shortened form of mFname for the title. For example, "abcdef" becomes "abc...", while a
	 * name of three characters or fewer is kept whole.
	 */
	private String mViewFname;
	private TextView textTitle;
	private Button mbtn_LeftButton;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.record_list_home_activity);
        
        Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			String tmp;
			tmp = bundle.getString("fuid");
			if(tmp != null){
			mFuid = tmp;}
			tmp = bundle.getString("fname");
			if (tmp != null) {
				mFname = tmp;
			}
		}
		
		if (mFname.length() > 3) {
			mViewFname = mFname.substring(0, 3) + "...";
		} else {
			mViewFname = mFname;
		}
		
        // Order matters here: textTitle must exist before AutoFocused, which falls back to it, and
        // initViews must run before initRecordListData, which touches the list, the empty label
        // and the progress view.
        initTitleBar();

    	initViews();
    	
    	// 光标初始化
        AutoFocused();
    	
    	// 加载好友分享信息
    	initRecordListData(0); 
    }
	
	@Override
	public void AutoFocused(){
		// At onCreate no adapter is set yet, so the count is zero and the title takes focus. After
		// a load, the list takes focus instead.
		if(lvRecordList != null && lvRecordList.getCount() > 0){
    		lvRecordList.requestFocus();
    	}else{
    		textTitle.requestFocus();
    	}
	}
	
	/**
     * 初始化标题栏
     */
    private void initTitleBar() {
    	String sRecordString = getResources().getString(R.string.of_record_list);
        textTitle = (TextView)findViewById(R.id.record_list_home_title_bar_center_text);
        // Made focusable so it can hold focus while the list is empty.
        textTitle.setFocusable(true);
        // 显示title
        textTitle.setText(mViewFname + sRecordString);
    	
        // 左侧按钮
        mbtn_LeftButton = (Button)findViewById(R.id.record_list_home_title_bar_left_button);
        // The button is hidden, but its listener is still registered; onClick only acts on this
        // button.
        mbtn_LeftButton.setVisibility(View.GONE);
        mbtn_LeftButton.setOnClickListener(this);
    }
    
    /**
	 * 初始化视图
	 */
	private void initViews() {
		// Inflated once and returned by getView for every sentinel item, so its spinner and text
		// colour act as shared paging state.
		footerView = getLayoutInflater().inflate(R.layout.news_more, null);
		footerView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				refreshMore();
			}
		});
		
		footerTV = (TextView) footerView.findViewById(R.id.news_more_tv);
		footerTV.setText(R.string.look_more);
		footerProBar = (ProgressBar) footerView.findViewById(R.id.news_more_probar);
		
		tvEmptyList = (TextView) findViewById(R.id.record_list_empty_item_label);
		lvRecordList = (ListView) findViewById(R.id.record_list_activity_list);
		lvRecordList.setOnItemClickListener(this);
		
		// Keyboard or trackball selection moves the highlight the same way a click does: the old
		// row is reset to the default colour, then the new row is marked.
		lvRecordList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (preView != null) {
					preView.setBackgroundResource(R.drawable.news_activity_item_default_color);
				}

				preView = view;
				view.setBackgroundResource(R.drawable.news_activity_item_selected_color);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}

		});
		
		mProgressBar = findViewById(R.id.record_list_progress_item);
	}
	
	/**
	 * 初始化分享信息数据
	 */
	private void initRecordListData(int start) {
		// 判断网络
		if(HttpUtil.checkNetworkAndHint(getApplicationContext()) < 0) {
			// When the network check is negative, the list, the empty label and the spinner are
			// all hidden and no task starts.
			lvRecordList.setVisibility(View.GONE);
			tvEmptyList.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.GONE);
			return;
		}
		else if (HttpUtil.checkNetworkAndHint(getApplicationContext()) < 0) {
			Toast.makeText(getApplicationContext(), R.string.require_data_fail, Toast.LENGTH_SHORT).show();
			return;
		}

		// A new task starts only when there is none, or the last one was cancelled or has
		// finished. Otherwise the call does nothing.
		if (mInitRecordListTask == null || mInitRecordListTask.isCancelled() 
				|| mInitRecordListTask.getStatus() == AsyncTask.Status.FINISHED) {
			lvRecordList.setVisibility(View.GONE);
			tvEmptyList.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.VISIBLE);
			
			mInitRecordListTask = new InitRecordListTask();
			// The start offset goes in as a string because the task's parameter type is String.
			mInitRecordListTask.execute(new String[]{String.valueOf(start)});
		}
	}
	
	/**
	 * 显示视图
	 */
	private void ShowListView() {
		// The model's list is copied, so adding the footer sentinel leaves the model's own list
		// unchanged. A null list stays null.
		ArrayList<RecordInfo> list = RecordListModel.getInstance().getRecordList(m_eRecordType);
		mRecordListData = list == null ? null : new ArrayList<RecordInfo>(list);
		// A footer is added only when at least 20 rows are loaded, the model's total is above 20,
		// and the last row is not already a sentinel. For example, 20 rows with a total of 35
		// gives 21 items; 15 rows gives no footer.
		if (mRecordListData != null 
				&& mRecordListData.size() >= 20 
				&& RecordListModel.getInstance().getTotal(m_eRecordType) > 20 
				&& !mRecordListData.get(mRecordListData.size()-1).getRecordFeedRid().equals("")) {
			RecordInfo footerItem = new RecordInfo();
			footerItem.setRecordFeedRid("");
			mRecordListData.add(footerItem);
		}
		// A null or empty result shows the empty label in place of the list.
		if (mRecordListData == null || mRecordListData.size() == 0) {
			mProgressBar.setVisibility(View.GONE);
			lvRecordList.setVisibility(View.GONE);
			tvEmptyList.setVisibility(View.VISIBLE);
		}
		else {
			mAdapter = new RecordListAdapter(this, R.layout.record_list_item, mRecordListData);
			lvRecordList.setAdapter(mAdapter);
			
			mProgressBar.setVisibility(View.GONE);
			tvEmptyList.setVisibility(View.GONE);
			lvRecordList.setVisibility(View.VISIBLE);
			lvRecordList.requestFocus();
			
			// A new scroll listener replaces the old one each time ShowListView runs; it reads
			// mRecordListData at the time of each scroll.
			lvRecordList.setOnScrollListener(new AbsListView.OnScrollListener() {
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
				}

				public void onScrollStateChanged(AbsListView view, int scrollState) {	
					int lv = view.getLastVisiblePosition();
					int cnt = view.getAdapter().getCount();
					if(mRecordListData != null && mRecordListData.size() >= lv){
						try {
							RecordInfo item = mRecordListData.get(lv);
							String rid = item.getRecordFeedRid();
							int total = RecordListModel.getInstance().getTotal(m_eRecordType);
							// Loading more needs the last visible row to be the sentinel at the
							// adapter's end, scrolling to have stopped, and the position to be
							// below the total. Example: 20 rows plus a footer with a total of 35
							// gives lv=20 and cnt=21, so refreshMore runs.
							if(lv < total && TextUtils.isEmpty(rid) && lv == cnt-1
									&& scrollState == SCROLL_STATE_IDLE){//加载更多
								// 刷新更多分享信息请求
                                refreshMore();	
							}
							
							// When the last visible position equals the total, the last item is
							// removed. For example, a footer at position 20 with a total of 20 is
							// dropped.
							if(lv == total){//删除"加载更多"按钮
								mRecordListData.remove(mRecordListData.size()-1);
								mAdapter.notifyDataSetChanged();							
							}
						} catch (Exception e) {
							Log.e("GetRecordListTask", "onScrollStateChanged", e);
						}
					}

				}
			});
			
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * 更多，刷新分享数据
	 */
	private void refreshMoreRecordListData(int start) {
		
		// This uses the same guard as initRecordListData: no second "more" request runs while one
		// is pending.
		if( mGetMoreRecordListTask == null || mGetMoreRecordListTask.isCancelled()
				|| mGetMoreRecordListTask.getStatus() == AsyncTask.Status.FINISHED){
			mGetMoreRecordListTask = new GetMoreRecordListTask();
			String[] sParams = new String[2];
			// The record type travels as its int form, and doInBackground turns it back with
			// getTypeFromInt.
			String sType = Integer.toString( RecordListModel.getInstance().getIntFromType(m_eRecordType) );
			sParams[0] = String.valueOf(start);
			sParams[1] = sType;
			mGetMoreRecordListTask.execute( sParams );
		}
		
	}
	
	/**
	 * 更多，刷新分享数据
	 */
	private void refreshMore() {
		
		// 判断网络
		if(HttpUtil.checkNetworkAndHint(getApplicationContext()) < 0) {
			return;
		}
		
		// A visible footer spinner marks a request in flight, so repeated taps return early.
		// getView hides the spinner again when it redraws the footer.
		if (footerProBar.getVisibility() == View.VISIBLE) {
			return;
		}
		else{
			footerProBar.setVisibility(View.VISIBLE);
			footerTV.setTextColor(getResources().getColor(R.drawable.gray2));
		}

		footerProBar.setVisibility(View.VISIBLE);
		
		if(mRecordListData != null ){
			int nSize = mRecordListData.size();
			// The last item is the footer sentinel, so the real row count is size-1. For example,
			// 20 rows plus a footer gives 21 items and a start of 20.
			int start = nSize-1;
			refreshMoreRecordListData(start);
		}
	}
	
	/**
	 * 初始化分享信息数据
	 */
	private class InitRecordListTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			// The first load passes an empty string as the last engine argument, while
			// GetMoreRecordListTask passes "more".
			int start = Integer.parseInt(params[0]);
			Boolean bResult = null;
			try {
				bResult = RecordListEngine.getInstance().getRecordList(getApplicationContext(), mFuid, start, 
						m_eRecordType, "");
			} catch (SecurityErrorException e) {
			}
			
			return bResult;
		}
		
		@Override
		protected void onPostExecute(Boolean bResult){
			// Three outcomes: null closes the screen, false hides the spinner and shows a toast,
			// and true rebuilds the list and moves focus.
			if (bResult == null) {
				finish();
				return;
			}
			try{
				if (bResult) {
					ShowListView();
					AutoFocused();
				}
				else
				{
					mProgressBar.setVisibility(View.GONE);
					Toast.makeText(RecordListHomeActivity.this, R.string.get_record_list_failed, Toast.LENGTH_SHORT).show();
				}
			}catch(Resources.NotFoundException e){
				Log.e(TAG, "onPostExecute", e);
			}
		}
		
		
	};
	
	/**
	 * 更多，刷新分享信息数据
	 */
	private class GetMoreRecordListTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			int start = Integer.parseInt(params[0]);
			int nOrder = Integer.parseInt(params[1]);
			RecordListModel.eRecordType recordType = RecordListModel.getInstance().getTypeFromInt(nOrder);
			Boolean bResult = null;
			try {
				bResult = RecordListEngine.getInstance().getRecordList(getApplicationContext(), mFuid, start, 
						recordType, "more");
			} catch (SecurityErrorException e) {
			}
			
			return bResult;
		}
		
		@Override
		protected void onPostExecute(Boolean bResult){
			if (bResult == null) {
				finish();
				return;
			}
			try{
				if (bResult) {	
					// The list is rebuilt only when the model marks the new data as belonging to
					// this record type; resetNewDataType clears that mark.
					if (RecordListModel.getInstance().getCurrentNewDataType() == m_eRecordType) 
					{
						RecordListModel.getInstance().resetNewDataType();
						footerProBar.setVisibility(View.GONE);
						// clear and addAll keep the same list instance the adapter holds, so
						// notifyDataSetChanged below is enough to redraw.
						mRecordListData.clear();
						mRecordListData.addAll(RecordListModel.getInstance().getRecordList(m_eRecordType));
						// A footer is added again whenever fewer rows than the total are loaded.
						// For example, 40 of 55 gets a footer and 55 of 55 does not.
						if (mRecordListData != null && mRecordListData.size() < RecordListModel.getInstance().getTotal(m_eRecordType))
						{
							RecordInfo footerItem = new RecordInfo();
							footerItem.setRecordFeedRid("");
							mRecordListData.add(footerItem);
						}
						mAdapter.notifyDataSetChanged();
						
						// 光标初始化
			            AutoFocused();
					}
				}
				else
				{
					// On failure the spinner is hidden, which lets refreshMore be tried again.
					footerProBar.setVisibility(View.GONE);
					Toast.makeText(RecordListHomeActivity.this, R.string.get_record_list_failed, Toast.LENGTH_SHORT).show();
				}
			}catch(Exception e){
				Log.e(TAG, "onPostExecute", e);
			}
		}
	};

	
	@Override
	protected void onDestroy() {		
		// Only tasks that have not finished are cancelled; each cancellation also calls the
		// engine's cancel.
		if(mInitRecordListTask != null && mInitRecordListTask.getStatus() != AsyncTask.Status.FINISHED){
			mInitRecordListTask.cancel(true);
			mInitRecordListTask = null;
			// 取消线程
			RecordListEngine.getInstance().cancel();
		}
		
		if(mGetMoreRecordListTask != null && mGetMoreRecordListTask.getStatus() != AsyncTask.Status.FINISHED){
			mGetMoreRecordListTask.cancel(true);
			mGetMoreRecordListTask = null;
			// 取消线程
			RecordListEngine.getInstance().cancel();
		}
		// The singleton model's lists are cleared when this screen is destroyed.
		RecordListModel.getInstance().clear();
		super.onDestroy();
    }
	
	/**
     * 将图片缩放到指定宽高
     * 
     * @param target 原图
     * @param tarWidth 目标宽度
     * @param tarHeight 目标高度
     * @return 新的bitmap
     */
    public static Bitmap zoomBitmap(Bitmap target, float tarWidth, float tarHeight) {
        int width = target.getWidth();
        int height = target.getHeight();
        Matrix matrix = new Matrix();
        // The scale factors are target size over source size. For example, a 200x100 bitmap scaled
        // to 100x100 gives factors of 0.5 and 1.0.
        float scaleWidth = tarWidth / width;
        float scaleHeight = tarHeight / height;
        matrix.postScale(scaleWidth, scaleHeight);// 长和宽放大缩小的比例
        Bitmap newBM = Bitmap.createBitmap(target, 0, 0, width, height, matrix, true);
        return newBM;
    }
	
	/**
	 * Besides building rows, the adapter handles link taps inside the KXIntroView widgets, opening
	 * a friend's home screen.
	 */
	private class RecordListAdapter extends ArrayAdapter<RecordInfo> implements KXIntroView.OnClickLinkListener {
		private ArrayList<RecordInfo> items;
		private Context context;

		public RecordListAdapter(Context context, int textViewResourceId, ArrayList<RecordInfo> items) {
			super(context, textViewResourceId, items);
			this.items = items;
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (Setting.getInstance().isDebug())
				Log.d(TAG, "getView with [position]=" + position);
			RecordInfo item = items.get(position);
			try {
				String rid = item.getRecordFeedRid();
				// An empty rid marks the footer sentinel. Each redraw hides the footer spinner and
				// turns its text blue, and the shared footerView is returned in place of a row.
				if (TextUtils.isEmpty(rid)) {// 分页
					footerProBar
							.setVisibility(View.INVISIBLE);
					footerTV.setTextColor(getResources().getColor(R.drawable.blue_link));
					return footerView;
				} else {
					RecordListItemViewTag holder = null;
					// A recycled view may be footerView, which has no holder tag, so a fresh row
					// is inflated in that case too.
					if (v == null || v == footerView) {

						LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						v = vi.inflate(R.layout.record_list_item, null);// 分享
						holder = new RecordListItemViewTag(v,
								RecordListHomeActivity.this);
						v.setTag(holder);
					} else {
						// Recycled rows get their background set from pressItem, so the highlight
						// follows the clicked position and not the reused view.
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
				Log.e("RecordListAdapter", "getView", e);
			}
			return v;
		}

		@Override
		public void onClick(KXLinkInfo linkInfo) {
			// The link's id and content become the "fuid" and "fname" extras for HomeActivity,
			// shown on the right side through MainActivity.
			String fuid = linkInfo.getId();
			String fname = linkInfo.getContent();

			Intent intent = new Intent(context, HomeActivity.class);

			Bundle bundle = new Bundle();
			bundle.putString("fuid", fuid);
			bundle.putString("fname", fname);
			bundle.putString("location", "right");
			intent.putExtras(bundle);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			MainActivity.getInstance().addActivity(intent,
					HomeActivity.class, "FriendHomeActivity",
					MainActivity.ActivityLocation.Right);
		}
	}

	/**
	 * Caches the child views of one row. setRecordItem stores the bound item in riItem, and the
	 * comment and forward actions read it later.
	 */
	private class RecordListItemViewTag {
		// homepage(头部) 操作
		private ImageView imFlogo;

		// 好友分享话题 操作
		private TextView tvTime;
		private LinearLayout recordDesLayout;
		private LinearLayout mll_recordCommentLayOut = null;
		private TextView tvRepost;// 次数
		private TextView tvComment;
		private FrameLayout flRecordImage;
		private LinearLayout ivLocationLayout;
		private ImageView ivSource;
		private TextView tvSource;
		private TextView tvCommentButton;// 评论按钮
		private KXIntroView kxiv;

		// 好友分享分享 操作 包括话题信息
		private FrameLayout flSubRecordImage;
		private LinearLayout llSubInfo;
		private ImageView ivSubInfo;
		private ImageView ivInfo;

		private RecordInfo riItem;
		private KXIntroView kvLocation;

		/**
		 * Link lists parsed from the title markup; stateList1 holds the parsed sub title plus sub
		 * location.
		 */
		private ArrayList<KXLinkInfo> stateList;
		private ArrayList<KXLinkInfo> stateList1;

		private KXIntroView kxivSubTitle;
		private Context mContext;

		public RecordListItemViewTag(View v, Context context) {
			mContext = context;
			imFlogo = (ImageView) v
					.findViewById(R.id.record_list_item_avatar);
			ivInfo = (ImageView) v.findViewById(R.id.record_list_item_image);
			tvTime = (TextView) v.findViewById(R.id.record_item_exttext);
			recordDesLayout = (LinearLayout) v
					.findViewById(R.id.record_list_item_des_layout);
			mll_recordCommentLayOut = (LinearLayout) v
					.findViewById(R.id.record_CommentLayOut);
			tvRepost = (TextView) v.findViewById(R.id.record_list_item_repost_num);
			tvComment = (TextView) v
					.findViewById(R.id.record_list_item_comment_num);
			flRecordImage = (FrameLayout) v
					.findViewById(R.id.record_picture1_layout);
			ivLocationLayout = (LinearLayout) v
					.findViewById(R.id.news_item_layout_location);
			tvCommentButton = (TextView) v.findViewById(R.id.records_item_addcomment);
			kxiv = (KXIntroView) v.findViewById(R.id.records_item_content);
			llSubInfo = (LinearLayout) v.findViewById(R.id.news_item_layout_subinfo);
			flSubRecordImage = (FrameLayout) v
					.findViewById(R.id.picture1_layout);
			ivSubInfo = (ImageView) v.findViewById(R.id.img_subinfo);

			kxivSubTitle = (KXIntroView) v.findViewById(R.id.record_subinfo_title);
			kvLocation = (KXIntroView) v.findViewById(R.id.news_item_txt_location_name);
			ivSource = (ImageView) v.findViewById(R.id.news_item_img_client_icon);
			tvSource = (TextView) v.findViewById(R.id.record_item_client_name);
		}

		/**
		 * Opens InputActivity in comment mode with type "1018", and only for rows whose rid is not
		 * empty. It uses request code 2.
		 */
		private void commentAction() {
			if (mRecordListData != null) {
				RecordInfo item = riItem;
				try {

					String rid = item.getRecordFeedRid();
					if (!TextUtils.isEmpty(rid)) {
						Intent intent = new Intent(RecordListHomeActivity.this, InputActivity.class);

						Bundle bundle = new Bundle();
						bundle.putString("id", riItem.getRecordFeedRid());
						bundle.putString("type", "1018");
						bundle.putString("ouid", riItem.getRecordFeedFuid());
						bundle.putInt("mode", InputActivity.COMMENT_MODE);
						bundle.putString("logo", riItem.getRecordFeedFlogo());
						bundle.putString("fname", riItem.getRecordFeedFname());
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

		private void weiboAction() {

			// A fpri of 0 blocks forwarding with a toast. Any other value passes the whole
			// RecordInfo, as a Serializable, to ForwardWeiboActivity.
			if (riItem.getRecordFeedFpri() == 0) {
				Toast.makeText(RecordListHomeActivity.this, R.string.private_record_not_post, Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = new Intent();
				intent.setClass(RecordListHomeActivity.this, ForwardWeiboActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("recordInfo", riItem);
				intent.putExtras(bundle);
				startActivity(intent);
			}

		}

		private void addLogo() {
			imFlogo.setImageResource(Setting.getInstance().getAppIcon("1018"));
		}

		/**
		 * Every optional view is made visible first, because a recycled row may still carry GONE
		 * settings from the item it showed before.
		 */
		private void setViewVisibility(RecordInfo item) {
			// 将相关的view置为可见，包括普通图片和微博图片
			ivInfo.setVisibility(View.VISIBLE);

			llSubInfo.setVisibility(View.VISIBLE);
			ivSubInfo.setVisibility(View.VISIBLE);
			ivLocationLayout.setVisibility(View.VISIBLE);
			flRecordImage.setVisibility(View.VISIBLE);
			flSubRecordImage.setVisibility(View.VISIBLE);
			ivSource.setVisibility(View.VISIBLE);
			tvSource.setVisibility(View.VISIBLE);

			// 将用户名和微博内容组合成一个字符串
			StringBuilder sBuilder = new StringBuilder();
			// The prefix has the form "[|s|]" name ": [|m|]" uid "[|m|]" flag "[|e|]", followed by
			// the title. The whole string is parsed into the link list that kxiv draws.
			sBuilder.append("[|s|]");
			sBuilder.append(riItem.getRecordFeedFname());
			sBuilder.append(": ");
			sBuilder.append("[|m|]");
			sBuilder.append(riItem.getRecordFeedFuid());
			sBuilder.append("[|m|]");
			// A star value of "1" writes "-1" into the flag slot; any other value writes "0".
			if (riItem.getRecordStar().equals("1"))// 明星
			{
				sBuilder.append("-1");
			} else {
				sBuilder.append("0");
			}
			sBuilder.append("[|e|]");

			// 将用户名和微博内容组合后送给KXIntroView去处理
			stateList = RecordInfo.parseRecordTitleUtil(sBuilder.toString()
					+ riItem.getRecordFeedTitle());
			kxiv.setTitleList(stateList);
			kxiv.setOnClickLinkListener(mAdapter);
			// 处理被转载的微博
			if (item != null) {

				if (item.getRecordFeedSource() == null) {// 如果来源信息缺失则将相关图标隐藏
					ivSource.setVisibility(View.GONE);
					tvSource.setVisibility(View.GONE);
				}

				// An original post shows its own image and location and hides the sub-info block.
				// A repost hides those and shows the sub image in place of them.
				if (!item.isRepost()) {// 根据原始微博和转载微博的区别将微博内容和图片显示出来
					if (item.getRecordFeedLocation() == null
							|| item.getRecordFeedLocation().equals("")) {
						ivLocationLayout.setVisibility(View.GONE);
					}
					llSubInfo.setVisibility(View.GONE);
					ivSubInfo.setVisibility(View.GONE);

					setThumbnail(item.getRecordThumbnail(),
							item.getRecordLarge(), ivInfo, flRecordImage);
				} else {
					flRecordImage.setVisibility(View.GONE);
					ivInfo.setVisibility(View.GONE);
					ivLocationLayout.setVisibility(View.GONE);
					setThumbnail(item.getRecordSubThumbnail(),
							item.getRecordSubLarge(), ivSubInfo,
							flSubRecordImage);
				}
			}
		}

		/**
		 * Binds one record to the cached views. Any exception is logged, so a bad item can leave
		 * the row partly filled.
		 */
		public void setRecordItem(RecordInfo item) {
			riItem = item;
			try {
				// 头像
				addLogo();
				setViewVisibility(item);
				View.OnClickListener tListener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						new AlertDialog.Builder(mContext)
								.setTitle(R.string.home_option_title).setItems(
										R.array.record_options1,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Option 0 forwards the post; any other option opens
												// the comment input.
												if (which == 0) {
													weiboAction();
												} else {
													commentAction();
												}
											}

										}).setNegativeButton(R.string.cancel,
										null).show();
					}

				};

				tvCommentButton.setOnClickListener(tListener);

				// 标题_来源
				String txt;
				String subContent = riItem.getRecordFeedSubTitle()
						+ riItem.getRecordFeedSubLocation();

				stateList1 = RecordInfo.parseRecordTitleUtil(subContent);
				kxivSubTitle.setTitleList(stateList1);
				kxivSubTitle.setOnClickLinkListener(mAdapter);
				// 地址

				kvLocation.setTitleList(RecordInfo.parseRecordTitleUtil(item
						.getRecordFeedLocation()));

				// 时间
				String strTime = item.getRecordFeedTime();

				tvTime.setText(strTime);

				// 转发 评论
				if (item.getRecordFeedTnum().equals("0")
						&& item.getRecordFeedCnum().equals("0")) {// 转发数和评论都为0的时候
					// 隐藏
					mll_recordCommentLayOut.setVisibility(View.GONE);
				} else {
					mll_recordCommentLayOut.setVisibility(View.VISIBLE);
					// 转发
					txt = item.getRecordFeedTnum();
					txt += RecordListHomeActivity.this.getResources().getString(
							R.string.record_repost1);
					tvRepost.setText(txt);

					// 评论
					txt = item.getRecordFeedCnum();
					txt += getResources().getString(R.string.comment_num);
					tvComment.setText(txt);

				}

				// The record is stored as the tag of the description layout.
				recordDesLayout.setTag(item);
			} catch (Exception e) {
				Log.e("RecordListItemViewTag", "setRecordItem", e);
			}

		}

	};

	/**
	 * An empty url hides the whole image frame. Otherwise the thumbnail is loaded with a
	 * placeholder, and a tap opens PreviewUploadPhotoActivity with the small and large urls.
	 */
	public void setThumbnail(String url, final String large, ImageView iv,
			FrameLayout fl) {
			if (!TextUtils.isEmpty(url)) {
			displayPicture(iv, url,
					R.drawable.picpre);
			final String[] params = new String[] { url, large };
			iv.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					Intent intent = new Intent(RecordListHomeActivity.this
							.getApplicationContext(),
							PreviewUploadPhotoActivity.class);
					intent.putExtra("small", params[0]);
					intent.putExtra("large", params[1]);
					intent.setAction("com.alvoria.VIEW_SINGLE_PHOTO");
					startActivity(intent);

				}

			});
		} else
			fl.setVisibility(View.GONE);
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// Only a RESULT_OK with request code 10 or 110 updates the counts. Every row whose rid
			// matches gets the new comment and repost numbers, and any exception is logged.
			if (resultCode == Activity.RESULT_OK
					&& (requestCode == 10 || requestCode == 110)) {// 返回参数并移动到指定位置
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
			Log.e("RecordListHomeActivity", "onActivityResult", e);
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v.equals(mbtn_LeftButton)){
			// 返回导航
    		MainActivity.getInstance().backVisitHistory(this);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 交给MainActivity处理
		boolean status = false;
		// When this activity is hosted inside a parent, the back key goes to the parent and is
		// reported as handled.
		Activity parentActivity = getParent();
		if (parentActivity != null && keyCode == KeyEvent.KEYCODE_BACK) {
			parentActivity.onKeyDown(keyCode, event);
			status = true;
		}else{
			status = super.onKeyDown(keyCode, event);
		}
		
		return status;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The clicked row is marked both in pressItem and by its background, so getView can
		// restore the highlight later.
		RecordInfo item = mRecordListData.get(position);
		pressItem = position;

		if (preView != null) {
			preView.setBackgroundResource(R.drawable.news_activity_item_default_color);
		}

		preView = view;
		view.setBackgroundResource(R.drawable.news_activity_item_selected_color);
		try {

			// A row with an empty fuid is treated as the footer and triggers paging. Other rows
			// open NewsRecordDetailActivity through MainActivity.
			if (TextUtils.isEmpty(item.getRecordFeedFuid())) {// "加载更多"按钮

				refreshMore();
			} else {
				Intent intent = new Intent(this, NewsRecordDetailActivity.class);

				Bundle bundle = new Bundle();
				bundle.putString("id", item.getRecordFeedRid());
				bundle.putString("fuid", item.getRecordFeedFuid());
				bundle.putString("fname", item.getRecordFeedFname());
				bundle.putString("time", item.getRecordFeedTime());

				intent.putExtras(bundle);

				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				MainActivity.getInstance().addActivity(intent, NewsRecordDetailActivity.class,
						"NewsRecordDetailActivity", MainActivity.ActivityLocation.Right);
			}

		} catch (Exception e) {
			Log.e("RecordListHomeActivity", "onItemClick", e);
		}

	
	}
	
	/**	 
	 * 关闭当前的三级页面
	 */
	private void currentPageClose() {
		// Asks MainActivity to close its third-level page, passing true.
		MainActivity.getInstance().closeThirdActivity(true);
	}
}
