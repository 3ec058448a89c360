/*
 * Shows one user's profile as a list inside a popup window. The constructor stores the popup view,
 * user id and context, then initView wires the close button, binds an adapter over an empty list
 * and starts GetDataTask. The task calls UserInfoEngine on a worker thread. On success it hides
 * the wait layout, takes the list from UserInfoModel and binds a fresh adapter. Each row is a
 * JSONObject whose "tag" picks a placeholder, a section header or a label and value row, and the
 * Menu key closes the popup while the list has focus.
 */
package com.alvoria.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alvoria.engine.SecurityErrorException;
import com.alvoria.engine.UserInfoEngine;
import com.alvoria.model.Setting;
import com.alvoria.model.UserInfoModel;

import java.util.ArrayList;

import org.json.JSONObject;

public class HomeInfoWindow extends PopupWindow {
	
	private static final String TAG = "UserInfoPopupWindow";
	
	// 数据部分
    private String mFuid;
    /**
     * Starts empty, so the list shows nothing behind the wait layout until the task succeeds;
     * onPostExecute then points this field at the model's list.
     */
    private ArrayList<JSONObject> mUserInfo = new ArrayList<JSONObject>();
    
    // 控件部分
    private View mViewPopupWindow;
	private Context mContext;
	private UserInfoAdapter mUserInfoAdapter;
	private ListView mListViewInfo;
	private GetDataTask mDataTask;
	
	private View mViewWaitLayout;
    
	public HomeInfoWindow(View viewPopupWindow,int width, int height,
			boolean focusable,Context context,String fuid) {
		super(viewPopupWindow, width, height, focusable);
		this.mViewPopupWindow = viewPopupWindow;
		this.mFuid = fuid;
		this.mContext = context;
		// Runs last because initView reads the popup view and context, and the task it starts
		// reads mFuid.
		initView();
	}
	
	private void initView(){
		ImageButton button = (ImageButton)mViewPopupWindow.findViewById(R.id.home_info_button);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dismiss();
			}
		});
		
		mViewWaitLayout = mViewPopupWindow.findViewById(R.id.home_info_waitlayout);
		mUserInfoAdapter = new UserInfoAdapter(mContext, R.layout.home_info_item, mUserInfo);
		mListViewInfo = (ListView)mViewPopupWindow.findViewById(R.id.home_info_list);
		mListViewInfo.setAdapter(mUserInfoAdapter);
		// A task starts only if none exists or the last one was cancelled or finished; when called
		// from the constructor mDataTask is still null, so a fetch always starts.
		if(mDataTask == null || mDataTask.isCancelled()|| mDataTask.getStatus()==GetDataTask.Status.FINISHED){
			mDataTask = new GetDataTask();
			mDataTask.execute();
			// The list must be focusable in touch mode to receive key events, otherwise
			// tabMenuOnKeyListener never sees the Menu key.
			mListViewInfo.setFocusableInTouchMode(true);
	        mListViewInfo.setOnKeyListener(tabMenuOnKeyListener);
		}
	}
	
	private View.OnKeyListener tabMenuOnKeyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean handled = false;
			// Only Menu on a showing popup is consumed; every other key returns false and goes on
			// to normal handling.
			if (keyCode == KeyEvent.KEYCODE_MENU && isShowing()) {
				dismiss();
				handled = true;
			}
			return handled;
		}
	};
	
	/**
	 * A SecurityErrorException is logged and counts as failure, the same as a false result from
	 * the engine.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {

        	boolean res = false;
            try {
            	res = UserInfoEngine.getInstance().getUserInfo(mContext, mFuid);
            } catch (SecurityErrorException e) {
                Log.e(TAG, "doInBackground", e);
            }
            return res;
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            // On failure nothing changes, so the wait layout stays visible and the list stays
            // empty.
            if(result) {
                try {
                	mViewWaitLayout.setVisibility(View.GONE);
                	// 从用户资料模型中取出数据
                    mUserInfo = UserInfoModel.getInstance().getUserInfoList();
                    
                    // A new adapter is needed because the one from initView still holds the old
                    // empty list, not the list just read from the model.
                    mUserInfoAdapter = new UserInfoAdapter(mContext,
        					R.layout.home_info_item, mUserInfo);
        			mListViewInfo.setAdapter(mUserInfoAdapter);
                }catch (Exception ex) {
                    Log.e(TAG, "onPostExecute", ex);
                }
            }
         }
    }
	
	private class UserInfoAdapter extends ArrayAdapter<JSONObject> {
		private ArrayList<JSONObject> items;

		public UserInfoAdapter(Context context, int textViewResourceId,
				ArrayList<JSONObject> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			if (Setting.getInstance().isDebug())
				Log.d(TAG, "getView with [position]=" + position);

			if (items == null || items.size() == 0) {
				return null;
			}

			JSONObject item = items.get(position);
			try {

				// Row kinds: "-1" is the no-info placeholder, "1" and "2" are the base and other
				// section headers, and any other tag is shown as the label with the object's
				// "value" beside it, so {"tag":"City","value":"X"} shows City and X.
				String type = item.getString("tag");

				if (type.compareTo("-1") == 0) {
					LayoutInflater inflater = (LayoutInflater) mContext
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					// The placeholder has its own layout, so it is inflated anew and convertView
					// is not reused.
					v = inflater.inflate(R.layout.embed_empty_item, null);
					((TextView) v.findViewById(R.id.embed_empty_item_label))
							.setText(R.string.home_no_baseinfo);

				} else {
					// A recycled placeholder row has none of this layout's views
					if (v == null || v.findViewById(R.id.home_info_item_title) == null) {
						LayoutInflater inflater = (LayoutInflater) mContext
								.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						v = inflater.inflate(R.layout.home_info_item, null);
					}

					TextView title = (TextView) v
							.findViewById(R.id.home_info_item_title);

					TextView tvLabel = (TextView) v
							.findViewById(R.id.home_info_item_tag);
					TextView tvValue = (TextView) v
							.findViewById(R.id.home_info_item_value);

					// Each branch sets the visibility of all three views and the background,
					// because a recycled row may come from the other kind.
					if (type.compareTo("1") == 0) {
						tvValue.setVisibility(View.GONE);
						tvLabel.setVisibility(View.GONE);
						title.setVisibility(View.VISIBLE);
						title.setText(R.string.user_info_base);
						v.setBackgroundResource(R.drawable.gray7);
					} else if (type.compareTo("2") == 0) {
						tvValue.setVisibility(View.GONE);
						tvLabel.setVisibility(View.GONE);
						title.setVisibility(View.VISIBLE);
						title.setText(R.string.user_info_other);
						v.setBackgroundResource(R.drawable.gray7);
					} else {
						tvValue.setVisibility(View.VISIBLE);
						tvLabel.setVisibility(View.VISIBLE);
						title.setVisibility(View.GONE);
						tvLabel.setText(type);
						String value = item.getString("value");
						tvValue.setText(value);
						v.setBackgroundResource(R.drawable.listview_item_bg);
					}
				}
			} catch (Exception e) {
				// A missing "tag" or "value" key is only logged; the view is returned in whatever
				// state it reached.
				Log.e("UserInfotAdapter", "getView", e);
			}

			return v;
		}

	}
}
