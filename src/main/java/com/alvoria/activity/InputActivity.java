/*
 * Hosts one text-entry screen. The mode read from the intent extras sets the title, the button
 * labels, the length limit and which request submit sends. Typing "@" opens a friend list filtered
 * by the text that follows it. Picking a friend inserts a tagged token drawn as an image span, and
 * inputFinish later swaps each token for its markup through mNameReplace. Faces chosen from a grid
 * are inserted at the cursor in the same way. Submit either queues an upload task for the two
 * reply modes or runs SubmitTask, which records its engine in curEngine so that the cancel button
 * and onDestroy can stop it; on success inputFinish returns the text as the activity result.
 */
package com.alvoria.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvoria.engine.FriendsEngine;
import com.alvoria.engine.KXEngine;
import com.alvoria.engine.MessageEngine;
import com.alvoria.engine.PostCommentEngine;
import com.alvoria.engine.RecordEngine;
import com.alvoria.engine.ReplyEngine;
import com.alvoria.engine.RepostEngine;
import com.alvoria.engine.UploadTaskListEngine;
import com.alvoria.item.MessageUploadTask;
import com.alvoria.model.FriendsModel;
import com.alvoria.model.MessageFaceModel;
import com.alvoria.model.Setting;
import com.alvoria.model.StateFaceModel;
import com.alvoria.util.DeleteNameUtil;
import com.alvoria.util.DialogUtil;
import com.alvoria.util.HttpUtil;
import com.alvoria.util.ImageUtil;
import com.alvoria.util.InputObsever;
import com.alvoria.util.ParseNewsInfoUtil;
import com.alvoria.util.StringUtil;
import com.alvoria.view.InputSomeoneWindow;
import com.alvoria.view.KXIntroView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

/**
 * Acts as its own listener for the title buttons, the cancel-confirmation dialog, the text watcher
 * and the friend list, so each callback below branches on which view or button fired.
 */
public class InputActivity extends KXDownloadPicActivity implements View.OnClickListener, DialogInterface.OnClickListener,TextWatcher, AdapterView.OnItemClickListener{
	private static final String TAG = "InputActivity";
	
	/**
	 * Set once in onCreate from the MODE_KEY extra. submit, SubmitTask and inputFinish read it to
	 * pick labels, requests and result extras.
	 */
	private int mode = STATE_MODE;
	
	/*
	 话题和名字字符区别标识
	*/
	private static final String TAG_NAME_LEFT = "(#";	
	/**
	 * With TAG_AT these wrap a friend in the edit text as "@" + fuid + "(#" + name + "#)". That
	 * exact string is the key in both mNameBmpMap and mNameReplace.
	 */
	private static final String TAG_NAME_RIGHT = "#)";
	private static final String TAG_AT = "@";
	/**
	 * These bracket the fields of the markup that inputFinish substitutes for each friend token:
	 * groups run from [|s|] to [|e|], and [|m|] separates the fields inside a group.
	 */
	private static final String TAG_NAME_S = "[|s|]";
	private static final String TAG_NAME_M = "[|m|]";
	private static final String TAG_NAME_E = "[|e|]";

	/**
	 * Used both to read preset text from the launching intent and to return the final text in the
	 * result intent.
	 */
	public static final String RESULT_STRING_KEY = "content";
	public static final String MODE_KEY = "mode";
	/**
	 * The mode value is also passed to finishActivity in inputFinish as a request code.
	 */
	public static final int CANCEL_MODE = -1;
	public static final int STATE_MODE = 0;
	public static final int RECORD_MODE = 1;
	public static final int COMMENT_MODE = 2;
	public static final int REPLY_MODE = 3;
	public static final int PHOTO_TITLE_MODE = 4;
	public static final int MSG_REPLY_MODE = 5;
	public static final int REPOST_TAG_MODE = 6;	
	public static final int MSG_SEND_MODE = 7;	//发送私信
	public static final int REPLY_COMMENT_MODE = 8;	//回复征友回复
	
	/**
	 * Both request codes lead to the same insertion path in onActivityResult, and the face set is
	 * chosen by mode, not by which code came back.
	 */
	public static final int SELECT_STATE_FACE_ICON = 209;
	public static final int SELECT_MESSAGE_FACE_ICON = 109;
	
	/**
	 * onCreate hides it in every mode except COMMENT_MODE and REPLY_MODE with mtype "1"; in the
	 * second case it is forced checked and disabled.
	 */
	private CheckBox cbkWhisper;
	private EditText evContent;
	private Button btnLeft;
	private Button btnRight;
	private Button btnFace;
	private LinearLayout progressLayout;
	private RelativeLayout actionLayout;
	private TextView tvTitle;
	private TextView tvProgress;
	/**
	 * Optional preset text from the intent. It is put in the edit box only when non-empty.
	 */
	private String mContent;
	private String ms_FriendLogo;
	private String ms_FriendName;
	private String ms_Title;	
	private String ms_Intro;		
	private String ms_Time;
	/**
	 * Post type from the extras. onCreate compares it, and mtype, with "1018", "1088" and "2" to
	 * pick the type label and which text fills the intro view.
	 */
	private String type;
	private String thread_cid;
	private String mtype;
	private String index;
	private String fuid;
	/**
	 * Comment id returned by postComment in COMMENT_MODE. It is written on SubmitTask's worker
	 * thread and read by inputFinish for the "cid" result extra.
	 */
	private String cid;
	private String mid;
	private String id;
	private String ouid;
	private String surpid;
	private String suid;
	private ImageView miv_FriendLogo;
	
	/**
	 * Looked up only when the face button is clicked. The face grid's click listener hides it and
	 * so relies on that click having happened first.
	 */
	private View faceGridView;
	/**
	 * Set to "1" or "0" from the checkbox in submit, in COMMENT_MODE only, and passed to
	 * postComment.
	 */
	private String strWhisper = "0";
	/**
	 * Set when the left button stops a running engine, so that a failed SubmitTask stays on screen
	 * without a toast and without finishing. submit resets it to false.
	 */
	private boolean bStop = false;	
	
	/**
	 * Singletons read by the face grid adapter; mIsStateMode picks which one it reads.
	 */
	private StateFaceModel mStateFaceModel = StateFaceModel.getInstance();
	private MessageFaceModel mMessageFaceModel = MessageFaceModel.getInstance();

