/*
 * Shows a two-tab photo grid: tab 0 lists friends' photos and tab 1 lists the user's own albums. A
 * background task asks an engine for the selected tab's data and reports only success; on the UI
 * thread the list is then read from a model and bound to the grid. tabIndex and the two list
 * fields are shared by refreshItem, the task and the item click handler, and refreshItem cancels
 * an unfinished task before starting a new one. Tapping a cell opens AlbumViewActivity through
 * MainActivity. The upload button offers camera, gallery or the upload task list, and the camera
 * and gallery results come back through onActivityResult, which turns them into a file path for
 * UploadPhotoActivity.
 */
package com.alvoria.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alvoria.engine.AlbumListEngine;
import com.alvoria.engine.FriendsPhotoListEngine;
import com.alvoria.engine.SecurityErrorException;
import com.alvoria.item.AlbumInfo;
import com.alvoria.item.FriendsPhotoInfo;
import com.alvoria.model.AlbumListModel;
import com.alvoria.model.FriendsPhotoListModel;
import com.alvoria.model.NewsModel;
import com.alvoria.model.Setting;
import com.alvoria.model.User;
import com.alvoria.util.FileUtil;
import com.alvoria.util.StringUtil;
import com.alvoria.view.KXBottomTabButton;
import com.alvoria.view.KXBottomTabHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 显示所有照片列表
 */
