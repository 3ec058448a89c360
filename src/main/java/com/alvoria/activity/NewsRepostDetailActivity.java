/*
 * Shows one repost in detail: its HTML body in a WebView, a vote or tag panel, a summary of who
 * liked it, and the comment thread, all inside one ListView whose header holds everything except
 * the comments. onCreate reads the id, fuid, fname, time and friendlogo extras, builds the title
 * bar and list header, and then calls refreshData. refreshData starts GetDataTask, whose
 * onPostExecute fills the WebView, calls updateData to choose tag or vote mode, and calls
 * constructViews to build the panels. Likes, reposts, votes and tag submissions each run their own
 * AsyncTask against the shared RepostModel and ObjCommentModel singletons, then patch the local
 * lists and rebuild the panels. Comment, reply and new-tag text is typed in InputActivity and
 * handled in onActivityResult, while dispatchKeyEvent moves D-pad focus across the title buttons,
 * the comment reply buttons and the tag list.
 */
package com.alvoria.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Picture;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvoria.engine.NewsContentDetailEngine;
import com.alvoria.engine.ObjCommentEngine;
import com.alvoria.engine.RepostEngine;
import com.alvoria.engine.SecurityErrorException;
import com.alvoria.engine.UpEngine;
import com.alvoria.item.KXLinkInfo;
import com.alvoria.item.ObjCommentItem;
import com.alvoria.item.RecordInfo;
import com.alvoria.model.NewsContentDetailModel;
import com.alvoria.model.NewsModel;
import com.alvoria.model.ObjCommentModel;
import com.alvoria.model.RecordListModel;
import com.alvoria.model.RepostModel;
import com.alvoria.model.Setting;
import com.alvoria.model.TVKeyCode;
import com.alvoria.model.User;
import com.alvoria.util.CheckSupportFlashUtil;
import com.alvoria.util.DialogUtil;
import com.alvoria.util.HttpUtil;
import com.alvoria.util.ScreenUtil;
import com.alvoria.util.StringUtil;
import com.alvoria.view.KXIntroView;
import com.alvoria.view.KXTagWidget;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * NewsRepostDetailActivity
 * 转帖详情
 */
public class NewsRepostDetailActivity extends KXDownloadPicActivity implements View.OnClickListener, KXIntroView.OnClickLinkListener {

	/**
	 * debug info
	 */	
	private static final String TAG = "NewsRepostDetailActivity";
	
	/**
	 * the type is repost
	 */
	public static final String TYPE = "1088";
	
	/**
	 * the mode in comment or reply 
	 */
	public static final int COMMENT_OR_REPLY_MODE = 3;	
	
	/**
	 * mode_key
	 */
	public static final String MODE_KEY = "mode";
	
