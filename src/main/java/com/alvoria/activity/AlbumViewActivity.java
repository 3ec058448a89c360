/*
 * Shows a grid of one album's photos, or of a user's head photos when the album id is empty or
 * "0", from the list held in the shared AlbumPhotoModel singleton. That list is filled 24 at a
 * time by GetDataTask through AlbumPhotoEngine. onCreate reads the extras, sends the user to
 * LoginActivity when there is no verify token, builds the title bar and grid, then either shows a
 * list already in the model or starts the first fetch. setPhotoList copies the model list into
 * mAlbumList, which the adapter reads. Scrolling near the end either copies pages the model
 * already holds or asks refreshMore for the next page. Tapping a cell either returns its position
 * to the caller or opens ViewPhotoActivity.
 */
package com.alvoria.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvoria.engine.AlbumPhotoEngine;
import com.alvoria.engine.NewsContentDetailEngine;
import com.alvoria.engine.SecurityErrorException;
import com.alvoria.item.PhotoItem;
import com.alvoria.model.AlbumPhotoModel;
import com.alvoria.model.NewsContentDetailModel;
import com.alvoria.model.Setting;
import com.alvoria.model.User;
import com.alvoria.util.StringUtil;

import java.util.ArrayList;

public class AlbumViewActivity extends KXDownloadPicActivity {

	private static String TAG = "AlbumViewActivity";
	/**
	 * The adapter's own copy of the model list; model changes reach the grid only after
	 * setPhotoList replaces this copy.
	 */
	private ArrayList<PhotoItem> mAlbumList = new ArrayList<PhotoItem>();
	private String m_strAlbumTitle;
	private String mAlbumId;
	private String albumPicNum, albumCTime, albumDescrible;
	private GridView lView;
	private AlbumListAdapter mAdapter;
	/**
	 * Total photo count reported by the model; it stays -1 until setPhotoList runs, so the
	 * onScroll branch that fetches more (mPicCount > size) cannot fire before the first fill.
	 */
	private int mPicCount = -1;
	private String fuid, pwd, fname, flogo;
	private TextView tvTitle, tvName, tvTime, tvDescrible;
	private RelativeLayout waitLayout;
	private ImageView ivLogo;
	
	public static final int FRIEND_MODE = 1;
	public static final String MODE_KEY = "mode";
	/**
	 * Stays 0 unless the extras carry FRIEND_MODE; only friend mode reads the album fields from
	 * the extras, always fetches, and clears the shared model on destroy.
	 */
	private int mode = 0;
	
	private GetDataTask getDataTask;
	private GetUserInfoTask getUserInfoTask;
	
	private String mCthreadCid = "";
	