public class PhotoActivity extends KXDownloadPicActivity 
							implements KXBottomTabHost.OnTabChangeListener {
	private static final String TAG = "PhotoActivity";

	private TextView textTitle;//标题
	
	private Button btnRight;
	private ProgressBar rightProBar;
	
	private List<FriendsPhotoInfo> mFriendslist = new ArrayList<FriendsPhotoInfo>();//好友照片列表
	private List<AlbumInfo> mAlbumlist = new ArrayList<AlbumInfo>();//我的照片列表
	/**
	 * Selected tab: 0 for friends' photos, anything else for albums, matching the order in which
	 * initTabHost adds the two tab buttons.
	 */
	private int tabIndex = 0;
	private PhotoListAdapter mAdapter;
	
	private TextView tvEmpty = null;
	private ProgressBar proBar = null;
	private LinearLayout waitLayout = null;
	
	/**
	 * Request codes that startActivityForResult sends out and onActivityResult matches to decide
	 * how to resolve the returned image.
	 */
	protected static final int UPLOAD_PHOTO_CAMERA = 101;
	protected static final int UPLOAD_PHOTO_GALLERY = 102;
	protected static final String TEMP_CAMERA_PICTURE_FILENAME = "kx_upload_tmp.jpg";
	protected static final String KAIXIN001_UPLOAD_DIR = "/kaixin001";
	
	/**
	 * Path and source ("camera" or "gallery") of the last picked photo, set in onActivityResult
	 * just before dealPhotoResult is called.
	 */
	private String mFilePath = "";
	private String mUploadPhotoFrom = "";
	
	private GridView mGridView;
	
	private static PhotoActivity instance;
	
	/**
	 * Returns the cached static instance, creating one with new under the class lock on the first
	 * call; the field is assigned only here.
	 */
	public static synchronized PhotoActivity getInstance() {
		if (instance == null) {
			instance = new PhotoActivity();
		}
		return instance;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	
    	super.onCreate(savedInstanceState);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout must be set before any findViewById below, or every lookup returns null.
        setContentView(R.layout.photo_activity);
        
        // GetAlbumlistTask reads the user's UID, so user data is loaded before the first refresh
        // starts.
        User.getInstance().loadDataIfEmpty(getApplicationContext());
        
        // initTabHost also sets textTitle, which AutoFocused falls back to, so it has to run
        // before AutoFocused.
        initTabHost();//初始化Tab
        
        btnRight = (Button) findViewById(R.id.news_refresh_message);
    	// Hidden until the first load finishes; onPostExecute makes it visible as a manual refresh
    	// button.
    	btnRight.setVisibility(View.GONE);
    	btnRight.setOnClickListener(btnRightOnClickListener);
    	rightProBar = (ProgressBar) findViewById(R.id.photo_refresh_progressbar);
    	
    	tvEmpty = (TextView) findViewById(R.id.photo_txtempty);
		proBar = (ProgressBar) findViewById(R.id.photo_loading_bar);
		waitLayout = (LinearLayout) findViewById(R.id.photo_waitlayout);
		//初始化事件变量
		mGridView = (GridView) findViewById(R.id.input_face_gridview);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				PhotoActivity.this.onListItemClick(view, position, id);
			}
        });
		
		// The grid is still empty at this point, so focus goes to the title text.
		AutoFocused();
		
        // Loads tab 0 directly, because initTabHost selects tab 0 before attaching the change
        // listener.
        refreshItem(0);
    }
    
    @Override
    public void AutoFocused()
    {
    	// Focus goes to the grid only when it has rows; otherwise it goes to the title, which
    	// initTabHost made focusable.
    	if(mGridView != null && mGridView.getCount() > 0)
		{
    		mGridView.requestFocus();
		}
		else
		{
			textTitle.requestFocus();
		}
    }
    
    private void showUploadPhotoOptions() {
		new AlertDialog.Builder(this)
		.setTitle(R.string.upload_photo_to_kaixin)
		.setItems(R.array.upload_photo_options, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				handleUploadPhotoOptions(which);
			}
		})
		.setNegativeButton(R.string.cancel, null)
		.show();
	}
	
	private void handleUploadPhotoOptions(int which) {
		// which is the index in upload_photo_options: 0 takes a photo, 1 picks from the gallery,
		// and any other index opens the upload task list.
		if (which == 0) {
			if(Setting.getInstance().isDebug())
				Log.i(TAG, "take photo uploading");
			
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			
			String dir = Environment.getExternalStorageDirectory() + KAIXIN001_UPLOAD_DIR;
			File file = new File(dir, TEMP_CAMERA_PICTURE_FILENAME);
			// The camera is launched only if the empty target file could be made; on failure the
			// method just logs and returns.
			if (!FileUtil.makeEmptyFile(file)) {
				Log.i(TAG, "FileUtil.makeEmptyFile(file) is failed, and return!!!");
			}
			else {
				// EXTRA_OUTPUT tells the camera app to write into this file, and onActivityResult
				// falls back to the same path when the result has no "data" extra.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
				startActivityForResult(intent, UPLOAD_PHOTO_CAMERA);				
			}
		}
		else if (which == 1) {
			if(Setting.getInstance().isDebug())
				Log.i(TAG, "upload from gallery");
			
			Intent intentGallery = new Intent();
			intentGallery.setType("image/*");
			intentGallery.setAction(Intent.ACTION_GET_CONTENT);
			// A chooser lets the user pick any app that returns image content; its result arrives
			// with UPLOAD_PHOTO_GALLERY.
			startActivityForResult(Intent.createChooser(intentGallery, getResources().getText(R.string.app_name_titlebar)),
					UPLOAD_PHOTO_GALLERY);
		}
		else
		{
			Intent uploadIntent = new Intent(this, UploadTaskListActivity.class);
			// CLEAR_TOP plus MainActivity.addActivity shows the task list on the right side
			// instead of starting it as a separate activity.
			uploadIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			MainActivity.getInstance().addActivity(uploadIntent,UploadTaskListActivity.class,"UploadTaskListActivity", MainActivity.ActivityLocation.Right);
		}
	}
	
	private void initTabHost() 
	{	
		findViewById(R.id.photo_activity_tab_layout).setVisibility(View.VISIBLE);
		
		textTitle = (TextView)findViewById(R.id.photo_title_txt);
		textTitle.setFocusable(true);
		
		KXBottomTabHost tabHost = (KXBottomTabHost) findViewById(R.id.photo_tabhost);
		KXBottomTabButton btnTab = new KXBottomTabButton(this);
		btnTab.setText(R.string.photo_tab_friends);
		tabHost.addTab(btnTab);
		btnTab = new KXBottomTabButton(this);
		btnTab.setText(R.string.photo_tab_albums);
		tabHost.addTab(btnTab);
		tabHost.setCurrentTab(0);
		// The listener is set after tab 0 is selected; onCreate loads tab 0 itself.
		tabHost.setOnTabChangeListener(this);
		findViewById(R.id.photo_upload_button).setOnClickListener(uploadPhotoOnClickListener);
	}
	
	private void refreshItem(int index)
	{
		// The refresh button is swapped for a spinner while loading, and onPostExecute reverses
		// this.
		btnRight.setVisibility(View.INVISIBLE);
		rightProBar.setVisibility(View.VISIBLE);
		
		tvEmpty.setVisibility(View.VISIBLE);
		tvEmpty.setText(R.string.downloading);
		
		proBar.setVisibility(View.VISIBLE);
		waitLayout.setVisibility(View.VISIBLE);

		// A task that is still running is cancelled so its result cannot overwrite the new tab; a
		// cancelled AsyncTask does not get onPostExecute.
		if (mGetAlbumlistTask != null && mGetAlbumlistTask.getStatus() != GetAlbumlistTask.Status.FINISHED) {
			if (AlbumListEngine.getInstance() != null) {
				AlbumListEngine.getInstance().cancel();
	        }
			
			mGetAlbumlistTask.cancel(true);
		}
		
		// Set before the task starts, because onPostExecute reads this field, not the task
		// parameter, to choose which list to bind.
		tabIndex = index;
		// Both emptied so a tap on an old row, which the grid shows until the new list arrives,
		// returns early instead of indexing the other tab's list.
		mAlbumlist = new ArrayList<AlbumInfo>();
		mFriendslist = new ArrayList<FriendsPhotoInfo>();
		
		mGetAlbumlistTask = new GetAlbumlistTask();
		// The index is boxed and passed as params[0] to doInBackground.
		mGetAlbumlistTask.execute(Integer.valueOf(index));
	}
	

	public void beforeTabChanged(int index) 
	{
		
	}

	public void onTabChanged(int index) 
	{
		// Each tab switch reloads from the engine; nothing is cached per tab.
		refreshItem(index);
	}
	
	private View.OnClickListener uploadPhotoOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			showUploadPhotoOptions();
		}
	};

	private View.OnClickListener btnRightOnClickListener = new View.OnClickListener()
	{
		public void onClick(View view)
		{
			// Reloads whichever tab is currently shown.
			refreshItem(tabIndex);
		}
	};
	
	private void onListItemClick(View view, int position, long id)
	{
		FriendsPhotoInfo itemInfo = null;
		AlbumInfo albumPhotoinfo = null;
		
		if (tabIndex == 0) {
			// The lists are emptied by refreshItem and filled by onPostExecute, so taps during a
			// reload end here.
			if (mFriendslist == null || mFriendslist.size() == 0) {
				return;
			}
			itemInfo = mFriendslist.get(position);
		} else {
			if (mAlbumlist == null || mAlbumlist.size() == 0) {
				return;
			}
			albumPhotoinfo = mAlbumlist.get(position);
		}
		
		Bundle bundle = new Bundle();
		
		// FRIEND_MODE is sent for both tabs; on the album tab the owner fields are filled with the
		// current user's UID and real name.
		bundle.putInt(AlbumViewActivity.MODE_KEY, AlbumViewActivity.FRIEND_MODE);
		if (tabIndex == 0)
		{
			bundle.putString("albumId", itemInfo.getAlbumid());
			bundle.putString("title", itemInfo.getImgname());
			bundle.putString("albumCTime", itemInfo.getTime());
			bundle.putString("fuid", itemInfo.getOwnerid());
			bundle.putString("fname", itemInfo.getOwnername());
		}
		else
		{
			bundle.putString("albumId", albumPhotoinfo.getAlbumid());
			bundle.putString("title", albumPhotoinfo.getTitle());
			bundle.putString("albumCTime", albumPhotoinfo.getCtime());
			bundle.putString("fuid", User.getInstance().getUID());
			bundle.putString("fname", NewsModel.getInstance().getRealname());
		}
		
		// These three keys are always sent as empty strings.
		bundle.putString("albumNum", "");
		bundle.putString("albumDescrible", "");
		bundle.putString("pwd", "");

		Intent intent = new Intent(this,
				com.alvoria.activity.AlbumViewActivity.class);
		intent.putExtras(bundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Like the upload task list, the album view is added through MainActivity on the right
		// with CLEAR_TOP.
		MainActivity.getInstance().addActivity(intent,com.alvoria.activity.AlbumViewActivity.class,"AlbumViewActivity", MainActivity.ActivityLocation.Right);
	
	}
	/**
	 * Loads one tab's data off the UI thread: params[0] picks the engine, and the boolean result
	 * says only whether the call worked, since the list is read from a model later.
	 */
	private class GetAlbumlistTask extends AsyncTask<Integer, Void, Boolean> {
		
		@Override
		protected Boolean doInBackground(Integer... params) {
	        Boolean success;
	        
	        try {
	        	String fuid = User.getInstance().getUID();
	        	
				// Index 0 calls the friends-photo engine and any other value calls the album
				// engine, both for the current user's UID.
				if (params[0].intValue() == 0) {
					success = Boolean.valueOf(FriendsPhotoListEngine.getInstance().getFriendsPhotoList(getApplicationContext(), fuid));
				} else {
					success = Boolean.valueOf(AlbumListEngine.getInstance().getAlbumPhotoList(getApplicationContext(), fuid));
				}
				
			} catch (SecurityErrorException e) {
				// A SecurityErrorException is treated as a failed load; success is assigned on
				// every path, so the returned value is never null.
				success = false;
			}
			
			return success;
	    }

	    @Override
	    protected void onPostExecute(Boolean result) 
	    {
	    	// Runs on the UI thread, so the views can be touched; the spinner is swapped back for
	    	// the refresh button whatever the outcome.
	    	rightProBar.setVisibility(View.GONE);
	    	btnRight.setVisibility(View.VISIBLE);
	    	
	    	try {
	    		
	    	
		    	if (result == true) {
		    		boolean hasPhoto = false;
		    		if (tabIndex == 0) {
		    			// The list comes from the model, not from the task result, and a new
		    			// adapter is built on each load.
		    			mFriendslist = FriendsPhotoListModel.getInstance().getFriendsPhotoList();
		    			mAdapter = new PhotoListAdapter(PhotoActivity.this,R.layout.photo_item, mFriendslist);
		    			mGridView.setAdapter(mAdapter);
		    			if (mFriendslist != null && mFriendslist.size() > 0) {
		    				hasPhoto = true;
		    			}
		    		} else {
		    			mAlbumlist = AlbumListModel.getMyAlbumList().getAlbumslist();
		    			mAdapter = new PhotoListAdapter(PhotoActivity.this,R.layout.photo_item, mAlbumlist);
		    			mGridView.setAdapter(mAdapter);
		    			if (mAlbumlist != null && mAlbumlist.size() > 0) {
		    				hasPhoto = true;
		    			}
		    		}
		    		
		    		// With rows, the whole waiting overlay is hidden and focus moves to the grid.
		    		if (hasPhoto) {
		    			AutoFocused();
		    			tvEmpty.setVisibility(View.GONE);
		    			proBar.setVisibility(View.GONE);
		    			waitLayout.setVisibility(View.GONE);
		    		}
		    		else
		    		{
		    			// With no rows, the wait layout stays visible but its text changes to the
		    			// empty message.
		    			tvEmpty.setText(R.string.photo_list_empty);
		    			proBar.setVisibility(View.GONE);
		    		}
		    	} else {
		    		proBar.setVisibility(View.GONE);
	    			tvEmpty.setVisibility(View.GONE);
		    		Toast.makeText(PhotoActivity.this, R.string.photoview_getlist_failed, Toast.LENGTH_SHORT).show();
		    		
		    		// Dropping the task reference lets the next refreshItem skip the cancel check.
		    		mGetAlbumlistTask = null;
		    	}
		    	
		    	
	    	}catch(Exception e)
	    	{
	    		// Any exception while binding is only logged, so the screen stays in whatever
	    		// state it had reached.
	    		Log.e(TAG, "onPostExecute", e);
	    	}
	    }

	}
	
	private GetAlbumlistTask mGetAlbumlistTask;
	
	/**
	 * A raw ArrayAdapter whose rows can be FriendsPhotoInfo or AlbumInfo; getView picks the
	 * binding by the entry's runtime type.
	 */
	private class PhotoListAdapter extends ArrayAdapter 
	{
		private List<Object> items;

        public PhotoListAdapter(Context context, int textViewResourceId, List items) {
                super(context, textViewResourceId, items);
                // The list is kept to read entries by position in getView.
                this.items = items;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder holder = null;
            
            if(Setting.getInstance().isDebug())
	        	Log.d(TAG, "getView with [position]=" + position);
            
            // A new row is inflated and its child views are stored in a ViewHolder tag only when
            // there is no recycled view; recycled rows reuse the holder.
            if (v == null) {
            	LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.photo_item, null);
                holder = new ViewHolder();
                holder.photoImgView = (ImageView) v.findViewById(R.id.photo_img);// 封面
                holder.photoTitleView = (TextView) v.findViewById(R.id.photo_title);// 相册标题
                holder.ownerNameView = (TextView) v.findViewById(R.id.owner_name);// 好友姓名
                holder.updateTimeView = (TextView) v.findViewById(R.id.update_time);// 更新时间
                
                v.setTag(holder);
                
            }
            else {
            	 holder = (ViewHolder) v.getTag();
            }
            
            Object entry = items.get(position);
            // Friend rows fill the image, title, owner name and time; the title and owner name go
            // through StringUtil.substring with bounds 0 and 16 and suffix "...".
            if (entry instanceof FriendsPhotoInfo) {
                FriendsPhotoInfo item = (FriendsPhotoInfo)entry;
                
                String imgUrl = item.getImg();
                
                // displayPicture is given photo_default as the placeholder drawable for this
                // image.
                displayPicture(holder.photoImgView, imgUrl, R.drawable.photo_default);
                
                String imgName = StringUtil.substring(item.getImgname(), 0, 16, "...");
                holder.photoTitleView.setText(imgName);
                
                String ownerName = StringUtil.substring(item.getOwnername(), 0, 16, "...");
                holder.ownerNameView.setText(ownerName);
                
                holder.updateTimeView.setText(item.getTime());
                
            } else if (entry instanceof AlbumInfo) {
            	// Album rows use the cover image, blue-tinted title and modified time, and do not
            	// set the owner name view.
            	AlbumInfo item = (AlbumInfo)entry;
                
                String imgUrl = item.getCoverpic130();
                if(Setting.getInstance().isDebug()) Log.d(TAG, "item = " + item);
                
                displayPicture(holder.photoImgView, imgUrl, R.drawable.photo_default);
                
                String photoTitle = StringUtil.substring(item.getTitle(), 0, 16, "...");
                holder.photoTitleView.setTextColor(getResources().getColor(R.drawable.blue_link));
                holder.photoTitleView.setText(photoTitle);
                
                holder.updateTimeView.setText(item.getMtime());
            }
            
            return v;
        }
	}
	
    /**
     * Static so it holds no reference to the activity; it caches one row's child views to skip
     * repeated findViewById calls.
     */
    static class ViewHolder {
    	ImageView photoImgView;
    	TextView photoTitleView; //相册名称
    	TextView ownerNameView;  //好友姓名
    	TextView updateTimeView; //更新时间
    }
    
    /**
     * Request code checked in onActivityResult, where a non-OK result for it finishes this
     * activity.
     */
    public static final int SHARE_TEXT = 103;
    
    /**
     * 处理照片选择返回结果
     */
    protected void dealPhotoResult(String filePath, String from) {
    	// A missing file only shows a toast; an existing one is passed to UploadPhotoActivity as
    	// the extras "filePathName" and "fileFrom".
    	try
    	{
			File file = new File(filePath);
			if (!file.exists()) {/*如果文件不存在*/
				Toast.makeText(this, R.string.file_not_found_error_msg, Toast.LENGTH_LONG).show();
			} else {
				Intent intent = new Intent(PhotoActivity.this, UploadPhotoActivity.class);
				intent.putExtra("filePathName", filePath);
				intent.putExtra("fileFrom", from);
				startActivity(intent);
			}
		}
    	catch(Exception e)
    	{
    		Log.e(TAG, "onActivityResult", e);
    	}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 如果正确返回了图片的路径和来源
		if(resultCode == Activity.RESULT_OK) {	
		
			// A camera result carrying a "data" extra is treated as coming through the MediaStore,
			// and the path is read from the last row of the external image table in _ID order, the
			// image added last. Otherwise the temporary file in the upload directory is used.
			if (requestCode == UPLOAD_PHOTO_CAMERA) {							
				boolean getImageFromMediaStore = false; //判断是否从MediaStore中获取了照片
				if (data != null) {
					Bundle bundle = data.getExtras();
					if (bundle != null) {
						if (bundle.get("data") != null) {
							getImageFromMediaStore = true;
						}
					}
				}			
				
				if (getImageFromMediaStore) {
					// 从相机返回的数据
					Cursor cursor = null;
					try {
						String[] proj = { MediaStore.Images.Media.DATA };
						
						// From API 11 a CursorLoader is used, but loadInBackground is called
						// directly, so the query runs synchronously here.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {						

			        		CursorLoader cursorLoader = new CursorLoader(this, 
			        				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
			        				null, null, null, MediaStore.Images.Media._ID);
			        		cursor = cursorLoader.loadInBackground();
			        		
			        	}
						else {
							// 当Android API低于11时可用：
			        		cursor = this.managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
		                        null, 
		                        null, 
		                        null, 
		                        MediaStore.Images.Media._ID);
			        	}
						
						// An empty image table gives no row, and the result is then ignored
						// without a message.
						if (cursor.moveToLast()) {
							// The query asked for all columns, so proj only supplies the column
							// name to look up.
							int column_index = cursor.getColumnIndexOrThrow(proj[0]);
							mFilePath = cursor.getString(column_index);
							mUploadPhotoFrom = "camera";
							dealPhotoResult(mFilePath, mUploadPhotoFrom);
						}
					} catch(Exception e) {
		    			Log.e(TAG, "onActivityResult", e);
					} finally {
						// The cursor is closed in finally whether or not a path was found.
						if(cursor != null) {
							cursor.close();
							cursor = null;
						}
					}
				}
				else {
					// 相机返回值中无data字段时，使用临时文件
					File file = new File(Environment.getExternalStorageDirectory() + KAIXIN001_UPLOAD_DIR, TEMP_CAMERA_PICTURE_FILENAME);
					mFilePath = file.getAbsolutePath();
					mUploadPhotoFrom = "camera";
					dealPhotoResult(mFilePath, mUploadPhotoFrom);
				}
			}
			else if (requestCode == UPLOAD_PHOTO_GALLERY) {
				// 从相册返回的数据
				
				Cursor cursor = null;
				
				try {
					// A null data intent throws here, and the catch below clears mFilePath.
					Uri currImageURI = data.getData();
					String uriString ="";
					if (currImageURI != null) {
						 uriString = currImageURI.toString();
					}
					
					// A content: URI is resolved through the DATA column of its first row; other
					// URIs give their path directly.
					if(uriString.startsWith("content:")){
					
						String[] proj = { MediaStore.Images.Media.DATA };
			            
			        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			        		CursorLoader cursorLoader = new CursorLoader(this, 
			        				currImageURI, 
			        				null, 
			        				null, 
			        				null, 
			        				null);
			        		cursor = cursorLoader.loadInBackground();
			        		
			        	}
			        	else {
			        		// 当Android API低于11时可用：
			        		cursor = this.managedQuery(currImageURI, 
		                        proj, 
		                        null, 
		                        null, 
		                        null);
			        	}
			        	
			            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			            cursor.moveToFirst();					
					
						mFilePath = cursor.getString(column_index);
					}
					else{
						// A null URI leaves uriString empty and lands here, where getPath throws
						// and the catch clears the path.
						mFilePath = currImageURI.getPath();
					}
					
				} catch(Exception e) {
		    		Log.e(TAG, "onActivityResult", e);
		    		// 没取到路径时不沿用上一次选的照片，dealPhotoResult会提示文件不存在
		    		mFilePath = "";
				} finally {
					if(cursor != null) {
						cursor.close();
						cursor = null;
					}
				}
				
				// Runs after the try, so dealPhotoResult is called even when resolving failed and
				// then shows its not-found toast.
				mUploadPhotoFrom = "gallery";
				dealPhotoResult(mFilePath, mUploadPhotoFrom);
			}
			
		}
		else if(requestCode == SHARE_TEXT)
		{
			// Reached only when the result was not OK and the request code is SHARE_TEXT.
			finish();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		 Log.v(TAG, "onPause");
	}
	
	@Override
	public void onStop(){
		super.onStop();
		 Log.v(TAG, "onStop");
	}
	/**
	 *  返回键交给父Activity处理
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Activity parentActivity = this.getParent();
		if(parentActivity != null && keyCode == KeyEvent.KEYCODE_BACK){
			// The parent's own return value is ignored; the key is always reported as handled.
			parentActivity.onKeyDown(keyCode, event);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