	/**
	 * refresh run ui
	 */
	private Handler mTimerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// what 1 runs one step of the vote-bar animation and re-queues itself from there. what
			// 0 comes only from GetDataTask, which sends FLASH_STATUS as the code when it is 0 and
			// the content holds the no-video marker text, so the Flash install toast appears.
			if(msg.what == 1) {
				updateAnswerListProgressively();					
			} else if (msg.what == 0) {
				Toast.makeText(NewsRepostDetailActivity.this, R.string.please_install_flash, Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * FLASH_STATUS flash插件支持状态
	 */
	public static int FLASH_STATUS;
	
	/**
	 * parentActivityLocation
	 */
	private String parentActivityLocation = "middle";
	
	/**
	 * the kind of construct views
	 */
	private static final int MODE_VOTE = 20;
	/**
	 * mMode starts as MODE_TAG. updateData keeps MODE_TAG when the model has a non-empty tag list
	 * and switches to MODE_VOTE otherwise, and constructViews, onConfigurationChanged and
	 * GetDataTask branch on it.
	 */
	private static final int MODE_TAG = 21;
	
	/**
	 * guestName
	 */
	private String m_fname;
	
	/**
	 * repost id and friend uid
	 */
	private String m_did;
	private String m_fuid;
	private String m_time;
	
	private LinearLayout headerMainLayout;
	
	/**
	 * friend logo
	 */
	private String friendLogo = "";

	/**
	 * hasAuthority
	 */
	private boolean hasAuthority = true;
	/**
	 * mHasLike is read from ObjCommentModel.isSelfUp after loading and set true after a successful
	 * PostLikeTask; it blocks a second like in both onClick and dispatchKeyEvent. hasAuthority,
	 * declared above it, becomes false only when GetDataTask gets the security-error code for the
	 * comment list.
	 */
	private boolean mHasLike = false;
	
	/**
	 * comment adapter
	 */
	private CommentAdapter m_adapter;
	
	/**
	 * 一次显示标签个数
	 */
	private int mTagNum = 15; 
	
	/**
	 * 参与转贴人数
	 */
	private int mRpNum = 0;
	
	/**
	 * lock gui
	 */
	private ProgressDialog m_ProgressDialog = null;	

	/**
	 * refresh ui
	 */
	private int mTimerCycles = 0;
	
	/**
	 * some bg
	 */
	private int[] mVoteBarImage = new int[VOTE_BAR_IMAGE_NUM];
	
	/**
	 * const value
	 */
	private static final int VOTE_BAR_IMAGE_NUM = 9;

	
	/**
	 * request result status
	 */
	private int resultRepostType = 0;
	/**
	 * Both result fields are written on GetDataTask's background thread and combined there. The
	 * comment engine's int is matched against RV_OK (1), RV_FAILED (0) and RV_SECURITY_ERR (-1).
	 */
	private int resultObjCommentType = 0;

	
	/**
	 * use to create tag bg color
	 */
	private int[] mTagBgColor = new int[14];
	
	/**
	 * the  model
	 */
	private int mMode = MODE_TAG;
	/**
	 * The RepostModel singleton is filled by RepostEngine.doGetRepostDetail. updateData copies its
	 * participant count and its answer, result and tag arrays into the fields below, which the
	 * construct methods read.
	 */
	private RepostModel mModel = RepostModel.getInstance();
	private JSONArray mAnswerList = null;
	private JSONArray mResultList = null;
	private JSONArray mTagList = null;	

	/**
	 * listener data
	 */
	private TagOnTouchListener mTagOnTouchListener = null; 
	/**
	 * Created once in showRepostVote and shared by every tag widget, so showRepostVote must run
	 * before the first constructTagListView.
	 */
	private TagOnClickListener mTagOnClickListener = null;
	
	private NewsContentDetailModel newsContentDetailModel = NewsContentDetailModel.getInstance();
	private NewsModel newsModel = NewsModel.getInstance();
	
	/**
	 * comment data
	 */
	private ArrayList<ObjCommentItem> commentList = new ArrayList<ObjCommentItem>();

	public static boolean closeCurrentPage = false;
	
	/**
	 * views
	 */
	private WebView mWebViewContent;
	/**
	 * mListViewHeader is added as the list's header view, so list position 0 is the header and the
	 * comment rows start at position 1; the key handling relies on this when it tests index > 0.
	 */
	private ListView mListViewComment;
	private View mListViewHeader;
	private View inputView;

	//关于栏目
	private TextView mTextViewFriendName;
	private ImageView mImageViewFriendLogo;
	
	//		左边按钮组
	private Button mButtonLeft;
	private Button mButtonRepost;
	private Button mButtonLike;
	
	private TextView mTextViewInputTag;
	private TextView mTextViewInputComment;
	
	//listview的头部
	private TextView mTextViewLikeState;
	private TextView mTextViewRepostHeaderDivider;
	private String strLikeState;
	
	//消息列表头部
	private String hostLogo = "";
	private RelativeLayout titleBarLayout;
	private RelativeLayout mRelativeLayoutComment;
	private ImageView mButtonComment;
	/**
	 * Set by constructTagListView. onListKeyDown reads its on-screen position to decide whether
	 * D-pad keys should move through the tags.
	 */
	private LinearLayout mRepostVoteListLayout;
	
	/**
	 * vote views
	 */
	private HashMap<String, View> mVoteControlMap = new HashMap<String, View>();
	/**
	 * Index into mVoteList of the tag highlighted with the D-pad; -1 means no tag is highlighted.
	 * The tag list is entered from -1 and left by moving back to -1.
	 */
	int nVoteIndex = -1;
	/**
	 * Holds one widget per displayed tag, in the order constructTagListView adds them, so an index
	 * here matches the index stored in each widget's tag and in mTagList.
	 */
	private ArrayList<KXTagWidget> mVoteList = new ArrayList<KXTagWidget>();
	private boolean mReplySelected = false;
	
	/**
	 * http var
	 */
	private GetUserInfoTask dataTask = null;
	/**
	 * Before starting a new task, refreshData, getUserGender, doSubmitTag and doRepostVote check
	 * that the old one is null, cancelled or finished, and onDestroy cancels the fetch, like,
	 * user-info and tag tasks that are still running.
	 */
	private GetDataTask getDataTask;
	private PostLikeTask upTask;
	private RepostTask mRepostTask = null;
	private RepostVoteTask mRepostVoteTask = null;
	private SubmitTagTask mSubmitTagTask = null;
	
	/**
	 * screen var
	 */
	private int mOrientation;
	/**
	 * While this is false, onPause and onConfigurationChanged add 20 px to the WebView height in
	 * portrait. The first orientation change sets it true, and GetDataTask sets it false again
	 * when it loads new content.
	 */
	private boolean mOrientationHasChanged = false;
	
	/**
	 * The reply button of the comment row last highlighted with the D-pad, and that row's list
	 * position. Its background switches between input and input_pressed as the selection moves.
	 */
	private Button mBtnReply;
	private int mBtnIndex;
	
    private RelativeLayout waitLayout;

	/** 
	* 功能：初始化界面并加载数据
	*/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The window feature must be requested before setContentView, or the platform throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ConnectivityManager conManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Requests the WiFi network feature from ConnectivityManager before any request task is
        // started.
        conManager.startUsingNetworkFeature(ConnectivityManager.TYPE_WIFI, "*");
		
		setContentView(R.layout.news_repost_detail_activity);
		mOrientation = this.getResources().getConfiguration().orientation;
		// Loads the stored user if the singleton is empty, because User.getUID is used later to
		// label the user's own comments and votes.
		User.getInstance().loadDataIfEmpty(getApplicationContext());

		// The launching intent must carry these extras, or getExtras returns null and this line
		// throws. id and fuid identify the repost for every request, and time is only passed on to
		// InputActivity.
		Bundle bundle = getIntent().getExtras();
		m_did = bundle.getString("id");
		m_fuid = bundle.getString("fuid");
		m_fname = bundle.getString("fname");
		m_time = bundle.getString("time");
		friendLogo = bundle.getString("friendlogo");
		
		waitLayout = (RelativeLayout)findViewById(R.id.news_content_detail_progress_item);
		waitLayout.setVisibility(View.VISIBLE);
		
		// The order matters: initTitleBar creates mButtonLeft, which AutoFocused focuses because
		// the list does not exist yet; showRepostContent inflates mListViewHeader, which
		// showRepostVote and initObjCommentViews search for their views.
		initTitleBar();
		AutoFocused();		
		showRepostContent();
		showRepostVote();
		initObjCommentViews();
	
		// Starts the detail and comment fetch. Until it returns, the wait layout stays visible and
		// the list and title buttons stay hidden.
		refreshData();
		
		// 好友头像为空时获取好友信息
		if(friendLogo == null || friendLogo.length() == 0)
		{
			// No logo was passed in, so the friend's profile is fetched and refreshTitleBar shows
			// the logo when the fetch succeeds.
			this.getUserGender();
		}
	}
	
	/**
	 * 功能: 聚焦操作
	 */
	@Override
	public void AutoFocused() {		
		// Focuses the comment list when it has rows, which includes the header; otherwise it
		// focuses the left title button. It is called during onCreate and again after data
		// arrives.
		if(mListViewComment != null && (mListViewComment.getCount() > 0)) {
			mListViewComment.requestFocus();
		} else {
			mButtonLeft.requestFocus();
		}
	}  
	
	private void initTitleBar() {
		
		titleBarLayout = (RelativeLayout)findViewById(R.id.news_repost_detail_title_bar);
		titleBarLayout.setVisibility(View.VISIBLE);
		
		mButtonRepost = (Button)findViewById(R.id.TV_forward);		
		mButtonRepost.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
		        // These are the repost's own id and fuid from RepostModel, not the m_fuid extra.
		        // While either is empty after loading, the button does nothing.
		        String rpid = mModel.getRepostId();
		        String fuid = mModel.getRepostFuid();	// 这个fuid应该是repost中的fuid, 不是详情中的fuid
		        
		        if(rpid.length() > 0 && fuid.length() > 0) {
			        // A nonzero newflag, which the repost, vote and tag tasks here set to 1 after
			        // success, makes the user confirm a repeat repost before doRepost runs.
			        if (0 != mModel.getNewflag()) {	        	
			        	DialogUtil.showKXAlertDialog(NewsRepostDetailActivity.this, R.string.repost_repeat_notice, 
			        			R.string.ok, R.string.cancel,
			        			new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										doRepost();
									}
			        			}, null);
			        	
			        } else {
			        	doRepost();
			        }
		        }
				return;
					
			}
		});	
		
		mButtonLike = (Button)findViewById(R.id.TV_like);	
		mButtonLike.setOnClickListener(this);
	
		// 数据加载前先隐藏
		mButtonRepost.setVisibility(View.INVISIBLE);
		mButtonLike.setVisibility(View.INVISIBLE);
		
		mButtonLeft = (Button)findViewById(R.id.news_content_detail_title_bar_left_button);
		String friendRepost = "";
		String subFname = m_fname;
		
		// 是否要显示 好友转帖
		if(parentActivityLocation != null && parentActivityLocation.equals("middle"))
		{
			// The label is built from the friend's name, cut by StringUtil.substring to the range
			// 0 to 16 with "..." as the suffix.
			friendRepost = (getResources().getString(R.string.news_content_detail_all_repost, 
									StringUtil.substring(subFname, 0, 16, "...")));
		}
		
		mButtonLeft.setText(friendRepost);
		
		// 在右侧页显示, 按钮名改为back
		if(parentActivityLocation != null && parentActivityLocation.equals("right"))
		{
			String leftButtonText = getResources().getString(R.string.back);
			mButtonLeft.setText(leftButtonText);
		}

		// Opens this friend's repost list in the right pane through MainActivity. CLEAR_TOP is set
		// so that an existing instance is reused rather than stacked.
		mButtonLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(NewsRepostDetailActivity.this, RepostListHomeActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("fuid" , m_fuid);
				bundle.putString("fname", m_fname);
				intent.putExtras(bundle);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				MainActivity.getInstance().addActivity(intent, RepostListHomeActivity.class, "RepostListHomeActivity", MainActivity.ActivityLocation.Right);
			}
		});
	}
	
	/**
	 * 功能: 转贴详情入口
	 */
	private void showRepostContent() {		
		LayoutInflater factory = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The header is inflated without a parent and attached later as the list header in
		// initObjCommentViews. Its main layout stays hidden until GetDataTask fills it.
		mListViewHeader = factory.inflate(R.layout.news_repost_detail_header, null);	
		headerMainLayout = (LinearLayout)mListViewHeader.findViewById(R.id.header_main_layout);
		headerMainLayout.setVisibility(View.GONE);
		
		mImageViewFriendLogo = (ImageView)mListViewHeader.findViewById(R.id.smaller_head);
		
		if(!TextUtils.isEmpty(friendLogo))
		{
			// Uses the logo passed by the caller, with the small head icon as placeholder; without
			// one, getUserGender supplies it later.
			displayPicture(mImageViewFriendLogo, friendLogo, R.drawable.smaller_head_icon);
		}
		
		mTextViewFriendName = (TextView)mListViewHeader.findViewById(R.id.news_content_detail_friend_name);
		mTextViewFriendName.setText(m_fname);
		mTextViewFriendName.setOnClickListener(this);
		
		// The WebView lives inside the list header, so it scrolls with the comments; onPause and
		// onConfigurationChanged fix its height in pixels.
		mWebViewContent = (WebView)mListViewHeader.findViewById(R.id.news_content_detail_content);
		mWebViewContent.getSettings().setJavaScriptEnabled(true); 	
		mWebViewContent.setWebViewClient(new WebViewListener());  
		mWebViewContent.setPictureListener(new WebViewPictureListener());  
		mWebViewContent.setOnLongClickListener(new View.OnLongClickListener() {			
			
			@Override
			public boolean onLongClick(View v) {
				// Returning true consumes the long press, so the WebView's default long-press
				// handling never runs.
				if(Setting.getInstance().isDebug()) Log.d(TAG, "On Long Press Web View");
				return true;
			} 
		});
		mWebViewContent.setWebChromeClient(new WebVideoChromeClient());
		WebSettings webSettings = mWebViewContent.getSettings();
		// Plugins are enabled so embedded Flash can play; checkFlash later records whether the
		// plugin is present.
		webSettings.setPluginsEnabled(true);	
		webSettings.setDefaultFontSize(24);
		// 图片只从assets中加载，不需要访问文件系统
		webSettings.setAllowFileAccess(false);

		// setPluginState exists only from GINGERBREAD and setDisplayZoomControls only from
		// HONEYCOMB, so both are guarded by SDK checks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			webSettings.setPluginState(WebSettings.PluginState.ON);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webSettings.setDisplayZoomControls(true);
		}
		webSettings.setBuiltInZoomControls(true);
		
		webSettings.setSupportZoom(true);
		webSettings.setJavaScriptEnabled(true);

	   mWebViewContent.setHorizontalScrollBarEnabled(true);
	   mWebViewContent.setHorizontalScrollbarOverlay(true);
	}
	
	/**
	 * Creates the two listeners that constructTagListView attaches to every tag, and wires the
	 * tag-input text to onClick, which opens InputActivity in tag mode.
	 */
	private void showRepostVote() {
		 mTagOnClickListener = new TagOnClickListener();
		 mTagOnTouchListener = new TagOnTouchListener();	

		 //标签编辑
		 mTextViewInputTag = (TextView)mListViewHeader.findViewById(R.id.input_new_tag);
		 mTextViewInputTag.setOnClickListener(this);
	}
	
	
	/**
	 * Builds the comment list. The header must be added before setAdapter, because older ListView
	 * versions reject addHeaderView after an adapter is set.
	 */
	private void initObjCommentViews() {
		mListViewComment = (ListView)findViewById(R.id.repostlist);
		mListViewComment.setVisibility(View.INVISIBLE);
		mRelativeLayoutComment = (RelativeLayout)mListViewHeader.findViewById(R.id.objcomment_toolbarlayout);
		mRelativeLayoutComment.setOnClickListener(this);
		mTextViewInputComment = (TextView)mListViewHeader.findViewById(R.id.input_new_comment);
		mTextViewInputComment.setOnClickListener(this);
		mTextViewLikeState = (TextView)mListViewHeader.findViewById(R.id.objcomment_liketext);
		
		mTextViewRepostHeaderDivider = (TextView)mListViewHeader.findViewById(R.id.news_repost_header_divider);
		
		ImageView ivHostLogo = (ImageView)mListViewHeader.findViewById(R.id.smallest_head);
		hostLogo = newsModel.getLogo();
		if(hostLogo != null && !TextUtils.isEmpty(hostLogo))
		{
			displayPicture(ivHostLogo, hostLogo, R.drawable.smallest_head_icon);
		}

		mListViewComment.addHeaderView(mListViewHeader);
		// The adapter wraps this same commentList object, so callers clear and refill commentList
		// and then call notifyDataSetChanged instead of creating a new adapter.
		commentList.addAll(ObjCommentModel.getInstance().getCommentList());
		m_adapter= new CommentAdapter(this, R.layout.objcomment_item, commentList);
		mListViewComment.setAdapter(m_adapter);
		mListViewComment.setVisibility(View.INVISIBLE);
		mListViewComment.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
	}	
	
	/**
	 * Rebuilds every header panel from mRpNum, mAnswerList, mResultList and mTagList. It runs
	 * after the first load, after a tag submit, after a vote and after a new tag, and each of
	 * those calls updateData first.
	 */
	private void constructViews() {
		// 参与转贴的人数
		String text = getResources().getString(R.string.repost_vote_total_num_des, 
											   String.valueOf(mRpNum));
		TextView repost_vote_total_num_des = (TextView)mListViewHeader.findViewById(R.id.news_content_repost_vote_total_num_des);
		repost_vote_total_num_des.setText(text);
		
		TextView opinionLabel = (TextView)mListViewHeader.findViewById(R.id.news_content_repost_vote_friend_opinion_label);
		
		// The friends' opinion label is shown only when the result list has at least one entry;
		// constructResultListView hides the list itself under the same rule.
		if(mResultList == null || mResultList.length() == 0) {
			opinionLabel.setVisibility(View.GONE);
		} else {
			opinionLabel.setVisibility(View.VISIBLE);
		}
		
		View answerlistView = mListViewHeader.findViewById(R.id.news_content_repost_vote_anwser_list);
		View taglistView = mListViewHeader.findViewById(R.id.news_content_repost_vote_tag_list);
		
		if (MODE_VOTE == mMode) {
			answerlistView.setVisibility(View.VISIBLE);
			taglistView.setVisibility(View.GONE);
			// In vote mode the new-tag input appears only when there are no answers to vote on, so
			// the user can still give an opinion.
			mTextViewInputTag.setVisibility(mAnswerList == null || mAnswerList.length() == 0 ? View.VISIBLE : View.GONE);
			constructAnswerListView();
		} else {
			answerlistView.setVisibility(View.GONE);
			taglistView.setVisibility(View.VISIBLE);
			mTextViewInputTag.setVisibility(View.VISIBLE);
			constructTagListView();
		}
		
		constructResultListView();		
	}
    
	private void pageClose()
	{
		MainActivity.getInstance().closeThirdActivity(true);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		super.onPause();
		// Fixes the WebView to its current measured height. In portrait, before any orientation
		// change, it adds 20 px, for example 480 becomes 500.
		int height = mWebViewContent.getHeight();
		LayoutParams params = mWebViewContent.getLayoutParams();
		params.height = height;
		if(mOrientation == Configuration.ORIENTATION_PORTRAIT 
				&& !mOrientationHasChanged) {			
			params.height = params.height + 20;
		}
		mWebViewContent.setLayoutParams(params);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
        Log.i(TAG, "onStart");
	}
	
	@Override
	protected void onDestroy() {
		
		Log.d(TAG, "onDestroy");
		
		// Each running request is cancelled both as an AsyncTask and in its engine singleton, so
		// the network call stops as well as the callback.
		if (null != getDataTask && getDataTask.getStatus() != AsyncTask.Status.FINISHED) {
			getDataTask.cancel(true);
			ObjCommentEngine.getInstance().cancel();
		}
		
		if (null != upTask && upTask.getStatus() != AsyncTask.Status.FINISHED) {
			upTask.cancel(true);
			UpEngine.getInstance().cancel();
		}		
		
		if (null != dataTask && dataTask.getStatus() != AsyncTask.Status.FINISHED) {
			dataTask.cancel(true);
			NewsContentDetailEngine.getInstance().cancel();
		}
		if(null != mSubmitTagTask && mSubmitTagTask.getStatus() != AsyncTask.Status.FINISHED)
		{
			mSubmitTagTask.cancel(true);
			RepostEngine.getInstance().cancel();
		}
		
		// ObjCommentModel is a shared singleton; clearing it keeps this page's comments out of the
		// next detail page that reads it.
		ObjCommentModel.getInstance().clear();
		
		try
		{
			if(mWebViewContent != null)
				mWebViewContent.destroy();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		super.onDestroy();
	}	
	
	/**
	 * on_click funtion 
	 */
	@Override
	public void onClick(View v) {
		// Handles the friend name, the like button, both tag-input views, the comment inputs and,
		// in the final branch, every reply button, whose listener setButton sets to this activity.
		if (v.equals(mTextViewFriendName)) {
			Intent intent = new Intent(NewsRepostDetailActivity.this, HomeActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("fuid", m_fuid);
			bundle.putString("location","right");
			intent.putExtras(bundle);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			MainActivity.getInstance().addActivity(intent, HomeActivity.class, "FriendHomeActivity", MainActivity.ActivityLocation.Right);
			
		} else if (v.equals(mButtonLike)) {
			
			if(hasAuthority == false) {
				DialogUtil.showKXAlertDialog(this, R.string.setlike_has_authority_notice, null);
				
			} else if(mHasLike == true) {
				DialogUtil.showKXAlertDialog(this, R.string.setlike_repeat_notice, null);
			} else {
				// If a previous like request is still running and not cancelled, the click is
				// ignored; otherwise the old task is dropped and a new one starts.
				if(upTask != null ) {		
					if(upTask.getStatus() != AsyncTask.Status.FINISHED && 
								upTask.isCancelled() != true){
						  return;
					  }
					upTask = null;
				}
				upTask = new PostLikeTask();
				upTask.execute();
			}
		} else if(v.equals(mTextViewInputTag) || v.equals(inputView)) {
			// Tag mode needs the repost's surpid and suid. The result comes back to
			// onActivityResult under REPOST_TAG_MODE with the new tag text as content.
			String surpid = RepostModel.getInstance().getRepostSurpid();
			String suid = RepostModel.getInstance().getRepostSuid();
			Intent intent = new Intent(NewsRepostDetailActivity.this, InputActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("mode", InputActivity.REPOST_TAG_MODE);
			bundle.putString("surpid",surpid);
			bundle.putString("suid",suid);
			bundle.putString("logo",friendLogo);
			bundle.putString("ouid",m_fuid);
			bundle.putString("fname",m_fname);
			bundle.putString("title",mModel.getRepostTitle());
			bundle.putString("time",m_time);
			bundle.putString("type", TYPE);//表明是转帖
			intent.putExtras(bundle);
			startActivityForResult(intent, InputActivity.REPOST_TAG_MODE);
		}
		else if(v.equals(mRelativeLayoutComment) || v.equals(mTextViewInputComment)||v.equals(mButtonComment)){
			Intent intent = new Intent(NewsRepostDetailActivity.this, InputActivity.class); 
			Bundle bundle = new Bundle();
			bundle.putString("type", TYPE);//表明是转帖
			bundle.putString("id", m_did);
			bundle.putString("ouid", m_fuid);
			bundle.putString("logo", friendLogo);		
			bundle.putString("title",mModel.getRepostTitle());
			bundle.putString("ouid",m_fuid);
			bundle.putString("fname",m_fname);
			bundle.putString("time",m_time);
			bundle.putInt("mode", InputActivity.COMMENT_MODE);
			intent.putExtras(bundle);
			startActivityForResult(intent, InputActivity.COMMENT_MODE);
		} else  {
			// Only reply buttons reach this branch. Their tag, set in ObjCommentItemTag.setButton,
			// is {thread_cid, fuid, row index, mtype}, so tag[2] is the string onActivityResult
			// later parses to place the reply.
			String [] tag = (String[])v.getTag();
			
			Intent intent = new Intent(NewsRepostDetailActivity.this, InputActivity.class);				
			Bundle bundle = new Bundle();
			bundle.putInt(MODE_KEY, COMMENT_OR_REPLY_MODE);
			bundle.putString("thread_cid", tag[0]);
			bundle.putString("fuid", tag[1]);
			bundle.putString("index", tag[2]);
			bundle.putString("mtype", tag[3]);
			bundle.putString("logo", friendLogo);
			bundle.putString("title",mModel.getRepostTitle());
			bundle.putString("ouid",m_fuid);
			bundle.putString("fname",m_fname);
			bundle.putString("time",m_time);
			intent.putExtras(bundle);
			startActivityForResult(intent, COMMENT_OR_REPLY_MODE);
		}
	}
	
	/**
	 *  功能：on_clickListener
	 */
	@Override
	public void onClick(KXLinkInfo linkInfo) {
		// Receives link clicks from the friend names in the opinion rows and from comment text,
		// where the link id is a user id. It clears RecordListModel before opening that user's
		// home in the right pane.
		RecordListModel.getInstance().clear();
		// 取得需要跳转页面的全局变量
		String fuid = linkInfo.getId();
		Intent intent = new Intent(NewsRepostDetailActivity.this, HomeActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("fuid", fuid);
		bundle.putString("location", "right");
		intent.putExtras(bundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		MainActivity.getInstance().addActivity(intent, HomeActivity.class, "FriendHomeActivity", MainActivity.ActivityLocation.Right);
	}
	
	/**
	* 刷新消息列表
	*/
	public void refreshData() {
		// A negative result from the network check means it has already shown its own hint, so the
		// method just returns.
		if(HttpUtil.checkNetworkAndHint(getApplicationContext()) < 0)
			return;
		
		// commentList is cleared only when a new fetch actually starts, because
		// GetDataTask.onPostExecute appends the whole model list and would otherwise duplicate
		// rows.
		if(getDataTask == null || getDataTask.isCancelled() || getDataTask.getStatus() == AsyncTask.Status.FINISHED) {
				commentList.clear();				
				getDataTask = new GetDataTask();				
				getDataTask.execute();				
				
		}		
	}
	
	/**
	 *  功能：显示ActivityResult, 处理评论或回复活动属性
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
	    switch (resultCode) {
	    case RESULT_OK:
	        {
	            	// Only RESULT_OK is handled, so a cancelled input screen leaves the model and
	            	// list unchanged.
	            	if(requestCode == InputActivity.COMMENT_MODE){
	            		
	            		// When the only comment is the empty placeholder that GetDataTask adds to
	            		// draw the "no comments" row (blank fuid, thread_cid and stime), the model
	            		// is cleared so the new comment replaces it.
	            		if (ObjCommentModel.getInstance().getTotalComment() == 1) {
	    					ObjCommentItem newitem;
	    			        ArrayList<ObjCommentItem> list = ObjCommentModel.getInstance().getCommentList();
	    			        newitem = list.get(0);
	    			        if (TextUtils.isEmpty(newitem.getFuid()) && TextUtils.isEmpty(newitem.getThread_cid()) && TextUtils.isEmpty(newitem.getStime())) {
	    			        	ObjCommentModel.getInstance().clear();
	    			        }
	    				}
	            		
	            		String strContent = data.getStringExtra("content");
	            		String stime = getResources().getString(R.string.objcomment_newtime);
	            		String thread_cid = data.getStringExtra("cid");
	            		String mtype = data.getStringExtra("mtype");
	            		// The new comment goes to model position 0 with the "new time" text as its
	            		// time and the current user's uid, logo and real name, so it appears at
	            		// once without a reload.
	            		ObjCommentModel.getInstance().addMainComment(0, strContent, thread_cid, stime, User.getInstance().getUID(),newsModel.getLogo(),newsModel.getRealname(),mtype); //cid是id
	            		try { 
							commentList.clear();
							if (ObjCommentModel.getInstance().getCommentList() != null) {		
		    	        		commentList.addAll(ObjCommentModel.getInstance().getCommentList());
							}
	            		 	if(null != m_adapter	) {
	            		 		m_adapter.notifyDataSetChanged();
	            		 		this.mTextViewRepostHeaderDivider.setVisibility(View.GONE);
	            		 		// Scrolls to the header so the newly added comment directly below
	            		 		// it is visible.
	            		 		mListViewComment.setSelection(0);
	            			}
	            		
	            		} catch (Exception e) {
	            			Log.d(TAG, "IllegalStateException: Can not perform this action after onSaveInstanceState", e);  	  
	            		}
	    		}
	    		
	            else if(requestCode == COMMENT_OR_REPLY_MODE){
	                String strContent = data.getStringExtra("content");
	                String stime = getResources().getString(R.string.objcomment_newtime);
            		String strThread_cid = data.getStringExtra("thread_cid");
            		// index is the row index string that setButton stored and InputActivity hands
            		// back. A non-numeric value would make parseInt throw outside the try block.
            		int index = Integer.parseInt(data.getStringExtra("index"));
            		ObjCommentModel.getInstance().addReply(index, strThread_cid, strContent, stime, User.getInstance().getUID(),newsModel.getLogo(),newsModel.getRealname()); 
            		try {          		
            			commentList.clear();
						commentList.addAll(ObjCommentModel.getInstance().getCommentList());
            		 	if(null != m_adapter) {
            		 		m_adapter.notifyDataSetChanged();
            		 		this.mTextViewRepostHeaderDivider.setVisibility(View.GONE);
            			}
            		} catch (Exception e) {
            			Log.d(TAG, "IllegalStateException: Can not perform this action after onSaveInstanceState", e);
            		} 
	        } else if (requestCode == InputActivity.REPOST_TAG_MODE) { // 在输入界面写的新标签
	        	// true marks this as a new tag, so it is added to mTagList as well as to the
	        	// opinion list before the panels are rebuilt.
	        	modifyDataModelAfterSubmitTagSucceed(data.getStringExtra("content"), true);
	        	constructViews();
	        }           
	        break;
	    }
	    default:
	        break;
	    }
	
	}
	
	/**
	 * 功能：检查是否已安装Flash插件
	 */
    private void checkFlash() {
    	// Called from GetDataTask's background thread. FLASH_STATUS is static, so the value is
    	// shared by every instance; GetDataTask treats 0 as no Flash support.
    	CheckSupportFlashUtil util = CheckSupportFlashUtil.getInstance(getApplicationContext());	
    	FLASH_STATUS = util.isSupportFlash();	
    }
    
    /**
     * Builds the like summary from the model's total count num, selfUp and the listed-name count
     * upListCnt, minus one when selfUp. For example, selfUp true, num 3 and upListCnt 2 becomes 1,
     * which picks the fourth case: me + with + first name + others + "3" + person + state. With
     * selfUp true, num 4 and upListCnt 1, the count becomes 0 and the second case gives me + with
     * + "3" + person + state. If no case matches, strLikeState keeps its previous value.
     */
    private void setLikeState() {
    	int num = ObjCommentModel.getInstance().getUpCount();
    	String first = null;
    	if(num > 0) {
    		boolean selfUp = ObjCommentModel.getInstance().isSelfUp();
    		int upListCnt = ObjCommentModel.getInstance().getUpListCount();
    		if(selfUp) {
    			first = getResources().getString(R.string.me);
    			upListCnt = upListCnt -1;
    		}
    		
    		String strLikeWith = getResources().getString(R.string.objcomment_title_like_with);
    		String strLikeOther = getResources().getString(R.string.objcomment_title_like_others);
    		String strLikePerson = getResources().getString(R.string.objcomment_title_like_person);
    		String likeState = getResources().getString(R.string.objcomment_title_like_state);
    		
    		final int NORMAL = 1;
    		final int SPECIAL = 2;
    		//第一种 只有自己的情况
    		if(selfUp == true && num == 1) {
    			strLikeState = first +likeState;
    		//第二种 自己和其他好友，好友名字未列出
    		} else if(selfUp == true && num > NORMAL && upListCnt == 0) {
    			strLikeState = first +strLikeWith + String.valueOf(num - 1) + strLikePerson + likeState;
    		//第三种 自己和一个好友
    		} else if(selfUp == true && num == SPECIAL && upListCnt == 1) {
    			String strName = ObjCommentModel.getInstance().getFirstUpName();
    			strLikeState = first + strLikeWith + strName + likeState;
    		//第四种 自己 一个以上好友
    		} else if(selfUp == true && num > 2 && upListCnt >= 1) {
    			String strName = ObjCommentModel.getInstance().getFirstUpName();
    			strLikeState = first + strLikeWith + strName + strLikeOther +String.valueOf(num) + strLikePerson + likeState;
    		//第五种 不包括自己 好友名字未列出
    		} else if(selfUp == false && num >= 1 && upListCnt == 0) {
    			strLikeState = String.valueOf(num) + strLikePerson + likeState;
    		//第六种 不包括自己 只有一个好友赞过
    		} else if(selfUp == false && num == 1 && upListCnt == 1) {
    			String strName = ObjCommentModel.getInstance().getFirstUpName();
    			strLikeState = strName + likeState;
    		//第七种 不包括自己 多个好友，列出一个名字
    		} else if(selfUp == false && num > 1 && upListCnt == 1) {
    			String strName = ObjCommentModel.getInstance().getFirstUpName();
    			strLikeState = strName + strLikeOther + String.valueOf(num) + strLikePerson + likeState;
    		//第八种 不包括自己 两个好友赞过
    		} else if(selfUp == false && num == 2 && upListCnt == 2) {
    			String [] name = ObjCommentModel.getInstance().getTwoUpNames();
    			strLikeState = name[0] + strLikeWith + name[1] + likeState;
    		//第九种 不包括自己 两个以上好友赞过
    		} else if(selfUp == false && num > 2 && upListCnt >= 2) {
    			String [] name = ObjCommentModel.getInstance().getTwoUpNames();   			
    			strLikeState = name[0] + strLikeWith + name[1] + strLikeOther + String.valueOf(num) + strLikePerson + likeState;
    		}
    	} else {
    		strLikeState = getResources().getString(R.string.objcomment_nolike);
    	}

    	mTextViewLikeState.setText(strLikeState);
	}
    
	/**
	 * One animation tick. Each bar grows toward votepercent * 200 / 100 px, with the whole
	 * animation limited to 10 px more per tick. For example, at 45% the target is 90 px: on tick 3
	 * the width is min(90, 30) = 30, and the bar is full on tick 9.
	 */
	private void updateAnswerListProgressively() {
		if (mAnswerList == null) 
			return;
		
		if (mAnswerList.length() == 0) 
			return;
		
		mTimerCycles++;
		int increment = 10;									// 200/20
		int voteBarMaxLen = 200;
		int targetBarLen = mTimerCycles * increment;// 计算当前时间网上进的长度
		
		try {
			for (int i = 0; i < mAnswerList.length(); i++) {
				
				// The map keys are the answer indices as strings, written by
				// constructAnswerListView, so answers whose view failed to build are skipped.
				View voteControl = mVoteControlMap.get(String.valueOf(i));
				if (voteControl == null) 
					continue;
				
				// used to get vote percent from various item
				JSONObject item = mAnswerList.getJSONObject(i);
				int votepercent = item.getInt("votepercent");
				int voteBarlen = votepercent * voteBarMaxLen / 100;
				int setBarLen = Math.min(voteBarlen, targetBarLen);
				
				// set length
				View voteBarView = voteControl.findViewById(R.id.vote_control_votebar);

				// 标识votebar还没有走完	
				int currentBarLen = voteBarView.getWidth();
				// getWidth reflects the last layout pass, so a bar keeps asking for another tick
				// until a layout shows it at full length. Each unfinished bar queues its own 100
				// ms message.
				if (currentBarLen < voteBarlen) {
					
					TableLayout.LayoutParams params = new TableLayout.LayoutParams();
					params.height = LayoutParams.FILL_PARENT;
					params.width = setBarLen;
					voteBarView.setLayoutParams(params);

					Message message = mTimerHandler.obtainMessage();
					message.what = 1;
					mTimerHandler.sendMessageDelayed(message, 100);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * While a tag is pressed or highlighted with the D-pad, the participant-count label shows that
	 * tag's name in the tag's colour. Releasing it restores the count text in gray and the tag's
	 * normal colours.
	 */
	private void voteItemSelected(boolean selected, KXTagWidget tagView) {
		if (selected) {
		
			CharSequence tagName = tagView.getText();
			TextView view = (TextView)mListViewHeader.findViewById(R.id.news_content_repost_vote_total_num_des);
			view.setTextColor(tagView.getmBgColor());
			view.setText(tagName);
			tagView.setTextColor(tagView.getmPressedTextColor());
			tagView.setBackgroundColor(tagView.getmPressedBgColor());
					
		} else {
			String text = getResources().getString(R.string.repost_vote_total_num_des, 
					   String.valueOf(mRpNum));
			TextView view = (TextView)mListViewHeader.findViewById(R.id.news_content_repost_vote_total_num_des);
			view.setTextColor(Color.GRAY);
			view.setText(text);
			tagView.setTextColor(tagView.getmTextColor());
	        tagView.setBackgroundColor(tagView.getmBgColor());
		}
	}

	/**
	 * Submits the tag at tagIndex in mTagList using its name and id. The progress dialog is
	 * cancelable, and cancelling it stops both the engine call and the task; a new submit is
	 * refused while one is still running.
	 */
	private void doSubmitTag(int tagIndex) {
		if (HttpUtil.checkNetworkAndHint(getApplicationContext()) >= 0) {
			try {
				if (null == mSubmitTagTask || mSubmitTagTask.getStatus() == AsyncTask.Status.FINISHED || mSubmitTagTask.isCancelled()) {
					mSubmitTagTask = new SubmitTagTask();

					// An index outside mTagList makes getJSONObject throw JSONException. Nothing
					// is executed and no dialog is shown in that case.
					String[] params = {mTagList.getJSONObject(tagIndex).getString("name"), 
							   mTagList.getJSONObject(tagIndex).getString("id")};
					mSubmitTagTask.execute(params);
					
					m_ProgressDialog = ProgressDialog.show(this, "",
							getResources().getText(R.string.sending_request), true, true, new DialogInterface.OnCancelListener() {
								
								public void onCancel(DialogInterface iDlg) {
									if (mSubmitTagTask != null) {
										RepostEngine.getInstance().cancel();
										mSubmitTagTask.cancel(true);
										mSubmitTagTask = null;
									}
								}
							});
				}
			} catch (JSONException e) {
				
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Re-reads the model after the load and after each local change; a non-empty tag list takes
	 * priority over the vote answers when the mode is chosen.
	 */
	private void updateData() {
		mRpNum = mModel.getRpNum();
		mAnswerList = mModel.getAnswerList();
		mResultList = mModel.getResultList();
		mTagList = mModel.getTagList();
		
		// tag list first deal
		if (mTagList != null && mTagList.length() > 0) {
			mMode = MODE_TAG;
		} else {
			mMode = MODE_VOTE;
		}		
	}
	
	/**
	 * 功能:初始化VoteBar view
	 */
	private void initVoteBarImage() {

		// votebar image
		mVoteBarImage[0] = R.drawable.votec1;
		mVoteBarImage[1] = R.drawable.votec2;
		mVoteBarImage[2] = R.drawable.votec3;
		mVoteBarImage[3] = R.drawable.votec4;
		mVoteBarImage[4] = R.drawable.votec5;
		mVoteBarImage[5] = R.drawable.votec6;
		mVoteBarImage[6] = R.drawable.votec7;
		mVoteBarImage[7] = R.drawable.votec8;
		mVoteBarImage[8] = R.drawable.votec9;
		
	}
	
	/**
	 * Fills 14 colours. Indices 0 to 6 step from red (0xE7,0x55,0x55) down to (123,67,67), and
	 * indices 7 to 13 are grays from 118 up to 202 in steps of 14, so earlier tags get stronger
	 * colours.
	 */
	private void initTagBgColor() {
		// tag bg color
		for (int i = 0; i < 7; i++) {
			int r = 0xE7 - i * 18;
			int g = 0x55 - i * 3;
			int b = 0x55 - i * 3;
			mTagBgColor[i] = Color.rgb(r, g, b);
		}
		
		for (int i = 7; i < 14; i++) {
			int c = 0x76 + (i - 7) * 14;
			mTagBgColor[i] = Color.rgb(c, c, c);
		}
	}
	
	/**
	 * 功能:构造repost vote方式的view
	 */		
	private void constructAnswerListView() {

		// Rebuilds the answer rows. A 1 px divider goes between rows but not after the last one,
		// and each row is recorded in mVoteControlMap for the animation.
		LinearLayout parent = (LinearLayout)mListViewHeader.findViewById(R.id.news_content_repost_vote_anwser_list);
		if (null == mAnswerList) {
			parent.setVisibility(View.GONE);
		} else if (mAnswerList.length() == 0) {
			parent.setVisibility(View.GONE);
		} else {

			parent.removeAllViews();			
			for (int i = 0; i < mAnswerList.length(); i++) {

				View oneAnswer = createOneAnswerView(i);
				if (oneAnswer != null) {	
					parent.addView(oneAnswer);
					mVoteControlMap.put(String.valueOf(i), oneAnswer);
					if (i != mAnswerList.length() - 1) {
						parent.addView(createOnedivider());
					}
				}
			}
		}
	}
	/**
	 * 功能:构造repost tag方式的view，并设置监听器
	 */	
	private void constructTagListView() {
		// Lays the tags out like wrapped text. Usable width is the right pane's width minus 25 px;
		// tags fill a row until the next one does not fit in what is left, and then that row is
		// closed and a new row starts.
		if(Setting.getInstance().isDebug())
			Log.d(TAG, "construct tag list views");
		LinearLayout parent = (LinearLayout)mListViewHeader.findViewById(R.id.news_content_repost_vote_tag_list);
		mRepostVoteListLayout = parent;
		mRepostVoteListLayout.setFocusable(true);
		if (null == mTagList) {
			parent.setVisibility(View.GONE);
		} else if (mTagList.length() == 0) {
			parent.setVisibility(View.GONE);
		} else {			
			parent.removeAllViews();	
			mVoteList.clear();
			// For example, with a width of 600 the row limit is 575. Tags 200 px wide leave 375,
			// then 175, and the third goes on a new row, which leaves 375 again.
			int usableWidth = MainActivity.getInstance().getmRightDisplayWidth();
			if(Setting.getInstance().isDebug())
				Log.d(TAG, "in constructTagListView : get screenWidth>> " + usableWidth);

			int tagTotalNum = mTagNum;
				// At most mTagNum tags are shown (15 at first). A new tag raises the limit by one
				// so that it fits in.
				tagTotalNum = mTagList.length() > mTagNum ? mTagNum: mTagList.length();
			float viewWidthMax = usableWidth - 25.0F; // 留出25个像素余边
			float left = viewWidthMax; // 剩余

			LinearLayout oneLine = new LinearLayout(this);
			TableLayout.LayoutParams params = new TableLayout.LayoutParams();
			params.width = LayoutParams.FILL_PARENT;
			params.height = LayoutParams.WRAP_CONTENT;
			params.bottomMargin = 1; 
			oneLine.setLayoutParams(params);

			String tagName = "";
			for(int i=0; i<tagTotalNum; i++) {  // 显示指定的标签数量个数

				// Each tag is inflated inside a wrapper layout and removed from it before being
				// added to a row, because a view can have only one parent.
				LinearLayout temp = (LinearLayout)getLayoutInflater().inflate(R.layout.kx_widget_view, null);
				temp.setFocusable(true);
				KXTagWidget oneTag = (KXTagWidget)temp.findViewById(R.id.kxtag_widget);
				try {
					tagName = mTagList.getJSONObject(i).getString("name");  
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				oneTag.setName(tagName);
				oneTag.setTag(i);
				oneTag.setBgColor(selectTagBgColor(i), Color.WHITE);
				oneTag.setOnClickListener(mTagOnClickListener);
				oneTag.setOnTouchListener(mTagOnTouchListener);
				

				// When even a fresh row cannot hold a tag, it still starts a new row alone, and
				// left can drop below zero, which forces the next tag onto another row.
				float viewWidth = oneTag.getMesuredWidth();
				if (left > viewWidth) {
					temp.removeView(oneTag);

					oneLine.addView(oneTag);
					left -= viewWidth;	// 剩余 -= 本个控件宽度

				} else {
					// All rows share the same LayoutParams object: full width, wrapped height and
					// a 1 px bottom margin.
					parent.addView(oneLine);
					left = viewWidthMax;
					oneLine = new LinearLayout(this);
					oneLine.setLayoutParams(params);
					
					temp.removeView(oneTag);
					oneLine.addView(oneTag);				
					left -= viewWidth;
				}
				mVoteList.add(oneTag);
			} // end for loop			
			
			if (oneLine != null) {				
				parent.addView(oneLine);
			}
		}
	}
	/**
	 * 方向键在标签列表中移动选中项
	 * @return 是否已处理该按键
	 */
	private boolean onListKeyDown(View v, int keyCode, KeyEvent event) {
		
		// do the work of this function, this -1 means  cursor exit listview
		Log.d("AAAAA", "onListKeyDown() event:"+event.getAction() + " ,keyCode:"+keyCode);
		// Moves the D-pad highlight through mVoteList and returns true when the key was used here.
		// Down at the last tag and Up while the panel's top is above 50 px return false, so the
		// list scrolls instead.
		int lastIndex = nVoteIndex;
		boolean selfDealed = false;
		
		if(event.getAction() == KeyEvent.ACTION_DOWN || TVKeyCode.isDownKey(keyCode)) {
			// up to over
			if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
				if(nVoteIndex >= mVoteList.size() - 1) { // no valid tag can be focused
					return false;
				}
				
				// whether start the first item 
				int[] location = new int[2];
				mRepostVoteListLayout.getLocationOnScreen(location);
				
				boolean startShowVoteList = false;
				
				// Entering the tags from -1 needs the panel's top above the screen height minus
				// 200 px. For example, on a 720 px screen the top must be above 520 before index 0
				// is highlighted.
				if(location[1] < (ScreenUtil.getScreenHeight(this) - 200) && nVoteIndex == -1) {
					// the list circle is not in screen
					startShowVoteList = true;
				}				
				
				if(startShowVoteList || lastIndex >= 0) {
					
					if(nVoteIndex >= 0 && nVoteIndex < mVoteList.size()){
						KXTagWidget lastItem = mVoteList.get(nVoteIndex);
						voteItemSelected(false, lastItem);
					}
					
					KXTagWidget nextItem = mVoteList.get(++nVoteIndex);
					
					voteItemSelected(true, nextItem);
					selfDealed = true;
				}
				
				Log.d("AAAAA", "onListItemSelected()Down selfDealed:"+selfDealed);
				
				// the first time for select item
				if(startShowVoteList) {
					selfDealed = true;
				}
			} else if(keyCode == KeyEvent.KEYCODE_DPAD_UP || TVKeyCode.isUpKey(keyCode)) {	
				// the view is not show votelist
				int [] location = new int[2];
				mRepostVoteListLayout.getLocationOnScreen(location);
				if(location[1] < 50)
					return false;
				
				if(lastIndex >= 0) {
					KXTagWidget lastItem = mVoteList.get(nVoteIndex);
					voteItemSelected(false, lastItem);
					
					KXTagWidget nextItem = null;
					
					// Up from index 0 drops to -1 with no tag highlighted, and the key still
					// counts as handled.
					if(--nVoteIndex >= 0) {
						nextItem = mVoteList.get(nVoteIndex);
						voteItemSelected(true, nextItem);
						
					}
					
					selfDealed = true;
					Log.d("AAAAA", "onListItemSelected()UP selfDealed:"+selfDealed);
				}
			}
		}
		return selfDealed;
	}
	/**
	 * 功能:repost底栏提交标签
	 */	
	private boolean onListItemSelected(View v) {
		// Only KXTagWidget views submit. Their Integer tag is the mTagList index set in
		// constructTagListView.
		Log.d("AAAAA", "onListItemSelected()...");
		boolean handled = false;
		
		if (v != null) {
			if(v instanceof KXTagWidget) {
				Integer tagIndex = (Integer)v.getTag();
				doSubmitTag(tagIndex);
				handled = true;
			}
		}
		
		return handled;
	}
	/**
	 * 功能:由答案生成VoteControl
	 */	
	private View createOneAnswerView(int index) {
		
		View voteControl = null;
		
		try {
			// Reads answer, votenum and votepercent. The result text is formatted like "12(30%)",
			// and the bar colour cycles through the nine images by index. If the JSON fails
			// partway, the view is returned only partly filled.
			voteControl = getLayoutInflater().inflate(R.layout.vote_control, null);
			JSONObject item = mAnswerList.getJSONObject(index);
			
			String answerText = item.getString("answer");
			int votenum = item.getInt("votenum");
			int votepercent = item.getInt("votepercent");

			// answer
			TextView answerView = (TextView)voteControl.findViewById(R.id.vote_control_answer);
			answerView.setText(answerText);
			
			// votebar image
			View voteBarView = voteControl.findViewById(R.id.vote_control_votebar);
			voteBarView.setBackgroundResource(selectVoteBarImage(index));
			
			// vote result
			String resultDes = String.valueOf(votenum) + "(" + 
							String.valueOf(votepercent) + "%" + ")";
			TextView resultView = (TextView)voteControl.findViewById(R.id.vote_control_result);
			resultView.setText(resultDes);
			
			// The listener keeps the zero-based index; doRepostVote turns it into the one-based
			// number the server and modifyDataModelAfterVoteSucceed use.
			VoteControlOnClickListener listener = new VoteControlOnClickListener(index);
			voteControl.setOnClickListener(listener);
			
		} catch (JSONException e) {

			e.printStackTrace();
		}

		return voteControl;
	}
	
	/**
	 * 功能:构造好友观点结果列表的view
	 */		
	private void constructResultListView() {

		// Builds one row per opinion, separated by dividers, and shows the container only when
		// there is at least one entry.
		LinearLayout parent = (LinearLayout)mListViewHeader.findViewById(R.id.news_content_repost_vote_result_list);
		if (null == mResultList) {
			parent.setVisibility(View.GONE);
		} else if (mResultList.length() == 0) {
			parent.setVisibility(View.GONE);
		} else {

			parent.removeAllViews();
			
			for (int i = 0; i < mResultList.length(); i++) {

				View oneAnswer = createOneResultView(i);
				if (oneAnswer != null) {		
					parent.addView(oneAnswer);

					if (i != mResultList.length() - 1) {
						parent.addView(createOnedivider());
					}
				}
			}
			
			parent.setVisibility(View.VISIBLE);
		}
	}	
	
    /**
	 * 功能:生成分割线
	 */		
    private View createOnedivider() {
    	// Returns a 1 px, full-width gray line for use inside a LinearLayout that uses TableLayout
    	// params.
    	TextView divider = new TextView(this);
    	divider.setBackgroundColor(getResources().getColor(R.drawable.gray3));
    	TableLayout.LayoutParams params = new TableLayout.LayoutParams();
    	params.height = 1;
    	params.width = LayoutParams.FILL_PARENT;
    	divider.setLayoutParams(params);
    	
    	return divider;
    }
	
	/**
	 * 功能:提交标签成功后修改数据
	 */		
	private void modifyDataModelAfterSubmitTagSucceed(String tagName, boolean newTag) {
		// Counts the user as one more participant, both locally and in RepostModel, so the total
		// text and later percentages include them.
		mRpNum++;
		RepostModel.getInstance().setRpNum(mRpNum);
		
		try {
			if (newTag) {
				int tagTotalNum = mTagNum;
					// The new tag is written at index min(tag count, mTagNum). With 10 tags it is
					// appended at 10, and mTagNum then grows by one so the next construct shows
					// it.
					tagTotalNum = mTagList.length() > mTagNum ? mTagNum: mTagList.length();
				JSONObject tagItem = new JSONObject();
				tagItem.put("id", "");
				tagItem.put("name", tagName);
				mTagList.put(tagTotalNum, tagItem);
				mTagNum ++; // 设置新的限制值
			}

			JSONObject resultItem = new JSONObject();
			// The answer is wrapped in double quotes and put at the head of the result list, so
			// the user's own opinion is listed first, followed by the old entries shifted by one.
			resultItem.put("answer", '"' + tagName + '"');
			resultItem.put("fname", newsModel.getRealname());
			resultItem.put("uid", User.getInstance().getUID());
			
			JSONArray list = new JSONArray();
			list.put(0, resultItem); // new item add to head
			
			for (int i = 0; i < mResultList.length(); i++) {
				list.put(i+1, mResultList.getJSONObject(i));
			}
			
			RepostModel.getInstance().setResultList(list);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		updateData();
	}
	
	/**
	 * 功能:选择标签背景色
	 */		
	private int selectTagBgColor(int index) {

		// Tags beyond the 14 prepared colours all use the last gray.
		return (index < mTagBgColor.length) ? mTagBgColor[index] : mTagBgColor[mTagBgColor.length - 1];
	}

	/**
	 * 功能:选择vote bar图片
	 */		
	private int selectVoteBarImage(int index) {
		
		// The nine images repeat in turn, so answer 10 uses image 1 (votec2).
		int i = index % VOTE_BAR_IMAGE_NUM;
		return mVoteBarImage[i];
	}

	/**
	 * 功能:生成一条结果view
	 */		
	private View createOneResultView(int index) {

		View resultView = null;
		
		try {
			resultView = getLayoutInflater().inflate(R.layout.repost_vote_one_result, null);
			JSONObject item = mResultList.getJSONObject(index);
			
			String answerText = item.getString("answer");
			String fname = item.getString("fname");
			String fuid = item.getString("uid");
			
			// answer
			KXIntroView answerView = (KXIntroView)resultView.findViewById(R.id.repost_vote_one_result_answer);			
			answerText = getResources().getString(R.string.opinion_of)
								+ " " + answerText;
			ArrayList<KXLinkInfo> linkList = new ArrayList<KXLinkInfo>();
			// Each opinion row is two segments. The first is the friend's name as a type "0" link
			// carrying their uid, which onClick(KXLinkInfo) opens. The second is the opinion text
			// with the opinion_of prefix.
			KXLinkInfo linkInfo = new KXLinkInfo();
			linkInfo.setContent(fname);
			linkInfo.setType("0");
			linkInfo.setId(fuid);
			linkList.add(linkInfo);
			
			linkInfo = new KXLinkInfo();
			linkInfo.setContent(answerText);
			linkList.add(linkInfo);
			
			answerView.setTitleList(linkList);
			
			answerView.setOnClickLinkListener(this);
			
		} catch (JSONException e) {

			e.printStackTrace();
		}

		return resultView;
	}
	
	/**
	 * 功能:投票选项句柄
	 */		
	private void doRepostVote(int answernum) {
		// answernum is zero-based. It is sent as answernum + 1, so the first answer is sent as
		// "1".
		if(HttpUtil.checkNetworkAndHint(getApplicationContext()) < 0)
			return;
		if(mRepostVoteTask == null || mRepostVoteTask.isCancelled() || mRepostVoteTask.getStatus() == AsyncTask.Status.FINISHED){
			
			mRepostVoteTask = new RepostVoteTask();
			
			String[] params = {String.valueOf(answernum + 1)};
			mRepostVoteTask.execute(params);
			
			m_ProgressDialog = ProgressDialog.show(NewsRepostDetailActivity.this, "",
					getResources().getText(R.string.sending_request), true, true, new DialogInterface.OnCancelListener() {
						
						public void onCancel(DialogInterface iDlg) {
							if (mRepostVoteTask != null) {
								
								RepostEngine.getInstance().cancel();
								mRepostVoteTask.cancel(true);
								mRepostVoteTask = null;
							}
						}
					});				

		}	
		return;
	}

	/**
	 * 功能:投票成功后数据修改
	 */		
	private void modifyDataModelAfterVoteSucceed(int answerNum) {
		// Recomputes every percentage against the new participant total using integer division.
		// For example, votes [2,1] with total 3 and a vote for answer 2 become [2,2] out of 4, so
		// 50% and 50%. The total is incremented first, so it is never zero here.
		mRpNum++;
		RepostModel.getInstance().setRpNum(mRpNum);
		
		try {
			// modify votenum && votepercent
			for (int i = 0; i < mAnswerList.length(); i++) {
				
				JSONObject answerItem = mAnswerList.getJSONObject(i);
				int votenum = answerItem.getInt("votenum");
				int votepercent = answerItem.getInt("votepercent");
				
				if (i == answerNum - 1) {
					++votenum;
				}
				
				votepercent = votenum * 100 / mRpNum;
				
				answerItem.put("votenum", votenum);
				answerItem.put("votepercent", votepercent);		
			}
			
			// answerNum is one-based, so the voted answer is at answerNum - 1; it is quoted the
			// same way as a submitted tag.
			String answerText = '"' + mAnswerList.getJSONObject(answerNum - 1).getString("answer") + '"';
			JSONObject resultItem = new JSONObject();
			resultItem.put("answer", answerText);
			resultItem.put("fname", newsModel.getRealname());
			resultItem.put("uid", User.getInstance().getUID());
			
			JSONArray list = new JSONArray();
			list.put(0, resultItem); // new item add to head
			for (int i = 0; i < mResultList.length(); i++) {
				list.put(i+1, mResultList.getJSONObject(i));
			}			
			RepostModel.getInstance().setResultList(list);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		updateData();
	}
	
	/**
	 * 功能:转帖
	 */		
	private void doRepost() {
		// Starts a plain repost with a cancelable progress dialog; cancelling it stops the engine
		// call and the task.
		if(HttpUtil.checkNetworkAndHint(getApplicationContext()) < 0)
			return;
			
			mRepostTask = new RepostTask();
			
			mRepostTask.execute();
			
			m_ProgressDialog = ProgressDialog.show(NewsRepostDetailActivity.this, "",
					getResources().getText(R.string.sending_request), true, true, new DialogInterface.OnCancelListener() {
						
						public void onCancel(DialogInterface iDlg) {
							if (mRepostTask != null) {
								
								RepostEngine.getInstance().cancel();
								mRepostTask.cancel(true);
								mRepostTask = null;
							}
						}
					});				

		return;
	}
	
	/**
	 * 获取好友信息（头像）
	 */
	private void getUserGender() {
		// Runs only to fetch the friend's profile for its logo; refreshTitleBar reads the logo
		// from NewsContentDetailModel when the fetch succeeds.
		if(HttpUtil.checkNetworkAndHint(getApplicationContext()) < 0) return;
			if(dataTask == null || dataTask.isCancelled() 
					|| dataTask.getStatus() == AsyncTask.Status.FINISHED) {
				
				dataTask = new GetUserInfoTask();
				dataTask.execute();
			}
	}
		
	private static class WebVideoChromeClient extends WebChromeClient {
		
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
		}
	}
	
	private static class WebViewListener extends WebViewClient {
		
		@Override
	    public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}
		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}
	}
	
	private static class WebViewPictureListener implements WebView.PictureListener {

		@Override
		public void onNewPicture(WebView view, Picture picture) {

		}
	}
	
	/**
	 * Keeps the zero-based answer index of its row, so any tap on an answer row votes for that
	 * answer.
	 */
	private class VoteControlOnClickListener implements View.OnClickListener {

		private int mAnswernum;
		
		public VoteControlOnClickListener(int answernum) {
			mAnswernum = answernum;
		}

		@Override
		public void onClick(View view) {

			doRepostVote(mAnswernum);
		}		
	}
	
	private class RepostTask extends AsyncTask<Void, Void, Boolean> {
    	
        @Override  
        protected Boolean doInBackground(Void... params) {
        	try {
    			// A SecurityErrorException yields null, and onPostExecute treats null by
    			// dismissing the dialog and closing the activity.
    			return RepostEngine.getInstance().doRepost(getApplicationContext(), 
    					mModel.getRepostId(), mModel.getRepostFuid());
    		} catch (SecurityErrorException e) {
    		}
			return null;
       }  
     
       @Override  
       protected void onPostExecute(Boolean result) { 
    	   
    	   if (result == null) {
    		   if (m_ProgressDialog != null) {
    			   m_ProgressDialog.dismiss();
    		   }
    		   finish();
    		   return;
    	   }
       
    	   try {
    		   if (m_ProgressDialog != null) {
    			   m_ProgressDialog.dismiss();
    		   }
    		   
        	   if (result) {
        		   // newflag 1 makes the next repost press ask for confirmation first.
        		   mModel.setNewflag(1);
        		   Toast.makeText(NewsRepostDetailActivity.this, R.string.repost_succeed, Toast.LENGTH_SHORT).show();
           	} else {
           		Toast.makeText(NewsRepostDetailActivity.this, R.string.repost_fail, Toast.LENGTH_SHORT).show();
           	}
    		   
    	   } catch (Exception e) {
    		   Log.e(TAG, "onPostExecute", e);
    	   }
    	   
       }  
    }
	
	private class SubmitTagTask extends AsyncTask<String, Void, Boolean>{
		
		String tagName = "";
		String tagId = "";
		
		@Override
		protected Boolean doInBackground(String... params) {
			
			// Params are {tag name, tag id}. The tag is submitted first, and the repost runs only
			// if the server accepted it, so the task's result is the repost's result.
			if(params.length < 2)
				return false;
			
			tagName = params[0];
			tagId = params[1];
			
			try {
				
				boolean isSubmit = RepostEngine.getInstance().doSubmitRepostTag(
								NewsRepostDetailActivity.this.getApplicationContext(), tagId,"",
								RepostModel.getInstance().getRepostSurpid(),
								RepostModel.getInstance().getRepostSuid());
				if (isSubmit) {
					return RepostEngine.getInstance().doRepost(
						  NewsRepostDetailActivity.this.getApplicationContext(),
						  RepostModel.getInstance().getRepostId(),
						  RepostModel.getInstance().getRepostFuid());
				} else {
					return false;
				}
				
			} catch (SecurityErrorException e1) {
				return false;
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if(m_ProgressDialog != null) {
				try {
					m_ProgressDialog.dismiss();
				} catch (Exception e) {
					
					e.printStackTrace();
				}
			}
			
			try {
				if(result) {
					// false because the tag already exists in mTagList; only the participant count
					// and the opinion list change before the panels are rebuilt.
					modifyDataModelAfterSubmitTagSucceed(tagName, false);
					constructViews();
					RepostModel.getInstance().setNewflag(1);
					Toast.makeText(NewsRepostDetailActivity.this, getResources().getString(R.string.repost_vote_succeed), Toast.LENGTH_SHORT).show();
				} else {
					// Shows the engine's last error text when there is one, and the generic
					// opinion-failed message otherwise.
					if(!TextUtils.isEmpty(RepostEngine.getInstance().getLastError()))
						Toast.makeText(NewsRepostDetailActivity.this, RepostEngine.getInstance().getLastError(), 
								Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(NewsRepostDetailActivity.this, R.string.repost_opinion_fail, 
							Toast.LENGTH_SHORT).show();
				}
			} catch (Resources.NotFoundException e) {
				Log.e(TAG, "onPostExecute", e);
			}
		}
	}
	
    private class RepostVoteTask extends AsyncTask<String, Void, Boolean> {
    	
    	private int mAnswernum;
        @Override  
        protected Boolean doInBackground(String... params) {
        	
        	if(params.length < 1)
        		return false;
        
        	String answernum = params[0];
        	// The string is the one-based answer number that doRepostVote built, kept for
        	// onPostExecute's model update.
        	mAnswernum = Integer.parseInt(answernum);
        	try {
				boolean rv = RepostEngine.getInstance().doRepostVote(
						NewsRepostDetailActivity.this.getApplicationContext(), 
						RepostModel.getInstance().getRepostUrpid(), 
						RepostModel.getInstance().getRepostVoteuid(), 
						RepostModel.getInstance().getRepostSuid(),
						RepostModel.getInstance().getRepostSurpid(),
						answernum);
				
				if(rv) {
					return RepostEngine.getInstance().doRepost(
							NewsRepostDetailActivity.this.getApplicationContext(),
							RepostModel.getInstance().getRepostId(),
							RepostModel.getInstance().getRepostFuid());
				} else {
					return false;
				}
			} catch (SecurityErrorException e) {
				return false;
			}
        }  
     
       @Override  
       protected void onPostExecute(Boolean result) { 
    	   
    	   try { 
    		   if (m_ProgressDialog != null) {
    			   m_ProgressDialog.dismiss();
    		   }
    		   
        	   // On success the counts and percentages are updated, the panels are rebuilt, and
        	   // one animation tick is run so the new bars are laid out again.
        	   if (result) {
        		   //根据传递的参数修改数据
        		   modifyDataModelAfterVoteSucceed(mAnswernum);
        		   constructViews();
        		   updateAnswerListProgressively();  
        		   RepostModel.getInstance().setNewflag(1); 		   
            		Toast.makeText(NewsRepostDetailActivity.this, R.string.repost_vote_succeed, Toast.LENGTH_SHORT).show();
            	} else {        		
            		if(!TextUtils.isEmpty(RepostEngine.getInstance().getLastError()))
            			Toast.makeText(NewsRepostDetailActivity.this, RepostEngine.getInstance().getLastError(), 
            				Toast.LENGTH_SHORT).show();
            		else
            			Toast.makeText(NewsRepostDetailActivity.this, R.string.repost_opinion_fail, 
            					Toast.LENGTH_SHORT).show();
            	}
    		   
    	   } catch (Exception e) {
    		   Log.e(TAG, "onPostExecute", e);
    	   }
       }  
    }
	
	private class PostLikeTask extends AsyncTask<Void, Void, Integer> {
    	
        @Override  
        protected Integer doInBackground(Void... params) {
        	Integer result = null;
        	try {
					// Posts the like with this page's TYPE, repost id and friend uid. 1 means
					// accepted, 0 means refused, and null means a security error.
					if(UpEngine.getInstance().postUp(
						  getApplicationContext(), TYPE, m_did, m_fuid)) {
						result = 1;
					} else {
						result = 0;
					}

			} catch (SecurityErrorException e) {
				
			}
 
			return result;
       }  
     
       @Override  
       protected void onPostExecute(Integer result) { 
    	   
    	   // null means a security error, and the activity closes. A result of 0 changes nothing
    	   // and shows no message.
    	   if (result == null) {
    		   finish();
    		   return;
    	   }
    	
           try { 
        	   // The model is updated with the user's own like before setLikeState runs, so the
        	   // summary text includes "me".
        	   if(result == 1) {
        		   mHasLike = true;
        		   ObjCommentModel.getInstance().addMyUp();
        		   NewsRepostDetailActivity.this.setLikeState();
        		   Toast.makeText(NewsRepostDetailActivity.this, R.string.make_like_success, Toast.LENGTH_SHORT).show();	
        	   }
           } catch (Exception e) {
        	   Log.e(TAG, "onPostExecute", e);
           }
       }

       @Override
       protected void onCancelled() {
    	   super.onCancelled();
       }  
	}
	
    private class GetUserInfoTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... arg0) {
			
			try {
				// 0 means the fetch failed and nothing changes; null means a security error and
				// closes the activity; 1 means the friend's logo is now in NewsContentDetailModel.
				if(!NewsContentDetailEngine.getInstance().getUserInfo(
						NewsRepostDetailActivity.this, m_fuid)) 
					return 0;
			} catch (SecurityErrorException e) {
				e.printStackTrace();
				return null;
			}
		
			return 1;
		}
		
		@Override  
	    protected void onPostExecute(Integer result) { 
		   if (result == null) {
			   finish();
			   return;
		   }

		   try { 
			   if(result == 1) {
				   refreshTitleBar();
			   }
		   } catch (Exception e) {
			   Log.e("NewsContetnDetailActivity", "onPostExecute", e);
		   }
	   }  
		
    }
    
    private class TagOnTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
		
			// Pressing highlights the tag and releasing, cancelling or touching outside restores
			// it. It returns false so the click still reaches TagOnClickListener, which submits
			// the tag.
			KXTagWidget tagView = (KXTagWidget)v;
			switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN:
				voteItemSelected(true, tagView);
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
				voteItemSelected(false, tagView);
				break;

			default:
				break;
			}
			return false;
		}
	}
    
	private class TagOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			
			// The Integer tag is the tag's index in mTagList, set in constructTagListView.
			Integer tagIndex = (Integer)view.getTag();	 
			doSubmitTag(tagIndex);
		}
	}

		@Override
		public void onConfigurationChanged(Configuration newConfig) {
			super.onConfigurationChanged(newConfig);
			if(Setting.getInstance().isDebug())
				Log.d(TAG, "new Configration changed " + newConfig);
			// The tag rows are rebuilt because the pane width changes with orientation. The
			// WebView height is then fixed to its current value, with the 20 px portrait
			// adjustment only before the first change.
			if(mOrientation != newConfig.orientation) {
				if(mMode == MODE_TAG) {
					constructTagListView();
				}
				mOrientation = newConfig.orientation;
				int height = mWebViewContent.getHeight();
				LayoutParams params = mWebViewContent.getLayoutParams();
				params.height = height;
				if(mOrientation == Configuration.ORIENTATION_PORTRAIT 
						&& !mOrientationHasChanged) {
					if(Setting.getInstance().isDebug())
						Log.d(TAG, "orientation changed to portrait");
					params.height = params.height + 20;
				}
				mWebViewContent.setLayoutParams(params);
				mOrientationHasChanged = true;
			}
		}
  
		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {

			// Only key presses are handled here. Left and right move focus along the title buttons
			// in the order left, repost, like, and Down from any title button enters the comment
			// list when it has rows.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				
				int keyCode = event.getKeyCode();
				View v = this.getCurrentFocus();
				
				if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || TVKeyCode.isRightKey(keyCode)) {
					if(v == mButtonLeft) 
						mButtonRepost.requestFocus();
					else if(v == mButtonRepost)
						mButtonLike.requestFocus();
				} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || TVKeyCode.isLeftKey(keyCode)) {
					if(v == mButtonLike)
						mButtonRepost.requestFocus();
					else if(v == mButtonRepost)
						mButtonLeft.requestFocus();
				} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || TVKeyCode.isDownKey(keyCode)) {
					 if(v == mButtonLeft || v == mButtonRepost || v == mButtonLike) {
						 	//判断是否满足要求可以移动焦点
						 if (mListViewComment != null && (mListViewComment.getCount() > 0)) {
							 mListViewComment.requestFocus();
						 }
					 } else if(v == mWebViewContent || v == this.mListViewComment) {
						 
						 int index = mListViewComment.getSelectedItemPosition();
							Log.d("AAAAA", "index:" + index + ", mBtnIndex:" + mBtnIndex + ", total:" + mListViewComment.getCount());

						 // When the selection has left the highlighted row, that row's reply
						 // button returns to its normal background.
						 if(mBtnReply != null && mBtnIndex != index) { // scroll bar
							 mBtnReply.setBackgroundResource(R.drawable.input);
						 }

						 // Position 0 is the list header, so only real comment rows can highlight
						 // a reply button; rows without an ObjCommentItemTag, such as the empty
						 // placeholder, are skipped.
						 if(index > 0) { // list cursor on header, 关于刚进来位置在header上
									View cView = mListViewComment.getSelectedView();
									if(cView != null) {
										Log.d("AAAAA", "view:" + cView.getClass().getName());
									}
									if(cView != null && cView.getTag() != null && cView.getTag() instanceof ObjCommentItemTag) {
										Log.d("AAAAA", "selected comment, Index:" + index);
										// selected comment
										ObjCommentItemTag obj = (ObjCommentItemTag)cView.getTag();
										
										mBtnReply = obj.btnReply;
										mBtnIndex = index;
										mBtnReply.setBackgroundResource(R.drawable.input_pressed);
									}
								}
							
							// 标签列表
							boolean listDealed = onListKeyDown(null, event.getKeyCode(), event);
						 
							// The tag list may take the Down key; if it does, the event is
							// consumed here and the list does not move.
							if(listDealed) {
								return true;
							}
					 }
				} else if (keyCode == KeyEvent.KEYCODE_DPAD_UP || TVKeyCode.isUpKey(keyCode)) {
					 	// scroll by touchpad
					if(v == mWebViewContent || v == mListViewComment) {								
						int index = mListViewComment.getSelectedItemPosition();
						Log.d("AAAAA", "index:" + index + ", mBtnIndex:" + mBtnIndex + ", total:" + mListViewComment.getCount());
						// cancel background
						if(mBtnReply != null && (mBtnIndex != index) ) { 
							mBtnReply.setBackgroundResource(R.drawable.input);
							mBtnReply = null;
						}
						
						if(index > 0) { // list cursor on header
							View cView = mListViewComment.getSelectedView();
							if(cView != null) {
								Log.d("AAAAA", "view:" + cView.getClass().getName());
							}
							if(cView != null && cView.getTag() != null && cView.getTag() instanceof ObjCommentItemTag) {
								Log.d("AAAAA", "selected comment, Index:" + index);
								// selected comment
								ObjCommentItemTag obj = (ObjCommentItemTag)cView.getTag();
								
								mBtnReply = obj.btnReply;
								mBtnIndex = index;
								mBtnReply.setBackgroundResource(R.drawable.input_pressed);
							}
						}
						
						// Up goes to the tag list only when the header is selected or no reply
						// button is highlighted, so Up inside the comments just moves between
						// rows.
						if(index <= 0 || mBtnReply == null){ // cursor is not in comment list, to the list case
							// deal list
							boolean listDealed = onListKeyDown(null, event.getKeyCode(), event);											
							if(listDealed) {
								return true;
							}
						}

					}
				} else if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
					
					// comment one show the reply activity
					int index = mListViewComment.getSelectedItemPosition();
					// Enter on a highlighted comment row opens the reply screen with the same
					// extras as a reply-button click, taken from the button's String[] tag.
					if(index > 0 && mBtnReply != null) { // mBtnReply show always
						Intent intent = new Intent(NewsRepostDetailActivity.this, InputActivity.class);				
						Bundle bundle = new Bundle();
						String [] tag = (String[])mBtnReply.getTag();
						if(tag == null)
							return true;
						bundle.putInt(MODE_KEY, COMMENT_OR_REPLY_MODE);
						bundle.putString("thread_cid", tag[0]);
						bundle.putString("fuid", tag[1]);
						bundle.putString("index", tag[2]);
						bundle.putString("mtype", tag[3]);
						bundle.putString("logo", friendLogo);
						bundle.putString("title",mModel.getRepostTitle());
						bundle.putString("ouid",m_fuid);
						bundle.putString("fname",m_fname);
						bundle.putString("time",m_time);
						intent.putExtras(bundle);
						startActivityForResult(intent, COMMENT_OR_REPLY_MODE);
						return true; // deal the reply method
					} 
					
					// Enter on a highlighted tag submits it, but only while the list itself has
					// focus, so Enter in the WebView is not taken as a tag choice.
					if(nVoteIndex >= 0 && nVoteIndex <= mVoteList.size() -1) {
						if(mListViewComment.isFocused()) {// 在外面，舍弃WEBVIEW的EVENT只处理LISTVIEW的EVENT
							boolean listDealed = onListItemSelected(mVoteList.get(nVoteIndex));
							
							if(listDealed) {
								return true;
							}
						}
					}
					
					// The title buttons repeat their click handlers here, because Enter is
					// consumed by this method and never reaches them.
					if(v == mButtonLeft) {
						Intent intent = new Intent(NewsRepostDetailActivity.this, RepostListHomeActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("fuid" , m_fuid);
						bundle.putString("fname", m_fname);
						intent.putExtras(bundle);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						MainActivity.getInstance().addActivity(intent, RepostListHomeActivity.class, "RepostListHomeActivity", MainActivity.ActivityLocation.Right);
						return true;
					} else if(v == mButtonRepost) {
						 String rpid = mModel.getRepostId();
					     String fuid = mModel.getRepostFuid();		 
				        if(rpid.length() > 0 && fuid.length() > 0) {
					        if (0 != mModel.getNewflag()) {	        	
					        	DialogUtil.showKXAlertDialog(NewsRepostDetailActivity.this, R.string.repost_repeat_notice, 
					        			R.string.ok, R.string.cancel,
					        			new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												doRepost();
											}
					        			}, null);
					        	
					        } else {
					        	doRepost();
					        }
				        }
						return true;
					} else if(v == mButtonLike) {
						if (hasAuthority == false) {
							DialogUtil.showKXAlertDialog(NewsRepostDetailActivity.this, R.string.setlike_has_authority_notice, null);

						} else if (mHasLike == true) {
							DialogUtil.showKXAlertDialog(NewsRepostDetailActivity.this, R.string.setlike_repeat_notice, null);
						} else {
							// A finished or cancelled like task is dropped and replaced; a running
							// one makes Enter do nothing.
							if (null != upTask && (upTask.getStatus() == AsyncTask.Status.FINISHED || upTask.isCancelled())) {
								upTask = null;
							} else if (null != upTask) {
								return true; // 上一个赞的请求还没有结束
							}
							upTask = new PostLikeTask();
							upTask.execute();
						}
						return true;
					}
					// Returning false without calling super keeps Enter from reaching any other
					// focused view.
					return false;
				} 
			}
			return super.dispatchKeyEvent(event);
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			
			boolean handled = false;
			if(Setting.getInstance().isDebug()) {
				Log.i(TAG,"now is running NewsRepostDetailActivity onKeyDown");
				if(keyCode == KeyEvent.KEYCODE_BACK)
				{
					Log.i(TAG, "KeyEvent is KEYCODE_BACK");
				}else if(keyCode == KeyEvent.KEYCODE_MENU){
					Log.i(TAG, "KeyEvent is KEYCODE_MENU");
				}
			}
			// Back from anywhere below the title bar clears the reply highlight, returns focus to
			// the left button and scrolls to the top. Back from the title buttons is left
			// unhandled here.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				View v = this.getCurrentFocus();
				if(v != this.mButtonLeft && v != mButtonRepost && v != mButtonLike) {
					if(mBtnReply != null) 
						mBtnReply.setBackgroundResource(R.drawable.input);
					mButtonLeft.requestFocus();
					mListViewComment.setSelection(0);
					handled = true;
				}
			} else {
				handled = super.onKeyDown(keyCode, event);
			}
			return handled;
		}
		
		@Override
		protected void onResume() {
			super.onResume();
			if(mWebViewContent != null) {
				
				Method onResumeMethod = null;
				try {
					// WebView.onResume is looked up by reflection so the call works on platform
					// versions where it is not public API; any reflection failure is only printed.
					onResumeMethod = Class.forName("android.webkit.WebView").getMethod("onResume", null);
					onResumeMethod.invoke(mWebViewContent, null);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				}
			}
		}
		
		private void refreshTitleBar(){
			// Called only after GetUserInfoTask succeeds. It also saves the logo in friendLogo,
			// which is later passed to InputActivity.
			friendLogo = newsContentDetailModel.getFlogo();
			if(friendLogo != null && !TextUtils.isEmpty(friendLogo)){	
				displayPicture(mImageViewFriendLogo, friendLogo, R.drawable.smaller_head_icon);
			}
		}
		
		/**
		 * 获取转帖详情与评论数据
		 */
		private class GetDataTask extends AsyncTask<Void, Void, Integer> {
	    	
	    	/**
	    	 * These codes match the int that ObjCommentEngine.getObjCommentList returns, and
	    	 * RV_SECURITY_ERR is also what this task returns when access is refused.
	    	 */
	    	private static final int RV_OK = 1;
	    	private static final int RV_FAILED = 0;
	    	private static final int RV_SECURITY_ERR = -1;
	    	
			@Override
			protected Integer doInBackground(Void... arg0) {
				Integer result = null;
				if(Setting.getInstance().isDebug())
					Log.d(TAG, "^^^^^^^^ GetDataTask # doInBackground  ^^^^^^^^");
				
				// Flash support is checked here, before the content arrives, so FLASH_STATUS is
				// ready when onPostExecute looks for the video marker.
				checkFlash();
				
				try {
					
					// 获取当前页面转贴的数据
					if (RepostEngine.getInstance().doGetRepostDetail(
							NewsRepostDetailActivity.this.getApplicationContext(), m_did, m_fuid) == false) {
						resultRepostType = RV_FAILED;
					} else {
						resultRepostType = RV_OK;
					}
						
					resultObjCommentType = ObjCommentEngine.getInstance().getObjCommentList(NewsRepostDetailActivity.this.getApplicationContext(), m_did, TYPE, m_fuid);
					
					
					// Both succeed gives 1. Repost succeeds with a security error on comments
					// gives -1 and marks no authority. Every other combination, including a repost
					// failure with comments loaded, gives 0.
					if (resultRepostType == RV_FAILED && resultObjCommentType == RV_FAILED) {
						result = 0;
					} else if (resultRepostType == RV_OK && resultObjCommentType == RV_OK) {
						result = 1;
					} else if (resultRepostType == RV_OK && resultObjCommentType == RV_SECURITY_ERR) {
						hasAuthority = false;
						result = RV_SECURITY_ERR;
					} else {
						result = 0;
					}
					
				} catch (SecurityErrorException e) {
					result = 0;
				}

				return result;
			}

			@Override
			protected void onPostExecute(Integer result) {
				if (Setting.getInstance().isDebug()) {
					Log.d(TAG, "^^^^^^^^ GetDataTask # onPostExecute with result>>" + result
							+ "  ^^^^^^^^");
				}

				if (result == null) {
					finish();
					return;
				}

				try {
					// 填充内容
					if (result == 0) {
						Toast.makeText(NewsRepostDetailActivity.this, R.string.repost_error, Toast.LENGTH_SHORT)
								.show();
						// add a null comment , use to fill the empty view
						ObjCommentModel.getInstance().addMainComment(0, "", "", "", "", "", "", "");
						if(mListViewComment != null) {
							mListViewComment.setDividerHeight(0);
						}
						mListViewComment.setVisibility(View.VISIBLE);
						waitLayout.setVisibility(View.GONE);
					} else{
						// Both 1 and -1 show the page; -1 differs only in that hasAuthority is
						// false, so the like summary is skipped and the like button shows the
						// no-authority notice.
						mButtonRepost.setVisibility(View.VISIBLE);
						mButtonLike.setVisibility(View.VISIBLE);
						
						// 解析
						if (mModel.getRepostContent().length() > 0) {
							mWebViewContent.setVisibility(View.VISIBLE);
							
							String content = mModel.getRepostContent(); // 转帖内容
							
							if(Setting.getInstance().isDebug())
								Log.i(TAG, "content=" + content);

							// These plain-text replacements restyle the server's HTML: the body
							// background, line height on the fixed label rows, a 24px font size,
							// and an image inserted after a fixed div sequence. They work only
							// where the markup matches exactly.
							String sRegularExpression = "<body style=\"margin: 0pt";
							String sReplacement = "<body style=\"margin: 0pt;background: #FAFAFA;";
							
							content = content.replace(sRegularExpression, sReplacement);
							
							sRegularExpression = "background: #F0F0F0";
							sReplacement = "background: #FAFAFA";
							
							content = content.replace(sRegularExpression, sReplacement);
							
							sRegularExpression = "<div><span>好友转贴：";
							sReplacement = "<div style=\"LINE-HEIGHT: 26px\"><span>好友转贴：";
							
							content = content.replace(sRegularExpression, sReplacement);
							
							// 累计转贴, 行间距
							sRegularExpression = "<div><span>累计转贴：";
							sReplacement = "<div style=\"LINE-HEIGHT: 26px\"><span>累计转贴：";
							
							content = content.replace(sRegularExpression, sReplacement);
							// 行间距
							sRegularExpression = "<div><span>累计浏览：";
							sReplacement = "<div style=\"LINE-HEIGHT: 26px\"><span>累计浏览：";
							
							content = content.replace(sRegularExpression, sReplacement);
							
							// 字体
							sRegularExpression = "FONT-SIZE: ";
							sReplacement = "FONT-SIZE: 24px";
							
							content = content.replace(sRegularExpression, sReplacement);
							// The image is referenced by a relative name, so it loads through the
							// base URL below.
							String sImageName = "news_repase.png";
							String sImageHtml = "<img src=\"" + sImageName + "\"/>";
							sRegularExpression = "<div style=\"color:#666666;line-height:16pt\">"
								+ "<div" + " style=\"margin-left: 10; margin-right: 10\">" 
								+ "<div style=\"color:#000000;line-height:18pt\">";
							
							sReplacement = sRegularExpression + sImageHtml + "&nbsp&nbsp";
							
							content = content.replace(sRegularExpression, sReplacement);
							
							// 图片从assets中加载
							String baseUrl = "file:///android_asset/webview_image/";
							LayoutParams params = mWebViewContent.getLayoutParams();
							// Height goes back to MATCH_PARENT so the new content can size itself;
							// resetting the orientation flag re-enables the portrait adjustment.
							params.height = LayoutParams.MATCH_PARENT;
							mWebViewContent.setLayoutParams(params);
							mOrientationHasChanged = false;
							
							mWebViewContent.loadDataWithBaseURL(baseUrl, content, 
									"text/html", "UTF-8", null);
							
							// FLASH_STATUS is 0 in this branch, so the message sent has what 0 and
							// the handler shows the install-Flash toast.
							if (FLASH_STATUS == 0 && (content.contains("无法显示视频"))) {
								Message message = mTimerHandler.obtainMessage();
								message.what = FLASH_STATUS;
								mTimerHandler.sendMessage(message);
							}
						} else {
							mWebViewContent.setVisibility(View.GONE);
						}

						// Without authority the like summary is left as laid out in the header
						// XML.
						if (hasAuthority) {
							mHasLike = ObjCommentModel.getInstance().isSelfUp();
							setLikeState();
						}

						// An empty thread gets the placeholder comment, which CommentAdapter draws
						// as the "no comments" label with no dividers, and the divider under the
						// header is shown instead.
						if (ObjCommentModel.getInstance().getCommentList() == null || 
							ObjCommentModel.getInstance().getCommentList().size() == 0) {
							mTextViewRepostHeaderDivider.setVisibility(View.VISIBLE);
							  // add a null comment , use to fill the empty view
							ObjCommentModel.getInstance().addMainComment(0, "", "", "", "", "", "", "");
							
							mListViewComment.setDividerHeight(0);
						} else {
							mTextViewRepostHeaderDivider.setVisibility(View.GONE);
							mListViewComment.setDividerHeight(1);
						}
						
						// updateData must run before the vote images are set and before
						// constructViews, because it picks mMode and loads the arrays those steps
						// read.
						NewsRepostDetailActivity.this.updateData();
						
						if (mMode == MODE_VOTE) {
							initVoteBarImage();
						}
						
						initTagBgColor();
						
						constructViews();
						
						// Vote mode starts the bar animation 100 ms after the rows are built, so
						// the bars have had a layout pass.
						if (mMode == MODE_VOTE) {
							// bullet response to timer
							Message message = Message.obtain();
							message.what = 1;
							mTimerHandler.sendMessageDelayed(message, 100);
						}

						mListViewComment.setVisibility(View.VISIBLE);
						mListViewComment.requestFocus();
					
						waitLayout.setVisibility(View.GONE);
						headerMainLayout.setVisibility(View.VISIBLE);
					}
					
					// refreshData cleared commentList, so after this call the adapter holds
					// exactly the model's list, including any placeholder.
					commentList.addAll(ObjCommentModel.getInstance().getCommentList());
					
					if(null != m_adapter) {
						m_adapter.notifyDataSetChanged();					
					}
					
					AutoFocused();
				} 
				catch (Exception e)
				{
					Log.e(TAG, "onPostExecute", e);
				}
			
			}
		}
	
	
	//评论适配器
	private class CommentAdapter extends ArrayAdapter<ObjCommentItem> {
		
		/**
		 * The same list object that the activity clears and refills, so getView always indexes the
		 * current rows.
		 */
		private ArrayList<ObjCommentItem> items;
		
		public CommentAdapter(Context context, int textViewResourceId, ArrayList<ObjCommentItem> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			if(Setting.getInstance().isDebug())
	        	Log.d("NewsRepostDetailActivity", "getView with [position]=" + position);
			
			View v = convertView;
			LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// A recycled view is reused only if it is a comment row. The empty-placeholder layout
			// has a different id and is inflated again when needed.
			if (v == null || v.getId() != R.id.objcomment_item) {
				v = vi.inflate(R.layout.objcomment_item, null);
			}
			
			try {
				ObjCommentItem item = items.get(position);
				if(Setting.getInstance().isDebug())
				{
					Log.d(TAG, "Item Count=" + items.size() + "\n");
				}
				
				// mainthread -1 is a reply-button row, 1 is a main comment or the empty
				// placeholder, and any other number is a reply indented by 54 px. A non-numeric
				// value is caught below and the row is returned unfilled.
				int main = Integer.parseInt(item.getMainthread());
				ObjCommentItemTag tag;
				
				if (main == -1) {
					tag = (ObjCommentItemTag)v.getTag();
					if(tag == null) {
						tag = new ObjCommentItemTag(v); 
					}
					
					// 转帖与讨论
					String index = String.valueOf(position);
					tag.setButton(v, item, index);
					v.setTag(tag);
					
					
				} else if (main == 1) {
					// The placeholder is recognised by an empty fuid, thread_cid and stime, the
					// same test onActivityResult uses before replacing it.
					if(TextUtils.isEmpty(item.getFuid()) && 
							   TextUtils.isEmpty(item.getThread_cid()) && 
							   TextUtils.isEmpty(item.getStime())) {
								
						v = vi.inflate(R.layout.embed_empty_item, null);
						
						TextView labelText = (TextView)v.findViewById(R.id.embed_empty_item_label);
					    labelText.setText(R.string.objcomment_empty);
					
						return v;
					}
					
					tag = (ObjCommentItemTag)v.getTag();
					if(tag == null) {
						tag = new ObjCommentItemTag(v); 
					}
					
					tag.setMainItem(v, item);
					v.setTag(tag);
				} else {
					tag = (ObjCommentItemTag)v.getTag();
					if(tag == null) {
						tag = new ObjCommentItemTag(v); 
					}
					
					tag.setSubItem(v, item);
					v.setTag(tag);
				}
			} catch (Exception ex) {
				Log.e(TAG, "CommentAdapter getView", ex);
			}
			
			return v;

		}
	}
	

	
	/**
	 * Holds one row's child views so getView and the key handling do not search the row again; it
	 * is stored as the row view's tag.
	 */
	private class ObjCommentItemTag {
		private TextView divider;             	
		private TextView tvText;              
		private TextView tvContent;           
		private TextView tvTime;              
		private KXIntroView  exttext;        
		private Button btnReply;              
		private ImageView ivLogo;             
		
		private ObjCommentItemTag(View v) {
			this.divider = (TextView)v.findViewById(R.id.objcomment_divider);
			this.tvText = (TextView)v.findViewById(R.id.objcomment_wtext);
			this.tvContent = (TextView)v.findViewById(R.id.objcomment_subntext);
			this.tvTime = (TextView)v.findViewById(R.id.objcomment_subttext);
			this.exttext = (KXIntroView)v.findViewById(R.id.objcomment_subexttext);
			this.btnReply = (Button)v.findViewById(R.id.objcomment_BtnReplay);
			this.ivLogo = (ImageView)v.findViewById(R.id.objcomment_subappicon);
		}
		
		/**
		 * Turns the row into a bare reply button. Its String[] tag {thread_cid, fuid, position,
		 * mtype} is what onClick and the Enter handler read.
		 */
		public void setButton(View v, ObjCommentItem item, String index) {	
			divider.setVisibility(View.GONE);
			tvText.setVisibility(View.GONE);
			tvContent.setVisibility(View.GONE);
			tvTime.setVisibility(View.GONE);
			exttext.setVisibility(View.GONE);
			ivLogo.setVisibility(View.GONE);
			btnReply.setVisibility(View.VISIBLE);
			
			v.setPadding(0, 4, 4, 4);
			
			btnReply.setTag(new String[]{item.getThread_cid(),item.getFuid(),index, item.getMtype()});
			
			btnReply.setOnClickListener(NewsRepostDetailActivity.this);
			
			// Restores the pressed background if this row is the list's current selection, so a
			// redrawn row keeps its D-pad highlight.
			if(mListViewComment.getSelectedItemPosition() == Long.parseLong(index)) {
				btnReply.setBackgroundResource(R.drawable.input_pressed);
			} else {
				btnReply.setBackgroundResource(R.drawable.input);
			}
		}
		
		/**
		 * The title line shows only when mtype is "1". An empty mtype leaves its visibility as it
		 * was, which may come from a recycled row.
		 */
		public void setMainItem(View v, ObjCommentItem item) {
			String mtype = item.getMtype();
			if (!TextUtils.isEmpty(mtype)) {
				if(mtype.compareTo("1") == 0){
					tvText.setVisibility(View.VISIBLE);
				} else {
					tvText.setVisibility(View.GONE);
				}
			}
			
			divider.setVisibility(View.VISIBLE);
			tvContent.setVisibility(View.VISIBLE);
			tvTime.setVisibility(View.VISIBLE);
			exttext.setVisibility(View.VISIBLE);
			ivLogo.setVisibility(View.VISIBLE);
			btnReply.setVisibility(View.GONE);
			
			setSubTag(item);
			
			v.setPadding(4, 4, 4, 4);
		}
		
		/**
		 * Replies hide the title line and divider and are shifted right by 54 px under their main
		 * comment.
		 */
		public void setSubItem(View v, ObjCommentItem item) {
			tvText.setVisibility(View.GONE);
			divider.setVisibility(View.GONE);
			tvContent.setVisibility(View.VISIBLE);
			tvTime.setVisibility(View.VISIBLE);
			exttext.setVisibility(View.VISIBLE);
			ivLogo.setVisibility(View.VISIBLE);
			btnReply.setVisibility(View.GONE);
			
			setSubTag(item);
			
			v.setPadding(54, 4, 4, 4);
		}
		
		private void setSubTag(ObjCommentItem subInfo) {
			String fname = subInfo.getFname();
			String fuid = subInfo.getFuid();
			String name;
			// The current user's own entries show the "me" string instead of their name; the name
			// and the avatar both open that user's home page.
			if (User.getInstance().getUID().compareTo(fuid) == 0) {
				name = getResources().getString(R.string.me);
			} else {
				name = subInfo.getFname();
			}
			tvContent.setText(Html.fromHtml("<font color=\"#576b95\">" + name + "</font>"));
			tvContent.setOnClickListener(new FNameOnClickListener(fuid,fname));
			tvTime.setText(subInfo.getStime());
			String abscont = subInfo.getAbscont();
			abscont = StringUtil.processTextForAt(abscont);
			exttext.setFaceType(0);
			exttext.setOnClickLinkListener(NewsRepostDetailActivity.this);
			// The comment body is first processed by StringUtil.processTextForAt and then split by
			// RecordInfo into link segments, whose clicks reach onClick(KXLinkInfo).
			exttext.setTitleList(RecordInfo.parseObjCommentUtil(abscont));
			String strUrl = subInfo.getFlogo();
			NewsRepostDetailActivity.this.displayPicture(ivLogo, strUrl, R.drawable.smallest_head_icon);
			ivLogo.setOnClickListener(new FNameOnClickListener(fuid,fname));
			
		}

	}
	
	private class FNameOnClickListener implements View.OnClickListener {
		
		private String fuid;
		
		/**
		 * Only fuid is kept; fname is accepted but not stored.
		 */
		public FNameOnClickListener(String fuid,String fname) {
			this.fuid = fuid;
		}

		@Override
		public void onClick(View v) {
			// A null fuid makes the click do nothing, so rows without a user id cannot open a home
			// page.
			if (null != fuid) {
				Intent intent = new Intent(NewsRepostDetailActivity.this, HomeActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("fuid", fuid);
				bundle.putString("location","right");
				intent.putExtras(bundle);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				MainActivity.getInstance().addActivity(intent, HomeActivity.class, "FriendHomeActivity", MainActivity.ActivityLocation.Right);
			}
		}

	}
}