    /**
     * Set by the first grid tap and reset in onActivityResult, so repeated taps are dropped until
     * the opened photo view returns.
     */
    private boolean isClick = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album_view_activity);
        
        User.getInstance().loadDataIfEmpty(getApplicationContext());
                
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
        	mode = bundle.getInt(MODE_KEY, 0);
        	// Outside friend mode the album id, fuid and logo stay null, so the fetch and
        	// setPhotoList fall back to the head-photo list.
        	if (mode == FRIEND_MODE) {
	        	mAlbumId = bundle.getString("albumId");
	        	
	        	albumPicNum = bundle.getString("albumNum");
				albumCTime = bundle.getString("albumCTime");
				albumDescrible = bundle.getString("albumDescrible");
				fuid = bundle.getString("fuid");
				pwd = bundle.getString("pwd");
				fname = bundle.getString("fname");
				flogo = bundle.getString("flogo");
				
				mCthreadCid = bundle.getString("cthread_cid");
        	}
			
			m_strAlbumTitle = bundle.getString("title");
        }
		
		// With no verify token the album extras are passed on to LoginActivity and this screen
		// finishes before any view is set up.
		if (TextUtils.isEmpty(User.getInstance().getVerify())) {
			Intent intentLogin = new Intent(this, LoginActivity.class);
			intentLogin.putExtra("fuid", fuid);
			intentLogin.putExtra("fname", fname);
			intentLogin.putExtra("title", m_strAlbumTitle);
			intentLogin.putExtra("albumId", mAlbumId);
			intentLogin.putExtra("albumNum", albumPicNum);
			intentLogin.putExtra("albumCTime", albumCTime);
			intentLogin.putExtra("albumDescrible", albumDescrible);
			startActivity(intentLogin);
			finish();
			return;
		}

		initTitleBar();
		initListView();		
		// At this point the grid is still empty, so focus goes to the title text.
		AutoFocused();
		try {
			boolean bHasList = false;
			// Outside friend mode a list already in the shared model is shown at once;
			// setPhotoList returns false when the model has no list, and only then is a fetch
			// started.
			if (mode != FRIEND_MODE)
				bHasList = setPhotoList();
        	if (!bHasList) {
        		waitLayout.setVisibility(View.VISIBLE);
        		// Starts a fetch only when no earlier task is still pending.
        		if (getDataTask == null || getDataTask.isCancelled() 
        				|| getDataTask.getStatus() == AsyncTask.Status.FINISHED) {
	        		getDataTask = new GetDataTask();
	        		getDataTask.execute();
        		}
        	}
		}catch (Exception ex) {
			Log.e(TAG, "onCreate", ex);
		}
    }

    @Override
    public void AutoFocused() {

    	// The grid takes focus once it has cells; otherwise the title, made focusable in
    	// initTitleBar, gives key navigation a target.
    	if (lView != null && lView.getCount() > 0) {
    		lView.requestFocus();
    	} else {
    		tvTitle.requestFocus();
    	}
	}
    
	private void initTitleBar() {
    
    	Button albumViewLeftButton = (Button) findViewById(R.id.album_view_title_bar_left_button);
    	albumViewLeftButton.setVisibility(View.GONE);
    	albumViewLeftButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MainActivity.getInstance().backVisitHistory(AlbumViewActivity.this);
			}
		});
 	
        tvTitle = (TextView) findViewById(R.id.album_view_title_bar_center_text);   
        tvTitle.setFocusable(true);
        waitLayout = (RelativeLayout)findViewById(R.id.album_waitlayout);
        
        ivLogo = (ImageView)findViewById(R.id.smaller_head);
        // A friend without a logo URL gets a user-info request to find one; from onCreate
        // getUserInfoTask is still null, so the early return is not taken and the rest of the
        // title bar is set up.
        if (mode == FRIEND_MODE) {
        	if (flogo != null && !flogo.equals("")) {
        		displayPicture(ivLogo, flogo, R.drawable.smaller_head_icon);
        	} else {
        		// a user info request is already running
        		if (getUserInfoTask != null && !getUserInfoTask.isCancelled() 
    				&& getUserInfoTask.getStatus() != AsyncTask.Status.FINISHED)
        			return;
        		getUserInfoTask = new GetUserInfoTask();
        		getUserInfoTask.execute();
        	}
        }else {
			// flogo is set from the extras only in friend mode, so this branch normally falls
			// through to the large placeholder icon.
			if (!TextUtils.isEmpty(flogo)) 
				displayPicture(ivLogo, flogo, R.drawable.big_head_icon);
			else
				ivLogo.setImageResource(R.drawable.big_head_icon);
		}
        
        tvName = (TextView) findViewById(R.id.album_view_name);  
        tvName.setText(fname);
        tvName.setOnClickListener(new View.OnClickListener()
    	{
    		@Override
    		public void onClick(View v)
    		{
    			// Opens the friend's home screen through MainActivity, placed on the right and
    			// keyed by fuid.
    			tvName.setBackgroundResource(R.drawable.name_background_color_bg);
    			Intent intent = new Intent(AlbumViewActivity.this, HomeActivity.class);
    			Bundle bundle = new Bundle();
    			bundle.putString("fuid", fuid);
    			bundle.putString("location", "right");
    			intent.putExtras(bundle);
    			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			MainActivity.getInstance().addActivity(intent, HomeActivity.class, "FriendHomeActivity", MainActivity.ActivityLocation.Right);
    		}
    	});
        
        tvTime = (TextView) findViewById(R.id.album_view_pic_time);
		tvTime.setText(albumCTime);

		tvDescrible = (TextView) findViewById(R.id.album_view_describle);
		if (TextUtils.isEmpty(albumDescrible))
			tvDescrible.setVisibility(View.GONE);
		else {
			// The description is shown after a label from the string resources and is hidden when
			// empty.
			StringBuffer description = new StringBuffer(getResources().getString(R.string.album_description));
			tvDescrible.setText(description.append(albumDescrible));
		}   
    }

    private void initListView() {
    	
    	lView = (GridView)findViewById(R.id.albumview_list);
    	lView.setOnItemClickListener(itemsClickListener);
    	lView.setOnScrollListener(new AbsListView.OnScrollListener(){
    		
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
				ArrayList<PhotoItem> list;
				// Same list choice as setPhotoList: a real album id reads the photo list, an empty
				// id or "0" reads the head-photo list.
				if (!TextUtils.isEmpty(mAlbumId) && mAlbumId.compareTo("0") != 0)
		        	list = AlbumPhotoModel.getInstance().getPhotoList();
		        else
		        	list = AlbumPhotoModel.getInstance().getLogoList();
				
				if (list != null) {
					int lastInScreen = firstVisibleItem + visibleItemCount;
					// Example: the model holds 48 items, the grid 24, and the last visible cell is
					// 20; 24 - 20 = 4 < 24, so the extra pages are copied in. Otherwise, when the
					// total exceeds what is loaded and the view is within 24 of its end, the next
					// page is requested.
					if (list.size() > mAlbumList.size() && mAlbumList.size() - lastInScreen < 24) {
						// the viewer has fetched more pages into the shared model: show them
						try {
							setPhotoList();
						} catch (Exception ex) {
							Log.e(TAG, "onScroll", ex);
						}
					} else if (mPicCount > list.size() && list.size() - lastInScreen < 24) {
						Toast.makeText(AlbumViewActivity.this, "start refreshMore", Toast.LENGTH_SHORT);
						refreshMore();
		        		AutoFocused();
					}
				}
			}
    	});
		mAdapter = new AlbumListAdapter(this, R.layout.albumview_item);
		lView.setAdapter(mAdapter);
    }

    private void refreshMore() {
    	// Only one GetDataTask may run; a scroll during a fetch does nothing.
    	if (getDataTask == null || getDataTask.isCancelled() 
				|| getDataTask.getStatus() == AsyncTask.Status.FINISHED) {

    		ArrayList<PhotoItem> list;
			if (!TextUtils.isEmpty(mAlbumId) && mAlbumId.compareTo("0") != 0)
	        	list = AlbumPhotoModel.getInstance().getPhotoList();
	        else
	        	list = AlbumPhotoModel.getInstance().getLogoList();
			// Example: 24 items loaded and a total of 60 gives param {24, 24}, fetching items 24
			// to 47; a null list starts at 0.
			if (list == null || mPicCount > list.size()) {
				Integer []param = {0,24};
				if (list != null)
					param[0] = list.size();
	    		getDataTask = new GetDataTask();
	    		getDataTask.execute(param);
			}
    		
    	}
    }
    
    private class GetDataTask extends AsyncTask<Integer, Void, Integer> {

    	/**
    	 * Kept so onPostExecute can tell whether this call fetched the first page.
    	 */
    	private int mStart = 0;
    	
		@Override
		protected Integer doInBackground(Integer... param) {

			try {
				int ret = 0;
				int num = 24;
				// Called from onCreate with no parameters, which gives the default first page:
				// start 0, count 24.
				if (param != null && param.length == 2) {
					mStart = param[0];
					num = param[1];
				}
				
				// An empty album id or "0" selects the head-photo list, as setPhotoList reads it;
				// any other id selects that album's photos.
				if (TextUtils.isEmpty(mAlbumId) || mAlbumId.compareTo("0") == 0) {
					// The engine's boolean becomes 1 on success and 0 on failure; an exception
					// becomes null, which closes the screen in onPostExecute.
					if (AlbumPhotoEngine.getInstance().getLogoPhotoList(getApplicationContext(), fuid, mStart, num))
						ret = 1;
				}else if (AlbumPhotoEngine.getInstance().getAlbumPhotoList(getApplicationContext(), 
						mAlbumId, fuid, pwd, mStart, num))
					ret = 1;
				
				return ret;
			}catch(Exception ex) {
				
			}	
			return null;
		}
		
	    @Override
	    protected void onPostExecute(Integer result) {
	    	// A null result comes only from an exception during the fetch.
	    	if (result == null) {
	    		finish();
	    	} else {
	    		try {
		    		waitLayout.setVisibility(View.GONE);
		    		setPhotoList();
		    		// After a successful first page whose total exceeds 24, the second page is
		    		// requested at once, e.g. total 60 requests {24, 24}; later pages are driven
		    		// by onScroll.
		    		if (result == 1 && mStart == 0 && mPicCount > 24)
		        		refreshMore();
		    				    		
		    		AutoFocused();
	    		} catch (Exception ex) {
	    			Log.e(TAG, "onPostExecute", ex);
	    		}
	    	}
	    }
		
	}

	private class GetUserInfoTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... arg0) {
			
			try {
				// Failure returns 0 and leaves the placeholder logo; SecurityErrorException
				// returns null, which closes the screen.
				if (!NewsContentDetailEngine.getInstance().getUserInfo(AlbumViewActivity.this, fuid))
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
	    	} else {
	    		try {
	    			if (result == 1) {
		    			// The engine leaves the fetched user data in NewsContentDetailModel, so
		    			// the logo URL is read from there.
		    			flogo = NewsContentDetailModel.getInstance().getFlogo();
		    			Log.i(TAG, "flogo=" + flogo);
		    			displayPicture(ivLogo, flogo, R.drawable.smaller_head_icon);
	    			}
	    		} catch (Exception ex) {
	    			Log.e(TAG, "onPostExecute", ex);
	    		}
	    	}
	    }
		
	}
	
	private boolean setPhotoList() throws Exception {
		
		boolean result = false;
		ArrayList<PhotoItem> list;
		// The total and the list are both taken from the model for the same kind, photos or head
		// photos.
		if (!TextUtils.isEmpty(mAlbumId) && mAlbumId.compareTo("0") != 0) {
			mPicCount = AlbumPhotoModel.getInstance().getPhotoTotal();
        	list = AlbumPhotoModel.getInstance().getPhotoList();
        } else {
        	mPicCount = AlbumPhotoModel.getInstance().getLogoTotal();
        	list = AlbumPhotoModel.getInstance().getLogoList();
        }
		
		StringBuffer strTitle = new StringBuffer();
		// Titles longer than six characters are cut, e.g. "Summer Holiday" with 12 photos shows
		// "Summer...(12)"; a missing title extra throws here, and every caller catches it.
		if (m_strAlbumTitle.length() > 6)
			strTitle.append(m_strAlbumTitle.substring(0, 6)).append("...");
		else
			strTitle.append(m_strAlbumTitle);
		strTitle.append("(").append(mPicCount).append(")");
		tvTitle.setText(strTitle.toString());
		
		if (list != null) {
			// A null model list leaves the previous contents in place and returns false.
			mAlbumList.clear();
			try {
				mAlbumList.addAll(list);
			} catch (Exception ex) {
				Log.e(TAG, "setPhotoList", ex);
			}
			// mAdapter is null only before initListView has run.
			if (mAdapter != null) {
				lView.requestFocus();
				mAdapter.notifyDataSetChanged();
			}
			result = true;
		}
		return result;
	}
	
	private class AlbumItemViewTag {
		private ImageView imageView;
		private TextView textView;

		/**
		 * Looks up the two child views once per inflated cell; recycled cells reuse this tag.
		 */
		AlbumItemViewTag(View view) {
			imageView = (ImageView) view.findViewById(R.id.myphoto_img);
			textView = (TextView) view.findViewById(R.id.myphoto_title);
		}
		
		public void setPhotoItem(PhotoItem item, int position) {
			displayPicture(imageView, item.large, R.drawable.photo_default);
			// The title is shortened with StringUtil.substring, bounds 0 and 12, suffix "...".
			String title = StringUtil.substring(item.title, 0, 12, "...");
			textView.setText(title);
		}
	}
	
	private class AlbumListAdapter extends BaseAdapter {

		/**
		 * The arguments are ignored; the adapter reads the outer mAlbumList directly.
		 */
		public AlbumListAdapter(Context context, int textViewResourceId) {
			
		}
		
		public int getCount() {
			return mAlbumList == null ? 0 : mAlbumList.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			if (Setting.getInstance().isDebug())
				 Log.d(TAG, "getView with [position]=" + position);
			AlbumItemViewTag viewCache;
			PhotoItem item = (PhotoItem)getItem(position);

			// New cells are inflated and tagged with their view holder, and recycled cells reuse
			// the stored tag.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.albumview_item, null);					
				viewCache = new AlbumItemViewTag(convertView);
				convertView.setTag(viewCache);
			} else {
				viewCache = (AlbumItemViewTag) convertView.getTag();
			}
			
			viewCache.setPhotoItem(item, position);

			return convertView;
		}
		
		@Override
		public Object getItem(int position) {
			
			return mAlbumList != null && position >= 0 && position < mAlbumList.size() 
						? mAlbumList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}		
	}
	
	private AdapterView.OnItemClickListener itemsClickListener = new AdapterView.OnItemClickListener() {
        @Override
    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	if (isClick)
        		return;
        	isClick = true;
        		        	
        	// Mode 0 hands the tapped position back as "pos" with RESULT_OK, also finishes any
        	// activity started with request code 1, and closes; other modes open ViewPhotoActivity
        	// at that index, and onActivityResult later clears isClick.
        	if (mode == 0) {
        		Intent intent = new Intent();
        		intent.putExtra("pos", position);
        		setResult(RESULT_OK, intent);
        		finishActivity(1);
        		AlbumViewActivity.this.finish();
        	} else {
	        	Bundle bundle = new Bundle();
	            bundle.putString("fuid", fuid);
	            bundle.putString("fname", fname);
	            bundle.putString("flogo", flogo);
	            bundle.putString("albumId", mAlbumId);
				bundle.putString("title", m_strAlbumTitle);
				bundle.putString("cthread_cid", mCthreadCid);
				bundle.putInt("initiator", 2);
				Intent intent = new Intent(AlbumViewActivity.this,ViewPhotoActivity.class);
				intent.putExtra("imgIndex", position);
				intent.putExtras(bundle);
				startActivityForResult(intent, 0);
        	}
		}
    };
    
    @Override 
    public void onConfigurationChanged(Configuration newConfig) { 
        super.onConfigurationChanged(newConfig);
        
        try {
        	// Copies the model again and sets focus after the configuration change; any exception
        	// is only printed.
        	setPhotoList();
			AutoFocused();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
       
    private void pageClose()
	{		
    	MainActivity.getInstance().closeThirdActivity(true);
	}
    
    @Override
    protected void onDestroy() {
    	// Only friend mode cancels a pending fetch and clears the shared model; other modes leave
    	// the model as it is, which lets a later screen in those modes show the list without
    	// fetching.
    	if (mode == FRIEND_MODE) {
			if (getDataTask != null && getDataTask.getStatus() != AsyncTask.Status.FINISHED) {
				getDataTask.cancel(true);
				if (AlbumPhotoEngine.getInstance() != null)
					AlbumPhotoEngine.getInstance().cancel();
			}
			if (AlbumPhotoModel.getInstance() != null)
				AlbumPhotoModel.getInstance().clear();
    	}
    	
		// The user-info model is cleared only when that task had not finished before destroy.
		if (getUserInfoTask != null && getUserInfoTask.getStatus() != AsyncTask.Status.FINISHED) {
			getUserInfoTask.cancel(true);
			if (NewsContentDetailModel.getInstance() != null)
				NewsContentDetailModel.getInstance().clear();
		}
    	
        super.onDestroy();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {   
    	super.onActivityResult(requestCode, resultCode, data);   
        // Re-enables grid taps once the opened photo view returns.
        isClick = false;
    }
	
	@Override
	public void onStop() {
		super.onStop();
		
		Log.v(TAG, "onStop");
	}
	
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
	    // 是否触发按键为back键 
	    if (keyCode == KeyEvent.KEYCODE_BACK) { 
	    	// Returns false without calling super, so the back key is reported as unhandled by
	    	// this activity.
	    	return false;
	     } else { 
	    	 return super.onKeyDown(keyCode, event); 
	    } 
	    
	} 
}
