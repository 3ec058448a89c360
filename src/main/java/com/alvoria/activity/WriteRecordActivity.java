/*
 * Runs a compose screen for a short post of at most 140 characters, with face icons, @friend
 * tokens, one attached picture and an optional place name. Text edits flow through the TextWatcher
 * callbacks: they keep the remaining-character counter current and, after an '@', narrow
 * friendslist to matching friends. Face icons and friend tokens stay in the Editable as plain
 * strings, with ImageSpans drawn over them. The picture path list lives in the shared
 * WriteWeiboModel singleton, which loading, drafting, submitting and leaving all change.
 * Submitting queues a RecordUploadTask with UploadTaskListEngine rather than posting directly.
 * Leaving with text offers to save it as a draft in the per-user cache directory, and the next
 * launch loads that draft once.
 */
package com.alvoria.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alvoria.engine.FriendsEngine;
import com.alvoria.engine.RecordEngine;
import com.alvoria.engine.SecurityErrorException;
import com.alvoria.engine.UploadTaskListEngine;
import com.alvoria.item.RecordUploadTask;
import com.alvoria.model.FriendsModel;
import com.alvoria.model.FriendsModel.Friend;
import com.alvoria.model.NewsModel;
import com.alvoria.model.Setting;
import com.alvoria.model.StateFaceModel;
import com.alvoria.model.User;
import com.alvoria.model.WriteWeiboModel;
import com.alvoria.util.DialogUtil;
import com.alvoria.util.FileUtil;
import com.alvoria.util.HttpUtil;
import com.alvoria.util.ImageUtil;
import com.alvoria.util.InputObsever;
import com.alvoria.util.LocationObsever;
import com.alvoria.util.LocationUtil;
import com.alvoria.util.StringUtil;
import com.alvoria.view.InputSomeoneWindow;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the compose screen and listens for its own title-bar clicks, text changes and friend-list
 * item clicks. The fields below hold the editor's state between these callbacks.
 */
public class WriteRecordActivity extends KaixinBaseActivity implements OnClickListener, TextWatcher, OnItemClickListener
{
	
	protected static final int NORMAL_MODE = 10;
	protected static final int REPOST_MODE = 11;
	protected static final int DIALOG_MODE = 12;
	protected static final int REPOST_LIST_MODE = 13;
	protected static final int DIALOG_LIST_MODE = 14;
	protected static final int DIALOG_TO_FRIEND_MODE = 15;
	protected static final int SELECT_LOCATION = 106;
	public static final int FRIEND_SELECTED = 4;
	public static final String UPDATE_TYPE_ALL = "0";
	private static final String TAG = "WriteRecordActivity";
	
	public static final String ACTION_VIEW_WEIBOPHONE = "com.alvoria.VIEW_WEIBOPHONE";
	
	/**
	 * Name of the draft picture copy. It sits in the same per-user cache directory as the draft
	 * text, and loadDraft, SaveWeiboDraft and deleteDiaryDraft all work on the pair.
	 */
	private static final String DRAFT_PIC_1 = "kx_draft_pic_1.jpg";
	
	/**
	 * Singleton shared with other screens. Its picture path list is the only record of attached
	 * pictures, so every exit and submit path clears it.
	 */
	private WriteWeiboModel mWriteWeiboModel = WriteWeiboModel.getInstance();
	private ProgressDialog mProgressDialog = null;
	private static final int WEIBO_MAXNUM = 140;
	/**
	 * Counter used to name saved picture files, e.g. kx_insert_tmp_1.jpg and then
	 * kx_insert_tmp_2.jpg. It rises only after a bitmap is actually saved.
	 */
	private int mInsertedPictureIdBase = 1;
	private Button btnLeft;
	private Button btnRight;
	private TextView tvTitle;
	private static final String TAG_AT = "@";
	private static final String TAG_NAME_LEFT = "(#";
	private static final String TAG_NAME_RIGHT = "#)";
	/**
	 * Offset of the '@' that started the current friend search, or -1 when no search is active.
	 * onTextChanged sets it; onItemClick and onPause reset it.
	 */
	private int index = -1;
	private EditText editWeibo;
	private TextView mTextViewInputCheck;
	private StateFaceModel mStateFaceModel = StateFaceModel.getInstance();
	private LinearLayout waitLayout;
	private RecordEngine recordEngine;
	private LoadPhotoTask mLoadPhotoTask;
	private TextView pictureButton;
	/**
	 * Path of the last picture saved by LoadPhotoTask. submitRecord renames this file and hands
	 * the new path to the upload task; null means no picture.
	 */
	private String msTempFilePath = null;
	
	private String mDraftFileName = "diray_weibo.kx";
	
	/**
	 * While true, a failed SubmitRecordTask shows no failure toast. submitRecord sets it back to
	 * false before each submission.
	 */
	private boolean bStop = false;
	
	/**
	 * Only the first tap on the location button passes true to refreshGPS; later taps pass false.
	 */
	private boolean isFirstRefresh = true;
	
	// GPS服务
	/**
	 * 提供GPS数据观察者
	 */
	private GPSObsever mGPSObsever;
	// GPS数据
	/**
	 * GPS状态控件（包括进度条、提示文字）
	 */
	private Button mButtonAddGps;
	private ProgressBar mProgressBarLoading;
	private TextView mTextViewGpsAddr;
	
	/**
	 * 获取到的地址列表
	 */
	public JSONArray mLocationBuildingList = null;
	
	/**
	 * GPS功能开关，来自系统设置
	 */
	boolean mNeedLocation = Setting.getInstance().gpsEnabled();
	/**
	 * 获取地址工具，仅在需要GPS时才使用
	 */
	private LocationUtil mLocationUtil = null;

	private boolean mLocationFlag = true;
	// 用于保存转发的文字内容
	private String share_text = null;
	
	// @ 好友列表
	private ArrayList<Friend> friendslist = new ArrayList<Friend>();
	/**
	 * Maps the numeric id used in a saved picture's file name to that file's path.
	 */
	private HashMap<String, String> mInsertedPictureMap = new HashMap<String, String>();
	
	/**
	 * Face and name ImageSpans are attached only while this equals portrait. In other orientations
	 * only the plain token text is inserted.
	 */
	private int mOrientation = Configuration.ORIENTATION_PORTRAIT;
	
	// 以好友姓名为键值的img对应表
	private HashMap<String, Bitmap> mNameBmpMap = new HashMap<String, Bitmap>();
	
	/**
	 * Privacy value passed unchanged to the upload task.
	 */
	private String privacy = "0";
    private Button mButtonAddFace;
	private Button mButtonToSomeone;
	private Button mButtonAddPicture;
	private Button mButtonClearContent;
	
	/**
	 * 表情选择
	 */
	private View faceGridView;
	/**
	 * Also makes dispatchKeyEvent fall back to default key handling, so the D-pad can move through
	 * the face grid while it is shown.
	 */
	private boolean gridViewIsShow = false;
	/**
	 * Toggles the inline face grid. The view is looked up on first use, and it takes focus when
	 * shown so keys reach the grid.
	 */
	private OnClickListener addFaceClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			if(faceGridView == null){
				faceGridView = findViewById(R.id.weibo_icon_relalaylout);
			}
			