	/**
	 * getAllFriends starts a new download only when this is null, cancelled or finished.
	 */
	private GetDataTask getDataTask;
	/**
	 * The engine of the request in flight, assigned on SubmitTask's worker thread. While it is
	 * non-null, the left button stops the request instead of leaving.
	 */
	private KXEngine curEngine;
	private SubmitTask submitTask;	
	
    /**
     * Caches one name bitmap per friend token so that a repeated insertion reuses it. onDestroy
     * recycles every bitmap and drops the map.
     */
    private HashMap<String, Bitmap> mNameBmpMap = new HashMap<String, Bitmap>();
    
	/**
	 * Each screen starts at 280. Only COMMENT, REPLY, MSG_REPLY, MSG_SEND, RECORD and REPOST_TAG
	 * change it.
	 */
	private int maxLength = 280;
	
	private ListView lvReferList;     //关联人的ListView
    private ReferListAdapter referAdapter;
	/**
	 * Backs ReferListAdapter. It is refilled from FriendsModel, by GetDataTask, or by
	 * searchListData, whose matches pass through addFriendList so that no fuid appears twice.
	 */
	private ArrayList<FriendsModel.Friend> friendslist = new ArrayList<FriendsModel.Friend>();
    /**
     * -1 means no "@" is being completed.
     */
    private int atIndex = -1;
	/**
	 * Maps each inserted friend token to its markup. inputFinish replaces every occurrence of each
	 * key in the text with its value before returning.
	 */
	private HashMap<String, String> mNameReplace = new HashMap<String, String>();
	
    /**
     * Dialog id handled by onCreateDialog. It is shown when a repost-tag submission fails and
     * RepostEngine reports an error message.
     */
    protected final int ERR_WITH_MSG = 1;
	
	private Button atOne;
	private Button clearComment;

	/**
	 * Face and name image spans are attached only while this equals ORIENTATION_PORTRAIT;
	 * otherwise the raw token text stays visible.
	 */
	private int mOrientation = Configuration.ORIENTATION_PORTRAIT;

