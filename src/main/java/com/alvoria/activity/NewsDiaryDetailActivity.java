/*
 * Shows one diary entry fetched from the server, with its object comments, likes and a repost
 * action. onCreate reads the diary id, owner uid, name, friendship flag and time from the intent
 * extras. It builds the title bar and a list header that holds a WebView for the diary HTML, then
 * starts GetDataTask, which loads the diary and its comments in the background and copies the
 * ObjCommentModel singleton's list into the shared commentList behind the adapter. Comments and
 * replies are typed in InputActivity, and onActivityResult merges them back through the same
 * model. Like, repost and owner-info requests each run in their own AsyncTask, and onDestroy
 * cancels any that are still running.
 */
package com.alvoria.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Picture;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvoria.engine.DiaryEngine;
import com.alvoria.engine.NewsContentDetailEngine;
import com.alvoria.engine.ObjCommentEngine;
import com.alvoria.engine.RepostEngine;
import com.alvoria.engine.SecurityErrorException;
import com.alvoria.engine.UpEngine;
import com.alvoria.item.KXLinkInfo;
import com.alvoria.item.ObjCommentItem;
import com.alvoria.item.RecordInfo;
import com.alvoria.model.DiaryModel;
import com.alvoria.model.NewsContentDetailModel;
import com.alvoria.model.NewsModel;
import com.alvoria.model.ObjCommentModel;
import com.alvoria.model.RecordListModel;
import com.alvoria.model.Setting;
import com.alvoria.model.User;
import com.alvoria.util.DialogUtil;
import com.alvoria.util.HttpUtil;
import com.alvoria.util.StringUtil;
import com.alvoria.view.KXIntroView;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Acts as the click listener for the friend name, the like button, the comment field and every
 * reply button, and as the link listener for user links inside comment text, so one onClick tells
 * them apart by view identity.
 */
public class NewsDiaryDetailActivity extends KXDownloadPicActivity implements View.OnClickListener, KXIntroView.OnClickLinkListener {
	
	/**
	 * Object-type code passed to the comment-list, like and InputActivity requests so they all
	 * refer to the same kind of object.
	 */
	private static final String TYPE = "2";
	private static final String TAG = "NewsDiaryDetailActivity";
	private ListView mListViewComment;
	private CommentAdapter m_adapter;
	private String m_did;
	private String m_fname;
	private String m_fuid;
	private TextView mTextViewInputComment;
	private TextView mTextViewLikeState;
	private ImageView mImageViewFriendLogo;
	private WebView mWebViewContent;
	private TextView mTextViewFriendName;
	private TextView mDiaryHeaderDivider;
	private GetDataTask getDataTask;
    private RelativeLayout titleBarLayout;
	/**
	 * Replaced by the "ismyfriend" extra in onCreate; only forwarded when opening
	 * DiaryListActivity.
	 */
	private String ismyfriend = "0"; //默认陌生人
	private ProgressDialog m_ProgressDialog = null;
	private RelativeLayout mRelativeLayoutComment;
	private Button mButtonRepost;
	private Button mButtonLike;
	private View mListViewHeader;
	private PostLikeTask upTask;
	private int mOrientation;
	/**
	 * Filled from NewsModel in initObjCommentViews and shown as the small avatar next to the
	 * comment field.
	 */
	private String hostLogo = "";
	/**
	 * Filled by refreshTitleBar after GetUserInfoTask succeeds and passed as "logo" to
	 * InputActivity; onCreate starts that fetch only while this is empty.
	 */
	private String friendLogo = "";
	
	
	/**
	 * Becomes true only when GetDataTask reports 1; until then the like button shows a
	 * no-permission dialog.
	 */
	private boolean hasAuthority = false;
	/**
	 * Set after a successful like or recomputed from the model in setLikeState; while true,
	 * further like taps show the repeat notice.
	 */
	private boolean mHasLike = false;
	/**
	 * Raw codes from DiaryEngine and ObjCommentEngine, written on the background thread and
	 * combined into one result in GetDataTask.doInBackground.
	 */
	private int resultDiaryType = 0;
	private int resultObjCommentType = 0;
	private Button mButtonLeft;
	private RelativeLayout waitLayout;
	private ImageView mButtonComment;
	/**
	 * Used both as the "mode" extra and as the startActivityForResult request code, so
	 * onActivityResult can branch on requestCode.
	 */
	public static final int COMMENT_MODE = 2;
	public static final int COMMENT_OR_REPLY_MODE = 3;
	private String strLikeState; 
	/**
	 * Backing list of the adapter; every refresh clears it or leaves it empty and then refills it
	 * from ObjCommentModel before notifyDataSetChanged.
	 */
	private ArrayList<ObjCommentItem> commentList = new ArrayList<ObjCommentItem>();
	private DiaryModel mModel = DiaryModel.getInstance();
	private NewsContentDetailModel newsContentDetailModel = NewsContentDetailModel.getInstance();
	private NewsModel newsModel = NewsModel.getInstance();
	private String ms_Time;
	@Override
	public void	onCreate(Bundle	savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Stored so onConfigurationChanged can tell a real rotation from other configuration
        // changes.
        mOrientation = getResources().getConfiguration().orientation;
		// The no-title feature has to be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.news_diary_detail_activity);
		
		User.getInstance().loadDataIfEmpty(getApplicationContext());
		
        // The launching intent must carry extras, because getExtras returns null when it has none
        // and the following reads would then throw.
        Bundle bundle = getIntent().getExtras();
        
        m_fname = bundle.getString("fname");
        m_fuid = bundle.getString("fuid");
        m_did = bundle.getString("id");
        ismyfriend = bundle.getString("ismyfriend");
        ms_Time = bundle.getString("time");
		
		// The progress layout stays visible until GetDataTask's onPostExecute hides it on a 0 or
		// successful result.
		waitLayout = (RelativeLayout) findViewById(R.id.news_content_detail_progress_item);
		waitLayout.setVisibility(View.VISIBLE);
		// Order matters: initTitleBar creates mButtonLeft, which AutoFocused uses, and
		// showDiaryContent inflates mListViewHeader, which initObjCommentViews searches and adds
		// to the list.
		initTitleBar();
		showDiaryContent();
		initObjCommentViews();
		AutoFocused();
		refreshData();
		// friendLogo starts empty, so on a fresh create this check passes and the owner's info is
		// fetched to get the avatar.
		if(friendLogo == null || friendLogo.length() == 0)
			getUserGender();
	}
	