			if(!gridViewIsShow){
				faceGridView.setVisibility(View.VISIBLE);
				gridViewIsShow = true;
				faceGridView.requestFocus();
			}else{
				faceGridView.setVisibility(View.GONE);
				gridViewIsShow = false;
			}

		}
		
	};
	
	/**
	 * Opens the friend-picker popup under the tapped button at a fixed 251×460 size. A pick comes
	 * back through InputSomeoneObsever, which inserts the friend token at the cursor.
	 */
	private OnClickListener toSomeoneClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			LayoutInflater inflater = (LayoutInflater) WriteRecordActivity.this
			.getSystemService(LAYOUT_INFLATER_SERVICE);
	        View popupView = inflater.inflate(R.layout.input_someone_window, null, false);
	    	final PopupWindow popupWindow = new InputSomeoneWindow(popupView, 251, 460, true, WriteRecordActivity.this,new InputSomeoneObsever());
	    	popupWindow.setOutsideTouchable(true);
	    	popupWindow.setBackgroundDrawable(null);   
	    	popupWindow.setTouchInterceptor(new OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Touches outside the popup close it.
					if(event.getAction() == MotionEvent.ACTION_OUTSIDE){
						popupWindow.dismiss();
					}
					return true;
				}});
	    	popupWindow.showAsDropDown(v, 35, -155);
		}
		
	};
	
	/**
	 * Opens InputFaceActivity in state mode. The chosen index returns in onActivityResult under
	 * SELECT_STATE_FACE_ICON and is inserted by insertOneFaceIcon.
	 */
	@Override
	public void showFaceListDialog() {
		Intent intent = new Intent(this, InputFaceActivity.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("state_mode", true);
		intent.putExtras(bundle);
		this.startActivityForResult(intent, InputActivity.SELECT_STATE_FACE_ICON);
	}
	
	/**
	 * Only one picture may be attached. With one path already in the model, a tap shows a toast
	 * built with the limit 1 instead of the picture options.
	 */
	private OnClickListener addPictureClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(mWriteWeiboModel.getPicPath().size()== 0)
				showInsertPictureOptions();
			else{
			    String notice = getString(R.string.insert_picture_num_limit_notice, 1);
	            Toast.makeText(WriteRecordActivity.this, notice, Toast.LENGTH_SHORT).show();
			}
		}
	};
	/**
	 * Location search is a toggle. Starting it registers the observer and refreshes GPS.
	 * Cancelling stops the refresh, detaches the observer and shows an empty address as a found
	 * place, so isLocationDes becomes true with empty text.
	 */
	private OnClickListener addLocationClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// mLocationFlag true means idle, so a tap starts locating. When false, a tap cancels
			// the search and clears the address.
			if(mLocationFlag){
				// 刷新GPS信息
				mLocationUtil.setObserver(mGPSObsever);
				mLocationUtil.refreshGPS(isFirstRefresh);
				isFirstRefresh = false;
				mLocationFlag = false;
				// 正在查找位置
				setLocationDes(0, null);
			} else {
				mLocationUtil.cancelRefreshGPS();
				mLocationUtil.removeObserver();
				mLocationFlag = true;
				// 取消获取位置
				setLocationDes(2, "");
			}

		}
	};
	/**
	 * Opens the place-list popup only when at least one building has been received; with a null or
	 * empty list a tap does nothing.
	 */
	private OnClickListener gpsAddrClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if((mLocationBuildingList == null) || (mLocationBuildingList.length() <= 0))
				return;
			
			LayoutInflater inflater = (LayoutInflater) WriteRecordActivity.this
			.getSystemService(LAYOUT_INFLATER_SERVICE);
	        View popupView = inflater.inflate(R.layout.write_weibo_location_activity, null, false);
	    	final PopupWindow popupWindow = new WriteWeiboLocationWindow(popupView, 400, 400, true, WriteRecordActivity.this);
	    	popupWindow.showAsDropDown(v, 0, -100);
		}
	};
	/**
	 * Asks for confirmation first. Only the positive button empties the text; setText fires the
	 * TextWatcher, so the counter and clear-button state update too.
	 */
	private OnClickListener clearContentClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			DialogUtil.showKXAlertDialog(WriteRecordActivity.this, R.string.content_activity_clear, R.string.ok, R.string.cancel, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,int which) {
					editWeibo.setText("");
					editWeibo.requestFocus();
				}},null);
		}
	};
	
	/**
	 * The order of steps matters. share_text must be read before initMainView, which picks between
	 * shared text and the saved draft. mNeedLocation must be settled before setButtonHandlers,
	 * which only wires the location views when it is true.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.write_weibo_activity);
		
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Any launch with extras is treated as a share. Only a text or plain MIME type supplies
        // EXTRA_TEXT; when that text is empty the user sees a toast and the activity is asked to
        // finish.
        if (bundle != null) {
            if (intent.getType().contains("text")
                || intent.getType().contains("plain")) {
                share_text = bundle.getString(Intent.EXTRA_TEXT);
                
                // 处理分享
            }
        	
        	if(TextUtils.isEmpty(share_text)){
    		    Toast.makeText(this, R.string.share_not_support, Toast.LENGTH_SHORT).show();
    		    finish();
    		}
        	mNeedLocation = false;
        }
        mNeedLocation = false;
        
        setTitleBar();
        initMainView();
        setButtonHandlers();
        initialAtData();
        
        initFace();
        
        // 如果开启GPS开关，则初始化相关数据
        if (mNeedLocation) {
            // 新建GPS数据观察者
            mGPSObsever = new GPSObsever();

            // 新建位置工具
            mLocationUtil = new LocationUtil();
            // The observer is registered at setup, and a first location search starts immediately
            // with refreshGPS(true).
            mLocationUtil.initiLocationUtil(this, mGPSObsever);
            // 默认开始定位
            mLocationUtil.refreshGPS(true);
        }
        Editable edit = editWeibo.getText();
        // Places the cursor after any draft or shared text loaded by initMainView.
        editWeibo.setSelection(edit.length());
	}
	
	/**
	 * Wires both title buttons to onClick(View), which tells them apart by identity. The left
	 * button is hidden but still styled and wired.
	 */
	protected void setTitleBar(){
		
		btnLeft = (Button) findViewById(R.id.kaixin_title_bar_left_button);
		btnLeft.setVisibility(View.GONE);
		btnLeft.setText(R.string.cancel);
		btnLeft.setBackgroundResource(R.drawable.title_text_button_selecter);
		btnLeft.setOnClickListener(this);
		
		tvTitle = (TextView) findViewById(R.id.kaixin_title_bar_center_text);
		tvTitle.setText(R.string.input_title_record);
		tvTitle.setVisibility(View.VISIBLE);
		
		btnRight = (Button) findViewById(R.id.kaixin_title_bar_right_button);
		btnRight.setBackgroundResource(R.drawable.title_text_button_selecter);
		btnRight.setText(R.string.input_submit);
		btnRight.setOnClickListener(this);
	}
	   /**
	    * The face model is initialised before the adapter is set, because the adapter's count and
	    * views read its icon list.
	    */
	   private void initFace()
	    {
	    	mStateFaceModel.init(getApplicationContext());
	    	GridView gridView = (GridView)findViewById(R.id.input_face_gridview);
	    	
	    	FaceListAdapter adapter = new FaceListAdapter();
	    	gridView.setAdapter(adapter);
	    	
			FaceListOnItemClickListener itemClickListener = new FaceListOnItemClickListener();
	        gridView.setOnItemClickListener(itemClickListener);
	    }
	   	 /**
	   	  * Grid adapter over the face model's icons. It reports 0 items while the icon list is
	   	  * null, and returns the position as both item and id.
	   	  */
	   	 private class FaceListAdapter extends BaseAdapter {

			@Override
			public int getCount() {
				return mStateFaceModel.getFaceIcons() != null ? mStateFaceModel.getFaceIcons().size() : 0;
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
				// The FrameLayout with a border is reused when possible. The ImageView inside it
				// is rebuilt on every call and replaces the previous child.
				if (convertView == null) {
					
					FrameLayout fl = new FrameLayout(WriteRecordActivity.this);
					fl.setBackgroundResource(R.drawable.news_headborder);
					convertView = fl;
				}
				
				ImageView view = new ImageView(WriteRecordActivity.this);
				view.setImageBitmap(mStateFaceModel.getFaceIcons().get(position));
				view.setLayoutParams(new GridView.LayoutParams(50,50));  
                view.setScaleType(ImageView.ScaleType.CENTER); 
                
                if (convertView instanceof FrameLayout) {
					FrameLayout fl = (FrameLayout)convertView;
					fl.removeAllViews();
					fl.addView(view);
				}
				return convertView;
			}

		}
	    	 
		/**
		 * Handles a tap in the inline face grid: it hides the grid, then inserts the tapped face
		 * string over the current selection, within the 140-character limit.
		 */
		private class FaceListOnItemClickListener implements OnItemClickListener
		{
		    public FaceListOnItemClickListener()
		    {
		        
		    }
		    
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				faceGridView.setVisibility(View.GONE);
				gridViewIsShow = false;
				
				int faceIndex = position;
				if (faceIndex >= 0) {
					ArrayList<String> facesStr = StateFaceModel.getInstance().getFaceStrings();
					ArrayList<Bitmap> facesBmp = StateFaceModel.getInstance().getFaceIcons();
					if (facesStr != null) {
						String face = facesStr.get(faceIndex);
						Editable text = editWeibo.getText();
						int cursorStartPos = Selection.getSelectionStart(text);
						int cursorEndPos = Selection.getSelectionEnd(text);
						// Selection reports -1 when the Editable has no selection. In that case
						// the face goes at the end of the text.
						if (cursorStartPos == -1 || cursorEndPos == -1) {
							cursorStartPos = text.length();
							cursorEndPos = text.length();
						}
						// The check uses the whole current length and does not subtract the
						// selected text being replaced. For example, 138 characters plus a
						// 4-character face string gives 142, which is over 140, so only a toast
						// appears.
						if (editWeibo.getText().length() + face.length() > WEIBO_MAXNUM) {
							Toast.makeText(WriteRecordActivity.this, R.string.content_activity_length_tip,
									Toast.LENGTH_SHORT).show();
						} else {
							text.replace(cursorStartPos, cursorEndPos, face);
							
							if (Configuration.ORIENTATION_PORTRAIT == mOrientation) {
								// The span covers exactly the inserted face string. The icon is
								// drawn in place of the string, while the submitted text still
								// holds the string itself.
								text.setSpan(new ImageSpan(facesBmp.get(faceIndex)), cursorStartPos,
								face.length() + cursorStartPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							}
						}
					}
				}
				
				editWeibo.requestFocus();
			}
		    
		}
	    
	/**
	 * Fills the editor with shared text when there is any, otherwise with the draft. loadDraft
	 * returns null when no draft exists, and setText(null) leaves the box empty.
	 */
	private void initMainView() {

		editWeibo = (EditText) findViewById(R.id.write_weibo_content_view);
		editWeibo.requestFocus();
		
		if (share_text == null) {
			editWeibo.setText(loadDraft());
		} else {
			
	        editWeibo.setText(share_text);
		
		}
		
		mTextViewInputCheck = (TextView) findViewById(R.id.input_text_large_check);
		
		String str = editWeibo.getText().toString();
		if (!TextUtils.isEmpty(str)) {
			// Example: 100 loaded characters show 40 remaining.
			int canInput = WEIBO_MAXNUM - str.length();
			String inputCheck = getString(R.string.forward_weibo_input_check, canInput);
			mTextViewInputCheck.setText(inputCheck);
		}else{
			mTextViewInputCheck.setText(getString(R.string.forward_weibo_input_check, WEIBO_MAXNUM));
		}
		// The watcher is attached only after the initial text is set, so preloaded text does not
		// trigger @-detection. That is also why the counter is set by hand above.
		editWeibo.addTextChangedListener(this);
		
		// 实体成员对象初始化
		waitLayout = (LinearLayout) findViewById(R.id.write_weibo_progress_item);
	}

	/**
	 * Looks up and wires the toolbar buttons. The GPS address text and progress bar are only
	 * looked up when mNeedLocation is true, and setLocationDes depends on them.
	 */
	private void setButtonHandlers() {
		mButtonAddFace = (Button)findViewById(R.id.write_weibo_add_smiley);
		mButtonAddFace.setOnClickListener(addFaceClickListener);
		
		mButtonToSomeone = (Button)findViewById(R.id.write_weibo_to_someone);
		mButtonToSomeone.setOnClickListener(toSomeoneClickListener);
		// The friend-picker button is wired but hidden.
		mButtonToSomeone.setVisibility(View.GONE);
		
		mButtonAddPicture = (Button)findViewById(R.id.write_weibo_add_picture);
		mButtonAddPicture.setOnClickListener(addPictureClickListener);
		
		mButtonAddGps = (Button)findViewById(R.id.write_weibo_add_gps);
		if (mNeedLocation) {
			mButtonAddGps.setOnClickListener(addLocationClickListener);
			mTextViewGpsAddr = (TextView)findViewById(R.id.write_weibo_add_gps_addr);
			mTextViewGpsAddr.setOnClickListener(gpsAddrClickListener);
			mProgressBarLoading = (ProgressBar)findViewById(R.id.write_weibo_add_gps_loading);
		} else {
			mButtonAddGps.setVisibility(View.GONE);
		}
		
		mButtonClearContent = (Button)findViewById(R.id.clear_weibo_content);
		mButtonClearContent.setOnClickListener(clearContentClickListener);
		
		pictureButton = (TextView)findViewById(R.id.write_weibo_picture_des);
        // Shows the count of pictures already in the shared model, such as one added by loadDraft.
        if(mWriteWeiboModel.getPicPath().size()>0){
        	pictureButton.setText("("+mWriteWeiboModel.getPicPath().size()+")");
        }
		
	}
	
	/**
	 * 插入表情
	 * @param faceIndex
	 */
	@Override
	public void insertOneFaceIcon(int faceIndex) {
		
        if (mStateFaceModel.getFaceStrings() != null) {
            String face = mStateFaceModel.getFaceStrings().get(faceIndex);
            EditText contentView = (EditText)findViewById(R.id.write_weibo_content_view);
            Editable text = contentView.getText();
            int cursorStartPos = Selection.getSelectionStart(text);
            int cursorEndPos = Selection.getSelectionEnd(text);
            if (cursorStartPos == -1 || cursorEndPos == -1) {
				cursorStartPos = text.length();
				cursorEndPos = text.length();
			}
            
            // The same as length + face.length() ≤ 140. For example, 136 characters plus a
            // 4-character face still fits.
            if (text.length() <= WEIBO_MAXNUM - face.length()) {
                text.replace(cursorStartPos, cursorEndPos, face.subSequence(0, face.length()));
                text.setSpan(
                		new ImageSpan(mStateFaceModel.getFaceIcons().get(faceIndex)),
                		cursorStartPos, cursorStartPos+face.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }
	
	/**
	 * Asks whether to open location settings. If the location-source settings screen can't be
	 * started, it opens the security settings screen instead.
	 */
	private void showLocationServiceDisabledDialog()
	{
		DialogUtil.showKXAlertDialog(this, R.string.location_service_disabled_notice, R.string.yes, R.string.no, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				//跳转到GPS设置快捷入口
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS); 
				
				try
				{
					startActivity(intent); 
				}
				catch(Exception ex)
				{
					intent = new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS);
					startActivity(intent);
				}
			}}, null);
	}
	
	/**
	 * True only after state 2 has been shown. submitRecord attaches a location only while this is
	 * set.
	 */
	private boolean isLocationDes = false;
	/**
	 * 设置定位状态描述
	 * @param state 定位状态
	 * @param des 额外参数，通常只有在成功定位小区时才附带信息
	 */
	private void setLocationDes(int state, String des)
	{
		switch(state)
		{
		case 0: // 正在查找
			mProgressBarLoading.setVisibility(View.VISIBLE);
			mTextViewGpsAddr.setText(R.string.finding_location);
			isLocationDes = false;
			break;
		case 1: // 找不到位置
			mProgressBarLoading.setVisibility(View.GONE);
			mTextViewGpsAddr.setText(R.string.cannot_find_location);
			isLocationDes = false;
			break;
		case 2: // 找到位置
			mProgressBarLoading.setVisibility(View.GONE);
			mTextViewGpsAddr.setText(des);
			isLocationDes = true;
			break;
		}
	}

	@Override
	public void onClick(View v)
	{
		// Focus moves to the tapped view first, so D-pad focus follows touch.
		v.requestFocus();
		if(v.equals(btnLeft)){
			backOrExit();
		}else if(v.equals(btnRight)){
			submitRecord();
		}
	}
	
	/**
	 * Checks the text and the network, then hands the post to the upload queue instead of sending
	 * it here. The location text, lat and lon go only when location is on and a place was found;
	 * lat and lon are read from LocationUtil's static fields.
	 */
	private void submitRecord() {
		
		String location = "";
		String lat = "";
		String lon = "";
		
		// 获取到位置时才附带位置信息
		if (mNeedLocation && isLocationDes) {
			location = mTextViewGpsAddr.getText().toString();
			if (!(location == null) && !(location.length() <= 0)) {
				lat = LocationUtil.mLat;
				lon = LocationUtil.mLon;
			}
		}
		
		// The trimmed text is used only for the empty check. The upload below takes the editor's
		// raw text, spaces included.
		String strContent = String.valueOf(editWeibo.getText()).trim();
    	int resId = R.string.input_record_empty;
        if (TextUtils.isEmpty(strContent)) {
        	
            DialogUtil.showKXAlertDialog(this, resId, null);
        } else if (HttpUtil.checkNetworkAndHint(getApplicationContext()) >= 0) {
    		
        	// Greys out and disables the submit button and shows the wait row. Nothing in this
        	// method turns them back on.
        	btnRight.setTextColor(getResources().getColor(R.drawable.gray2));
        	btnRight.setEnabled(false);
            waitLayout.setVisibility(View.VISIBLE);
            
            bStop = false;
            
            
            // 重命名临时图片并加入上传图片列表
            if (msTempFilePath != null) {
            	
            	String sFile = FileUtil.getDynamicFilePath(msTempFilePath);
            	FileUtil.renameCachePath(msTempFilePath, sFile);
            	msTempFilePath = sFile;
            	mWriteWeiboModel.clear();
            	mWriteWeiboModel.addPic(sFile);
            }
            
            RecordUploadTask rUploadTask = new RecordUploadTask(getApplicationContext());
            rUploadTask.initRecordUploadTask(privacy, String.valueOf(editWeibo.getText()), msTempFilePath, "2", lat, lon, location, null, 1);
            UploadTaskListEngine.getInstance(getApplicationContext()).addUploadTask(rUploadTask);
            // The picture list is cleared once the task is queued, so the next compose starts
            // without an attachment.
            mWriteWeiboModel.getPicPath().clear();
            
            Toast.makeText(getApplication(), R.string.upload_task_list_uploading, Toast.LENGTH_SHORT).show();
            
            // Registers a fresh WriteRecordActivity with MainActivity in the Middle slot.
            // FLAG_ACTIVITY_CLEAR_TOP is set on that intent.
            Intent intent = new Intent(this, WriteRecordActivity.class);
        	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			MainActivity.getInstance().addActivity(intent, WriteRecordActivity.class, "WriteRecordActivity", MainActivity.ActivityLocation.Middle);

        }
	}
	
	/**
     * 清空cache里上传的图片,清空微博操作
     */
    public void inputFinish() {
    	mWriteWeiboModel.getPicPath().clear();
		setResult(RESULT_OK);
    }
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String fuid;
		String fName;
		Friend friend = friendslist.get(position);
		int start = index;
		index = -1;
		fuid = friend.getFuid();
		fName = friend.getFname();
		
		
		insertFriendIntoContent(start, editWeibo.getSelectionStart(), fuid, fName);
	}
	
	/**
	 * @param start
	 * @param end
	 * @param fuid
	 * @param fName
	 */
	private void insertFriendIntoContent(int start, int end, String fuid, String fName) {
		if ((start >= 0) && (start <= end) && !TextUtils.isEmpty(fuid) && !TextUtils.isEmpty(fName)) {
			String strFriend = TAG_AT + fuid + TAG_NAME_LEFT + fName + TAG_NAME_RIGHT;
			if (editWeibo.getText().length() + strFriend.length() > WEIBO_MAXNUM) {
				Toast.makeText(this, R.string.content_activity_length_tip, Toast.LENGTH_SHORT).show();
			} else {
				// 为好友姓名创建bitmap
				Bitmap bmp = mNameBmpMap.get(strFriend);
				if (bmp == null) {
					// The drawn image shows "@" plus the name only; the uid stays hidden under the
					// span.
					bmp = ImageUtil.createStringBitmap(TAG_AT + fName, editWeibo.getPaint());
				}
				if (bmp != null) {
					mNameBmpMap.put(strFriend, bmp);
				}
				
				Editable text = editWeibo.getText();
				// A trailing space follows the token. With start 5 and "@123(#Li#)", the span
				// covers 5–15 and the space sits at 15, so later typing falls outside the
				// exclusive span.
				text = text.replace(start, end, strFriend + " ");
				
				if (Configuration.ORIENTATION_PORTRAIT == mOrientation) {
					text.setSpan(new ImageSpan(bmp), start, start
						+ strFriend.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
	}

    @Override
    protected void onDestroy() {
    	if (mNameBmpMap != null) {
    		Collection<Bitmap> values = mNameBmpMap.values();
    		Iterator<Bitmap> iter = values.iterator();
    		while (iter.hasNext()) {
				Bitmap bmp = iter.next();
				bmp.recycle();
			}
    		mNameBmpMap.clear();
    		mNameBmpMap = null;
    	}
    	
        super.onDestroy();
    }

    /**
     * Counts characters while treating each run of spaces as one. The incoming num is ignored
     * whenever len ≥ 1. Example: "a  b" gives 1, then 2 for the first space, nothing for the
     * second, then 3 for 'b', so 3. An empty string returns num unchanged.
     */
    private int handlerStrSpace(int num,String str,int len){
        
        if(len>=1){
        	
        	num = 1;
        	
	        for(int i=1;i<len;i++){
	    		String tmpStr = String.valueOf(str.charAt(i));
	    		String tmpPreStr = String.valueOf(str.charAt(i-1));
	    		if(tmpStr.equals(" ")){
	    			if(!tmpPreStr.equals(" "))
	    				num++;
	    		}else
	    			num++;
	        }
        }
        return num;
    }
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
		int num = 0;
		String origStr = s.toString();
		String str = origStr.trim();
		int len = str.length();
		num = handlerStrSpace(num, str, len);

		if (origStr.length() > 0) {
			// 触发 @ 好友时（包括粘贴 @*****）,获取所有好友
			if ((count > 0
					&& TAG_AT.equals(origStr.substring(start, start + count)))
					|| (count == 0
							&& (start > 0) 
							&& TAG_AT
									.equals(origStr.substring(start - 1, start)))) {

				// 获取@的索引，@在粘贴的字符串中if中的判断使得相等
				index = (count == 0) ? start - 1 : start;
				getAllFriends();
			} else if ((index < 0) || (index >= origStr.length())) {
				// 不满足上述条件，说明既不是粘贴@***，也不是正常输入@
				index = -1;
			}
		}
		
		// 输入@之后才进行好友检索
		if ((index >= 0) && (index + 1 < start + count)) {
			String strSearch = origStr.substring(index + 1, start + count);
			// The full list is cleared before matching, so only matches remain; no matches leaves
			// it empty.
			friendslist.clear();
			
			searchListData(FriendsModel.getInstance().getFriends(), strSearch);
		}

	}
	
	@Override
	public void afterTextChanged(Editable s) {
		
		String str = editWeibo.getText().toString();
		int canInput = WEIBO_MAXNUM - str.length();
		String inputCheck = getString(R.string.forward_weibo_input_check, canInput);
		mTextViewInputCheck.setText(inputCheck);
		
		if(s.length() > 0)
			mButtonClearContent.setEnabled(true);
		else
			mButtonClearContent.setEnabled(false);
	}
	
	/**
	 * 加入好友列表
	 * @param friends
	 * @param strKeyWord
	 */
	private void searchListData(ArrayList<Friend> friends, String strKeyWord) {
		
		if (null == friends || TextUtils.isEmpty(strKeyWord)) {
			return;
		}
		Friend item;
		String fname;
		int size = friends.size();
		
		// A keyword containing Chinese matches by substring of the name only. Any other keyword
		// tries the name, then each entry of getPy, then each entry of getFpy, all by prefix for
		// the pinyin arrays.
		if (StringUtil.isContainChinese(strKeyWord)) {
			// 对于中文逻辑为直接是否包含
			for (int i = 0; i < size; i++) {
				item = friends.get(i);
				fname = item.getFname();
				if (fname.contains(strKeyWord)) {
					addFriendList(item);
				}
			}
		} else {
			// 非中文关键字：先匹配姓名，再依次匹配两种拼音
			for (int i = 0; i < size; i++) {
				item = friends.get(i);
				fname = item.getFname();
				if (fname.contains(strKeyWord)) {
					addFriendList(item);
				} else {
					String[] pyList = item.getPy();
					if (searchPy(pyList, strKeyWord)) {
						addFriendList(item);
					} else {
						pyList = item.getFpy();
						if (searchPy(pyList, strKeyWord)) {
							addFriendList(item);
						}
					}
				}
			}
		}
	}
	
	/**
	 * True when any entry begins with the keyword, e.g. "zh" matches "zhang". A null or empty
	 * array gives false.
	 */
	private boolean searchPy(String[] pyList, String strKeyWord) {
		boolean result = false;
		
		if ((pyList != null) && (pyList.length > 0)) {
			int size = pyList.length;
			for (int j = 0; j < size; j++) {
				String strPinYin = pyList[j];
				if (strPinYin.startsWith(strKeyWord)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Skips friends whose fuid is already listed. The linear scan makes a full search quadratic in
	 * the number of matches.
	 */
	private void addFriendList(Friend item) {
		String uid = item.getFuid();
		
		boolean flag = false;
		int len = friendslist.size();
		for (int i = 0; i < len; i++) {
			Friend fItem = friendslist.get(i);
			String fuid = fItem.getFuid();
			int result = fuid.compareTo(uid);
			if (result == 0) {
				flag = true;
				break;
			}
		}
		
		if (!flag) {
			friendslist.add(item);
		}
	}

	/**
	 * Writes the bitmap as JPEG at quality 60 to kx_insert_tmp_<id>.jpg in the per-user cache
	 * directory, replacing any file of that name. Any error while writing is printed, and the path
	 * is still returned.
	 */
	private String SaveBitmapToFile(Bitmap bmp, String id) {
    	
		String fileName = "kx_insert_tmp_"+id+".jpg";
		String cacheRoot = getCacheDir().getAbsolutePath();
    	String cacheDir = FileUtil.getCacheDir(cacheRoot, User.getInstance().getUID());
    	File file = new File(cacheDir);
    	try {
    		file.mkdirs();
    	} catch (Exception e) {
    		Log.e(TAG, "In saveBitmapToFile(Bitmap, String), file.mkdirs is failed", e);
    	}
    	
    	File f = new File(cacheDir, fileName);
    	try {
    		if (f.exists()) {
    			f.delete();
    		}
    	} catch (Exception e) {
    		Log.e(TAG, "In saveBitmapToFile(Bitmap, String), file.delete is failed", e);
    	}

    	int targetWidth = 512;
        try {
        	int w = bmp.getWidth();
        	// Wider images are scaled to a width of 512 with the aspect ratio kept. For example,
        	// 2048×1536 becomes 512 × 1536 / 2048 = 512×384. Narrower images are kept as they are.
        	if (w > targetWidth) {
        		int h = bmp.getHeight();
        		int targetHeight = (targetWidth * h) / w;
        		bmp = Bitmap.createScaledBitmap(bmp, targetWidth, targetHeight, true);
        	}
        	
            FileOutputStream ostream = new FileOutputStream(f);
	        bmp.compress(CompressFormat.JPEG, 60, ostream);
	        ostream.flush();
	        ostream.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return f.getAbsolutePath();
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		if(mWriteWeiboModel.getPicPath().size()>0){
        	pictureButton.setText("("+mWriteWeiboModel.getPicPath().size()+")");
        }
	}

	@Override
	protected void onPause() {
		index = -1;
		super.onPause();
	}
	
	/**
	 * 获取好友资料AsyncTask
	 */
	private class GetDataTask extends AsyncTask<String, Void, Integer> {
		
		@Override
		protected Integer doInBackground(String... params) {
			Integer result = null;
			if (params == null || params.length == 0) {
				result = 0;
			} else {
				try {
					result = FriendsEngine.getInstance().getFriendsList(getApplicationContext(),params[0]) ? 1 : 0;
				} catch (SecurityErrorException e) {
				}
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
		}
	}
	
	/**
	 * Replaces friendslist with a full copy of the cached friends. A null cache leaves it empty,
	 * and any exception is only printed.
	 */
	private void getAllFriends() {
	    try {
	    	
    		friendslist.clear();
    		ArrayList<Friend> friends = FriendsModel.getInstance()
    				.getFriends();
    		if (friends != null) {
    			for (Friend friend : friends) {
    				friendslist.add(friend);
    			}
    		}
	    } catch (Exception ex) {ex.printStackTrace();}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case InputActivity.SELECT_STATE_FACE_ICON:
				int faceIndex = data.getIntExtra("face", -1);
				if (faceIndex >= 0) {
					insertOneFaceIcon(faceIndex);
				}
				break;
			case 0:
				int userAction = data.getIntExtra("userAction", 0);
				if (userAction == 101) {
					mWriteWeiboModel.getPicPath().clear();
				}
				break;
			}
		}
	}

	/**
	 * 初始化@数据
	 * 
	 */
	private void initialAtData() {

		String type = "0";
		if (FriendsModel.getInstance().getFriends().size() != 0) {
			getAllFriends();
		} else {
			GetDataTask getDataTask = new GetDataTask();
			getDataTask.execute(new String[] { type });
		}
	}

	/**
	 * Posts directly through RecordEngine. params must be privacy, content, location, lat, lon and
	 * image path, in that order.
	 */
	private class SubmitRecordTask extends AsyncTask<String, Void, Integer> {
		
		@Override
		protected Integer doInBackground(String... params) {
			Integer result = null;
			recordEngine = RecordEngine.getInstance();
			String privacy = params[0];
			String content = params[1];
			String location = params[2];
			
			// A location equal to the "cannot find location" text is sent as empty.
			if (location.equals(getResources().getString(R.string.cannot_find_location))) {
				location = "";
			}
			
			String lat = params[3];
			String lon = params[4];
			String imagePath = params[5];
			
			try {
				result = recordEngine.postRecordRequest(getApplicationContext(), privacy, content, location, lat, lon, imagePath, "2", null);
			} catch (SecurityErrorException e) {
				e.printStackTrace();
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// A null result comes from a SecurityErrorException in the background and closes the
			// screen without a toast.
			if(result==null){
				finish();
				return;
			}
			int ret = result.intValue();
            int resSucId = R.string.input_submit_suc;
            int resFailedId = R.string.input_submit_failed;
            try {
                // 1 means success: it clears the pictures, finishes with RESULT_OK and marks the
                // home news model for a first refresh. Any other value turns the submit button
                // back on and hides the wait row.
                if(ret == 1){
                    inputFinish();
                    
                    // 设置 成功发微博 后， 微博模块第一次进入刷新数据
                    NewsModel.getMyHomeModel().setFirstRefresh(true);
                    
                    Toast.makeText(WriteRecordActivity.this, resSucId, Toast.LENGTH_SHORT).show();
                }else{
                	
                	//重新设置按钮状态
                	btnRight.setTextColor(getResources().getColor(R.drawable.white));
    				btnRight.setEnabled(true);
                    waitLayout.setVisibility(View.GONE);
                    if(!bStop)
                        Toast.makeText(WriteRecordActivity.this, resFailedId, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Log.e(TAG, "onPostExecute", e);
            }
		}
		
		/**
		 * Unlike the outer inputFinish, this one also finishes the activity.
		 */
		public void inputFinish() {
			
			mWriteWeiboModel.getPicPath().clear();
			setResult(RESULT_OK);
			finish();
		}
	}
	
	/**
	 * Receives picks from the friend-picker popup. Both events expect params as {fuid, name} and
	 * insert the token at the cursor with start equal to end, so no text is replaced.
	 */
	public class InputSomeoneObsever extends InputObsever
	{

		@Override
		public void inputSomeoneEvent(int event,String... params)
		{
			switch(event)
			{
				case InputSomeoneWindow.IAMGE_BUTTON_CLICK_EVENT:
					int start = editWeibo.getSelectionStart();
					if (params != null && params.length == 2) {
						insertFriendIntoContent(start, start, params[0], params[1]);
					}
					break;
				case InputSomeoneWindow.LIST_VIEW_CLICK_EVENT:
					start = editWeibo.getSelectionStart();
					if (params != null && params.length == 2) {
						insertFriendIntoContent(start, start, params[0], params[1]);
					}
					break;
			}
		}
	}
	
	/**
	 * GPS数据观察者类
	 */
	private class GPSObsever extends LocationObsever
	{

		@Override
		public void notifyChange(int type, String des) {
			
			switch (type) {
				case LocationUtil.GPSTIMEOUT: // GPS超时
					if (Setting.getInstance().isDebug()) {
						Log.i(TAG, "GPSTIMEOUT");
					}
					setLocationDes(1, null);
					break;
				case LocationUtil.STATUS_CHANGED: // GPS状态变化
					if (Setting.getInstance().isDebug()) {
						Log.i(TAG, "STATUS_CHANGED");
					}
					mLocationUtil.refreshLocation();
					break;
				case LocationUtil.SELECT_LOCATION: // 进入选择小区页面
					if (Setting.getInstance().isDebug()) {
						Log.i(TAG, "SELECT_LOCATION");
					}
					break;
				case LocationUtil.DEFAULT_LOCATION_COMPLETED: // 默认小区获取成功
					if (Setting.getInstance().isDebug()) {
						Log.i(TAG, "DEFAULT_LOCATION_COMPLETED");
					}
					setLocationDes(2, des);
					break;
				case LocationUtil.GET_LOCATIONBUILDINGLIST_FAILED: // 小区列表获取失败
					if (Setting.getInstance().isDebug()) {
						Log.i(TAG, "GET_LOCATIONBUILDINGLIST_FAILED");
					}
					setLocationDes(1, null);
					break;
				case LocationUtil.CANCELGPS_COMPLETED: // 取消GPS完成
					if (Setting.getInstance().isDebug()) {
						Log.i(TAG, "CANCELGPS_COMPLETED");
					}
					// State 0 shows the searching text and spinner again.
					setLocationDes(0, null);
					break;
				case LocationUtil.SELECT_LOCATION_COMPLETED: // 选择小区成功
					if (Setting.getInstance().isDebug()) {
						Log.i(TAG, "SELECT_LOCATION_COMPLETED");
					}
					setLocationDes(2, des);
					break;
				case LocationUtil.REFRESHGPS_COMPLETED: // 刷新GPS结束
					if (Setting.getInstance().isDebug()) {
						Log.i(TAG, "REFRESHGPS_COMPLETED");
					}
					break;
				case LocationUtil.REFRESHGPS_SUCCESSFUL:
					if (Setting.getInstance().isDebug()) {
						Log.i(TAG, "REFRESHGPS_SUCCESSFUL");
					}
					break;
				case LocationUtil.REFRESHGPS_NOPROVIDER: // 刷新GPS结束，无效数据
					if (Setting.getInstance().isDebug()) {
						Log.i(TAG, "REFRESHGPS_NOPROVIDER");
					}
					setLocationDes(1, null);
					break;
				case LocationUtil.GETLOCATION_FAILED:
					if (Setting.getInstance().isDebug()) {
						Log.i(TAG, "GETLOCATION_FAILED");
					}
					setLocationDes(1, null);
					break;
				case LocationUtil.SERVICE_DISABLE:
					if (Setting.getInstance().isDebug()) {
						Log.i(TAG, "SERVICE_DISABLE");
					}
					showLocationServiceDisabledDialog();
					break;
			}
			
		}}
	
	/**
	 * With non-blank text it offers to save a draft. With blank text it deletes any old draft,
	 * drops the pictures, hides the keyboard and finishes.
	 */
	private void backOrExit() {
		String strContent = String.valueOf(editWeibo.getText()).trim();
		
		if (strContent.length() != 0) {
			showSaveDraftOptions();
		} else {
			deleteDiaryDraft();

			mWriteWeiboModel.getPicPath().clear();
			hideInputMethod();
			finish();
		}
	}
	
	/**
	 * The keyboard is hidden through the focused view's window token; with nothing focused this
	 * does nothing.
	 */
	private void hideInputMethod() {
		View view = getCurrentFocus();
		if (view != null) {
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * A draft counts only when its text file exists; a draft picture alone is ignored. When found,
	 * the draft picture is added to the shared picture list and both files are deleted, so a draft
	 * loads once.
	 */
	private String loadDraft() {
		
		String strContent = null;
		
		String cacheRoot = getCacheDir().getAbsolutePath();
	    String cacheDir = FileUtil.getCacheDir(cacheRoot, User.getInstance().getUID());
		
		if (FileUtil.existCacheFile(cacheDir, mDraftFileName)) {
			ArrayList<String> picPath = mWriteWeiboModel.getPicPath();
			if (FileUtil.existCacheFile(cacheDir, DRAFT_PIC_1)) {
				picPath.add(cacheDir + "/" + DRAFT_PIC_1);
			}
			strContent = FileUtil.getCacheData(cacheRoot, User.getInstance().getUID(), mDraftFileName);
			deleteDiaryDraft();
		}
		return strContent;
	}
	
	/**
	 * Item 0 saves the trimmed text as a draft; any other item deletes the draft. Both clear the
	 * pictures and finish, while Cancel keeps editing.
	 */
	private void showSaveDraftOptions() {
		
		new AlertDialog.Builder(this)
		.setTitle(R.string.save_weibo_draft_title)
		.setItems(R.array.save_weibo_draft_options, new DialogInterface.OnClickListener(){
		public void onClick(DialogInterface dialog, int which) {
				if (which ==0) {
					String strContent = String.valueOf(editWeibo.getText()).trim();
					SaveWeiboDraft(strContent);
				} else {
					deleteDiaryDraft();
				}
				
				mWriteWeiboModel.getPicPath().clear();
				hideInputMethod();
				finish();
			}
		})
		.setNegativeButton(R.string.cancel, null)
		.show();
	}
	
	/**
	 * Writes the text draft. The picture is copied to DRAFT_PIC_1 only when exactly one picture is
	 * attached.
	 */
	private void SaveWeiboDraft(String contentString) {
		
		String cacheRoot = getCacheDir().getAbsolutePath();
		
		FileUtil.setCacheData(cacheRoot, User.getInstance()
			.getUID(), mDraftFileName, contentString);
		ArrayList<String> picPath = mWriteWeiboModel.getPicPath();
		if (mWriteWeiboModel.getPicPath().size() == 1) {
			
			FileUtil.copyFile(cacheRoot, User.getInstance()
				.getUID(), DRAFT_PIC_1, picPath.get(0));
		}
	}
	
	/**
	 * Removes both the text draft and its picture copy from the per-user cache directory.
	 */
	private void deleteDiaryDraft() {
		String cacheRoot = getCacheDir().getAbsolutePath();
		String cacheDir = FileUtil.getCacheDir(cacheRoot, User.getInstance().getUID());
		FileUtil.deleteCacheFile(cacheDir, mDraftFileName);
		FileUtil.deleteCacheFile(cacheDir, DRAFT_PIC_1);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		Activity parent = getParent();
		if(Setting.getInstance().isDebug()) Log.i(TAG,"now is running WriteRecordActivity onKeyDown");
		if(parent != null){
			if(keyCode == KeyEvent.KEYCODE_BACK){
			    if(Setting.getInstance().isDebug()) Log.i(TAG,"KeyEvent is KEYCODE_BACK,parent is not null,parent name is " + parent.getClass().getName());
			}else if(keyCode == KeyEvent.KEYCODE_MENU){
				if(Setting.getInstance().isDebug()) Log.i(TAG,"KeyEvent is KEYCODE_MENU,parent is not null,parent name is " + parent.getClass().getName());
			}
		}else{
			if(keyCode == KeyEvent.KEYCODE_BACK){
				if(Setting.getInstance().isDebug()) Log.i(TAG,"KeyEvent is KEYCODE_BACK,parent is null");
			}else if(keyCode == KeyEvent.KEYCODE_MENU){
				if(Setting.getInstance().isDebug()) Log.i(TAG,"KeyEvent is KEYCODE_MENU,parent is null");
			}
		}
		
		boolean result = true;
		if(parent != null){
			parent.onKeyDown(keyCode, event); // the parent takes over all onKeyDown events
		}else{
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	/**
	 * Decodes the chosen image file in the background with a sample size picked from the file's
	 * byte size. onPostExecute then saves it and attaches it on the UI thread.
	 */
	private class LoadPhotoTask extends AsyncTask<String, Void, Boolean> {

		private Bitmap mLoadedBitmap = null;
		@Override
		protected Boolean doInBackground(String... params) {
			Boolean result = false;
			
			if(params.length < 1)
			{
				if (Setting.getInstance().isDebug()) {
					Log.d(TAG, "doInBackground");
				}
				
				result = false;
			} else {
				try {
					String fileName = params[0];
					
					if (Setting.getInstance().isDebug()) {
						Log.d(TAG, "doInBackground" + fileName);
					}
					
					if (fileName.length() > 0) {
						File file = new File(fileName);
						BitmapFactory.Options opt = new BitmapFactory.Options();
						long fileSize = file.length();
						// STD_SIZE is 307,200 bytes. Up to that, nothing is subsampled; up to four
						// times that, the factor is 2. Beyond that, the factor is floor(log2(size
						// / STD_SIZE)) + 1: for a 3,000,000-byte file, times = 9, log2 9 ≈ 3.17,
						// giving 4.
						final int STD_SIZE = 320 * 960;
						if (fileSize <= STD_SIZE) {
							opt.inSampleSize = 1;
						} else if (fileSize <= 4 * STD_SIZE) {
							opt.inSampleSize = 2;
						} else {
							long times = fileSize / STD_SIZE;
							opt.inSampleSize = (int) (Math.log(times)
									/ Math.log(2)) + 1;
						}
						
						mLoadedBitmap = BitmapFactory.decodeFile(fileName, opt);
					}
					
					// True is returned even when the file name is empty and nothing was decoded.
					// onPostExecute checks the bitmap, not this flag.
					result = true;
				} catch (Exception e) {
					Log.e(TAG, "LoadPhotoTask doInBackground", e);
					result = false;
				}
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
            try {
                // Saves a scaled JPEG copy, records it as the current temp picture, adds it to the
                // shared list and updates the count label. The id counter then moves on, so the
                // next save gets a new file name.
                if (mLoadedBitmap != null) {
                    
                    int id = mInsertedPictureIdBase;
                    String filePath = SaveBitmapToFile(mLoadedBitmap, String.valueOf(id));
                    msTempFilePath = filePath;
                    
                    mInsertedPictureMap.put(String.valueOf(id), filePath);
                    mWriteWeiboModel.addPic(filePath);
                    
                    if (1 <= mWriteWeiboModel.getPicPath().size()) {
                        pictureButton = (TextView)findViewById(R.id.write_weibo_picture_des);
            			pictureButton.setText("("+mWriteWeiboModel.getPicPath().size()+")");
                    }
                    
                    mInsertedPictureIdBase++;
                    
                    mLoadedBitmap = null;
                }
                
                // The progress dialog is closed whether or not a bitmap was loaded.
                if (mProgressDialog != null) {
                    
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
            }
            catch (Exception e) {
                Log.e(TAG, "onPostExecute", e);
            }
		}
	}
	
	private void LoadInsertedPicture(String filePathName) {
        // Reports a missing file with a toast. Otherwise it starts the decode and shows a
        // cancellable progress dialog; cancelling it cancels the task, so the picture is not
        // attached.
        File picFile = new File(filePathName);
        
        if (!picFile.exists()) {
            Toast.makeText(this, R.string.file_not_found_error_msg, Toast.LENGTH_LONG).show();
        }
        else {
        	
        	
        	mLoadPhotoTask = new LoadPhotoTask();
    		mLoadPhotoTask.execute(filePathName);
    		
    		mProgressDialog = ProgressDialog.show(WriteRecordActivity.this, "", getResources().getText(R.string.loading_photo), true, true, 
    				new OnCancelListener() {
    					@Override
    					public void onCancel(DialogInterface dialog) {
    						mProgressDialog = null;
    						mLoadPhotoTask.cancel(true);
    					}
    				});
		}
		
	}
    
    @Override
    protected void dealPhotoResult(String filePath, String mUploadPhotoFrom) {
    	try {
                LoadInsertedPicture(filePath);
		} catch (Exception e) {
			Log.e(TAG, "onActivityResult", e);
		}
    	
    }
	
    
    /**
     * Lists the picture sources and passes the chosen index to handleInsertPictureOptions.
     */
    private void showInsertPictureOptions() {
        
        new AlertDialog.Builder(this)
        .setTitle(R.string.insert_picture)
        .setItems(R.array.insert_photo_options, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
                handleInsertPictureOptions(which);
            }
        })
        .setNegativeButton(R.string.cancel, null)
        .show();
    }
	
	public boolean dispatchKeyEvent(KeyEvent event) 
	{   
		
		// While the face grid is shown, keys go through default dispatch so the grid can be
		// navigated.
		if (gridViewIsShow) {
    		return super.dispatchKeyEvent(event);
    	}
		
	    // Every D-pad key-down is consumed below, whether or not focus moved. Default focus search
	    // and in-text cursor movement never see those keys; key-ups and other keys go to the
	    // default dispatch.
	    boolean handled = false;
	    int keycode = event.getKeyCode();  
	    if (event.getAction() == KeyEvent.ACTION_DOWN)
	    {		
	    	switch(keycode)
	    	{
		    	case KeyEvent.KEYCODE_DPAD_LEFT:
		    		if(mButtonToSomeone.isFocused())
		    			mButtonAddFace.requestFocus();
		    		else if(mButtonAddPicture.isFocused())
		    			mButtonToSomeone.requestFocus();
		    		else if(mButtonAddGps.isFocused())
		    			mButtonAddPicture.requestFocus();
		    		else if(mButtonClearContent.isFocused())
		    			mButtonAddFace.requestFocus();

		    		
		    		handled = true;
		    		break;
		    	case KeyEvent.KEYCODE_DPAD_RIGHT:
		    		if (btnLeft.isFocused()) {
		    			btnRight.requestFocus();
		    		} else if(mButtonAddFace.isFocused())
		    			mButtonClearContent.requestFocus();
		    		else if(mButtonToSomeone.isFocused())
		    			mButtonAddPicture.requestFocus();
		    		else if(mButtonAddPicture.isFocused())
		    			mButtonAddGps.requestFocus();
		    		else if(mButtonAddGps.isFocused())
		    			mButtonClearContent.requestFocus();
		    		
		    		handled = true;
		    		break;
		    	case KeyEvent.KEYCODE_DPAD_DOWN:
		    		if(btnLeft.isFocused() || btnRight.isFocused())
		    			editWeibo.requestFocus();
		    		else if(editWeibo.isFocused())
		    		    mButtonAddFace.requestFocus();
		    		
		    		handled = true;
		    		break;
		    	case KeyEvent.KEYCODE_DPAD_UP:
		    		if (editWeibo.isFocused()) {
		    			btnRight.requestFocus();
		    		}
		    		else if(mButtonAddFace.isFocused()
		    				||mButtonToSomeone.isFocused() 
		    				|| mButtonAddPicture.isFocused()
		    				|| mButtonAddGps.isFocused()
		    				|| mButtonClearContent.isFocused())
		    			editWeibo.requestFocus();
		    		
		    		handled = true;
		    		break;
	    	}
	    } 
	    
	    return handled ? true : super.dispatchKeyEvent(event);
	}
	
	
	 /**
	  * Caches one place row's icon, name and address views in the row's tag.
	  */
	 static class ViewHolder {
			ImageView mImageViewLocation;
			TextView mTextViewName;
		    TextView mTextViewLocation;
	}
	 
	 /**
	  * Popup listing the received places from mLocationBuildingList. Tapping a row copies its name
	  * into the address text and closes the popup; isLocationDes is not changed.
	  */
	 private class WriteWeiboLocationWindow extends PopupWindow
		{
			private Context mContext;
			private TextView mTextViewTitle;
			private ImageButton mButtonRight;
			private LocationArrayAdapter mAdapter;
			private ListView mListView;
			
			private AdapterView.OnItemClickListener mListViewClickListener = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent,
					View view, int position, long id) {
					ViewHolder holder = (ViewHolder)view.getTag();
					mTextViewGpsAddr.setText(holder.mTextViewName.getText());
					dismiss();
				}
			};
			
			private class LocationArrayAdapter extends ArrayAdapter<Object> {
				@Override
				public int getCount() {
					// The count comes from the JSON array, not from ArrayAdapter's own item list,
					// which stays empty.
					return mLocationBuildingList != null ? mLocationBuildingList.length() : 0;
				}

				public LocationArrayAdapter(Context context, int textViewResourceId) {
					super(context, textViewResourceId);
				}
				
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					ViewHolder holder = null;
					if (convertView == null) {
						LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						convertView  = inflater.inflate(R.layout.write_weibo_location_item, null);
						
						holder = new ViewHolder();
						holder.mImageViewLocation = (ImageView) convertView.findViewById(R.id.location_image);
						holder.mTextViewName = (TextView)convertView.findViewById(R.id.location_name);
						holder.mTextViewLocation = (TextView)convertView.findViewById(R.id.location_text);
						convertView.setTag(holder);
					} else {
						holder = (ViewHolder)convertView.getTag();
					}
					
					// The first row gets a different marker icon from the rest.
					if (position == 0) {
						holder.mImageViewLocation.setImageResource(R.drawable.votemark);
					} else {
						holder.mImageViewLocation.setImageResource(R.drawable.news_sign_location);
					}
					
					String name = null, address = null;
					// A missing "name" or "address" key leaves that value null, and its text view
					// shows empty.
					try {
						JSONObject item = mLocationBuildingList.getJSONObject(position);
						name = item.getString("name");
						address = item.getString("address");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					holder.mTextViewName.setText(name);
					holder.mTextViewLocation.setText(address);

					return convertView;
				}
			}
			
			public WriteWeiboLocationWindow(View contentView, int width, int height,
					boolean focusable, Context context) {
				super(contentView, width, height, focusable);
				mContext = context;
				
				mTextViewTitle = (TextView)contentView.findViewById(R.id.kaixin_title_bar_center_text);
				mTextViewTitle.setText(R.string.write_weibo_my_location);
				
				mButtonRight = (ImageButton)contentView.findViewById(R.id.kaixin_title_bar_right_button);
				mButtonRight.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						dismiss();
					}
					
				});
				
				mAdapter = new LocationArrayAdapter(mContext, R.layout.write_weibo_location_activity);
				mListView = (ListView) contentView.findViewById(R.id.location_info_list);
				mListView.setAdapter(mAdapter);
				mListView.setOnItemClickListener(mListViewClickListener);
			}
		}
	
}