	/**
	 * Wires up the views, then reads mode and extras; the mode chain sets labels, visibility and
	 * the length filter. The preset text is set before addTextChangedListener, so it does not run
	 * the "@" lookup in onTextChanged.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.input_activity);
		
		tvProgress = (TextView)findViewById(R.id.input_activity_waitlabel);
		tvTitle = (TextView)findViewById(R.id.kaixin_title_bar_center_text);
		tvTitle.setVisibility(View.VISIBLE);

		btnLeft = (Button)findViewById(R.id.kaixin_title_bar_left_button);
		btnLeft.setOnClickListener(this);
		btnLeft.setText(R.string.cancel);

		btnLeft.setBackgroundResource(R.drawable.title_text_button_selecter);


		
		btnRight = (Button)findViewById(R.id.kaixin_title_bar_right_button);
		btnRight.setOnClickListener(this);
		btnRight.setBackgroundResource(R.drawable.title_text_button_selecter);

		evContent = (EditText)findViewById(R.id.input_activity_etcontent);
		
		progressLayout = (LinearLayout)findViewById(R.id.progress_layout);

        // Most modes overwrite element 0 of this array and reapply it; REPOST_TAG_MODE with a
        // limit of 16.
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(maxLength);
        evContent.setFilters(filterArray);


        
        actionLayout = (RelativeLayout)findViewById(R.id.input_activity_btnlayout);
        btnFace = (Button)findViewById(R.id.input_add_smiley);
        btnFace.setOnClickListener(this);
		atOne = (Button)findViewById(R.id.input_to_someone);
		atOne.setOnClickListener(this);
		atOne.setVisibility(View.GONE);
		cbkWhisper = (CheckBox)findViewById(R.id.input_activity_cbkwhisper);
		clearComment = (Button)findViewById(R.id.clear_content_button);
        //中间部分显示的部分
        KXIntroView tv_IntroTextView = (KXIntroView) findViewById(R.id.intro_textview);
		
		// With no extras, mode stays STATE_MODE, so the branches below that read bundle only run
		// when extras exist.
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			mode = bundle.getInt(MODE_KEY,STATE_MODE);
			mContent = bundle.getString(RESULT_STRING_KEY);
		}
		
		if(mode == STATE_MODE){	// State update
			tvTitle.setText(R.string.input_title_state);
			btnRight.setText(R.string.input_release);
			tvProgress.setText(R.string.input_releasing);
			cbkWhisper.setVisibility(View.GONE);
		}else if(mode == RECORD_MODE){	// Blog
			tvTitle.setText(R.string.input_title_record);
			btnRight.setText(R.string.input_submit);
			tvProgress.setText(R.string.input_submiting);
			actionLayout.setVisibility(View.GONE);
			cbkWhisper.setVisibility(View.GONE);
	        maxLength = 200;
	        filterArray[0] = new InputFilter.LengthFilter(maxLength);
	        evContent.setFilters(filterArray);
		}else if(mode == COMMENT_MODE){	// Comment
			// COMMENT_MODE reads the header fields plus id and ouid, which postComment needs
			// later.
			type = bundle.getString("type");
			ms_FriendLogo = bundle.getString("logo");
			ms_FriendName = bundle.getString("fname");
			ms_Title = bundle.getString("title");						
			ms_Intro = bundle.getString("intro");	
			ms_Time = bundle.getString("time");
			id = bundle.getString("id");
			ouid = bundle.getString("ouid");
			tvTitle.setText(R.string.input_title_comment);
			btnRight.setText(R.string.input_publish);
			tvProgress.setText(R.string.input_publishing);
	        maxLength = 600;
	        filterArray[0] = new InputFilter.LengthFilter(maxLength);
	        evContent.setFilters(filterArray);
		}else if(mode == REPLY_MODE){	// Reply
			ms_FriendLogo = bundle.getString("logo");
			ms_FriendName = bundle.getString("fname");
			ms_Title = bundle.getString("title");						
			ms_Intro = bundle.getString("intro");
			thread_cid = bundle.getString("thread_cid");
			index = bundle.getString("index");
			fuid = bundle.getString("fuid");		
			mtype = bundle.getString("mtype");
			// Only mtype "1" shows the whisper box, checked and disabled so it cannot be unticked.
			// Any other value, or null, hides it.
			if(mtype != null){
				if(mtype.compareTo("1") == 0){
					cbkWhisper.setVisibility(View.VISIBLE);
					cbkWhisper.setChecked(true);
					cbkWhisper.setEnabled(false);
				}
				else{
					cbkWhisper.setVisibility(View.GONE);
				}
			}
			else{
				cbkWhisper.setVisibility(View.GONE);
			}
			tvTitle.setText(R.string.reply);
			btnRight.setText(R.string.reply);
			tvProgress.setText(R.string.input_replying);
	        maxLength = 600;
	        filterArray[0] = new InputFilter.LengthFilter(maxLength);
	        evContent.setFilters(filterArray);
		}else if (mode == PHOTO_TITLE_MODE) { //用于修改图片的标题
			tvTitle.setText(R.string.input_title_photo);
			btnRight.setText(R.string.ok);
			actionLayout.setVisibility(View.GONE);
			cbkWhisper.setVisibility(View.GONE);
		}else if (mode == MSG_REPLY_MODE) { //信件回复
			mid = bundle.getString("mid");
			tvTitle.setText(R.string.reply);
			btnRight.setText(R.string.reply);
			tvProgress.setText(R.string.input_replying);
			cbkWhisper.setVisibility(View.GONE);
	        maxLength = 600;
	        filterArray[0] = new InputFilter.LengthFilter(maxLength);
	        evContent.setFilters(filterArray);
	        atOne.setVisibility(View.GONE);
		}else if (mode == REPOST_TAG_MODE) { //人人转帖 加标签输入界面
			ms_FriendLogo = bundle.getString("logo");
			ms_FriendName = bundle.getString("fname");
			ms_Title = bundle.getString("title");						
			ms_Intro = bundle.getString("intro");	
			ms_Time = bundle.getString("time");
			surpid = bundle.getString("surpid");
			suid = bundle.getString("suid");
			type = bundle.getString("type");
			tvTitle.setText(R.string.input_title_repost_tag);
			btnRight.setText(R.string.input_publish);
			tvProgress.setText(R.string.input_publishing);
			// The repost tag is a single line capped at 16 characters, and the face and @ actions
			// are hidden.
			evContent.setSingleLine(true);
	        actionLayout.setVisibility(View.GONE);
			cbkWhisper.setVisibility(View.GONE);
	        maxLength = 16;
	        filterArray[0] = new InputFilter.LengthFilter(maxLength);
	        evContent.setFilters(filterArray);
		}else if (mode == MSG_SEND_MODE) { //发送私信
			tvTitle.setText(R.string.reply);
			btnRight.setText(R.string.reply);
			tvProgress.setText(R.string.input_replying);
			cbkWhisper.setVisibility(View.GONE);
	        maxLength = 600;
	        filterArray[0] = new InputFilter.LengthFilter(maxLength);
        	// fuid becomes the sole recipient in SubmitTask's doPostMessage call.
        	fuid = bundle.getString("fuid");
	        evContent.setFilters(filterArray);
		}
		if(!TextUtils.isEmpty(mContent)){
			evContent.setText(mContent);
		}
        lvReferList = (ListView)findViewById(R.id.input_person_list);
        referAdapter = new ReferListAdapter(getApplicationContext());
        lvReferList.setAdapter(referAdapter);
        lvReferList.setOnItemClickListener(this);

		evContent.requestFocus();
		evContent.addTextChangedListener(this);
		// The avatar is loaded only when a logo was passed; otherwise miv_FriendLogo stays null.
		if(ms_FriendLogo != null && !TextUtils.isEmpty(ms_FriendLogo)){
            miv_FriendLogo = (ImageView) findViewById(R.id.smaller_head);
			displayPicture(miv_FriendLogo, ms_FriendLogo, R.drawable.smaller_head_icon);
		}
		TextView tv_FriendName = (TextView)findViewById(R.id.host_name_textview);
		tv_FriendName.setText(ms_FriendName);
		TextView tv_Type = (TextView)findViewById(R.id.text_type_textview);
        // && binds tighter than ||, so each half is a null-checked match on type or on mtype.
        // "1018" shows ms_Intro in the intro view, "1088" and "2" show ms_Title, and any other
        // value leaves the label and intro untouched.
        if(type!=null&&type.equals("1018")||mtype!=null&&mtype.equals("1018")){
        	tv_Type.setText(R.string.content_activity_record);
        	tv_IntroTextView.setTitleList(ParseNewsInfoUtil.parseLinkString(ms_Intro, "state"));
        }else if(type!=null&&type.equals("1088")||mtype!=null&&mtype.equals("1088")){
        	tv_Type.setText(R.string.content_activity_post);
        	tv_IntroTextView.setTitleList(ParseNewsInfoUtil.parseLinkString(ms_Title, "state"));
        }else if(type!=null&&type.equals("2")||mtype!=null&&mtype.equals("2")){
        	tv_Type.setText(R.string.content_activity_write_diary);
        	tv_IntroTextView.setTitleList(ParseNewsInfoUtil.parseLinkString(ms_Title, "state"));
        }

		TextView tv_Time = (TextView)findViewById(R.id.time_textview);
		tv_Time.setText(ms_Time);

		LinearLayout hostInfoLayout = (LinearLayout)findViewById(R.id.host_info_layout);
		
        // The header is hidden when there is no title and type is set to something other than
        // "1018". A null type keeps it, unless one of the mode checks below hides it.
        if((ms_Title==null||ms_Title.equals(""))&&(type!=null&&!type.equals("1018"))){
			hostInfoLayout.setVisibility(View.GONE);
		}
		// REPLY_MODE, MSG_REPLY_MODE and STATE_MODE hide the header whatever the title or type.
		if(mode == MSG_REPLY_MODE||mode==REPLY_MODE){
			hostInfoLayout.setVisibility(View.GONE);
		}
		if(mode == STATE_MODE){
			hostInfoLayout.setVisibility(View.GONE);
		}
		// Asks for confirmation first. Clearing the text then disables this button through
		// afterTextChanged.
		clearComment.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				DialogUtil.showKXAlertDialog(InputActivity.this
						, R.string.content_activity_clear, R.string.ok
						, R.string.cancel, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								evContent.setText("");
								evContent.requestFocus();
								
							}
						}, null);
			}
		});
		
		initFace();
	}
	/**
	 * Attaches the adapter and click listener to the face grid. FaceListAdapter reads mIsStateMode
	 * on every call, and that field stays true until the face button is clicked.
	 */
	private void initFace() {
		GridView gridView = (GridView)findViewById(R.id.input_face_gridview);
		gridView.setAdapter(new FaceListAdapter());
		gridView.setOnItemClickListener(new FaceListOnItemClickListener());
	}
	@Override
	protected void onPause() {
		// Dropping atIndex ends any "@" completion in progress, so later typing does not filter
		// from an old position.
		atIndex =-1;
		super.onPause();
	}
	@Override
	protected void onResume() {
		cbkWhisper.setText(R.string.input_comment_whisper);
		super.onResume();
	}
	@Override
	protected void onDestroy() {
		// Only an unfinished SubmitTask is cancelled. cancel(true) interrupts the worker thread,
		// and cancelCurrTask also stops the engine call it is waiting on.
		if((submitTask != null) && (submitTask.getStatus() != AsyncTask.Status.FINISHED)){
			submitTask.cancel(true);
			cancelCurrTask();
		}
		// Every cached name bitmap is recycled and the map is set to null, so
		// insertFriendIntoContent must not run after this point.
		if(mNameBmpMap!=null){
			Collection<Bitmap> collection = mNameBmpMap.values();
			for (Bitmap bmp : collection) {
				bmp.recycle();
			}
			mNameBmpMap.clear();
			mNameBmpMap = null;
		}
		super.onDestroy();

	}
	/**
	 * Clearing curEngine makes the left button leave the screen again instead of stopping a
	 * request.
	 */
	private void cancelCurrTask(){
		if(curEngine != null){
			curEngine.cancel();
			curEngine = null;
		}
	}
	@Override
	public void onClick(View v) {
		if (v.equals(btnRight)) {
			submit();
		} else if (v.equals(btnLeft)) {
			String strContent = String.valueOf(evContent.getText()).trim();

			// Left button: with a request running it only stops that request, and bStop keeps the
			// failure handler quiet. With empty trimmed text it leaves at once; otherwise it asks
			// first, and the dialog's buttons call onClick(DialogInterface, int).
			if(curEngine != null){
				bStop = true;
				cancelCurrTask();
			}else if(TextUtils.isEmpty(strContent)){
				inputCancel();
			}else{
				DialogUtil.showKXAlertDialog(this, R.string.input_cancel_hint
						, R.string.yes, R.string.no, this, this);
			}
		} else if (v.equals(btnFace)) {
			// mIsStateMode is set before the model is initialised so that FaceListAdapter reads
			// the same set: state faces for STATE_MODE, message faces for every other mode.
			faceGridView = findViewById(R.id.weibo_icon_relalaylout);
			faceGridView.setVisibility(View.VISIBLE);
			if(mode == STATE_MODE){
				mIsStateMode = true;
				StateFaceModel.getInstance().init(getApplicationContext());
			}else{
				mIsStateMode = false;
				MessageFaceModel.getInstance().init(getApplicationContext());
			}
			
		} else if (v.equals(atOne)) {
			//点击实现@一个人的相应功能
		    LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.input_someone_window, null,false);
			// The 251 by 460 popup reports picks to InputSomeoneObsever, which inserts the friend
			// at the cursor.
			final PopupWindow popupWindow = new InputSomeoneWindow(layout, 251, 460, true, this, new InputSomeoneObsever());
			popupWindow.setOutsideTouchable(true);
	        popupWindow.setBackgroundDrawable(null);
	        // The interceptor consumes every touch and dismisses only on ACTION_OUTSIDE, which
	        // setOutsideTouchable(true) lets it receive.
	        popupWindow.setTouchInterceptor( new View.OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction()==MotionEvent.ACTION_OUTSIDE){
						popupWindow.dismiss();
					}
					return true;
				}
			});
	        popupWindow.showAsDropDown(v, 35, -155);
		}
	}
	
	/**
	 * Downloads the friend list through FriendsEngine for getAllFriends. doInBackground returns 1
	 * on success, 0 on failure or when no argument is given, and null when the call throws; null
	 * makes onPostExecute show the no-friends toast.
	 */
	private class GetDataTask extends AsyncTask<String, Void, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			if ((params == null) || (params.length == 0)) {
				return 0;
			}

			try {
				if (FriendsEngine.getInstance().getFriendsList(getApplicationContext(), params[0])){
					return 1;
				}else {
					return 0;
				}

			} catch (Exception e) {
				Log.d(TAG, String.valueOf(e.getStackTrace()));
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result == null) {
				Toast.makeText(InputActivity.this, R.string.have_no_friend, Toast.LENGTH_SHORT).show();
			} else {
				try {
					// On success, FriendsModel's friends are appended to friendslist without
					// clearing or de-duplicating; getAllFriends cleared the list before starting
					// this task.
					if (result == 1) {
						ArrayList<FriendsModel.Friend> friends = FriendsModel.getInstance().getFriends();
						if (friends != null) {
							for (FriendsModel.Friend friend : friends) {
								friendslist.add(friend);
							}
						}
						referAdapter.notifyDataSetChanged();
					}
					getDataTask = null;
				} catch (Exception e) {
					Log.e(TAG, "onPostExecute", e);
				}
			
			}
		}
		
	}

	/**
	 * Validates the trimmed text, then either hands a reply to the upload queue or starts
	 * SubmitTask. PHOTO_TITLE_MODE skips validation and the network and returns the text to the
	 * caller at once.
	 */
	private void submit(){	
		String strContent = String.valueOf(evContent.getText()).trim();
		
		// Modes without a branch below, such as MSG_SEND_MODE, keep the state-empty message.
		int resId = R.string.input_state_empty;
		if(mode == STATE_MODE){
			resId = R.string.input_state_empty;
		}else if(mode == RECORD_MODE){
			resId = R.string.input_record_empty;
		}else if(mode == COMMENT_MODE){	
			resId = R.string.input_comment_empty;
			if(cbkWhisper.isChecked()){
				strWhisper = "1";
			}else{
				strWhisper = "0";
			}
		}else if((mode == REPLY_MODE)||(REPLY_COMMENT_MODE == mode)){
			resId = R.string.input_reply_empty;
		}else if(mode == MSG_REPLY_MODE){
			resId = R.string.input_reply_empty;
		}else if(mode == PHOTO_TITLE_MODE){	
			inputFinish();
			return;
		}else if(mode == REPOST_TAG_MODE){	
			resId = R.string.input_repost_tag_empty;
		}
		
		if (TextUtils.isEmpty(strContent)) {
			DialogUtil.showKXAlertDialog(this, resId, null);
		} else {
			if(mode == REPOST_TAG_MODE){
				hideInputMethod();
			}
			// A negative network check stops here with nothing disabled. Otherwise the right and
			// face buttons are disabled and the progress bar shown, until SubmitTask.onPostExecute
			// restores them or the screen finishes.
			if(HttpUtil.checkNetworkAndHint(getApplicationContext()) >= 0){
				btnRight.setTextColor(getResources().getColor(R.drawable.gray2));
				btnRight.setEnabled(false);
				btnFace.setEnabled(false);
				progressLayout.setVisibility(View.VISIBLE);
				bStop = false;
				// A SubmitTask still running is not replaced, so another tap sends nothing.
				if((submitTask == null) || (submitTask.isCancelled()) 
						|| (submitTask.getStatus() == AsyncTask.Status.FINISHED)){
					// Replies are queued in UploadTaskListEngine and the screen finishes at once.
					// The raw text is queued without the @ conversion. MSG_REPLY uses mid as the
					// thread with task type 5; REPLY uses thread_cid with type 4.
					if(mode == REPLY_MODE || mode ==MSG_REPLY_MODE){
						try {
								MessageUploadTask uploadTaskItem = new MessageUploadTask(getApplicationContext(), 5);
								uploadTaskItem.setContent(String.valueOf(evContent.getText()));
								uploadTaskItem.setMainThreadFuid(fuid);
								if(MSG_REPLY_MODE == mode){
									uploadTaskItem.setThreadId(mid);
									uploadTaskItem.setMode(MSG_REPLY_MODE);
									uploadTaskItem.setTaskType(5);
								}else{
									uploadTaskItem.setThreadId(thread_cid);
									uploadTaskItem.setMode(REPLY_MODE);
									uploadTaskItem.setTaskType(4);
								}
								UploadTaskListEngine uploadTaskList = UploadTaskListEngine.getInstance(getApplicationContext());
								uploadTaskList.addUploadTask(uploadTaskItem);
								inputFinish();
						} catch (Exception e) {
							Log.e(TAG, e.toString());
						}
					}else{ 
						submitTask = new SubmitTask();
						// DeleteNameUtil.transferAtFriend builds the text that is sent, while
						// inputFinish builds the returned text separately from mNameReplace.
						String replaceString = DeleteNameUtil.transferAtFriend(String.valueOf(evContent.getText()));
						submitTask.execute(replaceString);
						
					}
				}
			}
		}
	}
 
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(resultCode){
		case Activity.RESULT_OK:
			switch(requestCode){
			case SELECT_STATE_FACE_ICON:
			case SELECT_MESSAGE_FACE_ICON:
				// -1 when the extra is absent, which skips the insertion.
				int faceIndex = data.getIntExtra("face", -1);
				if (faceIndex >= 0) {
					ArrayList<String> facesStr;
					ArrayList<Bitmap> facesBmp;
					if (mode == STATE_MODE) {
						facesStr = StateFaceModel.getInstance().getFaceStrings();
						facesBmp = StateFaceModel.getInstance().getFaceIcons();
					}
					else {
						facesStr = MessageFaceModel.getInstance().getFaceStrings();
						facesBmp = MessageFaceModel.getInstance().getFaceIcons();
					}
					if (facesStr != null) {
						String face = facesStr.get(faceIndex);
						Editable text = evContent.getText();
						int cursorStartPos = Selection.getSelectionStart(text);
						int cursorEndPos = Selection.getSelectionEnd(text);
						// With no selection, the face goes at the end of the text.
						if((cursorStartPos == -1)||(cursorEndPos == -1)){
							cursorStartPos = text.length();
							cursorEndPos = text.length();
						}
						
						//替换区域的长度
			            int offset = cursorEndPos - cursorStartPos;
			            //需要的空间 
			            int str_len = face.length();
			            // For example, 270 characters with 5 selected and a 4-character face give
			            // 270 + 4 - 5 = 269, which fits a 280 limit. Anything over maxLength is
			            // dropped without a message.
			            int sum = text.length() + str_len - offset;
			            if(sum<=(maxLength)){
							text.replace(cursorStartPos, cursorEndPos, face);
							// The span covers exactly the inserted face string, so the picture is
							// drawn over it while the text keeps the face code.
							if( Configuration.ORIENTATION_PORTRAIT == mOrientation )
								text.setSpan(new ImageSpan(facesBmp.get(faceIndex)), cursorStartPos, cursorStartPos+face.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			            }
					}
				}
				break;
			}
			break;
		}
	}

	/**
	 * True until the face button picks the message set. Both FaceListAdapter and its click
	 * listener read it.
	 */
	boolean mIsStateMode = true;
	
	/**
	 * Builds a new framed 50x50 ImageView for each cell without reusing convertView. getItem and
	 * getItemId return the position, which the click listener uses as the face index.
	 */
	private class FaceListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			if (mIsStateMode) {
				return (mStateFaceModel.getFaceIcons() != null) ? mStateFaceModel.getFaceIcons().size()
						: 0;
			} else {
				return (mMessageFaceModel.getFaceIcons() != null)? mMessageFaceModel.getFaceIcons().size()
						: 0;
			}
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			FrameLayout fl = new FrameLayout(InputActivity.this);
			fl.setBackgroundResource(R.drawable.news_headborder);

			ImageView view = new ImageView(InputActivity.this);

			if (mIsStateMode) {
				view.setImageBitmap(mStateFaceModel.getFaceIcons().get(position));
			} else {
				view.setImageBitmap(mMessageFaceModel.getFaceIcons().get(position));
			}
	
			view.setLayoutParams(new GridView.LayoutParams(50,50));

			view.setScaleType(ImageView.ScaleType.CENTER);
			fl.addView(view);

			return fl;
		}

	}
	/**
	 * Hides the grid first, then inserts face number faceIndex of the current set, replacing any
	 * selected text.
	 */
	private class FaceListOnItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1,
                                int faceIndex, long arg3) {
			faceGridView.setVisibility(View.GONE);

			if (faceIndex >= 0) {
				ArrayList<String> facesStr;
				ArrayList<Bitmap> facesBmp;
				if (mIsStateMode) {
					facesStr = StateFaceModel.getInstance().getFaceStrings();
					facesBmp = StateFaceModel.getInstance().getFaceIcons();
				}
				else {
					facesStr = MessageFaceModel.getInstance().getFaceStrings();
					facesBmp = MessageFaceModel.getInstance().getFaceIcons();
				}
				if (facesStr != null) {
					String face = facesStr.get(faceIndex);
					Editable text = evContent.getText();
					int cursorStartPos = Selection.getSelectionStart(text);
					int cursorEndPos = Selection.getSelectionEnd(text);
					if((cursorStartPos == -1)||(cursorEndPos == -1)){
						cursorStartPos = text.length();
						cursorEndPos = text.length();
					}
					// A face that the length limit would cut off is not inserted
					if(text.length() - (cursorEndPos - cursorStartPos) + face.length() > maxLength) return;
					// For example, with maxLength 600, 598 characters and no selection, a
					// 3-character face gives 598 - 0 + 3 = 601 and is skipped by the check above.
					text.replace(cursorStartPos, cursorEndPos, face);
					
					if( Configuration.ORIENTATION_PORTRAIT == mOrientation )
						text.setSpan(new ImageSpan(facesBmp.get(faceIndex)), cursorStartPos, cursorStartPos+face.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
	}
	private void insertFriendIntoContent(int start,int end,String fuid,String fName){
		if(start<0 ||start>end || TextUtils.isEmpty(fuid)||TextUtils.isEmpty(fName)) return; 
		String strFriend = TAG_AT+fuid+TAG_NAME_LEFT+fName+TAG_NAME_RIGHT;
		// A name that the length limit would cut off is not inserted
		if(evContent.length() - (end - start) + strFriend.length() + 1 > maxLength) return;
		// A repeated friend reuses the cached bitmap; a new one draws "@" and the name with the
		// edit box's paint.
		Bitmap bmp = mNameBmpMap.get(strFriend);
		//如果图库中没包含名字,则创建
		if(bmp == null){
			bmp = ImageUtil.createStringBitmap("@"+fName, evContent.getPaint());
		}
		//如果不为空,加入到HashMap
		if(bmp!=null){
			mNameBmpMap.put(strFriend, bmp);
		}
		Editable editable = evContent.getText();
		editable = editable.replace(start, end, strFriend+" ");
		// The span covers only the token, so the trailing space stays plain text.
		if( Configuration.ORIENTATION_PORTRAIT == mOrientation )
			editable.setSpan(new ImageSpan(bmp), start, start+strFriend.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// The markup is built once per token and reused: a fixed group for the "@" sign, then a
		// group holding the name, the fuid and "0".
		String strReplace = mNameReplace.get(strFriend);
		if(strReplace == null){
			strReplace = TAG_NAME_S+TAG_AT+TAG_NAME_M+"10066329"+TAG_NAME_M+"-101"+TAG_NAME_E+TAG_NAME_S+fName+TAG_NAME_M+fuid+TAG_NAME_M+"0"+TAG_NAME_E;
			mNameReplace.put(strFriend, strReplace);
		}
	}
	/**
	 * Does nothing when no view has focus.
	 */
	private void hideInputMethod() {
		View view = getCurrentFocus();  
     	if( view != null){  
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);  
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);  
     	}  
	}

	/**
	 * Serves the cancel-confirmation dialog. Only the positive button leaves; the negative one
	 * just closes the dialog.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if(which == DialogInterface.BUTTON_POSITIVE){// 点击了确定
			inputCancel();
		}
	}
	/**
	 * Finishes without setResult, so the caller receives RESULT_CANCELED.
	 */
	private void inputCancel(){
		hideInputMethod();
		this.finish();
	}
	
	/**
	 * ERR_WITH_MSG shows RepostEngine's last error with the app title; other ids go to the
	 * superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
		case ERR_WITH_MSG:
            dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.app_name_titlebar)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(RepostEngine.getInstance().getLastError())
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					InputActivity.this.finish();
				}})
				.setPositiveButton(R.string.ok, null)
			.create();
			break;

		default:
			dialog = super.onCreateDialog(id);	
			break;
		}
		return dialog;
	}
	
	/**
	 * Swaps each friend token for its markup and returns the text under RESULT_STRING_KEY, along
	 * with mode-specific extras. setResult comes before finish so the caller receives it, and
	 * finishActivity(mode) closes any activity started with that request code.
	 */
	public void inputFinish(){
		hideInputMethod();
		Intent intent = new Intent();
		
		String strContent = String.valueOf(evContent.getText());
		String strNewContent = strContent;
		// For example, "hi @12(#ab#) " becomes "hi " + that token's markup + " ". Entries whose
		// token was deleted from the text match nothing and change nothing.
		if (mNameReplace != null) {
			Set<String> set = mNameReplace.keySet();
			for (String key : set) {
				strNewContent = strNewContent.replace(key, mNameReplace.get(key));
			}
		}
		
		intent.putExtra(RESULT_STRING_KEY, strNewContent);
		if (Setting.getInstance().isDebug()) {
				Log.i(TAG, "strNewContent=" + strNewContent);
		}
		// REPLY_MODE adds thread_cid and index. COMMENT_MODE adds the new cid and mtype "1" or "0"
		// from the whisper box. Other modes return only the text.
		if(mode == REPLY_MODE){
			intent.putExtra("thread_cid", thread_cid);
			intent.putExtra("index", index);
		}else if(mode == COMMENT_MODE){
			intent.putExtra("cid", cid);
			if(cbkWhisper.isChecked()){
				intent.putExtra("mtype", "1");
			}else{
				intent.putExtra("mtype", "0");
			}
		}
		setResult(Activity.RESULT_OK, intent);
		finishActivity(mode);
		this.finish();
	}
	
	/**
	 * Required by TextWatcher; nothing is needed before a change.
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}
	
	/**
	 * 获取字符串的有效长度.
	 * 对空格判断——如果遇到两个空格，长度则为1.如果遇到一个，就按照正常来算.
	 * 需要转换的是字符串长度大于1并且连续不为两个空格的情
	 * 
	 *  @param num 计数器
	 *  @param str 操作的字符串
	 *  @param len 操作字符串的长度
	 *  @return 有效长度 
	 */
	private int handlerStrSpace(int num, String str, int len){
		//如果字符串的长度大于等于1
		if(len >= 1){
			// num is reset to 1 for the first character, then each later character adds 1 unless
			// it is a space after a space. For "a  b" with two spaces that gives 1 + 1 + 0 + 1 =
			// 3; a string of length 0 returns the num passed in.
			num = 1;
			for(int i = 1; i < len; i++){
				//当前位置的字符
				String tmpStr = String.valueOf(str.charAt(i));
				//当前位置上一个位置上的字符
				String tmpPreStr = String.valueOf(str.charAt(i - 1));
				if(tmpStr.equals(" ")){
					if(!tmpPreStr.equals(" ")){
						num += 1;
					}
				}else{
					num += 1;
				}
			}
		}
		return num;
	}
	
	
	/**
	 * 
	 * 获取所有关联的好友信息
	 */
	private void getAllFriends() {
		try {
			// Refills friendslist from the friends cached in FriendsModel. When none are cached,
			// it starts GetDataTask, whose onPostExecute fills the list later. With no network
			// nothing is fetched and the list stays empty.
			friendslist.clear();

			ArrayList<FriendsModel.Friend> friends = FriendsModel.getInstance().getFriends();
			if (friends != null && friends.size() > 0) {
				for (FriendsModel.Friend friend : friends) {
					friendslist.add(friend);
				}
			}else{
				if(HttpUtil.checkNetworkAndHint(getApplicationContext()) >= 0){
					if((getDataTask == null) || (getDataTask.isCancelled()) 
							|| (getDataTask.getStatus() == AsyncTask.Status.FINISHED)){
						String type = "0"; // 0表示获取所有好友信息
						getDataTask = new GetDataTask();
						getDataTask.execute(type);
					}
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, "getAllFriends()", ex);
		}
		
		
}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Opens the friend list when the change inserted "@", or when a deletion leaves "@" just
		// before the cursor. Then, while atIndex is set, it filters by the text between "@" and
		// the end of the change.
		int num = 0;
		//得到当前文本的内容
		String origStr = s.toString();
		//去除前后所有空格之后的文本
		String str = origStr.trim();
		//得到字符串的长度
		int len = str.length();
		handlerStrSpace(num,str,len);
	    // Every edit re-enables the right button and restores its white text.
	    btnRight.setEnabled(true);
	    btnRight.setTextColor(getResources().getColor(R.drawable.white));
		if(origStr.length()>0){
			// The checks read the changed range itself, so inserting exactly "@" counts while
			// pasting "@x" does not. For example, typing "@" at 5 gives start 5, count 1, and
			// atIndex 5.
			if ((count>0 && TAG_AT.equals(origStr.substring(start, start+count)))
					||count==0&&start>0&&TAG_AT.equals(origStr.substring(start-1, start))) {
				// atIndex is the position of that "@". It stays set until an item is picked, the
				// text no longer reaches it, or onPause runs.
				atIndex= count==0?start-1:start;
				//获取所有关联人的信息
				getAllFriends();			
				referAdapter.notifyDataSetChanged();
				lvReferList.setVisibility(View.VISIBLE);
			}else if(atIndex<0||atIndex>=origStr.length()){
				atIndex =-1;
				lvReferList.setVisibility(View.GONE);
			}
		}else{
			lvReferList.setVisibility(View.GONE);
		}
		// Continuing the example: typing "z" then "h" after the "@" at 5 gives searches "z" (6..7)
		// and "zh" (6..8). friendslist is cleared first, so a search with no match empties the
		// list.
		if(atIndex>=0&&atIndex+1<start+count){
			String strSearch = origStr.substring(atIndex+1, start+count);
			friendslist.clear();
			searchListData(FriendsModel.getInstance().getFriends(), strSearch);
			referAdapter.notifyDataSetChanged();
			lvReferList.setVisibility(View.VISIBLE);
		}

	}
    /**
     * 搜索指定的内容.
     * 
     * @param friends 搜索的列表
     * @param strKeyWord 关键字
     */
    private void searchListData(ArrayList<FriendsModel.Friend> friends, String strKeyWord){
    	// A null list or an empty keyword returns without touching friendslist.
    	if(friends == null || TextUtils.isEmpty(strKeyWord)) {
    		return;
    	}
        // A keyword containing Chinese matches names by substring only. Otherwise a friend matches
        // on a name substring, or when any entry of getPy or getFpy starts with the keyword.
        int len = friends.size(); 
        //如果关键字中包含汉字,只按名字查询
        if (StringUtil.isContainChinese(strKeyWord)){
            String fname; 
            for(int i = 0; i < len; i++){
            	FriendsModel.Friend item = friends.get(i);
            	fname = item.getFname();
                //名字中包含关键字
                if(fname.contains(strKeyWord)){
                	addFriendList(item);
                }
            }
        }else{//非汉字          
            for(int i = 0; i < len; i++){            
            	FriendsModel.Friend item = friends.get(i);

            	String fname = item.getFname();
                if(fname.contains(strKeyWord)){
                	addFriendList(item);
                }else{
                	String[] pyList = item.getPy();
                	if(searchPy(pyList, strKeyWord)) {
                		addFriendList(item);
                		continue;
                	}
                	pyList = item.getFpy();
                	if(searchPy(pyList, strKeyWord)) {
                		addFriendList(item);
                		continue;
                	}	
                }
            }
        }
    }

	@Override
	public void afterTextChanged(Editable s) {
		// The clear button is enabled only while the box holds text.
		if( s.length() > 0 )
			clearComment.setEnabled(true);
		else
			clearComment.setEnabled(false);
	}
	
	
	/**
	 * Prefix match only: "zh" matches "zhang" but not "azh". A null or empty array never matches.
	 */
	private boolean searchPy(String[] pyList, String strKeyWord) {
		if(pyList != null && pyList.length > 0) {
			String strPinYin;
			int size = pyList.length;
			for(int j = 0; j < size; j ++){
				strPinYin = pyList[j];
				if(strPinYin.startsWith(strKeyWord)){
					return true;
				} 
			}				
		}
		
		return false;
	}
	
	//讲符合要求的item加入list
	private void addFriendList(FriendsModel.Friend item){
    	// A linear scan on fuid keeps a friend matched by several rules from appearing twice.
    	String uid = item.getFuid();
    	int len = friendslist.size();
    	for(int i=0;i<len;i++){
    		FriendsModel.Friend fItem = friendslist.get(i);
            String fuid = fItem.getFuid();
            //如果相同
            if(fuid.compareTo(uid)==0){
            	return;
            }
    	}
    	//加入到list里
    	friendslist.add(item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
		// position indexes friendslist, the list ReferListAdapter shows.
		FriendsModel.Friend friend = friendslist.get(position);
		// atIndex is cleared before inserting, so the edit made by the insertion does not reopen
		// the list. The replaced range runs from the "@" to the cursor.
		int start = atIndex; 
		atIndex = -1;
		// If atIndex was already -1, insertFriendIntoContent rejects the negative start and
		// nothing is inserted, though the list still closes.
		insertFriendIntoContent(start, evContent.getSelectionStart(), friend.getFuid(), friend.getFname());
		lvReferList.setVisibility(View.GONE);
	}
	
	/**
	 * 关联好友列表的Adapter
	 */
    private class ReferListAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        
        ReferListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

		@Override
		public int getCount() {
			return friendslist.size();
		}

		@Override
		public Object getItem(int position) {
			return friendslist.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
            ReferListViewHolder viewHolder;       
            if (convertView == null) {
                viewHolder= new ReferListViewHolder();              
            	convertView = inflater.inflate(R.layout.list_item, null);
            	viewHolder.realNameText = (TextView) convertView.findViewById(R.id.text_item1);

            	convertView.setTag(viewHolder);
            	             
            } else {
            	viewHolder = (ReferListViewHolder) convertView.getTag();
            }
                       
            FriendsModel.Friend friend = friendslist.get(position);
            
            viewHolder.realNameText.setText(friend.getFname());              
            return convertView;
		}
        
    }
    
    static class ReferListViewHolder {
    	TextView realNameText;
    }

	
	
	/**
	 * Receives picks from the popup opened by the @ button. Both click events insert at the cursor
	 * with an empty range, taking params as fuid then name; any other count is ignored.
	 */
	public class InputSomeoneObsever extends InputObsever{

		@Override
		public void inputSomeoneEvent(final int event,String... params) {
			switch(event){
				case InputSomeoneWindow.IAMGE_BUTTON_CLICK_EVENT:
				case InputSomeoneWindow.LIST_VIEW_CLICK_EVENT:
					//输入关联人信息
					int pos = evContent.getSelectionStart();
					if(null != params && 2 == params.length ) {
						insertFriendIntoContent(pos,pos,params[0],params[1]);
					}
					break;
						
			}
	   }
	}
	

	
	/**
	 * Sends the converted text through the engine for the current mode on a worker thread. It
	 * returns 1 on success and 0 on failure or exception, and COMMENT_MODE treats a non-empty cid
	 * as success. curEngine is set before each call so the request can be stopped.
	 */
	private class SubmitTask extends AsyncTask<String, Void, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			try {
				if (mode == STATE_MODE) {
					curEngine = RecordEngine.getInstance();
					return RecordEngine.getInstance().postRecordRequest(InputActivity.this.getApplicationContext(), "0", params[0], null, null, null, null, "1",null);
				} else if (mode == RECORD_MODE) {
					curEngine = RecordEngine.getInstance();
					return RecordEngine.getInstance().postRecord(InputActivity.this.getApplicationContext(), "1", params[0]);
				} else if (mode == COMMENT_MODE) {
					curEngine = PostCommentEngine.getInstance();
					cid = PostCommentEngine.getInstance().postComment(InputActivity.this.getApplicationContext(), type, id, ouid, strWhisper, params[0]);
					if (!TextUtils.isEmpty(cid))
						return 1;
				} else if (mode == REPLY_MODE) {
					curEngine = ReplyEngine.getInstance();
					if (ReplyEngine.getInstance().postReply(InputActivity.this.getApplicationContext(), thread_cid, fuid, params[0])) {
						return 1;
					}
				}else if(mode == MSG_REPLY_MODE){	
					curEngine = MessageEngine.getInstance();
					if(MessageEngine.getInstance().doReplyMessage(InputActivity.this.getApplicationContext(), mid, params[0])){
						return 1;
					}
				}else if (mode == REPOST_TAG_MODE) {	// 加标签
					curEngine = RepostEngine.getInstance();
					if(RepostEngine.getInstance().doSubmitRepostTag(InputActivity.this.getApplicationContext(), "", params[0], surpid, suid)){
						return 1;
					}
				} else if (mode == MSG_SEND_MODE ){ //发送私信
					curEngine = MessageEngine.getInstance();
					//构建发送对象
					ArrayList<String> touids = new ArrayList<String>();
					// The message has a single recipient, the fuid read from the extras.
					touids.add(0, fuid);
					if (MessageEngine.getInstance().doPostMessage(InputActivity.this.getApplicationContext(), touids, params[0])) {
						return 1;
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "SubmitTask doInBackground", e);
			}

			return 0;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			
			try {
				// doInBackground always returns 1 or 0, so this unboxing never meets null. A
				// cancelled task calls onCancelled instead of this method.
				int ret = result;
				// The release strings are the default; the chain below overrides them per mode,
				// and REPOST_TAG_MODE overrides only the failure text.
				int resSucId = R.string.input_release_suc;
				int resFailedId = R.string.input_release_failed;
				
				if((mode == RECORD_MODE)||(mode == STATE_MODE)){
					resSucId = R.string.input_submit_suc;
					resFailedId = R.string.input_submit_failed;
				}else if(mode == COMMENT_MODE){
					resSucId = R.string.input_comment_suc;
					resFailedId = R.string.input_comment_failed;
				}else if((mode == REPLY_MODE)||(mode == MSG_REPLY_MODE)){
					resSucId = R.string.input_reply_suc;
					resFailedId = R.string.input_reply_failed;
				}else if(mode == REPOST_TAG_MODE){
					resFailedId = R.string.input_repost_tag_failed;
				}
				
				// On success the result is returned first; RECORD, COMMENT and REPOST_TAG then
				// show a toast, and the other modes finish without one.
				if (ret == 1) {
					inputFinish();

					if(mode == RECORD_MODE){
						Toast.makeText(InputActivity.this, resSucId, Toast.LENGTH_SHORT).show();	
					}
					
					if(mode == COMMENT_MODE || mode == REPOST_TAG_MODE){ 
						Toast.makeText(InputActivity.this, resSucId, Toast.LENGTH_SHORT).show();	
					}

				} else {
					// On failure the UI is restored. Unless the user stopped the request, a
					// repost-tag error from RepostEngine opens ERR_WITH_MSG and keeps the screen;
					// otherwise a toast shows and the screen finishes without a result.
					progressLayout.setVisibility(View.GONE);
					btnRight.setTextColor(getResources().getColor(R.drawable.white));
					btnRight.setEnabled(true);
					btnFace.setEnabled(true);
					if(mode != REPOST_TAG_MODE){
						actionLayout.setVisibility(View.VISIBLE);
					}
					if(!bStop){
						if (mode == REPOST_TAG_MODE) {
								String strErrMsg = RepostEngine.getInstance().getLastError();
								if (!TextUtils.isEmpty(strErrMsg)) {
									showDialog(ERR_WITH_MSG);
									return;
								}
						}
						Toast.makeText(InputActivity.this, resFailedId, Toast.LENGTH_SHORT).show();	
						finish();
					}
					
				}
			} catch (Resources.NotFoundException e) {
				Log.e(TAG, "SubmitTask onPostExecute", e);
			}
		}
	}

}