	@Override
	public void AutoFocused() {
		if(mListViewComment != null && mListViewComment.getCount() > 0) {
			mListViewComment.requestFocus();
		} else {
			mButtonLeft.requestFocus();
		}
	}

	private void initTitleBar() {
		titleBarLayout = (RelativeLayout)this.findViewById(R.id.news_detail_title_bar);	
		titleBarLayout.setVisibility(View.VISIBLE);
		
		mButtonRepost = (Button) findViewById(R.id.TV_forward);
		mButtonRepost.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				doRepost();
			}
			
		});
		
		mButtonLike = (Button) findViewById(R.id.TV_like);
		mButtonLike.setOnClickListener(this);
		
		// Repost and like stay invisible until GetDataTask returns a result other than 0 or -5.
		mButtonRepost.setVisibility(View.INVISIBLE);
		mButtonLike.setVisibility(View.INVISIBLE);
		
		mButtonLeft = (Button)findViewById(R.id.news_content_detail_title_bar_left_button);
		mButtonLeft.setFocusable(true);
		String name = m_fname;
		// The owner's name goes through StringUtil.substring with bounds 0 and 16 and an ellipsis
		// suffix before it is formatted into the title string.
		String friendDiary = getResources().getString(
				R.string.news_content_detail_all_diary, StringUtil.substring(name, 0, 16,
						"..."));
		mButtonLeft.setText(friendDiary);
		mButtonLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(NewsDiaryDetailActivity.this, DiaryListActivity.class);	
				Bundle bundle = new Bundle();
				bundle.putString("fuid", m_fuid);
				bundle.putString("fname", m_fname);
				bundle.putString("ismyfriend", ismyfriend);
				intent.putExtras(bundle);
				
				// CLEAR_TOP together with MainActivity.addActivity places the diary list in the
				// right-hand slot of the hosting activity instead of starting it directly.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				MainActivity.getInstance().addActivity(intent, DiaryListActivity.class, "DiaryListActivity", MainActivity.ActivityLocation.Right);
			}
		});
		
	}
	
	private void showDiaryContent(){
		LayoutInflater inflater = 
		      (LayoutInflater)getSystemService
		      (Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent because the ListView adopts it as a header; it stays GONE
		// until the diary content has loaded.
		mListViewHeader = inflater.inflate(R.layout.news_diary_detail_header, null);
		mListViewHeader.setVisibility(View.GONE);
		
		mImageViewFriendLogo = (ImageView) mListViewHeader
				.findViewById(R.id.smaller_head);
		mTextViewFriendName = (TextView) mListViewHeader
				.findViewById(R.id.news_content_detail_friend_name);
		mTextViewFriendName.setOnClickListener(this);
		mTextViewFriendName.setText(m_fname);
		
		mWebViewContent = (WebView) mListViewHeader.findViewById(R.id.news_content_detail_content);
		mWebViewContent.getSettings().setJavaScriptEnabled(false);
		mWebViewContent.setWebViewClient(new WebViewListener());
		mWebViewContent.setPictureListener(new WebViewPictureListener());

		// Returning true consumes the long press, so the WebView's own long-press handling such as
		// text selection never runs.
		mWebViewContent.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				if (Setting.getInstance().isDebug()) {
					Log.d(TAG, "On Long Press Web View");
				}
				return true;
			}

		});

		WebSettings webSettings = mWebViewContent.getSettings();
		webSettings.setPluginsEnabled(false);
		webSettings.setDefaultFontSize(24);
		// 图片只从assets中加载，不需要访问文件系统
		webSettings.setAllowFileAccess(false);
		// 日志的HTML来自服务器，不运行其中的脚本和插件；缩放控件的设置依赖于系统版本号
		String os_version = Build.VERSION.RELEASE;
		// Keeps the major version plus one digit after the first dot, e.g. "4.0.3": indexOf(".")
		// is 1, substring(0, 3) gives "4.0", which parses to 4.0 and enables both the plugin-off
		// and the zoom-controls settings.
		os_version = os_version.substring(0, os_version.indexOf(".") + 2);
		float ver = 0;
		try {
			ver = Float.valueOf(os_version);
			if (ver >= 2.3)
				webSettings
						.setPluginState(WebSettings.PluginState.OFF);
			if (ver >= 3.0)
				webSettings.setDisplayZoomControls(true);
			// Built-in zoom controls are turned on whatever the version, as long as parsing
			// succeeded.
			webSettings.setBuiltInZoomControls(true);
		} catch (Exception nfe) {
			Log.e(TAG, "convert type String to float is failed", nfe);
			webSettings.setPluginState(WebSettings.PluginState.OFF);
		}

		webSettings.setSupportZoom(true);
		webSettings.setJavaScriptEnabled(false);
		mWebViewContent.setHorizontalScrollBarEnabled(true);
		mWebViewContent.setHorizontalScrollbarOverlay(true);
	}
	
	private void initObjCommentViews() {	
		mDiaryHeaderDivider = (TextView) mListViewHeader.findViewById(R.id.news_diary_header_divider);
		// The list lives in the activity layout, while the comment field, like text and divider
		// live inside the header inflated earlier.
		mListViewComment = (ListView) findViewById(R.id.diarylist);
		mListViewComment.setVisibility(View.GONE);
		mRelativeLayoutComment = (RelativeLayout) mListViewHeader.findViewById(R.id.objcomment_toolbarlayout);
		mTextViewInputComment = (TextView) mListViewHeader.findViewById(R.id.objcomment_commenttxt);
		mTextViewInputComment.setOnClickListener(this);
		mTextViewLikeState = (TextView) mListViewHeader.findViewById(R.id.objcomment_liketext);
		// host logo
		ImageView ivHostLogo = (ImageView) mListViewHeader.findViewById(R.id.smallest_head);
		hostLogo = newsModel.getLogo();
		displayPicture(ivHostLogo, hostLogo, R.drawable.smallest_head_icon);		
		// The header is added before setAdapter, which older ListView versions require for header
		// views to work.
		mListViewComment.addHeaderView(mListViewHeader);	
        // Seeds the list from whatever the shared model still holds; onDestroy clears the model so
        // a later instance does not start with stale comments.
        commentList.addAll(ObjCommentModel.getInstance().getCommentList());
		m_adapter = new CommentAdapter(this, R.layout.objcomment_item, commentList);
		mListViewComment.setAdapter(m_adapter);
		mListViewComment.setVisibility(View.GONE);
		mListViewComment.setOnScrollListener(new AbsListView.OnScrollListener(){
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}			
		});
	}
	
	private void pageClose() {
		MainActivity.getInstance().closeThirdActivity(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Looks up a public no-argument WebView method by name through reflection and calls it on the
	 * content view; a missing method or a failed call is only logged at debug level.
	 */
	private void callHiddenWebViewMethod(String name) {
		if (mWebViewContent != null) {
			try {
				Method method = WebView.class.getMethod(name);
				method.invoke(mWebViewContent);
			} catch (NoSuchMethodException e) {
				Log.d(NewsDiaryDetailActivity.TAG, "No such method: " + name, e);
			} catch (Exception e) {
				Log.d(NewsDiaryDetailActivity.TAG, "Illegal Access: " + name, e);
			}
		}
	}
	
	/**
	 * Setting any WebViewClient keeps link navigation inside this WebView instead of passing it to
	 * another app; every override here just calls the base class.
	 */
	private static class WebViewListener extends WebViewClient {
        @Override
        public void onPageFinished(WebView view,String url) { 
        	super.onPageFinished(view, url);
        }
        
        @Override 
        public void onPageStarted(WebView view, String url, 
                Bitmap favicon) {
        	super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onLoadResource(WebView view,String url) {  
        	super.onLoadResource(view, url);
        }
	}
	
	private static class WebViewPictureListener implements WebView.PictureListener {
		
		@Override
		public void onNewPicture(WebView view, Picture picture) {
		}

	}

	@Override
	protected void onDestroy() {
		if (Setting.getInstance().isDebug()) {
			Log.d(NewsDiaryDetailActivity.TAG, "onDestroy");
		}
		// Each running task is cancelled together with its engine singleton's cancel(), so the
		// network request stops as well as the AsyncTask callback.
		if(getDataTask != null && getDataTask.getStatus() != AsyncTask.Status.FINISHED) {
			getDataTask.cancel(true);
			ObjCommentEngine.getInstance().cancel();	
		}
		if(upTask != null && upTask.getStatus() != AsyncTask.Status.FINISHED) {
			upTask.cancel(true);
			UpEngine.getInstance().cancel();
		}
		if (dataTask != null && dataTask.getStatus() != AsyncTask.Status.FINISHED) {
        	dataTask.cancel(true);
        	NewsContentDetailEngine.getInstance().cancel();
        }
		if(mRepostTask != null && mRepostTask.getStatus() != AsyncTask.Status.FINISHED) {
			mRepostTask.cancel(true);
			RepostEngine.getInstance().cancel();
		}
		// The model is a process-wide singleton that initObjCommentViews copies from, so it is
		// emptied here before the activity goes away.
		ObjCommentModel.getInstance().clear();
		super.onDestroy();
	}

	/**
	 * Holds the same ArrayList reference as the activity's commentList, so clearing and refilling
	 * that list and then calling notifyDataSetChanged is how every screen update reaches the rows.
	 */
	private class CommentAdapter extends ArrayAdapter<ObjCommentItem> {

		private ArrayList<ObjCommentItem> items;

		public CommentAdapter(Context context, int textViewResourceId,
				ArrayList<ObjCommentItem> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(Setting.getInstance().isDebug()) {
				Log.d(TAG, "getView with [position]="+position);
			}
			View v = convertView;

			LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// 主列表中的项目
			if (v == null || v.getId() != R.id.objcomment_item) {
				v = vi.inflate(R.layout.objcomment_item, null);
			}

			try {
				ObjCommentItem item = items.get(position);
				// mainthread selects the row kind: -1 is a reply button, 1 a top-level comment,
				// any other number a nested reply; non-numeric text throws NumberFormatException,
				// which is caught below and logs while returning the view unbound.
				int mainTreadNo = Integer.parseInt(item.getMainthread());
				ObjCommentItemTag tag = null;
				if (mainTreadNo == -1) { // 最下层的按钮项目
					tag = (ObjCommentItemTag) v.getTag();
					if (tag == null)
						tag = new ObjCommentItemTag(v);
					String index = String.valueOf(position);
					tag.setButton(v, item, index);
					v.setTag(tag);
				}
				else if (mainTreadNo == 1) { // 主干项目
					// An item with no fuid, thread cid or time is the placeholder added when there
					// are no comments, so it gets the empty-state layout and label instead of a
					// comment row.
					if (TextUtils.isEmpty(item.getFuid()) && TextUtils.isEmpty(item.getThread_cid()) && TextUtils.isEmpty(item.getStime())) {
						v = vi.inflate(R.layout.embed_empty_item, null);
						TextView tvContent= (TextView)v.findViewById(R.id.embed_empty_item_label);
						tvContent.setText(R.string.objcomment_empty);
					}
					else {
						tag = (ObjCommentItemTag) v.getTag();
						if (tag == null)
							tag = new ObjCommentItemTag(v);
						tag.setMainItem(v, item);
						v.setTag(tag);
					}
				}
				else { // 各个主干项目的子项目
					tag = (ObjCommentItemTag) v.getTag();
					if (tag == null)
						tag = new ObjCommentItemTag(v);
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
	 * View holder for one objcomment_item row; the same layout serves button, main and sub rows by
	 * switching child visibility, so each setter sets every child it cares about because recycled
	 * rows can switch kinds.
	 */
	private class ObjCommentItemTag {
		private TextView divider;
		private TextView tvText;
		private TextView tvContent;
		private TextView tvTime;
		private KXIntroView exttext;
		private ImageView ivLogo;
		private Button btnReply;

		private ObjCommentItemTag(View v) {
			divider = (TextView) v.findViewById(R.id.objcomment_divider);
			tvText = (TextView)v.findViewById(R.id.objcomment_wtext);
			tvContent = (TextView) v.findViewById(R.id.objcomment_subntext);
			tvTime = (TextView) v.findViewById(R.id.objcomment_subttext);
			exttext = (KXIntroView) v.findViewById(R.id.objcomment_subexttext);
			ivLogo = (ImageView) v.findViewById(R.id.objcomment_subappicon);
			btnReply = (Button) v.findViewById(R.id.objcomment_BtnReplay);
		}

		public void setButton(View v, ObjCommentItem item, String index) {
			divider.setVisibility(View.GONE);
			tvText.setVisibility(View.GONE);
			tvContent.setVisibility(View.GONE);
			tvTime.setVisibility(View.GONE);
			exttext.setVisibility(View.GONE);
			ivLogo.setVisibility(View.GONE);
			btnReply.setVisibility(View.VISIBLE);
			// The order thread_cid, fuid, position index, mtype is read back by position in
			// onClick's reply branch, and the index later comes back from InputActivity to tell
			// addReply where to insert.
			btnReply.setTag(new String[] { item.getThread_cid(), item.getFuid(), index, item.getMtype() });
			// Routed to the activity's onClick, where it matches none of the named views and so
			// takes the reply path.
			btnReply.setOnClickListener(NewsDiaryDetailActivity.this);
			v.setPadding(0, 4, 4, 4);
		}

		public void setMainItem(View v, ObjCommentItem item) {
			String mtype =item.getMtype();
			// The tvText line shows only for mtype "1"; other non-empty values hide it.
			if (!TextUtils.isEmpty(mtype)) {
				if (mtype.compareTo("1")==0)
					tvText.setVisibility(View.VISIBLE);
				else
					tvText.setVisibility(View.GONE);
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

		public void setSubItem(View v, ObjCommentItem item) {
			tvText.setVisibility(View.GONE);
			divider.setVisibility(View.GONE);
			tvContent.setVisibility(View.VISIBLE);
			tvTime.setVisibility(View.VISIBLE);
			exttext.setVisibility(View.VISIBLE);
			ivLogo.setVisibility(View.VISIBLE);
			btnReply.setVisibility(View.GONE);
			setSubTag(item);
			// The 54-pixel left padding indents replies under their main comment, which uses 4.
			v.setPadding(54, 4, 4, 4);
		}

		private void setSubTag(ObjCommentItem subInfo) {
			String fname =  subInfo.getFname();
			String fuid = subInfo.getFuid();
			String name;
			// The signed-in user's own entries are labelled with the "me" string instead of their
			// name.
			if (User.getInstance().getUID().compareTo(fuid)==0)
				name = getResources().getString(R.string.me);
			else
				name = subInfo.getFname(); 
			// Html.fromHtml turns the font tag into a coloured span, so the name shows in that
			// colour.
			tvContent.setText(Html.fromHtml("<font color=\"" + "#576b95" + "\">" + name + "</font>"));
			tvContent.setOnClickListener(new FNameOnClickListener(fuid, fname));
			tvTime.setText(subInfo.getStime());

			String abscont = subInfo.getAbscont();
			// The text is processed for @ mentions, then parsed into a title list for KXIntroView,
			// whose link taps return to onClick(KXLinkInfo).
			abscont = StringUtil.processTextForAt(abscont);
			exttext.setFaceType(0);
			exttext.setOnClickLinkListener(NewsDiaryDetailActivity.this);
			exttext.setTitleList(RecordInfo.parseObjCommentUtil(abscont));
			
            String strUrl = subInfo.getFlogo();  
			displayPicture(ivLogo, strUrl, R.drawable.smallest_head_icon);
			ivLogo.setOnClickListener(new FNameOnClickListener(fuid, fname));
		}

	}
	
	/**
	 * Opens the commenter's home page in the right-hand slot; a null fuid makes the click do
	 * nothing, and the fname argument is not stored.
	 */
	private class FNameOnClickListener implements View.OnClickListener {
		private String fuid;

		public FNameOnClickListener(String fuid, String fname) {
			this.fuid = fuid;
		}

		@Override
		public void onClick(View v) {
			if(fuid != null) {
				Intent intent = new Intent(NewsDiaryDetailActivity.this, HomeActivity.class);	
				Bundle bundle = new Bundle();
				bundle.putString("fuid", fuid);
				bundle.putString("location", "right");
				intent.putExtras(bundle);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				MainActivity.getInstance().addActivity(intent, HomeActivity.class, "FriendHomeActivity", MainActivity.ActivityLocation.Right);
			}
		}
		
	}

	@Override
	public void onClick(View v) {
		// Dispatch is by identity: friend name, then like button, and every other view counts as a
		// comment or reply trigger.
		if(v.equals(mTextViewFriendName)) {
			Intent intent = new Intent(this, HomeActivity.class);	
			Bundle bundle = new Bundle();
			bundle.putString("fuid", m_fuid);
			bundle.putString("location", "right");
			intent.putExtras(bundle);
			
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			MainActivity.getInstance().addActivity(intent, HomeActivity.class, "FriendHomeActivity", MainActivity.ActivityLocation.Right);
		} else if(v.equals(mButtonLike)) {
			// Checks run in order: no permission first, then an earlier like, and only then a new
			// request.
			if(!hasAuthority) {
				DialogUtil.showKXAlertDialog(this, R.string.setlike_has_authority_notice, null);
			} else if(mHasLike) {
				DialogUtil.showKXAlertDialog(this, R.string.setlike_repeat_notice, null);
			} else {
				// Only one like request runs at a time; a finished or cancelled task is discarded,
				// and a tap while one is running is ignored.
				if(upTask != null) {				
					if (upTask.getStatus() == AsyncTask.Status.FINISHED || upTask.isCancelled()) {
						upTask = null;
					} else {
						return;
					}
				}
				upTask = new PostLikeTask();
				upTask.execute();
			}
		} 
		else { // add new comment
			Intent intent = new Intent(this, InputActivity.class);
			Bundle bundle = new Bundle();
			int mode;
			// Views other than these comment triggers are expected to be reply buttons that carry
			// the String[] tag set in setButton; any other view would fail the cast below.
			if (v.equals(mRelativeLayoutComment) || v.equals(mTextViewInputComment) || v.equals(mButtonComment)) {
				bundle.putString("type", TYPE);
				bundle.putString("id", m_did);
				bundle.putString("ouid", m_fuid);
				
				bundle.putString("logo", friendLogo);
				bundle.putString("fname", m_fname);
				bundle.putString("title", mModel.getDiaryTitle());
				bundle.putString("time", ms_Time);
				bundle.putInt("mode", COMMENT_MODE);
				mode = COMMENT_MODE;
			}				
			else { // reply
				String []tag = (String[]) v.getTag();
				bundle.putInt("mode", COMMENT_OR_REPLY_MODE);
				bundle.putString("thread_cid", tag[0]);
				bundle.putString("fuid", tag[1]);
				bundle.putString("index", tag[2]);
				bundle.putString("mtype", tag[3]);
				
				bundle.putString("logo", friendLogo);
				bundle.putString("fname", m_fname);
				bundle.putString("title", mModel.getDiaryTitle());
				bundle.putString("time", ms_Time);
				mode = COMMENT_OR_REPLY_MODE;
			}				
			intent.putExtras(bundle);
			// The mode doubles as the request code, which is how onActivityResult tells new
			// comments from replies.
			startActivityForResult(intent, mode);
		}
	}
	
	@Override
	public void onClick(KXLinkInfo linkInfo) {
		// The record list model is cleared before the linked user's home page opens.
		RecordListModel.getInstance().clear();
		String userID = linkInfo.getId();
		Intent intent = new Intent(this, HomeActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("fuid", userID);
		bundle.putString("location", "right");
		intent.putExtras(bundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		MainActivity.getInstance().addActivity(intent, HomeActivity.class, "FriendHomeActivity", MainActivity.ActivityLocation.Right);
	}

    public void refreshData() {
    	// A negative network check aborts the refresh, leaving the current list and wait layout as
    	// they are.
    	if (HttpUtil.checkNetworkAndHint(getApplicationContext()) < 0)
    		return;
    	
		// A new fetch starts only when none is running, and commentList is cleared first so
		// onPostExecute's addAll does not duplicate rows.
		if(getDataTask == null || getDataTask.isCancelled() || getDataTask.getStatus() == AsyncTask.Status.FINISHED) {
			commentList.clear();
			getDataTask = new GetDataTask();
			getDataTask.execute();
		} 
    }
    
	private class GetDataTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected void onCancelled() {
			super.onCancelled();
			if(Setting.getInstance().isDebug()) {
				Log.d(TAG, "^^^^^^^^ GetDataTask # onCanceled  ^^^^^^^^");
			}
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			if(Setting.getInstance().isDebug()) {
				Log.d(TAG, "^^^^^^^^ GetDataTask # doInBackground  ^^^^^^^^");
			}
			Integer resultValue = 0;
			try {
				resultDiaryType = DiaryEngine.getInstance().doGetDiaryDetail(getApplicationContext(), m_did, m_fuid);
				if (resultDiaryType == -5) {
					resultValue = -5;
					return resultValue;
				}
				resultObjCommentType = ObjCommentEngine.getInstance().getObjCommentList(getApplicationContext(), m_did, TYPE, m_fuid);
				if(resultDiaryType == 0 && resultObjCommentType == 0) {
					resultValue = 0;
				} else if(resultDiaryType == 1 && resultObjCommentType == 1) {
					resultValue = 1;
				} else if(resultDiaryType == 1 && resultObjCommentType == -1) {
					resultValue = -1;
				}
			} catch (SecurityErrorException e) {
				resultValue = 0;
			}
			
			return resultValue;
		}

		@Override
        protected void onPostExecute(Integer result) {
			if(Setting.getInstance().isDebug()) {
				Log.d(TAG, "^^^^^^^^ GetDataTask # onPostExecute with result>>"+result+"  ^^^^^^^^");
			}
			
			if(result == null) {
				finish();
			} else {

				try {
					// Only the placeholder row appears: the header holding the diary stays GONE,
					// divider height is zero, and the wait layout is hidden.
					if (result == 0) { // 日志内容没有取到时，存1 条空评论项目到评论列表中
						Toast.makeText(NewsDiaryDetailActivity.this, R.string.diary_error, Toast.LENGTH_SHORT).show();
						ObjCommentModel.getInstance().addMainComment(0, "", "", "", "", "", "", "");
						if (mListViewComment != null)
							mListViewComment.setDividerHeight(0);
						commentList.addAll(ObjCommentModel.getInstance().getCommentList());
						m_adapter.notifyDataSetChanged();
						mListViewComment.setVisibility(View.VISIBLE);
						waitLayout.setVisibility(View.GONE);
					} else if (result == -5) { // 解析到密码保存的日志，退回到日志列表
						Log.d(TAG, "encounter an encrypted diary");
						Toast.makeText(NewsDiaryDetailActivity.this, R.string.diray_encrypted, Toast.LENGTH_SHORT).show();
						Intent intent = new Intent(NewsDiaryDetailActivity.this, DiaryListActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("fuid", m_fuid);
						bundle.putString("fname", m_fname);
						bundle.putString("ismyfriend", ismyfriend);
						intent.putExtras(bundle);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						MainActivity.getInstance().addActivity(intent,
								DiaryListActivity.class, "DiaryListActivity",
								MainActivity.ActivityLocation.Right);
					}
					else { // 评论列表解析
						mButtonRepost.setVisibility(View.VISIBLE);
						mButtonLike.setVisibility(View.VISIBLE);
						// Both buttons were just made visible, and repost is hidden again unless
						// the diary's repost flag is 1.
						if (mModel.getDiaryRepFlag() == 1) {
							mButtonRepost.setVisibility(View.VISIBLE);
						} else {
							mButtonRepost.setVisibility(View.GONE);
						}					
						if(mModel.getDiaryContent().length() > 0) {
							mWebViewContent.setVisibility(View.VISIBLE);
							String content = mModel.getDiaryContent();
							// replaceFirst takes regular expressions; these patterns and
							// replacements contain no metacharacters or $ signs, so they match and
							// insert literally, and edits to them must keep it that way or quote
							// them.
							String sRegularExpression = "<body style=\"margin: 0pt";
							String sReplacement = "<body style=\"margin: 0pt;background: #FAFAFA;";
							content = content.replaceFirst(sRegularExpression, sReplacement);
							sRegularExpression = "background: #F0F0F0";
							sReplacement = "background: #FAFAFA";
							content = content.replaceFirst(sRegularExpression,
									sReplacement);
							
							// The icon goes right after the first matching div; its bare file name
							// is resolved against the asset base URL below.
							String sImageName = "news_diary.png"; 
							String sImageHtml = "<img src=\"" + sImageName + "\"/>"; 
							sRegularExpression = "<div style=\"color:#000000;line-height:24pt\">";
							sReplacement = sRegularExpression + sImageHtml + "&nbsp&nbsp"; 						
							content = content.replaceFirst(sRegularExpression, sReplacement);

							String baseUrl = "file:///android_asset/webview_image/";
							ViewGroup.LayoutParams params = mWebViewContent.getLayoutParams();           
							// The WebView is set to match its parent, and the orientation flag is
							// set so a later portrait rotation does not add the extra 20 pixels in
							// onConfigurationChanged.
							params.height = ViewGroup.LayoutParams.MATCH_PARENT;
							mWebViewContent.setLayoutParams(params);   
							mOrientationHasChanged = true;
							mWebViewContent.loadDataWithBaseURL(baseUrl, content, 
									"text/html", "UTF-8", null);
						} else {
							mWebViewContent.setVisibility(View.GONE);
						}
						if(result == 1) {
							hasAuthority = true;
							setLikeState();
						}
						// With no comments, the model gets the empty placeholder so the list shows
						// the empty-state row, and the header divider marks the end of the diary.
						if (ObjCommentModel.getInstance().getCommentList() == null || ObjCommentModel.getInstance().getCommentList().size() == 0) {
							mDiaryHeaderDivider.setVisibility(View.VISIBLE);
							ObjCommentModel.getInstance().addMainComment(0, "", "", "", "", "", "", "");
							mListViewComment.setDividerHeight(0);
						}
						else {
							mDiaryHeaderDivider.setVisibility(View.GONE);
							mListViewComment.setDividerHeight(1);
						}
						// commentList was cleared in refreshData before this task started, so it
						// ends up an exact copy of the model.
						commentList.addAll(ObjCommentModel.getInstance().getCommentList());
						if (m_adapter != null)
						    m_adapter.notifyDataSetChanged();
						
						mListViewComment.setVisibility(View.VISIBLE);
						mListViewComment.requestFocus();
						mListViewHeader.setVisibility(View.VISIBLE);

						waitLayout.setVisibility(View.GONE);
					}
					AutoFocused();
				} catch (Exception e) {
					Log.e(TAG, "onPostExecute", e);
				}
			}
        }
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == RESULT_OK) {
			if(requestCode == COMMENT_MODE) {
				// If the only entry is the empty placeholder, the model is cleared first so the
				// first real comment replaces it instead of sitting next to it.
				if (ObjCommentModel.getInstance().getTotalComment() == 1) {
					ObjCommentItem objCommentItem = ObjCommentModel.getInstance().getCommentList().get(0);
					if (TextUtils.isEmpty(objCommentItem.getFuid()) && TextUtils.isEmpty(objCommentItem.getThread_cid()) && TextUtils.isEmpty(objCommentItem.getStime())) {
						ObjCommentModel.getInstance().clear();
					}
				}
				String strContent = data.getStringExtra("content");
				String stime = getResources().getString(R.string.objcomment_newtime);
				String thread_cid = data.getStringExtra("cid");
				String mtype = data.getStringExtra("mtype");
				int mainThread = 0; // 所有新增的评论均作为插入到评论列表开头
				ObjCommentModel.getInstance().addMainComment(mainThread, strContent, thread_cid, stime, 
						User.getInstance().getUID(), newsModel.getLogo(), newsModel.getRealname(), mtype);
				try {
					commentList.clear();
					commentList.addAll(ObjCommentModel.getInstance().getCommentList());
					if(m_adapter != null) {
						m_adapter.notifyDataSetChanged();
						mDiaryHeaderDivider.setVisibility(View.GONE);
				    }
					// Position 0 is the header, so this scrolls back to the diary and the newly
					// inserted comment below it.
					mListViewComment.setSelection(0);					
				} catch(Exception e) {
					Log.d(TAG, "IllegalStateException: Can not perform this action after onSaveInstanceState", e);
				}
			} else if(requestCode == COMMENT_OR_REPLY_MODE) {
				String strContent = data.getStringExtra("content");
				String stime = getResources().getString(R.string.objcomment_newtime);
				String strThread_cid = data.getStringExtra("thread_cid");
				// InputActivity has to return the index extra it was given; Integer.parseInt
				// throws on null or non-numeric text, and this line is outside the try.
				int index = Integer.parseInt(data.getStringExtra("index"));
				ObjCommentModel.getInstance().addReply(index, strThread_cid, strContent, stime, User.getInstance().getUID(), newsModel.getLogo(), newsModel.getRealname());
				try {
					commentList.clear();
					commentList.addAll(ObjCommentModel.getInstance().getCommentList());
					if(m_adapter != null) {
						mDiaryHeaderDivider.setVisibility(View.GONE);
				        m_adapter.notifyDataSetChanged();
				    }
				}catch(Exception e) {
					Log.d(TAG, "IllegalStateException: Can not perform this action after onSaveInstanceState", e);
				}
			}
		}
    }
	
   private class PostLikeTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			Integer result = null;
			try {
				/* like a diary successful */
				if (UpEngine.getInstance().postUp(getApplicationContext(), TYPE, m_did, m_fuid)) {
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
			if (result == null) {
				finish();
			} else {
				try {
                   if(result == 1) {
					    mHasLike = true;
					    // The user's like is added to the model before setLikeState so the rebuilt
					    // text counts it; a 0 result changes nothing on screen.
					    ObjCommentModel.getInstance().addMyUp();
					    setLikeState();

					    Toast.makeText(NewsDiaryDetailActivity.this, R.string.make_like_success, Toast.LENGTH_SHORT).show();
                    }
				} catch (Exception e) {
					Log.e(TAG, "onPostExecute", e);
				}	
			}
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	   
   }

   //连赞通知处理
	private void setLikeState() {					
        int upCount = ObjCommentModel.getInstance().getUpCount();
        if( upCount >  0) {     
           mHasLike = ObjCommentModel.getInstance().isSelfUp();
           int upListCnt = ObjCommentModel.getInstance().getUpListCount();
           
           String strMeBlank=null; 
           if (mHasLike) {
        	   strMeBlank = getResources().getString(R.string.me);
        	   upListCnt = upListCnt - 1;
           }
	
           String strLikeWith = NewsDiaryDetailActivity.this.getResources().getString(R.string.objcomment_title_like_with);
           String strLikeOther = NewsDiaryDetailActivity.this.getResources().getString(R.string.objcomment_title_like_others);
           String strLikePerson = NewsDiaryDetailActivity.this.getResources().getString(R.string.objcomment_title_like_person);
           String likeState = NewsDiaryDetailActivity.this.getResources().getString(R.string.objcomment_title_like_state);
        	
           //"我"喜欢，"我"喜欢_人，"我+1"喜欢，"大家"喜欢
           //1.我喜欢
           if (mHasLike && upCount == 1) {
        	   strLikeState = strMeBlank + likeState;
           } 
           else if (mHasLike && upCount > 1 && upListCnt == 0) {
        	   strLikeState = strMeBlank + strLikeWith + String.valueOf(upCount-1) + strLikePerson + likeState;
           } 
           //2.“我+”喜欢
           else if (mHasLike && upCount == 2 && upListCnt == 1) {
               String strName = ObjCommentModel.getInstance().getFirstUpName();
               strLikeState = strMeBlank + strLikeWith + strName + likeState;
           } 
           else if (mHasLike && upCount > 2 && upListCnt >= 1) {
        	   String strName = ObjCommentModel.getInstance().getFirstUpName(); //至少两个人赞，一人为自己，另一个人姓名显示
        	   strLikeState = strMeBlank + strLikeWith + strName + strLikeOther + String.valueOf(upCount) + strLikePerson + likeState;
           } 
           //3.人喜欢人
           else if (!mHasLike && upCount >= 1 && upListCnt == 0) {
        	   strLikeState = String.valueOf(upCount) + strLikePerson + likeState;
           }
           else if (!mHasLike && upCount == 1 && upListCnt == 1) {
        	   String strName = ObjCommentModel.getInstance().getFirstUpName();
        	   strLikeState = strName + likeState;
           }
           else if (!mHasLike && upCount > 1 && upListCnt == 1) {
        	   String strName = ObjCommentModel.getInstance().getFirstUpName();
        	   strLikeState = strName + strLikeOther + String.valueOf(upCount) + strLikePerson + likeState;
           }
           //4.人和人喜欢
           else if (!mHasLike && upCount == 2 && upListCnt == 2) {
        	   String[] strNames = ObjCommentModel.getInstance().getTwoUpNames();
        	   strLikeState = strNames[0] + strLikeWith + strNames[1] + strLikePerson + likeState;
           } 
           else if (!mHasLike && upCount > 2 && upListCnt >= 2) {
           	   String[] strNames = ObjCommentModel.getInstance().getTwoUpNames();
           	   strLikeState = strNames[0] + strLikeWith + strNames[1] + strLikeOther + String.valueOf(upCount) + strLikePerson + likeState;
           }           
        } else {
        	 // With no likes at all the no-like string is shown instead.
        	 strLikeState = getResources().getString(R.string.objcomment_nolike);
        }
        mTextViewLikeState.setText(strLikeState);
	}
	
	private void doRepost(){	
    	// A failed network check returns before any dialog is shown.
    	if (HttpUtil.checkNetworkAndHint(getApplicationContext()) < 0) {
    		return;
    	}
    	// A repost starts only when none is running; the dialog's cancel listener cancels the
    	// engine and the task and clears the field, so the next tap can start again.
    	if(mRepostTask == null || mRepostTask.isCancelled() || 
    			mRepostTask.getStatus() == AsyncTask.Status.FINISHED) {
    		mRepostTask = new RepostTask();
    		mRepostTask.execute();
    		
    		//dialog
    		CharSequence message = getResources().getText(R.string.sending_request);
    		// Arguments are indeterminate and cancelable, so the back key or an outside touch
    		// fires the OnCancelListener.
    		m_ProgressDialog = ProgressDialog.show(NewsDiaryDetailActivity.this, "", message, true, true, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface iDlg) {
					if(mRepostTask != null){
						RepostEngine.getInstance().cancel();
						mRepostTask.cancel(true);
						mRepostTask = null;
					}
				}
			});
    	}
	}
	
	private RepostTask	mRepostTask = null;
	/**
	 * Reposts using the id and owner uid held by DiaryModel after the load, not the intent's
	 * m_did; null from a SecurityErrorException dismisses the dialog and finishes, and true or
	 * false shows the matching toast.
	 */
	private class RepostTask extends AsyncTask<Void, Void, Boolean> {
        
		@Override
        protected Boolean doInBackground(Void... params) {
			
			Boolean result = null;
			try {
				result = RepostEngine.getInstance().doRepostDiary(getApplicationContext(), mModel.getDiaryId(),  
						mModel.getDiaryFuid());
			} catch(SecurityErrorException e) {}
			
			return result;
        }
    
		@Override
		protected void onPostExecute(Boolean result) {
			if(result == null) {
				if(m_ProgressDialog != null){
					m_ProgressDialog.dismiss();
				}
				finish();
			} else {
				try {
					if(m_ProgressDialog != null){
						m_ProgressDialog.dismiss();
					}
					
					if (result) {
						Toast.makeText(NewsDiaryDetailActivity.this, R.string.repost_succeed, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(NewsDiaryDetailActivity.this, R.string.repost_fail, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Log.e(TAG, "onPostExecute", e);
				}
			}
		}
		
    }
	
	/**
	 * Fetches the diary owner's info so the header avatar can be shown; it is started only from
	 * onCreate when friendLogo is empty.
	 */
	private GetUserInfoTask dataTask = null;
    private void getUserGender() {
		if(HttpUtil.checkNetworkAndHint(getApplicationContext()) < 0)
			return;
		
		if(dataTask == null || dataTask.isCancelled() || dataTask.getStatus() == AsyncTask.Status.FINISHED) {
			dataTask = new GetUserInfoTask();
            dataTask.execute();
		} 
	}

	private class GetUserInfoTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				// Returns 0 when the engine reports failure, null on SecurityErrorException, which
				// finishes the activity, and 1 on success, which refreshes the avatar.
				if(!NewsContentDetailEngine.getInstance().getUserInfo(NewsDiaryDetailActivity.this, m_fuid))
					return 0;
			} catch (SecurityErrorException e) {
				e.printStackTrace();
				return null;
			}
			return 1;
		}
		
		@Override
        protected void onPostExecute(Integer result) {
			if(result == null) {
				finish();
			} else {
				try{
					if(result == 1) {
						refreshTitleBar();
					}
				}catch(Exception e) {
					Log.e(TAG, "onPostExecute", e);
				}
			}
        }

	}
	
	private void refreshTitleBar() {
		// The logo is stored even when empty because InputActivity receives it as "logo"; a
		// picture is loaded only when it has text.
		friendLogo = newsContentDetailModel.getFlogo();
		if(!TextUtils.isEmpty(friendLogo))
			displayPicture(mImageViewFriendLogo, friendLogo, R.drawable.smaller_head_icon);
	}
	
	/**
	 * Set once the diary HTML has loaded or after the first rotation; it blocks the one-off
	 * 20-pixel portrait adjustment.
	 */
	private boolean mOrientationHasChanged =false;
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			int keyCode = event.getKeyCode();
			View v = getCurrentFocus();
			if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				if(v == mButtonLeft) {
					mButtonRepost.requestFocus();
				} else if(v == mButtonRepost) {
					mButtonLike.requestFocus();
				} else {
					mButtonLeft.requestFocus();
				}
			} else if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				if(v == mButtonLike) {
					mButtonRepost.requestFocus();
				} else if(v == mButtonRepost) {
					mButtonLeft.requestFocus();
				} else {
					mButtonLike.requestFocus();
				}
			} else if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
				if(v == mButtonLeft || v == mButtonRepost || v == mButtonLike) {
					if(mListViewComment != null && mListViewComment.getCount() > 0)
						mListViewComment.requestFocus();
				}
			}
		} 

		return super.dispatchKeyEvent(event);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// the back key is not handled here
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		// Because super.onKeyDown is skipped for back, Activity does not start tracking the key,
		// so its default back handling on key up does not run here.
		return super.onKeyDown(keyCode, event);
	}

	
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (Setting.getInstance().isDebug()) {
			Log.d(TAG, "new Configration changed" + newConfig);
		}
		// The WebView height is fixed to its current pixel height on rotation; only the first
		// change to portrait before the flag is set adds 20, e.g. 600 becomes 620, and later
		// rotations keep the height unchanged.
		if (mOrientation != newConfig.orientation) {
			mOrientation = newConfig.orientation;
			int h = mWebViewContent.getHeight();
			ViewGroup.LayoutParams params = mWebViewContent
					.getLayoutParams();
			params.height = h;
			if (mOrientation == Configuration.ORIENTATION_PORTRAIT
					&& !mOrientationHasChanged) {

				if (Setting.getInstance().isDebug()) {
					Log.d(TAG, "orientation changed to portrait");
				}

				params.height = params.height + 20;
			}
			mWebViewContent.setLayoutParams(params);
			mOrientationHasChanged = true;
		}
	}
}
