/*
 * Previews a photo that was picked, captured or passed in the intent, re-encodes it as a smaller
 * JPEG, and queues it for upload with a title, an optional album and an optional place name. Each
 * new photo path starts a LoadPhotoTask, which decodes and shrinks the image on a background
 * thread, writes a private JPEG with selected EXIF tags copied across, and then enables the upload
 * button. doUploadPhoto gathers the title, the place name kept up to date by the location helper's
 * observer callbacks, and the album picked through GetAlbumlistTask. It hands a PhotoUploadTask to
 * the upload engine and then offers to add another photo or to view the queue. mFilePathName and
 * mUploadFilePathName are shared with LoadPhotoTask's background thread; every other field is used
 * on the main thread.
 */
package com.alvoria.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvoria.db.UserContentObserver;
import com.alvoria.engine.AlbumListEngine;
import com.alvoria.engine.KXEngine;
import com.alvoria.engine.SecurityErrorException;
import com.alvoria.engine.UploadTaskListEngine;
import com.alvoria.item.AlbumInfo;
import com.alvoria.item.PhotoUploadTask;
import com.alvoria.model.AlbumListModel;
import com.alvoria.model.Setting;
import com.alvoria.model.User;
import com.alvoria.util.DialogUtil;
import com.alvoria.util.FileUtil;
import com.alvoria.util.HttpUtil;
import com.alvoria.util.KXExifInterface;
import com.alvoria.util.LocationObsever;
import com.alvoria.util.LocationUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class UploadPhotoActivity extends Activity {
	/**
	 * Request codes given to startActivityForResult; onActivityResult compares against them to
	 * tell a camera capture from a gallery pick.
	 */
	protected static final int UPLOAD_PHOTO_CAMERA = 101;
	protected static final int UPLOAD_PHOTO_GALLERY = 102;
	
	/**
	 * Source path of the current photo. LoadPhotoTask reads it on its background thread, and an
	 * empty value makes that task fail and show the load error.
	 */
	private String mFilePathName = "";
	/**
	 * Path of the re-encoded JPEG that LoadPhotoTask writes. doUploadPhoto moves it to a
	 * per-upload path, queues it, and then sets this field to null.
	 */
	private String mUploadFilePathName = "";
	private String mFileTitle = "";
	private boolean mIsUploading = false;
	private LoadPhotoTask mLoadPhotoTask = null;
	/**
	 * Only the exact value "camera" makes handleUploadPhotoOptions open the camera again; any
	 * other value opens the gallery picker.
	 */
	private String mUploadPhotoFrom = "camera";
	private GetAlbumlistTask mGetAlbumlistTask = null;
	private ArrayList<AlbumInfo> mAlbumList = null;
	/**
	 * Created once and reads mAlbumList directly, so a new list shows up the next time a dialog is
	 * built from the adapter.
	 */
	private AlbumListAdapter mAlbumListAdapter = new AlbumListAdapter();
	private ProgressDialog m_ProgressDialog = null;
	private TextView mLocationDes = null;
	/**
	 * Full place name, or a status text ("..." or the not-found string), while mLocationDes may
	 * show a shortened form. getSelectedLocation returns this field, not the displayed text.
	 */
	private String mLocationName = "";
	private Button mAddLocationButton = null;
	private View mLocationLayout = null;
	private Button mChooseAlbumButton = null;
	private TextView mAlbumChosen = null;
	Button cancelButton = null;
	Button mUploadButton = null;
	/**
	 * Stays empty until an album is picked from the dialog; every queued upload is sent with
	 * whatever value it holds at that moment.
	 */
	private String mAlbumId = "";
	private Context mContext = null;
	private UserContentObserver mContentObserver = null;
	private AlertDialog mDlgChooseAlbum = null;
	/**
	 * One fixed name is used both for the camera's output file on external storage and for the
	 * private re-encoded file, so each load replaces the previous private copy.
	 */
	private final static String mc_DEFAULTFILENAME = "kx_upload_tmp.jpg";
	private Obsever mObs = null;
	private LocationUtil mLocationUtil = null;
    /**
     * Read once when the activity object is constructed. When it is false, no LocationUtil is
     * created and mLocationUtil stays null, and getSelectedLocation relies on that to return an
     * empty location.
     */
    boolean mNeedLocation = Setting.getInstance().gpsEnabled();

    /**
     * Runs on the main thread and receives the logout notice from the content observer as well as
     * any messages posted to it through MessageHandlerHolder. A logout or security error closes
     * the screen, and progress messages resize the upload bar.
     */
    private Handler mHandler = new Handler()
    {
		@Override
		public void handleMessage(Message msg) 
		{
			switch (msg.what)
			{
				case UserContentObserver.MSG_USER_LOGOUT:
					finish();
					break;
				case UploadTaskListEngine.MSG_UPLOAD_PROGRESS:
					HandleUploadProgress(msg.arg1);
					break;
				case KXEngine.MSG_SECURITY_ERROR:
					finish();
					break;
				default:
					break;
			}
		}
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//remove the title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.photo_upload_activity);	
		mContext = this;
		
		// Watches the user URI without descendants, so that a logout reported through
		// UserContentObserver reaches mHandler.
		Uri uri = Uri.parse("content://com.alvoria.provider/user");
		mContentObserver = new UserContentObserver(mHandler);
		getContentResolver().registerContentObserver(uri, false, mContentObserver);
		
		
		// Optional extras: "filePathName" seeds the preview, and "fileFrom" decides which source a
		// later "add another" choice reopens. A missing key keeps the field's default.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null)
		{
			String tmp = bundle.getString("filePathName");
			if (tmp != null)
				mFilePathName = tmp;
			
			tmp = bundle.getString("fileFrom");
			if (tmp != null)
				mUploadPhotoFrom = tmp;
		}
		
		// The load starts before the buttons are wired, which is fine because onPostExecute is
		// posted to this main thread and therefore runs only after onCreate has returned.
		if (mFilePathName.length() > 0)
		{
			showLoadPreviewProgressBar(true);
			enableUploadButton(false);
			LoadPhotoTask task = new LoadPhotoTask();
			task.execute();
		}

		cancelButton = (Button)findViewById(R.id.photo_upload_button_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				doCancelUploadPhoto();
			}
		});
		
		mUploadButton = (Button) findViewById(R.id.photo_upload_button_upload);
		mUploadButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{	
				doUploadPhoto();
			}
		});
		
		initViewHandles();
		initAlbumListener();
		
		// With location turned off in settings, the whole location row is hidden and no location
		// helper or observer is created.
		if(!mNeedLocation){
			findViewById(R.id.photo_upload_location_layout).setVisibility(View.GONE);
		}
		
		if(mNeedLocation){
			mObs = new Obsever();
			mLocationUtil = new LocationUtil();
			mLocationUtil.initiLocationUtil(UploadPhotoActivity.this,mObs);
		}
		setButtonHandlers();
		
		if(mNeedLocation){
			// Restores the visibility the user last chose, as stored by saveLocationPreference,
			// and then starts a GPS refresh whose results arrive in Obsever.notifyChange.
			if (mLocationUtil.getIncludeLocationPreference())
				mLocationLayout.setVisibility(View.VISIBLE);
			else
				mLocationLayout.setVisibility(View.GONE);
			mLocationUtil.refreshGPS(true);
		}
		// Adds this screen's handler to the shared holder so that code elsewhere can post progress
		// and security messages to it.
		MessageHandlerHolder.getInstance().addHandler(mHandler);
	}
	
	private void initViewHandles() {
        mLocationDes = (TextView) findViewById(R.id.photo_upload_location_des);
        mAddLocationButton = (Button) findViewById(R.id.photo_upload_add_gps);
        mLocationLayout = findViewById(R.id.photo_upload_location_left_layout);
        mChooseAlbumButton = (Button) findViewById(R.id.photo_upload_choose_album);
        mAlbumChosen = (TextView) findViewById(R.id.photo_upload_ablum_name);
	}
	
	private void initAlbumListener() {
        mChooseAlbumButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(mAlbumList != null && mAlbumList.size() > 0){
                    showAlbumBuildingList();
                }
                else{
                    // While this field is non-null, further taps start no second fetch. The task's
                    // end, or cancelling the progress dialog, clears the field so a later tap can
                    // retry.
                    if(mGetAlbumlistTask == null){                
                        // The dialog is cancelable. Its cancel listener stops the fetch and clears
                        // the field only if the task has not finished yet.
                        m_ProgressDialog = ProgressDialog.show(mContext,"",
                                "正在获取专辑信息", true,true,
                                new DialogInterface.OnCancelListener() 
                        {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if(mGetAlbumlistTask != null
                                        && mGetAlbumlistTask.getStatus() != AsyncTask.Status.FINISHED){
                                    mGetAlbumlistTask.cancel(true);
                                    mGetAlbumlistTask = null;
                                }
                            }
                        });
                        mGetAlbumlistTask = new GetAlbumlistTask();
                        mGetAlbumlistTask.execute();
                    }
                }
            }
        });
	}
	
	private void HandleUploadProgress(int iCompletePercent) 
	{
		View vContainer = this.findViewById(R.id.photo_upload_progress_bar_container);
		// The bar is sized in pixels against the container's current width; before layout this
		// width is 0, so the bar stays empty.
		int iMaxLen = vContainer.getWidth();
		
		// Multiplying before dividing keeps integer precision: 45 percent of a 320-pixel container
		// gives 45*320/100 = 144 pixels.
		int iBarLen = iCompletePercent*iMaxLen/100;
		
		View vBar = this.findViewById(R.id.photo_upload_progress_bar);
		
		// New TableLayout params are set on every call, so the bar keeps full height and only its
		// width follows the percentage.
		android.widget.TableLayout.LayoutParams params = new TableLayout.LayoutParams();
		params.height = android.widget.TableLayout.LayoutParams.FILL_PARENT;
		params.width = iBarLen;
		
		vBar.setLayoutParams(params);	
	}
	
	private void doUploadPhoto() 
	{		
	    // Coordinates are read from LocationUtil's static fields only when a place name is being
	    // sent; otherwise latitude and longitude stay empty.
	    String location = getSelectedLocation();
	    String lat = "";
	    String lon = "";
	    if(location.length() > 0){
            lat =  LocationUtil.mLat;
            lon =  LocationUtil.mLon;
        }
		// Uploads only when a source path exists. After a photo has been queued, the upload button
		// stays disabled until the next load succeeds.
		if (!mIsUploading && mFilePathName.length() > 0)
		{
			// A negative result from the network check ends the attempt before anything is queued
			// or renamed.
			if (HttpUtil.checkNetworkAndHint(getApplicationContext()) < 0)
				return;
			
			EditText etInput = (EditText) findViewById(R.id.photo_upload_title);
			mFileTitle = etInput.getText().toString();
            if (TextUtils.isEmpty(mFileTitle)) {
                mFileTitle = getResources().getString(R.string.photo_no_title);
            }

            // hide the input method
            hideInputMethod();
			PhotoUploadTask pTask = new PhotoUploadTask(getApplicationContext());
			// Also replaces the title when it equals the input hint text, so the hint is never
			// sent as a real title.
			if(mFileTitle.length() == 0 || 
			        mFileTitle.equals(getResources().getString(R.string.input_photo_title_notice)))
	        {
	            mFileTitle = getResources().getString(R.string.photo_no_title);
	        }
			// The placeholder "..." and the not-found text are status messages, not places, so
			// they are sent as an empty location, without coordinates.
			if(location.equals(getResources().getString(R.string.cannot_find_location))
		            || location.equals("...")){
	            location = "";
	            lat = "";
	            lon = "";
	        }
			// 获取动态文件路径，并且改名
			if (mUploadFilePathName != null)
			{
				// The queued task receives the path from getDynamicFilePath rather than the fixed
				// name, which each LoadPhotoTask deletes and rewrites.
				String sFile = FileUtil.getDynamicFilePath(mUploadFilePathName);
				FileUtil.renameCachePath(mUploadFilePathName, sFile);
				mUploadFilePathName = sFile;
			}

			pTask.initPhotoUploadTask(mFileTitle,mUploadFilePathName,mAlbumId
					,lat,lon,location);
			
			UploadTaskListEngine.getInstance(getApplicationContext()).addUploadTask(pTask);
			// Cleared after queuing, so the renamed file is never renamed again or queued twice:
			// upload stays disabled until the next LoadPhotoTask sets a fresh path.
			mUploadFilePathName = null;
			enableUploadButton(false);
			showUploadPhotoOptions();
		}
	}
	
	private void showUploadPhotoOptions() {	       
        // The number of uploads still waiting decides which follow-up dialog appears, and it is
        // also shown in the title.
        int nSize = UploadTaskListEngine.getInstance(getApplicationContext()).getWaitingTaskCount();
        
        // Below 20 waiting tasks the user may keep adding photos; for example, with 5 waiting the
        // title begins with "5".
        if(nSize < 20)
        {
            StringBuilder title = new StringBuilder(Integer.toString(nSize));
            title.append(this.getString(R.string.show_kepp_upload_options));
    		// Choosing an item hands its index to handleUploadPhotoOptions, while the back button
    		// closes the screen and leaves the queued upload in place.
    		new AlertDialog.Builder(this)
            .setTitle(title.toString())
               .setItems(R.array.keep_upload_photo_options, new DialogInterface.OnClickListener() {		                       
                   public void onClick(DialogInterface dialog, int which) {
                	   handleUploadPhotoOptions(which);
                   }
               })
               .setNegativeButton(R.string.back,
                       new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int whichButton) {
                           		finish();
                           }
                   })
                   .show();
        }
        else
        {
        	 // At 20 or more waiting tasks, every item in the list opens the upload queue screen
        	 // and closes this one.
        	 new AlertDialog.Builder(this)
        	 	.setTitle(R.string.uploading_reached_maximun)
                .setItems(R.array.array_check_upload_progress, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int which) {
                       Intent intent = new Intent(UploadPhotoActivity.this, UploadTaskListActivity.class);
                       intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                       MainActivity.getInstance().addActivity(intent,UploadTaskListActivity.class, "UploadTaskListActivity", MainActivity.ActivityLocation.Right);

                       finish();
                   }
               })
               .setNegativeButton(R.string.back,
                       new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int whichButton) {
                        	   finish();
                           }
                   })
                   .show();
        }
	}
	   private void handleUploadPhotoOptions(int which) {
           // Index 0 reopens the photo source. Any other index opens the upload queue screen,
           // placed on the right, and closes this screen.
           if (0 == which) {
               // Hides the title field and disables upload until LoadPhotoTask.onPostExecute shows
               // and enables them again for the new photo.
               setBottomLayoutState(1);
               if (mUploadPhotoFrom.equals("camera"))
               {
               	String dir = Environment.getExternalStorageDirectory()+"/kaixin001";
               	File file = new File(dir, mc_DEFAULTFILENAME);
               	
               	// The capture intent is launched only if the output file could be prepared. If it
               	// could not, nothing opens and the bottom layout stays hidden.
               	if (FileUtil.makeEmptyFile(file))
               	{
                  		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                  		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                  		startActivityForResult(intent, UPLOAD_PHOTO_CAMERA);
               	}
               }
               else 
               {
                   // ACTION_GET_CONTENT limited to images; the chosen URI comes back as data in
                   // onActivityResult under UPLOAD_PHOTO_GALLERY.
                   Intent intentGallery = new Intent();
                   intentGallery.setType("image/*");
                   intentGallery.setAction(Intent.ACTION_GET_CONTENT);
                   startActivityForResult(intentGallery, UPLOAD_PHOTO_GALLERY);
               }
           } else {
               Intent intent = new Intent(UploadPhotoActivity.this, UploadTaskListActivity.class);
               intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
               MainActivity.getInstance().addActivity(intent,UploadTaskListActivity.class, "UploadTaskListActivity", MainActivity.ActivityLocation.Right);
               
               finish();
           }
       }

	private void doCancelUploadPhoto() 
	{
		// Asks for confirmation; only the positive button closes the screen, and the negative
		// button has no listener.
		DialogUtil.showKXAlertDialog(this
				,R.string.input_cancel_hint
				,R.string.yes
				,R.string.no
				,new DialogInterface.OnClickListener()  
				{
					public void onClick(DialogInterface dialog, int whichButton)  
					{
						finish();
					}
				}
				, null
				);
	}

	private void showLoadPreviewProgressBar(boolean bShow) 
	{
		View v = findViewById(R.id.photo_upload_progress_item);
		if (bShow)
			v.setVisibility(View.VISIBLE);
		else
			v.setVisibility(View.GONE);		
	}

	private void enableUploadButton(boolean bEnable) 
	{
		Button btn = (Button)findViewById(R.id.photo_upload_button_upload);
		if (bEnable)
		{
			btn.setEnabled(true);
			btn.setTextColor(this.getResources().getColor(R.drawable.black));
		}
		else
		{
			btn.setTextColor(this.getResources().getColor(R.drawable.gray2));
			btn.setEnabled(false);
		}
	}
	
	private void hideInputMethod() {
        // Needs a focused view for its window token; with nothing focused, the keyboard is left as
        // it is.
        View v = this.getCurrentFocus();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager)this.getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
	}
	
	protected void onDestroy() 
	{
		// Dismisses the album dialog and stops location updates and content observation before the
		// activity is torn down, so none of them call back into a destroyed screen.
		dismissAlbumDlg();
		if (mAlbumList != null)
		    mAlbumList.clear();
		
		if (mLoadPhotoTask != null)
			mLoadPhotoTask.cancel(true);
		if (mLocationUtil != null)
		{
			mLocationUtil.destroy();
			mLocationUtil = null;
		}
		if (mContentObserver != null)
		{
			getContentResolver().unregisterContentObserver(mContentObserver);
			mContentObserver = null;
		}
        super.onDestroy();
	}
	
	private void dismissAlbumDlg()
	{
        // The field is cleared even if the dialog was already closed, so the next
        // showAlbumBuildingList always builds a fresh dialog.
        if (mDlgChooseAlbum != null)
        {
            if (mDlgChooseAlbum.isShowing())
            {
                mDlgChooseAlbum.dismiss();
            }
            mDlgChooseAlbum = null;
        }
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result loads a new photo. An OutOfMemoryError during that work shows a
		// toast and closes the screen.
		if (resultCode == RESULT_OK)
		{
	        try 
	        {
	            if (requestCode == UPLOAD_PHOTO_CAMERA)
	            {		            
	            	Cursor c = null;
                    try
                    {
                        boolean getImageFromMediaStore = false;
                        // When the camera result carries a "data" extra, the path is taken from
                        // the last row of a query over all external images in _ID order, the
                        // image added last. Otherwise the EXTRA_OUTPUT file written by the camera
                        // is used.
                        if (data != null)
                        {
                            Bundle extras = data.getExtras();
                            if (extras != null)
                            {
                                if (extras.get("data") != null)
                                {
                                    getImageFromMediaStore = true;
                                }
                            }  
                        }
                        
                        if (getImageFromMediaStore)
                        {
                            // 获取从相册里面获取图片的名字
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                CursorLoader cursorloader = new CursorLoader(this, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Images.Media._ID);
                                c = cursorloader.loadInBackground();
                            }
                            else {
                                c = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Images.Media._ID);                            
                            }
                            
                            // If the media query returns no rows, the path is left unchanged and
                            // no load starts.
                            if (c.moveToLast())
                            {
	                            int column_index = c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	                            mFilePathName = c.getString(column_index);
	                            
		            			ImageView imgView = (ImageView) this.findViewById(R.id.photo_upload_preview_image);
		            			imgView.setImageBitmap(null); 
		            			showLoadPreviewProgressBar(true);
		            			enableUploadButton(false);
		            			LoadPhotoTask task = new LoadPhotoTask();
		            			task.execute();
                            }
                        }
                        else
                        {
                            // Without a "data" extra, the camera is expected to have written to
                            // the file prepared in handleUploadPhotoOptions; if that file is
                            // missing, nothing is loaded.
                            File file = new File(Environment.getExternalStorageDirectory()+"/kaixin001", mc_DEFAULTFILENAME);
                            if (file.exists())
                            {
                                mFilePathName = file.getAbsolutePath();
                                
                                ImageView imgView = (ImageView) this.findViewById(R.id.photo_upload_preview_image);
                                imgView.setImageBitmap(null); 
                                showLoadPreviewProgressBar(true);
                                LoadPhotoTask task = new LoadPhotoTask();
                                task.execute();
                            }                      
                        }
                    }
                    catch (IllegalArgumentException e)
                    {                      
                        Log.e("UploadPhotoActivity", "onActivityResult", e);
                    }
                    finally
                    {
                        if (c != null)
                            c.close();
                    }
                    
				 	// The title is cleared for every successful camera result, whichever branch
				 	// produced the photo.
				 	EditText etInput = (EditText) findViewById(R.id.photo_upload_title);
		            etInput.setText("");
		        }
		        else if (requestCode == UPLOAD_PHOTO_GALLERY)
		        {
                    Cursor c = null;
		            // Stays empty when the lookup fails, so LoadPhotoTask reports the load error.
		            String path = "";
		    
		            // Content URIs are resolved to a file path through the DATA column. Any other
		            // URI is used as a plain path.
		            try
		            {
			            // If the result has no data or no URI, the exception is caught below and
			            // path stays empty.
			            Uri currImageURI = data.getData();
			            String uriString = currImageURI.toString();
			            if (uriString.startsWith("content:"))
			            {
		                    String[] proj = { MediaStore.Images.Media.DATA };
	                        // On HONEYCOMB and later all columns are loaded through CursorLoader;
	                        // older releases use managedQuery with only the DATA column.
	                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	                            CursorLoader cursorloader = new CursorLoader(this, currImageURI, null, null, null, null);
	                            c = cursorloader.loadInBackground();
	                        }
	                        else {
	                            c = managedQuery(currImageURI, proj, null, null, null);
	                        }
                        
	                        int column_index = c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	                        // Reads the first row, which holds the single item the picker
	                        // returned.
	                        c.moveToFirst();
	                        path = c.getString(column_index);
			            }
			            else
			            {
			                path = currImageURI.getPath();
			            }
		            }
		            catch (RuntimeException e)
		            {
		                Log.e("UploadPhotoActivity", "onActivityResult", e);
		            }
		            finally
		            {
		                if (c != null)
		                    c.close();
		            }
		            // Assigned even when empty, which makes the following LoadPhotoTask fail and
		            // show its error toast instead of previewing a stale photo.
		            mFilePathName = path;

        			ImageView imgView = (ImageView) this.findViewById(R.id.photo_upload_preview_image);
        			imgView.setImageBitmap(null); 
        			showLoadPreviewProgressBar(true);
        			LoadPhotoTask task = new LoadPhotoTask();
        			task.execute();
        			
        		 	EditText etInput = (EditText) findViewById(R.id.photo_upload_title);
		            etInput.setText("");
		        }
	        }
            catch (OutOfMemoryError e)
            {
                Toast.makeText(this, getResources().getString(R.string.no_memory_to_view_photo), Toast.LENGTH_SHORT).show();
                finish();
            }

		}
		else if(requestCode != 4)
		{
		    finish();
		}
	}

	/*
	 * state = 0, show title and enable upload
	 * state = 1, hide title and disable upload */
	private void setBottomLayoutState(int state)
	{
		View viewTitle = findViewById(R.id.photo_upload_title);
		Button btnUpload = (Button)findViewById(R.id.photo_upload_button_upload);
		
		switch(state)
		{
		case 0:
			viewTitle.setVisibility(View.VISIBLE);
			
			btnUpload.setTextColor(this.getResources().getColor(R.drawable.black));
			btnUpload.setEnabled(true);
			break;
		case 1:
			viewTitle.setVisibility(View.GONE);
			
			btnUpload.setTextColor(this.getResources().getColor(R.drawable.gray2));
			btnUpload.setEnabled(false);
			break;
		default:
			break;
		}
	}
	
	/**
	 * State 0 shows the "..." placeholder, state 1 the not-found text, and state 2 the given name.
	 * Each of these also sets mLocationName, except state 2 when des is null.
	 */
	private void setLocationDes(int state,String des) {
		switch(state){
		case 0:
			mLocationDes.setText("...");
			mLocationName = "...";
			break;
		case 1:
			String str = getString(R.string.cannot_find_location);
			mLocationDes.setText(str);
			mLocationName = str;
			break;
		case 2:
			if(des!=null){
				mLocationName = des;
				// Only the label is shortened: a 12-character name shows its first 8 characters
				// plus "...", while a 9-character name is shown whole. mLocationName keeps the
				// full text.
				if (des.length() > 9)
					des = des.substring(0, 8) + "...";
			}
			mLocationDes.setText(des);
			break;
		}
	}
	
	/**
	 * State 0 shows "...", grays the button and disables it while a lookup runs; state 1 restores
	 * the position label and enables it.
	 */
	private void setAddLocationButtonState(int state) {
		String str;
		switch(state){
		case 0:
			str = "...";
			mAddLocationButton.setText(str);
			mAddLocationButton.setTextColor(getResources().getColor(R.drawable.gray1));
			mAddLocationButton.setEnabled(false);
			break;
		case 1:
			str = getString(R.string.position);
			mAddLocationButton.setText(str);
			mAddLocationButton.setTextColor(getResources().getColor(R.drawable.black));
			mAddLocationButton.setEnabled(true);
			break;
		}
	}
	
    private void setButtonHandlers() 
    {
        Button insertPositionButton = (Button) findViewById(R.id.photo_upload_add_gps);
        insertPositionButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) 
            {
                // When candidate places already exist, the button opens the place list; otherwise
                // it starts a new GPS lookup and turns location on.
                if (mLocationUtil.mLocationBuildingList != null 
                        && mLocationUtil.mLocationBuildingList.size() > 0){
                    mLocationUtil.showLocationBuildingList();
                }
                else{
                    mLocationUtil.refreshGPS(false);
                    mLocationLayout.setVisibility(View.VISIBLE);
    				saveLocationPreference();
                }
            }
        });
        
        Button removeLocationButton = (Button) findViewById(R.id.photo_upload_remove_location);
        // Hides the row, stores the preference as false because the row is now hidden, and stops
        // any lookup in progress.
        removeLocationButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mLocationLayout.setVisibility(View.GONE);
				saveLocationPreference();
				mLocationUtil.cancelRefreshGPS();
            }
        });
    }
    /**
     * save whether or not user want location info
     */
    private void saveLocationPreference() {
		// The stored value follows the row's current visibility, so callers must change the
		// visibility before calling this method.
		boolean includeLocation = false;
		if (mLocationLayout.getVisibility() == View.VISIBLE)
			includeLocation = true;
		// The default preferences hold the key that LocationUtil reads for the initial visibility
		// in onCreate.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("IncludeLocation", includeLocation);
		editor.commit();
	}
    
    /**
	 * @return the selectedLocation.
	 */
	private String getSelectedLocation() {
		// Returns an empty string when location is disabled, when the row is hidden, or when only
		// the "..." placeholder is present and there are no candidate places.
		String location = "";
		// no location util when location is disabled in settings
		if (mLocationUtil == null)
			return location;
		String des = mLocationName;

		// The initial empty mLocationName differs from "...", so with the row visible an empty
		// string is returned, and doUploadPhoto then leaves the coordinates empty.
		if ((mLocationUtil.mLocationBuildingList != null 
				&& mLocationUtil.mLocationBuildingList.size() > 0) ||
				des.compareTo("...") != 0) {
			int visibility = mLocationLayout.getVisibility();
			if (visibility == View.VISIBLE){
				location = des;
        		String str = getString(R.string.cannot_find_location);
        		// Every visible name except the not-found text is recorded as the last location,
        		// including the "..." placeholder when candidates exist.
        		if(str.compareTo(des) != 0)
        		    LocationUtil.setLastLocation(des);
			}
		}

		return location;
	}

    private void deleteHeadAlbum(){
        if(mAlbumList != null){
            // Removes only the first album whose id is "0" and then stops; the list is the cloned
            // copy made in GetAlbumlistTask.
            for(int i = 0; i < mAlbumList.size(); i ++){
                AlbumInfo item = mAlbumList.get(i);
                if(item.getAlbumid() != null && 
                        item.getAlbumid().equals("0")){
                    mAlbumList.remove(i);
                    return;
                }
            }
        }
    }

    private void showAlbumBuildingList() {
        if (mAlbumList == null || mAlbumList.size() <= 0)
            return;
        
        // Closes any earlier album dialog first, so that only one is open at a time.
        dismissAlbumDlg();
        mDlgChooseAlbum = new AlertDialog.Builder(this)
        .setTitle(R.string.building_album_list_dialog_title)
        .setAdapter(mAlbumListAdapter, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Marks the picked row so that the next dialog built from the adapter shows the
                // check mark on it.
                mAlbumListAdapter.setSelectIndex(which);
                String strAlbum = mContext.getResources().getString(R.string.phone_ablum);
                // If the lookup below throws, the label falls back to the phone-album string and
                // the album id stays empty.
                mAlbumId = "";
                try
                {
                    strAlbum = mAlbumList.get(which).getTitle();
                    mAlbumId = mAlbumList.get(which).getAlbumid();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                
                // Titles longer than 8 characters are cut to 8 and followed by "..."; a null title
                // is passed to setText as it is.
                if (strAlbum != null && strAlbum.length() > 8)
                    mAlbumChosen.setText(strAlbum.substring(0, 8) + "...");
                else
					mAlbumChosen.setText(strAlbum); 
            }
        })
        .setNegativeButton(R.string.cancel, null)
        .show();
    }

    private void returnToDesktop() {
        MainActivity.launchNewActivityScreen(this);
        finish();
    }
    
    private class AlbumListAdapter extends BaseAdapter{
        /**
         * -1 means no row is marked until the user picks an album.
         */
        private int mSelectIndex = -1;
        
        private class ViewHolder{
            public TextView nameView;
            public View albumChoseMark;
        }
        
        public void setSelectIndex(int index){
            mSelectIndex = index;
        }
        
        public int getCount(){
            return (mAlbumList!=null)?mAlbumList.size():0;
        }

        /**
         * Returns the position itself rather than the AlbumInfo; the click handler reads
         * mAlbumList by index instead.
         */
        public Object getItem(int position){
            return position;
        }

        public long getItemId(int position){
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent){
            View view = convertView;
            // The ViewHolder is created only for newly inflated rows and is reused through the tag
            // when a row view is recycled.
            if (null == view){
                view = getLayoutInflater().inflate(R.layout.album_building_list_item, parent, false);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.nameView = (TextView) view.findViewById(R.id.album_name);
                viewHolder.albumChoseMark = view.findViewById(R.id.albumchosenmark);
                view.setTag(viewHolder);
            }
            try{
                AlbumInfo item = mAlbumList.get(position);
                ViewHolder viewHolder = (ViewHolder) view.getTag();
                String name = item.getTitle();
                viewHolder.nameView.setText(name);
                if(mSelectIndex == position)
                    viewHolder.albumChoseMark.setVisibility(View.VISIBLE);
                else
                    viewHolder.albumChoseMark.setVisibility(View.INVISIBLE);
            } catch(Exception e){
                e.printStackTrace();
            }
            return view;
        }
    }
    
    private class GetAlbumlistTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            // Stays null when a SecurityErrorException is thrown, which onPostExecute treats as a
            // reason to close the screen.
            Boolean result = null;
    		try {
    			result = AlbumListEngine.getInstance().getAlbumPhotoList(
    			        UploadPhotoActivity.this.getApplicationContext(), User.getInstance().getUID());
    		} catch (SecurityErrorException e) {
    		}

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
        	mGetAlbumlistTask = null;
        	if(m_ProgressDialog != null) {
        	    m_ProgressDialog.dismiss();
        	}
        	// A null result closes the screen, true shows the list, and false only shows a failure
        	// toast.
        	if(result == null)
        		finish();
        	else{
        		if (result) {
        		    mAlbumList = null;
                    // Works on a shallow copy of the model's list, so the removal in
                    // deleteHeadAlbum changes only this screen's list.
                    mAlbumList = (ArrayList<AlbumInfo>) AlbumListModel.getMyAlbumList().getAlbumslist().clone();
                    deleteHeadAlbum();
                    if(mAlbumList != null && mAlbumList.size() > 0)
                        showAlbumBuildingList();
                    else
                        Toast.makeText(UploadPhotoActivity.this, R.string.no_album_currently, Toast.LENGTH_SHORT).show();;
        		} else {
        			Toast.makeText(UploadPhotoActivity.this, R.string.get_albumlist_failed, Toast.LENGTH_SHORT).show();;
        		}

        	}
        }
    }
	
    private  class LoadPhotoTask extends AsyncTask<Void, Void, Boolean> 
    {
		private Bitmap mScaledBitmap = null;

    	@Override
        protected Boolean doInBackground(Void... params)
    	{
    		boolean bReturn = false;
    		// An empty path or a missing file returns false before any decoding, and onPostExecute
    		// then shows the load error.
    		if (TextUtils.isEmpty(mFilePathName))
    			return bReturn;
    		
            File file = new File(mFilePathName);
            if (!file.exists())
            	return bReturn;
            
    		BitmapFactory.Options opt = new BitmapFactory.Options();
    		long fileLength = file.length();
    		// The sample size grows with file size: up to 307,200 bytes it is 1, and up to
    		// 1,228,800 bytes it is 2. For 3,000,000 bytes, 3,000,000/307,200 = 9 and log2(9)
    		// rounds down to 3, so the sample size is 4.
    		int iSize = 300*1024;//加载一个300k的
    		if (fileLength <= iSize)
    			opt.inSampleSize = 1;
    		else if (fileLength <= iSize*4)
    			opt.inSampleSize = 2;
    		else
    		{
    			long lTime = fileLength/iSize;
    			opt.inSampleSize = (int)(Math.log(lTime)/Math.log(2)) + 1;
    		}
    		 
            try 
            {
    			// A null result means the file could not be decoded as an image, so the method
    			// returns false.
    			Bitmap bmpOrig = BitmapFactory.decodeFile(mFilePathName, opt);
    			if (bmpOrig == null)
    				return bReturn;

    			// EXIF data is optional. If it cannot be read, the JPEG is still saved, just
    			// without copied tags.
    			KXExifInterface exif = null;
    			try 
    			{
    				exif = new KXExifInterface(mFilePathName);
    			} catch (Exception e) 
    			{
    				e.printStackTrace();
    			}
    			// This assignment from the background thread is what doUploadPhoto later queues. A
    			// null or empty value here means failure.
    			mUploadFilePathName = SaveBitmapToFile(bmpOrig, exif);
    			
    			// SaveBitmapToFile sets mScaledBitmap only when it scaled the image. Otherwise the
    			// decoded bitmap becomes the preview; when a scaled copy exists, the original is
    			// recycled unless it is that same object.
    			if (mScaledBitmap == null)
    				mScaledBitmap = bmpOrig;
    			else if (bmpOrig != null && bmpOrig != mScaledBitmap)
    			{
    				bmpOrig.recycle();
    			}
    			
    			if (TextUtils.isEmpty(mUploadFilePathName))
    				bReturn = false;
    			else
    				bReturn = true;
    		} 
            catch (Exception e) 
    		{
    			Log.e("UploadPhotoActivity", "LoadPhotoTask.doInBackground", e);
    		}
    		return bReturn;
        }
    	
    	@Override
    	protected void onPostExecute(Boolean bResult)
    	{
    		// The title is shown again and the button is enabled by setBottomLayoutState, and then
    		// the result decides whether the button stays enabled.
    		showLoadPreviewProgressBar(false);
			setBottomLayoutState(0);
			
    		if (mScaledBitmap != null && bResult)
    		{
    			ImageView imgPreview = (ImageView)findViewById(R.id.photo_upload_preview_image);
    			imgPreview.setImageBitmap(mScaledBitmap); 
    			
    			enableUploadButton(true);
    		}
    		else
    		{
    			enableUploadButton(false);
    			Toast.makeText(UploadPhotoActivity.this, R.string.load_photo_error, Toast.LENGTH_SHORT).show();
    		}
    		// The ImageView now holds the preview, and clearing the field keeps this task object
    		// from holding a reference to the bitmap.
    		mScaledBitmap = null;
    	}
    	
    	private String SaveBitmapToFile(Bitmap bmp, KXExifInterface exif)
    	{
    		if (bmp == null)
    			return null;
    		
    		String fileName = mc_DEFAULTFILENAME;
    		FileOutputStream os = null;
    		File file = null;

    		// getFileStreamPath points to the same private file that openFileOutput writes below,
    		// so an existing copy is deleted first.
    		file = getFileStreamPath(fileName);    			
    		if (file.exists())
    		{
    			try {
    				file.delete();
    			} catch (Exception e) 
    			{
    				e.printStackTrace();
    			}
    		}
    		try 
    		{
    		    // Wider images are scaled to 780 pixels with the aspect ratio kept: a 1600x1200
    		    // bitmap becomes 780 x 780*1200/1600 = 585 pixels.
    		    int targetWidth = 780;
    			int w = bmp.getWidth();
    			if(w > targetWidth){
    				int h = bmp.getHeight();
    				int targetHeight = targetWidth*h/w;
    				mScaledBitmap = Bitmap.createScaledBitmap(bmp, targetWidth, targetHeight, true);
    				if (mScaledBitmap == null)
    				{
    					return null;
    				}

    				bmp = mScaledBitmap;
    			}
    			
    			// Encodes at JPEG quality 70 into private app storage. Any exception is only
    			// logged, and the file check below decides the result.
    			os = openFileOutput(fileName, MODE_PRIVATE);    			
    			if (os != null)
    			{
    				bmp.compress(Bitmap.CompressFormat.JPEG, 70, os);
    		        os.flush();
    			}
    		} 
            catch (Exception e) 
    		{
    			e.printStackTrace();
    		}
    		finally
    		{
    			if (os != null)
    			{
    				try {
    					os.close();
    				} catch (Exception e) 
    				{
    					e.printStackTrace();
    				}
    				os = null;
    			}
    		}
    		// The file counts as saved only if it exists and is not empty; otherwise null is
    		// returned and the load is reported as failed.
    		if (file.exists() && file.length() != 0)
    		{
    			String strPathName = file.getAbsolutePath();
    			
    			// 存储EXIF信息
    			if (exif != null)
    			{
    				try 
    				{
    					// Opens the new file and copies each listed tag that is present in the
    					// original. The tags are then written with saveAttributes; an IOException
    					// here still returns the path.
    					KXExifInterface exiftmp = new KXExifInterface(strPathName);
			
						String strValue = exif.getAttribute(KXExifInterface.TAG_ORIENTATION);
						if (strValue != null)
							exiftmp.setAttribute(KXExifInterface.TAG_ORIENTATION, strValue);
						strValue = exif.getAttribute(KXExifInterface.TAG_DATETIME);
						if (strValue != null)
							exiftmp.setAttribute(KXExifInterface.TAG_DATETIME, strValue);
						strValue = exif.getAttribute(KXExifInterface.TAG_MAKE);
						if (strValue != null)
							exiftmp.setAttribute(KXExifInterface.TAG_MAKE, strValue);
						strValue = exif.getAttribute(KXExifInterface.TAG_MODEL);
						if (strValue != null)
							exiftmp.setAttribute(KXExifInterface.TAG_MODEL, strValue);
						strValue = exif.getAttribute(KXExifInterface.TAG_FLASH);
						if (strValue != null)
							exiftmp.setAttribute(KXExifInterface.TAG_FLASH, strValue);
						// The size tags take the saved bitmap's size, which scaling or subsampling
						// made smaller than the original's.
						strValue = exif.getAttribute(KXExifInterface.TAG_IMAGE_WIDTH);
						if (strValue != null)
							exiftmp.setAttribute(KXExifInterface.TAG_IMAGE_WIDTH, String.valueOf(bmp.getWidth()));
						strValue = exif.getAttribute(KXExifInterface.TAG_IMAGE_LENGTH);
						if (strValue != null)
							exiftmp.setAttribute(KXExifInterface.TAG_IMAGE_LENGTH, String.valueOf(bmp.getHeight()));
						strValue = exif.getAttribute(KXExifInterface.TAG_GPS_LATITUDE);
						if (strValue != null)
							exiftmp.setAttribute(KXExifInterface.TAG_GPS_LATITUDE, strValue);
						strValue = exif.getAttribute(KXExifInterface.TAG_GPS_LONGITUDE);
						if (strValue != null)
							exiftmp.setAttribute(KXExifInterface.TAG_GPS_LONGITUDE, strValue);
						strValue = exif.getAttribute(KXExifInterface.TAG_GPS_LATITUDE_REF);
						if (strValue != null)
							exiftmp.setAttribute(KXExifInterface.TAG_GPS_LATITUDE_REF, strValue);
						strValue = exif.getAttribute(KXExifInterface.TAG_GPS_LONGITUDE_REF);
						if (strValue != null)
							exiftmp.setAttribute(KXExifInterface.TAG_GPS_LONGITUDE_REF, strValue);
						strValue = exif.getAttribute(KXExifInterface.TAG_WHITE_BALANCE);
						if (strValue != null)
							exiftmp.setAttribute(KXExifInterface.TAG_WHITE_BALANCE, strValue);
						
						exiftmp.saveAttributes();
    				} 
	    			catch (IOException e) 
	    			{
	    				e.printStackTrace();
	    			}
    			}

    			return strPathName;
    		}
    		else
    			return null;
    	}
	}
	
	/**
	 * Maps the location helper's numeric callbacks onto the button and label. Types 0, 4, 8 and 9
	 * enable the button and show the not-found text. Types 1 and 2 only enable the button. Types 3
	 * and 6 show des, and 6 also reveals the row and saves the preference. Type 5 enables the
	 * button with the placeholder, and type 7 disables it with the placeholder.
	 */
	private class Obsever extends LocationObsever{
		
		@Override
		public void notifyChange(int type,String des) {
			// Type values other than 0 to 9 fall through the switch and change nothing.
			switch(type){
				case 0:
					setAddLocationButtonState(1);
					setLocationDes(1,null);
					break;
				case 1:
					setAddLocationButtonState(1);
					break;
				case 2:
					setAddLocationButtonState(1);
					break;
				case 3:
					setLocationDes(2,des);
					break;
				case 4:
					setAddLocationButtonState(1);
					setLocationDes(1,null);
					break;
				case 5:
					setAddLocationButtonState(1);
					setLocationDes(0,null);
					break;
				case 6:
					setLocationDes(2,des);
					mLocationLayout.setVisibility(View.VISIBLE);
					saveLocationPreference();
					break;
				case 7:
					setAddLocationButtonState(0);
					setLocationDes(0,null);
					break;
				case 8:
					setAddLocationButtonState(1);
					setLocationDes(1,null);
					break;
				case 9:
					setAddLocationButtonState(1);
					setLocationDes(1,null);
					break;
				}
		}
	}
}
