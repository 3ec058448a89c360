/*
 * Shows the main desktop menu as a list of command entries and opens the chosen page inside
 * MainActivity's middle area. DesktopAdapter draws rows from mListItems, and row clicks arrive
 * either from the user or from mockItemClick when a selector broadcast comes in. Two shared fields
 * drive every repaint through setItemBgAndColor: currentPosition is the clicked row and
 * preSelected is the keyboard-highlighted row. One Handler receives notices from
 * MessageCenterModel, UpdateEngine, KXEngine and the user content observer, and turns them into a
 * list rebuild, a header refresh, a logout or an exit. onCreate registers the observer, receivers
 * and handler, and onDestroy undoes those registrations.
 */
package com.alvoria.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alvoria.activity.MainActivity.ActivityLocation;
import com.alvoria.db.UserContentObserver;
import com.alvoria.engine.KXEngine;
import com.alvoria.engine.LogoutEngine;
import com.alvoria.engine.MsgNotifyThread;
import com.alvoria.engine.SecurityErrorException;
import com.alvoria.engine.UpdateEngine;
import com.alvoria.model.MessageCenterModel;
import com.alvoria.model.NewsModel;
import com.alvoria.model.Setting;
import com.alvoria.model.User;
import com.alvoria.service.RefreshNewMessageService;

import java.util.ArrayList;
import java.util.HashMap;

