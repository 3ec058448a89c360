/*
 * A popup for picking one friend. It lists friends from FriendsModel, narrows the list as the user
 * types, and reports the choice to an InputObsever before dismissing. friendsBak holds every
 * loaded friend and is the source for filtering, while friends holds the rows on screen and is
 * replaced by each filter result. If the model has no friends at construction, the list is hidden
 * behind a wait layout while GetDataTask fetches them, and on success the fetched friends are
 * copied into both lists.
 */
package com.alvoria.view;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvoria.activity.R;
import com.alvoria.engine.FriendsEngine;
import com.alvoria.model.FriendsModel;
import com.alvoria.model.FriendsModel.Friend;
import com.alvoria.util.ChineseToPinyinUtils;
import com.alvoria.util.InputObsever;
import com.alvoria.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class InputSomeoneWindow extends PopupWindow {
	private Context mContext;
	private ListView mListView;
	private EditText mEditText;
	private ImageButton mImageButton;
	private SomeoneArrayAdapter mAdapter;
	/**
	 * Full set of loaded friends; it is only appended to, never replaced, and every filter pass
	 * starts from it.
	 */
	private List<Friend> friendsBak = new ArrayList<Friend>();
	/**
	 * Rows currently shown; getCount and getView read this field directly, so reassigning it in
	 * publishResults changes what is displayed.
	 */
	private List<Friend> friends = new ArrayList<Friend>();
	private InputObsever obsever;
	/**
	 * Event codes passed as the first argument of inputSomeoneEvent.
	 */
	public static final int IAMGE_BUTTON_CLICK_EVENT = 1;
	public static final int LIST_VIEW_CLICK_EVENT = 2;
	private RelativeLayout waitLayout;
	private TextView waitText;
	private ProgressBar waitProBar;
	private static String TAG = "InputSomeoneWindow";
	private GetDataTask getDataTask;

	public InputSomeoneWindow(View contentView, int width, int height,
			boolean focusable, Context context, InputObsever obsever) {
		super(contentView, width, height, focusable);
		mContext = context;
		this.obsever = obsever;

		mAdapter = new SomeoneArrayAdapter(mContext,
				R.layout.input_someone_window, friends);

		mImageButton = (ImageButton) contentView
				.findViewById(R.id.close_someone_window);
		mImageButton.setOnClickListener(mImageButtonClickListener);

		mEditText = (EditText) contentView.findViewById(R.id.search_someone);
		mEditText.addTextChangedListener(mTextWatcher);

		mListView = (ListView) contentView.findViewById(R.id.someone_info_list);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(mListViewClickListener);
		
		waitLayout = (RelativeLayout) contentView.findViewById(R.id.input_someone_waitlayout);
		waitText = (TextView) contentView.findViewById(R.id.progress_text);
		waitProBar = (ProgressBar) contentView.findViewById(R.id.home_progress_item_ProgressBar);
		
		// Must run after the view lookups above, because an empty model toggles mListView and
		// waitLayout.
		initFriendsData();
		
	}

	private void initFriendsData() {
		// Each friend is added to two separate lists, so filtering, which replaces friends, never
		// loses the full set kept in friendsBak.
		List<Friend> friendList = FriendsModel.getInstance().getFriends();
		for (Friend friend : friendList) {
			friends.add(friend);
			friendsBak.add(friend);
		}

		if (friendList.size() == 0) {
			mListView.setVisibility(View.GONE);
			waitLayout.setVisibility(View.VISIBLE);
			
			// When the model is empty, the fetch is started with the fixed type value "1" passed
			// on to getFriendsList.
			String type = "1";
			getDataTask = new GetDataTask();
			getDataTask.execute(type);
		}
	}

	private View.OnClickListener mImageButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Closing reports event 1 with an empty string rather than a friend.
			obsever.inputSomeoneEvent(IAMGE_BUTTON_CLICK_EVENT, "");
			dismiss();
		}
	};

	private AdapterView.OnItemClickListener mListViewClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View view, int arg2,
				long arg3) {
			// The row's tag already holds the fuid and name bound in getView, so no lookup by
			// position into the possibly filtered friends list is needed.
			ViewHolder viewHolder = (ViewHolder) view.getTag();
			obsever.inputSomeoneEvent(LIST_VIEW_CLICK_EVENT, viewHolder.fuid,
					viewHolder.fname);
			dismiss();
		}
	};

	private TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Each edit reruns the filter on the whole current text; getFilter creates one
			// FriendsFilter lazily and reuses it. The listener does nothing because publishResults
			// already refreshes the list.
			Filter filter = mAdapter.getFilter();
			filter.filter(mEditText.getText().toString(), new Filter.FilterListener() {

				@Override
				public void onFilterComplete(int count) {

				}
			});
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * Holds the cached name view plus the data of the friend last bound; a recycled row's fields
	 * are overwritten on every rebind.
	 */
	static class ViewHolder {
		TextView someoneName;
		String fuid;
		String fname;
	}

	private class SomeoneArrayAdapter extends ArrayAdapter<Friend> {

		private Filter friendsFilter;

		public SomeoneArrayAdapter(Context context, int textViewResourceId,
				List<Friend> items) {
			super(context, textViewResourceId, items);
		}

		@Override
		public Filter getFilter() {
			if (friendsFilter == null) {
				friendsFilter = new FriendsFilter();
			}
			return friendsFilter;
		}

		@Override
		public int getCount() {
			// Counts the replaceable friends field rather than the adapter's own list, and returns
			// 0 if it is null.
			return (friends != null) ? friends.size() : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder viewHolder;
			// Inflate and tag a row only when there is no view to recycle; otherwise reuse the
			// holder stored in its tag.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.input_someone_list_item,
						null);
				viewHolder = new ViewHolder();
				viewHolder.someoneName = (TextView) convertView
						.findViewById(R.id.text_item1);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.someoneName.setText(friends.get(position).getFname());
			viewHolder.someoneName.setTextColor(mContext.getResources().getColor(R.drawable.blue1));
			viewHolder.fuid = friends.get(position).getFuid(); 
			viewHolder.fname = friends.get(position).getFname();
			return convertView;
		}

		private class FriendsFilter extends Filter {

			@Override
			protected FilterResults performFiltering(CharSequence prefix) {
				FilterResults results = new FilterResults();
				// Runs off the main thread and reads only friendsBak.
				String prefixStr = prefix.toString();
				List<Friend> list;
				if (prefixStr.length() > 0) {
					int count = friendsBak.size();
					list = new ArrayList<Friend>(count);

					for (int i = 0; i < count; i++) {
						Friend value = friendsBak.get(i);
						String friendName = value.getFname();
						// A friend matches on its raw name or, failing that, when the uppercased
						// input fuzzy-matches the ChineseToPinyinUtils form of the name; the
						// else-if adds each friend at most once.
						if (StringUtil.isFuzzyMatch(prefixStr, friendName)) {
							list.add(value);
						} else if (StringUtil.isFuzzyMatch(prefixStr
								.toUpperCase(), ChineseToPinyinUtils
								.chineseToPinyinString(friendName))) {
							list.add(value);
						}
					}
				} else {
					// Empty input restores a fresh copy of the full set.
					int count = friendsBak.size();
					list = new ArrayList<Friend>(count);

					for (int i = 0; i < count; i++) {
						Friend value = friendsBak.get(i);
						list.add(value);
					}
				}
				results.values = list;
				results.count = list.size();
				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// Swaps in the result list on the main thread; an empty result invalidates the
				// data instead of only notifying a change.
				friends = (List<Friend>) results.values;
				if (results.count > 0) {
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}
		}
	}
	/**
	 * 此异步线程用于获取好友列表
	 */
	private class GetDataTask extends AsyncTask<String, Void, Integer>
	{
		@Override
		protected Integer doInBackground(String... params) 
		{
			if (params == null || params.length == 0)
				return 0;
			
			try {
				if (FriendsEngine.getInstance().getFriendsList(mContext, params[0]))
				{
					return 1;
				}
				
			} catch (Exception e) {
				Log.e(TAG, "GetDataTask doInBackground", e);
				return null;
			}

			return 0;
		}

		@Override
		protected void onPostExecute(Integer success)
		{
			// A null result shows a toast and leaves the wait layout and spinner on screen.
			if (success == null) {
				Toast.makeText(mContext, R.string.have_no_friend, Toast.LENGTH_SHORT).show();
				return;
			}
			try
			{
				// On success the model's friends are copied into both lists and the list replaces
				// the wait layout; on 0 the wait layout stays, with the failure text and no
				// spinner.
				if (success == 1){
					List<Friend> friendList = FriendsModel.getInstance().getFriends();
					for (Friend friend : friendList) {
						friends.add(friend);
						friendsBak.add(friend);
					}
					mListView.setVisibility(View.VISIBLE);
					waitLayout.setVisibility(View.GONE);
					mAdapter.notifyDataSetChanged();

					// The task reference is cleared only after a successful load.
					getDataTask = null;
				} else {
					waitText.setText(R.string.input_someone_window_load_fail);
					waitProBar.setVisibility(View.GONE);
				}
			}
			catch (Exception e)
			{
				Log.e(TAG, "onPostExecute", e);
			}
		}
	}
}