public class KaixinDesktop  extends KXDownloadPicActivity implements
															OnItemClickListener {
	
	/**
	 * Each list entry stores one of these under "CommandId". onItemClick and setItemImage switch
	 * on it, and mockItemClick searches for it.
	 */
	public static final int NEWS_CMD_ID 			= 0x01 ;
	public static final int MESSAGE_CENTER_CMD_ID 	= 0x02 ;
	public static final int HOME_ME_CMD_ID			= 0x03 ;
	public static final int FRIEND_CMD_ID			= 0x04 ;
	public static final int WRITE_RECORD_CMD_ID 	= 0x05 ;
	public static final int SHARE_PHOTO_CMD_ID 		= 0x06 ;
	public static final int SHARED_POST_CMD_ID 		= 0x07 ;
	public static final int NEW_DIARY_CMD_ID 		= 0x08 ;
	public static final int NEW_RECORD_CMD_ID 		= 0x09 ;
	
	private static final String TAG = "KaixinDesktop";
	
	/**
	 * These ids are added in onCreateOptionsMenu and matched in onOptionsItemSelected.
	 */
	protected static final int MENU_SETTINGS_ID = 401;
	protected static final int MENU_EXIT_ID = 402;
	protected static final int MENU_LOGOUT_ID = 403;
	
	/**
	 * Logout modes are passed to logout() and read from the "mode" extra in onNewIntent.
	 */
	protected final int LOGOUT_MODE_EXIT = 0;
	protected final int LOGOUT_MODE_LOGOUT = 1;
	/**
	 * With this mode, logout() clears the session on the calling thread and skips LogoutTask. In
	 * onNewIntent it restarts at StartActivity.
	 */
	protected final int LOGOUT_MODE_PASSWORD_CHANGED = 2;
		
	private static KaixinDesktop instance = null;
	private ListView mListView = null;
	private boolean bStop = false;
	private ProgressDialog mProgressDialog;
	/**
	 * Each map holds "ItemImage", "ItemLabel" and "CommandId". List order is display order, and
	 * updateMessageTips rebuilds it.
	 */
	ArrayList<HashMap<String, Object>> mListItems = new ArrayList<HashMap<String,Object>>();
	private DesktopAdapter mAdapter = new DesktopAdapter();
	/**
	 * currentPosition is the last clicked row and preSelected is the highlighted row; -1 means
	 * none yet. getView sets both to 0 the first time it draws row 0.
	 */
	private int currentPosition = -1;
	private int preSelected = -1;
	/**
	 * dispatchKeyEvent sets this just before it moves focus to the option button. The list's focus
	 * listener then keeps MainActivity's back-key state for that one focus loss, and it resets the
	 * flag after every focus change.
	 */
	private boolean bFocusToOptionButton = false;
	
	private UserContentObserver mContentObserver = null;
	
	private int mMsgCnt = 0;
	
	/**
	 * Runs on the main thread. The same instance is handed to UserContentObserver,
	 * MessageCenterModel, UpdateEngine and MessageHandlerHolder in onCreate, so their messages all
	 * arrive here.
	 */
	private Handler handler = new Handler() {		
		@Override
		public void handleMessage(Message msg) {
			
			switch(msg.what) {
			case MessageCenterModel.MSG_NOTICE_CHANGED:
				// A notice change rebuilds every list entry and redraws the list.
				updateMessageTips();
				break;
			case KXEngine.MSG_SECURITY_ERROR:
				// A security error takes the synchronous password-changed path and ends at the
				// login screen.
				logout(LOGOUT_MODE_PASSWORD_CHANGED);
				break;
			case UpdateEngine.MSG_UPDATE_ERROR:
				String errMsg = (String)msg.obj;
				Toast.makeText(KaixinDesktop.this, errMsg, Toast.LENGTH_SHORT)
				.show();
				break;
			case UserContentObserver.MSG_USER_LOGOUT:
				// The handler treats the observer's logout message as a full application exit.
				exit();
				break;		
			// UpdateEngine.updateAsync finished refreshing user info. This hides the loading bar
			// and redraws the logo and name from NewsModel, the same way onCreate does.
			case UpdateEngine.MSG_USERINFO_UPDATED:
					if(nameLoadingBar!=null){
						nameLoadingBar.setVisibility(View.GONE);
					}
					String logo = NewsModel.getInstance().getLogo();
					String name = NewsModel.getInstance().getRealname();
					
					if(!TextUtils.isEmpty(logo))
				    {
						displayPicture(ivLogo,logo,R.drawable.smaller_head_icon);
				    }
					else
				    {
				    	Log.i("m_flogo", "m_flogo == null");
				    }
					
					// Only the empty string is skipped; any other value, including null, is set on
					// the label.
					if(!"".equals(name)){
						if(nameTextView!=null){
							nameTextView.setText(name);
						}
					}
					
				break;
			
			}
		}
	};
	
	
	private MsgNotifyThread msgNotifyThread = null;
	
	private ItemSwitchReceiver mSelectorReceiver = new ItemSwitchReceiver();
	private ImageView ivLogo;
	private ProgressBar nameLoadingBar;
	private TextView nameTextView;
	
	
	/**
	 * Lets other screens switch the desktop page by broadcast. A missing extra defaults to the
	 * news command, and an explicit 0 is also mapped to news.
	 */
	private class ItemSwitchReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			int whichId = 
				intent.getIntExtra(BUNDLE_KEY_INT_WHICH_SELECTED, 
						KaixinDesktop.NEWS_CMD_ID) ;
		
			if(whichId == 0)
				whichId = KaixinDesktop.NEWS_CMD_ID ;
			
			mockItemClick(whichId) ;
		}			
	}
	
	/**
	 * mock user to click the item, just simulate to switch to the designated main page
	 * @param whichId
	 */
	private void mockItemClick(int whichId) {		
		
		// Linear search for the matching CommandId. With the seven entries from initData, id 5
		// stops at position 3; an id that is not in the list leaves position at 7, so no click
		// happens.
		int position = 0 ;
		for(position = 0 ; position < mListItems.size() ; position ++) {
			if(whichId == ((Integer)mListItems.get(position).get("CommandId")).intValue())
				break ;
		}
		
		if(position < mListView.getCount()) { // mock to click this item
			if (Setting.getInstance().isDebug()) {
				Log.d(TAG, "Desktop position =" + position);
			}
			// getChildAt takes a visible-child index rather than an adapter position. onItemClick
			// never reads the view argument, so a null child does not change the outcome; the
			// position is also passed as the id, which matches getItemId.
			View clickedView = mListView.getChildAt(position) ;
			onItemClick(mListView, clickedView, position, position) ;
		}
		
		
	}
	
	/**
	 * Returns the activity recorded in onCreate, or null once exit() or onDestroy cleared it.
	 */
	public static KaixinDesktop getInstance() {
		return instance;
	}
	
	public static final String BUNDLE_KEY_INT_WHICH_SELECTED = "which_select" ;
	public static final String BUNDLE_KEY_INT_FIRST_SELECTED = "first_select" ;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.kaixin_desktop);
	    
	    Log.i(TAG, "onCreate");
	    
	    // The observer is given handler. Its MSG_USER_LOGOUT message is handled as exit();
	    // onDestroy unregisters the observer.
	    Uri uri = Uri.parse("content://com.alvoria.provider/user");
	    mContentObserver = new UserContentObserver(handler);
		getContentResolver().registerContentObserver(uri, false, 
				mContentObserver);
		
    	// User data is loaded before the user is marked online and before click handlers read the
    	// UID.
    	User.getInstance().loadDataIfEmpty(getApplicationContext());
    	User.getInstance().setOnline(true);
    	
	    // Set before the views are bound, so getInstance() already returns this activity during
	    // the rest of creation.
	    instance = this;
	    ivLogo = (ImageView)findViewById(R.id.smaller_head) ;
	    nameTextView = (TextView)findViewById(R.id.kaixin_desktop_homename_label);
	    nameLoadingBar = (ProgressBar) findViewById(R.id.name_loading_bar);
	    
	    // Shows the cached logo and name at once. The loading bar is hidden only when a non-empty
	    // name was set; otherwise it stays until MSG_USERINFO_UPDATED.
	    String logo = NewsModel.getInstance().getLogo();
	    String name = NewsModel.getInstance().getRealname();
	    if(!TextUtils.isEmpty(logo))
	    {
	    	
            displayPicture(ivLogo,logo,R.drawable.smaller_head_icon);
	    }
	    else
	    {
	    	Log.i("m_flogo", "m_flogo == null");
	    }
	    if(!"".equals(name)){
	    	if(nameTextView!=null){
				nameTextView.setText(name);
				if(nameLoadingBar!=null){
					nameLoadingBar.setVisibility(View.GONE);
				}
			}
	    }
	    
	    ImageView centerImageLand = (ImageView)findViewById(R.id.kaixin_title_bar_center_icon_default); // layout land
	    ImageView centerImagePort = (ImageView)findViewById(R.id.kaixin_title_bar_center_icon_default_port); // layout port
	    // Only the title icon for the current orientation is made visible.
	    if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
	    	centerImagePort.setVisibility(View.VISIBLE) ;
	    else
	    	centerImageLand.setVisibility(View.VISIBLE);
	    
		optionButton = (Button) findViewById(R.id.desktop_options);
		optionButton.setVisibility(View.VISIBLE);
		optionButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(KaixinDesktop.this)
						.setTitle(R.string.home_option_title)
						.setItems(R.array.logout_options, new DialogInterface.OnClickListener() {
									// Indexes follow R.array.logout_options: 0 exits, 1 logs out,
									// and any other index opens settings.
									public void onClick(DialogInterface dialog,
											int which) {
										if (which == 0) {
											exit();
										} else if (which == 1) {
											logout(LOGOUT_MODE_LOGOUT);
										} else {
											Intent intent = new Intent(KaixinDesktop.this, SettingActivity.class);
					        				startActivity(intent);
										}
									}
								})
						.setNegativeButton(R.string.cancel, null).show();
			}
		});
	    
	    //添加selector专用BroadcastReceiver对象
	    IntentFilter intentFilter = new IntentFilter() ;
	    // onDestroy unregisters this receiver.
	    intentFilter.addAction("com.alvoria.activity.desktop.selector") ;
	    registerReceiver(mSelectorReceiver, intentFilter) ;
	    
	    MessageCenterModel.getInstance().registerNoticeHandler(handler);
	    
	    // mListItems is filled before the adapter is attached, so the first layout already has
	    // entries.
	    initData();
	    
	    mListView = (ListView)findViewById(R.id.kaixin_desktop_list_view);
	    mListView.setAdapter(mAdapter);
	    mListView.setOnItemClickListener(this);
	    // D-pad selection moves only the highlight. When nothing is selected, the highlight falls
	    // back to position 0.
	    mListView.setOnItemSelectedListener(new OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				onListItemSelected(view, position, id);
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				onListItemSelected(null, 0, 0);
			}
		});
	    
	    mListView.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Repaints the clicked row and the highlighted row with the new focus state, so
				// the focused backgrounds show only while the list holds focus.
				if(currentPosition >= 0)
					setItemBgAndColor(null, currentPosition, hasFocus);
				if(preSelected >= 0 && currentPosition != preSelected)
					setItemBgAndColor(null, preSelected, hasFocus);				
				
				//mainactivity控制back键的处理
				if (hasFocus) {
					// On regaining focus with row 0 highlighted but another row selected, the
					// selection is put back on row 0.
					if (preSelected == 0 && preSelected != mListView.getSelectedItemPosition()) {
						mListView.setSelection(preSelected);
					}
				}
				else if (!bFocusToOptionButton) {
					MainActivity.getInstance().setBackKeyPressed(false);
				}
				bFocusToOptionButton = false;
			}
		});
	    
	    //set default selected 
	    mListView.setSelection(0);
	    // Takes focus for the list so d-pad navigation starts there.
	    AutoFocused();
	    
	    // 异步更新用户数据
	    UpdateEngine.getInstance().setContext(getApplicationContext());
	    UpdateEngine.getInstance().setKXDesktopHandler(handler);
	    
	    UpdateEngine.getInstance().updateAsync();
	   
	    IntentFilter filter = new IntentFilter();	
		// receiver toggles MainActivity's top layout when this broadcast arrives.
		filter.addAction("com.alvoria.com.showmenu"); 
	    registerReceiver(receiver, filter);
	    
	    MessageHandlerHolder.getInstance().addHandler(handler);
	}
	
    @Override
	public void AutoFocused() {
		mListView.requestFocus();
	}
    
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Bundle extras = intent.getExtras();
		if (extras != null) {
			// Only the password-changed mode acts: it restarts at StartActivity and finishes. An
			// absent "mode" reads as LOGOUT_MODE_EXIT and does nothing.
			int mode = extras.getInt("mode", LOGOUT_MODE_EXIT);
			if (mode == LOGOUT_MODE_EXIT) {
				
			}
			else if (mode == LOGOUT_MODE_LOGOUT) {
				
			}
			else if (mode == LOGOUT_MODE_PASSWORD_CHANGED) {
				Intent intentStart = new Intent(this, StartActivity.class);
				startActivity(intentStart);
				finish();
			}
		}

	}
	
    protected void onPause() {
		super.onPause();
		if (Setting.getInstance().isDebug()) {
			Log.d(TAG, "onPause");
		}
		// Stops any running notification thread while the activity is paused.
		if (msgNotifyThread != null) {
			msgNotifyThread.cancel();
			msgNotifyThread = null;
		}
		
	}
	
	protected void onResume() {
		super.onResume();
		
		// Reclaims focus for the list each time the activity comes back.
		if (mListView != null) {
			mListView.requestFocus();
		}
	}
	
	/**
	 * Keyboard selection changes only preSelected, so the clicked page keeps its selected look. It
	 * repaints the old clicked row, the old highlighted row and the new row, and logs any failure
	 * instead of throwing into the list callback.
	 */
	private void onListItemSelected(View v, int position, long id) {
		try {
			int oldCurrent = currentPosition;
			int oldSelected = preSelected;
			preSelected = position;
			
			//when listview on focused
			setItemBgAndColor(null, oldCurrent, true);
			setItemBgAndColor(null, oldSelected, true);
			setItemBgAndColor(null, position, true);
		} catch (Exception ex) {
			Log.e(TAG, "onListItemSelected", ex);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View clickView,
									int position, long viewId) {
		
		// A click sets both the clicked and highlighted rows, then repaints the three affected
		// positions. A repeated position is simply painted twice with the same result.
		int oldCurrent = currentPosition;
		int oldSelected = preSelected;
		currentPosition = position;
		preSelected = position;
		
		setItemBgAndColor(null, oldCurrent, true);
		setItemBgAndColor(null, oldSelected, true);
		setItemBgAndColor(null, currentPosition, true);
		
		// The page is chosen by CommandId, not by position, so reordering initData does not change
		// what each entry opens.
		HashMap<String, Object> hmItem = (HashMap<String, Object>) adapterView.getItemAtPosition(position);
		int commandId = (Integer) hmItem.get("CommandId");
		switch (commandId) {
		case NEWS_CMD_ID:
			// change the current activity to News page
			Intent intent0 = new Intent(this, NewsActivity.class);
			intent0.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			MainActivity.getInstance().addActivity(intent0,
					NewsActivity.class, "NewsActivity",
					ActivityLocation.Middle);
			break;
		case MESSAGE_CENTER_CMD_ID:
			// No page is opened for this command.
			break;
		case HOME_ME_CMD_ID:
			// change the current activity to Home page of me 			
			Intent intent = new Intent(this, HomeActivity.class);
			// The home page receives the current user's UID as "fuid".
			Bundle extras = new Bundle();
		    extras.putString("fuid", User.getInstance().getUID());
		    intent.putExtras(extras);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			MainActivity.getInstance().addActivity(intent,
					HomeActivity.class, "HomeActivity", ActivityLocation.Middle);
			break;
	
		case FRIEND_CMD_ID:
			intent = new Intent(this, FriendsActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			MainActivity.getInstance().addActivity(intent,
					FriendsActivity.class, "FriendsActivity", ActivityLocation.Middle);
			break;
		case WRITE_RECORD_CMD_ID:
			intent = new Intent(this, RecordListActivity.class);	
			// The record list receives the user's UID, real name and gender.
			extras = new Bundle();
			extras.putString("fuid", User.getInstance().getUID());
			extras.putString("fname", NewsModel.getInstance().getRealname());
			extras.putString("gender", NewsModel.getInstance().getGender());
			intent.putExtras(extras);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			MainActivity.getInstance().addActivity(intent, RecordListActivity.class, "RecordListActivity", ActivityLocation.Middle);
			break;
		case SHARE_PHOTO_CMD_ID:
			intent = new Intent(this, PhotoActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			MainActivity.getInstance().addActivity(intent,
					PhotoActivity.class, "PhotoActivity", ActivityLocation.Middle);
			break;
		case SHARED_POST_CMD_ID:
			intent = new Intent(this, SharedPostActivity.class);		
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			MainActivity.getInstance().addActivity(intent, SharedPostActivity.class, "SharedPostActivity", ActivityLocation.Middle);
			break;
		case NEW_DIARY_CMD_ID:
			intent = new Intent(this, WriteDiaryActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			MainActivity.getInstance().addActivity(intent, WriteDiaryActivity.class,
					"WriteDiaryActivity", ActivityLocation.Middle);
			break;
		case NEW_RECORD_CMD_ID:
			intent = new Intent(this, WriteRecordActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			MainActivity.getInstance().addActivity(intent, WriteRecordActivity.class,
					"WriteRecordActivity", ActivityLocation.Middle);
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * to change picture and color of each listitem
	 * @param imageView
	 * @param commandId
	 * @param bIsFocused
	 */
	public void setItemImage(int commandId, ImageView imageView, boolean bIsFocused) {
		
		// Chooses the pressed or normal drawable for the command. Unknown ids leave the image
		// unchanged, and the diary and record entries use the same drawable in both states.
		switch(commandId) {
		case NEWS_CMD_ID:
			if(bIsFocused)
				imageView.setImageResource(R.drawable.desktop_newsfeedicon_pressed);
			else
				imageView.setImageResource(R.drawable.desktop_newsfeedicon);
			break;
		case MESSAGE_CENTER_CMD_ID:
			if(bIsFocused)
				imageView.setImageResource(R.drawable.desktop_messageicon_pressed);
			else
				imageView.setImageResource(R.drawable.desktop_messageicon);
			break;
		case HOME_ME_CMD_ID:
			if(bIsFocused)
				imageView.setImageResource(R.drawable.desktop_home_me_pressed);
			else
				imageView.setImageResource(R.drawable.desktop_home_me);
			break;
		case FRIEND_CMD_ID:
			if(bIsFocused)
				imageView.setImageResource(R.drawable.desktop_friendicon_pressed);
			else
				imageView.setImageResource(R.drawable.desktop_friendicon);
			break;
		case WRITE_RECORD_CMD_ID:
			if(bIsFocused)
				imageView.setImageResource(R.drawable.desktop_recordicon_pressed);
			else
				imageView.setImageResource(R.drawable.desktop_recordicon);
			break;
		case SHARE_PHOTO_CMD_ID:
			if(bIsFocused)
				imageView.setImageResource(R.drawable.desktop_photoicon_pressed);
			else
				imageView.setImageResource(R.drawable.desktop_photoicon);
			break;
		case SHARED_POST_CMD_ID:
			if(bIsFocused)
				imageView.setImageResource(R.drawable.desktop_reposticon_pressed);
			else
				imageView.setImageResource(R.drawable.desktop_reposticon);
			break;
			
		case NEW_DIARY_CMD_ID:
			if(bIsFocused)
				imageView.setImageResource(R.drawable.menu_write_diary);
			else
				imageView.setImageResource(R.drawable.menu_write_diary);
			break;
		case NEW_RECORD_CMD_ID:
			if(bIsFocused)
				imageView.setImageResource(R.drawable.menu_write_record);
			else
				imageView.setImageResource(R.drawable.menu_write_record);
			break;
		}
	}

	public void setItemBgAndColor(View v, int position, boolean bListFocused)
	/*
	* description: the function sets the background Drawable and text color for an item
	* @param v -- item view.
	* @param position -- item position.
	* @param bListFocused -- if the list has focused	
	*/
	{
		
		// A view passed in (from getView) is used directly. Otherwise the position is mapped to a
		// visible child: with first visible position 2, position 5 becomes child 3, while position
		// 1 becomes -1 and returns without drawing. Off-screen rows are painted later by getView.
		View vItem = null;
		if(v != null)
			vItem = v;
		else{	
			
			// Out-of-range tracked positions are reset to row 0 before the row lookup.
			if(currentPosition < 0 || currentPosition >= mListView.getCount())
				currentPosition = 0;
			if(preSelected < 0 || preSelected >= mListView.getCount())
				preSelected = 0;
			if(position < 0 || position >= mListView.getCount())
				return;
		
			int firstItemIndex = mListView.getFirstVisiblePosition();
			int itemIndex = position - firstItemIndex;
			//now position is included in current page
			if (itemIndex < 0 || itemIndex >= mListView.getChildCount())
				return;
			
			vItem = mListView.getChildAt(itemIndex);
		} // if v==null
		
		// DesktopAdapter.getView sets this tag on every row it inflates.
		DesktopViewHolder viewHolder = (DesktopViewHolder)vItem.getTag();
		if(vItem == null || viewHolder == null) {
			Toast.makeText(KaixinDesktop.this, "Oh,shit mistake!", Toast.LENGTH_SHORT).show();
			return;
		}
		
		HashMap<String, Object> hmItem = mListItems.get(position);
		int commandId = (Integer) hmItem.get("CommandId");
		// There are four looks. The clicked row that is also highlighted while the list has focus
		// gets focused1, and the clicked row otherwise gets the selected color. A highlighted row
		// with focus gets the focused background, and any other row gets the default one. Text
		// color and icon depend only on whether the row is clicked.
		if (currentPosition == position) {
			viewHolder.labelView.setTextColor(
					getResources().getColorStateList(R.color.desktop_item_selected_text_color));
			setItemImage(commandId, viewHolder.image, true);
			
			if(preSelected == position && bListFocused)								
				vItem.setBackgroundResource(R.drawable.desktop_item_focused1);			
			else
				vItem.setBackgroundResource(R.drawable.desktop_item_selected_color);
		} 
		else{
			viewHolder.labelView.setTextColor(
					getResources().getColorStateList(R.color.desktop_item_default_text_color));
			setItemImage(commandId, viewHolder.image, false);
			
			if(preSelected == position && bListFocused)								
				vItem.setBackgroundResource(R.drawable.desktop_item_focused);			
			else
				vItem.setBackgroundResource(R.drawable.desktop_item_default_color);
		}
				
	}
	
	/**
	 * Caches one row's child views and is stored as that row's tag to avoid repeated findViewById
	 * calls.
	 */
	static class DesktopViewHolder {
		Button noticeMessageIcon;
		ImageView image;
		TextView labelView;
	}
			
	

	
	/**
	 * Presents mListItems to the list; item ids are simply positions.
	 */
	private class DesktopAdapter extends BaseAdapter {

		public int getCount() {
			return mListItems.size();
		}

		public Object getItem(int position) {
			return mListItems.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			DesktopViewHolder viewHolder;
			// Inflates only when no recycled view is offered, and reuses the stored holder
			// otherwise.
			if(convertView == null) {
				viewHolder = new DesktopViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.kaixin_desktop_item, parent, false);
				viewHolder.image = (ImageView)convertView.findViewById(R.id.kaixin_desktop_item_image);
				viewHolder.noticeMessageIcon = (Button)convertView.findViewById(R.id.notice_message_icon);
				viewHolder.labelView = (TextView)convertView.findViewById(R.id.kaixin_desktop_item_label);
				
				convertView.setTag(viewHolder);
			}
			else {
				viewHolder = (DesktopViewHolder)convertView.getTag();
			}
			
			String label = (String) mListItems.get(position).get("ItemLabel");
			viewHolder.labelView.setText(label);
	
			// When nothing has been chosen yet, drawing row 0 makes it both clicked and
			// highlighted, so the desktop starts on the first entry.
			if(currentPosition < 0 && position == 0) {
				currentPosition = position;
				preSelected = position;
			}
			// Passes false for list focus, so adapter-drawn rows never show the focused background
			// until a focus or selection callback repaints them.
			setItemBgAndColor(convertView, position, false);
	
			return convertView;
		}			
	}

	
    /**
     * Runs LogoutEngine.logout and then logoutProc off the main thread. logout() sets logoutMode
     * before execute, and a null result means SecurityErrorException.
     */
    private  class LogoutTask extends AsyncTask<Void, Void, Integer> {
    	protected int logoutMode = -1;

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				LogoutEngine.getInstance(). logout(getApplicationContext());
				logoutProc();
			} catch (SecurityErrorException e) {
				return null;
			}
			
			return 0;
		}
		
		
		@Override
		protected void onPostExecute(Integer result){
			// On a security error the dialog is dismissed and the activity finishes. Otherwise,
			// unless the user cancelled, LOGOUT mode resets desktop state, exits and opens the
			// login screen.
			if(result == null) {
					mProgressDialog.dismiss();
					finish();
			}
			else {
			try {
				if(!bStop) {
					mProgressDialog.dismiss();
							
					if(logoutMode == LOGOUT_MODE_LOGOUT){
						logOutKaixinDesktop();
						exit();
						turnLogin(new Intent());
					}
				}
			} catch (Exception ex) {
				Log.e(TAG, "onPostExecute", ex);
			}
			}
		}

    	
    }
    
		/**
		 * Adds seven entries in display order: news, home, friends, record list, photos, shared
		 * posts and new record, at positions 0 to 6. Rows draw their icons through setItemImage
		 * rather than "ItemImage", and the photo label is two string resources joined together.
		 */
		protected void initData() {
			String str = getResources().getString(R.string.desktop_item_news);
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemImage", R.drawable.desktop_newsfeedicon);
			map.put("ItemLabel", str);
			map.put("CommandId", NEWS_CMD_ID);
			mListItems.add(map);
			
			HashMap<String, Object> map1 = new HashMap<String, Object>();
			map1.put("ItemImage", R.drawable.desktop_home_me);
			map1.put("ItemLabel", getResources().getString(R.string.desktop_item_home_me));
			map1.put("CommandId", HOME_ME_CMD_ID);
			mListItems.add(map1);
			
			HashMap<String, Object> map2 = new HashMap<String, Object>();
			map2.put("ItemImage", R.drawable.desktop_friendicon);
			map2.put("ItemLabel", getResources().getString(R.string.desktop_item_friend));
			map2.put("CommandId", FRIEND_CMD_ID);
			mListItems.add(map2);
			
			HashMap<String, Object> map3 = new HashMap<String, Object>();
			map3.put("ItemImage", R.drawable.desktop_recordicon);
			map3.put("ItemLabel", getResources().getString(R.string.desktop_item_write_record));
			map3.put("CommandId", WRITE_RECORD_CMD_ID);
			mListItems.add(map3);
			
			HashMap<String, Object> map4 = new HashMap<String, Object>();
			map4.put("ItemImage", R.drawable.desktop_photoicon);
			map4.put("ItemLabel", getResources().getString(R.string.desktop_item_friend)
					+ getResources().getString(R.string.desktop_item_share_photo));
			map4.put("CommandId", SHARE_PHOTO_CMD_ID);
			mListItems.add(map4);
			
			HashMap<String, Object> map5 = new HashMap<String, Object>();
			map5.put("ItemImage", R.drawable.desktop_reposticon);
			map5.put("ItemLabel", getResources().getString(R.string.desktop_item_read_shared_post));
			map5.put("CommandId", SHARED_POST_CMD_ID);
			mListItems.add(map5);
			
			HashMap<String, Object> map6 = new HashMap<String, Object>();
			map6.put("ItemImage", R.drawable.desktop_photoicon);
			map6.put("ItemLabel", getResources().getString(R.string.input_title_record));
			map6.put("CommandId", NEW_RECORD_CMD_ID);
			mListItems.add(map6);
		}
			
		/**exit directly
		 */
		private void exit() {
			// Resets the clicked row and the static instance, then asks MainActivity to close its
			// hosted activities and exit the whole app.
			currentPosition = -1;
			instance = null;
			
			// 退出当前activity里的所有Activity
			MainActivity.getInstance().closeThirdActivity(false);
			
			// 退出整个App
			MainActivity.getInstance().exit();			
		}

		private void logout(int mode) {

			// Clears any earlier cancel, so this run's completion is not suppressed.
			bStop = false;
			if(mode == LOGOUT_MODE_PASSWORD_CHANGED) {
				logoutProc();
				
				Intent intent = new Intent();
				intent.putExtra("action", LoginActivity.ACTION_PASSWORD_CHANGED);
				turnLogin(intent);
				finish();
			}
			else {
				logoutTask = new LogoutTask();
				logoutTask.logoutMode = mode;
				logoutTask.execute();
				
				// The dialog is created in the same main-thread call that starts the task, so it
				// exists by the time onPostExecute runs. Cancelling it marks bStop and cancels
				// both the engine and the task.
				mProgressDialog = ProgressDialog.show(this, "", 
						getResources().getText(R.string.logout_proccessing), true, true,
						new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface iDlg) {
						bStop = true;
						LogoutEngine.getInstance().cancel();
						logoutTask.cancel(true);
					}
				});
			}
			
		}
		
		/**
		 * 真正的退出操作,
		 */
		protected void logoutProc() {
			// Stops the message service, clears the user and then saves, so the cleared state is
			// what gets stored. It then clears news data and sends the logout and widget
			// broadcasts.
			stopRefreshNewMessageService();
			
			//clear and exit
			User.getInstance().logoutClear();
			User.getInstance().saveUserData(this);
			NewsModel.getInstance().clear();
			
			// send broadcast to other java app
			sendLogoutBroadcast();

			sendUpdateWidgetBroadcast();
		}
		
		/**
		 * turn to the login activity
		 * @param intent
		 */
		protected void turnLogin(Intent intent) {
			// Retargets the given intent at LoginActivity and keeps its extras, such as the
			// password-changed "action".
			intent.setClass(KaixinDesktop.this, LoginActivity.class);
			startActivity(intent);
		}
		
		private LogoutTask logoutTask = null;
		
	    //退出广播
	    private void sendLogoutBroadcast(){
			// The logout broadcast carries a "from" extra and the user id read from User at send
			// time.
			Intent intent = new Intent("com.alvoria.LOGOUT");
			intent.putExtra("from", "kaixin001Client");
			intent.putExtra("id", User.getInstance().getID());
			sendBroadcast(intent); 	
		}
	    
	    private void sendUpdateWidgetBroadcast(){
			Intent intent = new Intent("com.alvoria.WIDGET_UPDATE");
			sendBroadcast(intent); 		
		}
	    
	    public boolean onPrepareOptionsMenu(Menu menu) {
	    	return super.onPrepareOptionsMenu(menu);		
	   }
	    
	    public boolean onCreateOptionsMenu(Menu menu) {		
			  super.onCreateOptionsMenu(menu);
			  
			  MenuItem mi;
			  // Three items are added: settings, exit, and logout.
			  mi = menu.add(0, MENU_SETTINGS_ID, 0, R.string.menu_settings);
			  mi.setIcon(android.R.drawable.ic_menu_preferences);
			  mi = menu.add(0, MENU_EXIT_ID, 0, R.string.menu_exit);
			  mi.setIcon(R.drawable.menu_exit);
			  mi = menu.add(0, MENU_LOGOUT_ID, 0, R.string.menu_logout_exit);
			  mi.setIcon(R.drawable.menu_logout);
			
		    return true;
		}
	    
	    public boolean onOptionsItemSelected(MenuItem item) {
			boolean ret = false;
			Intent intent = null;
			
			switch(item.getItemId()) {
				case MENU_SETTINGS_ID:
						intent = new Intent(this, SettingActivity.class);
						startActivity(intent);
						ret = true;
					break;
				case MENU_EXIT_ID:
					exit();
					ret = true;
					break;
				case MENU_LOGOUT_ID:
					logout(LOGOUT_MODE_LOGOUT);
					ret = true;
					break;
				default:
					// Ids not handled here go to the superclass.
					ret = super.onOptionsItemSelected(item);
					break;
			}
			return ret;
		}
		
	    
		private void stopRefreshNewMessageService() {
			Intent intent = new Intent(this, RefreshNewMessageService.class);
			stopService(intent);
		}

		
		private Button optionButton = null;
		


		@Override
		protected void onDestroy() {
			// Reverses the registrations made in onCreate. instance is cleared only if it still
			// points here, so a newer desktop's reference is kept.
			MessageHandlerHolder.getInstance().removeHandler(handler);
			UpdateEngine.getInstance().setKXDesktopHandler(null);
			if (instance == this)
				instance = null;
			currentPosition = -1;
			if (mContentObserver != null) {
				getContentResolver().unregisterContentObserver(mContentObserver);
				mContentObserver = null;
			}
			
			if(mSelectorReceiver != null)
				unregisterReceiver(mSelectorReceiver) ;
			if (receiver != null)
				unregisterReceiver(receiver);
			MessageCenterModel.getInstance().unRegisterNoticeHandler(handler);
			super.onDestroy();
		}
		
		
		private void updateMessageTips() {
			// The list is cleared first; otherwise initData would append a second set of seven
			// entries.
			mListItems.clear();
			initData();
			mAdapter.notifyDataSetChanged();
		}
		
		
		private void logOutKaixinDesktop() {
			// With currentPosition at -1, the next getView of row 0 selects it again; news is also
			// marked as not loaded.
			currentPosition = -1;
			UpdateEngine.getInstance().setNewsLoaded(false);	
		}
		
		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			boolean bRet = true;
			
			// DOWN on the last row (index 6 of 7) moves focus to the option button. DOWN while row
			// 0 is highlighted but not selected selects row 1, and UP from the option button
			// returns to the list. Handled keys return true without reaching the superclass.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				int key = event.getKeyCode();
				if (key == KeyEvent.KEYCODE_DPAD_DOWN) {
					View currentView = getCurrentFocus();
					if (currentView != optionButton
							&& mListView.getSelectedItemPosition() == mListItems.size() - 1) {
						//move focus from the last item to the option button					
						bFocusToOptionButton = true;
						optionButton.requestFocus();
						
					}
					else if(preSelected == 0 && preSelected != mListView.getSelectedItemPosition()) {
						mListView.setSelection(1);
					}
					else
					bRet = super.dispatchKeyEvent(event);
				}
				else if (key == KeyEvent.KEYCODE_DPAD_UP) {
					View currentView = getCurrentFocus();
					if (currentView == optionButton) {
						//to focus on the list
						mListView.requestFocus();
					}
					else
					bRet = super.dispatchKeyEvent(event);
				}
				else
					bRet = super.dispatchKeyEvent(event);
			}
			else
				bRet = super.dispatchKeyEvent(event);
			
			return bRet;
		}
		
		
		/**
		 * 接收Activity Listener的广播消息, 改变Title的高度.
		 */
		private BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				if(MainActivity.getInstance().getmLayoutTop().isShown()) {
					MainActivity.getInstance().getmLayoutTop().setVisibility(View.GONE);
				}else {
					MainActivity.getInstance().getmLayoutTop().setVisibility(View.VISIBLE);
				}
			}
		};

		/**
		 * 处理Activity里的Back事件
		 * @param keyCode
		 * @param event
		 * @return
		 */
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// When hosted inside a parent activity, Back is forwarded to the parent and reported
			// as handled.
			Activity parent = getParent();
			boolean ret;
			if (parent != null
					&& keyCode == KeyEvent.KEYCODE_BACK) {

				parent.onKeyDown(keyCode, event);
				ret = true;

			} else {
				ret = super.onKeyDown(keyCode, event);
			}

			return ret;
		}
		
}
