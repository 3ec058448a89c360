/*
 * Loads one message list from MessageEngine on a background task and shows it in a ListView, with
 * a progress view while loading and a hint when the list comes back empty or the load fails.
 * Subclasses give the starting type through getListType, which onCreate stores in mListType before
 * calling refresh; a subclass that switches lists sets mListType and calls refresh again. refresh
 * cancels any earlier task, clears mList and starts GetDataTask, whose onPostExecute fills mList
 * on the UI thread. MessageListAdapter reads mList directly and draws each row's picture through
 * KXDownloadPicActivity.displayPicture.
 */
package com.alvoria.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvoria.engine.MessageEngine;
import com.alvoria.engine.SecurityErrorException;
import com.alvoria.item.MessageInfo;
import com.alvoria.model.Setting;

import java.util.ArrayList;

/**
 * 消息中心各个标签页（短消息、系统消息、评论、留言）共用的列表界面：
 * 从服务器取一个列表（MessageEngine.TYPE_*），按时间从新到旧显示，没有内容时显示提示
 */
public abstract class BaseMessageListActivity extends KXDownloadPicActivity implements AdapterView.OnItemClickListener {
	private static final String TAG = "BaseMessageListActivity";

	/**
	 * 各个列表为空时的提示，下标是MessageEngine.TYPE_*
	 */
	private static final int[] EMPTY_TEXT = { R.string.message_inbox_empty, R.string.message_sendbox_empty,
			R.string.system_message_empty, R.string.comment_list_empty, R.string.reply_comment_list_empty,
			R.string.user_comment_list_empty, R.string.sent_user_comment_list_empty };

	/**
	 * Protected so a subclass can switch lists; a new value only takes effect on the next refresh
	 * call.
	 */
	protected int mListType;
	/**
	 * Only touched on the UI thread; the adapter, getMessage and onPostExecute all read this same
	 * list.
	 */
	private ArrayList<MessageInfo> mList = new ArrayList<MessageInfo>();
	private MessageListAdapter mAdapter;
	private TextView mEmptyView;
	private View mProgressBar;
	private GetDataTask mGetDataTask;

	/**
	 * 打开界面时显示的列表（MessageEngine.TYPE_*）
	 */
	protected abstract int getListType();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_list_activity);
		mEmptyView = (TextView) findViewById(R.id.message_list_empty);
		mProgressBar = findViewById(R.id.message_list_progress);
		ListView listView = (ListView) findViewById(R.id.message_list_view);
		mAdapter = new MessageListAdapter();
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
		// getListType is called after the views and adapter exist, so a subclass may read its
		// intent extras there.
		mListType = getListType();
		refresh();
	}

	/**
	 * 重新从服务器取当前的列表
	 */
	protected void refresh() {
		// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so an older request
		// cannot append its rows to the list cleared below.
		if (mGetDataTask != null) {
			mGetDataTask.cancel(true);
		}
		mList.clear();
		// Notify right after clearing so the ListView never holds positions past the now empty
		// list.
		mAdapter.notifyDataSetChanged();
		mEmptyView.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.VISIBLE);
		mGetDataTask = new GetDataTask();
		// The type goes in as a parameter so the task keeps the list it loaded even if mListType
		// changes before it returns.
		mGetDataTask.execute(mListType);
	}

	/**
	 * Positions follow mList order, matching getItemId, which returns the position itself.
	 */
	protected MessageInfo getMessage(int position) {
		return mList.get(position);
	}

	/**
	 * Does nothing by default; subclasses override it to act on a tapped row.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	@Override
	protected void onDestroy() {
		if (mGetDataTask != null) {
			mGetDataTask.cancel(true);
		}
		super.onDestroy();
	}

	private class GetDataTask extends AsyncTask<Integer, Void, ArrayList<MessageInfo>> {
		private int mType;

		@Override
		protected ArrayList<MessageInfo> doInBackground(Integer... params) {
			mType = params[0];
			// Only SecurityErrorException is caught and turned into a null result, and it is
			// logged only in debug mode.
			try {
				return MessageEngine.getInstance().getMessageList(getApplicationContext(), mType);
			} catch (SecurityErrorException e) {
				if (Setting.getInstance().isDebug()) {
					Log.e(TAG, "GetDataTask", e);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<MessageInfo> result) {
			mProgressBar.setVisibility(View.GONE);
			// null marks a failed request, while an empty list is a real empty result; both leave
			// mList empty.
			if (result != null) {
				mList.addAll(result);
			}
			mAdapter.notifyDataSetChanged();
			if (mList.isEmpty()) {
				// Failure shows the load-failed text, and a successful but empty result shows the
				// hint for that type, e.g. mType 2 gives EMPTY_TEXT[2]; EMPTY_TEXT needs an entry
				// for every type a subclass can set.
				mEmptyView.setText(result == null ? R.string.message_list_load_failed : EMPTY_TEXT[mType]);
				mEmptyView.setVisibility(View.VISIBLE);
			}
		}
	}

	private class MessageListAdapter extends BaseAdapter {

		public int getCount() {
			return mList.size();
		}

		public Object getItem(int position) {
			return mList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled: a new row is inflated once with its child views cached in a
			// ViewHolder tag, and later calls read them back from the tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(BaseMessageListActivity.this).inflate(R.layout.message_list_item, parent, false);
				holder = new ViewHolder();
				holder.ivLogo = (ImageView) convertView.findViewById(R.id.message_item_logo);
				holder.tvName = (TextView) convertView.findViewById(R.id.message_item_name);
				holder.tvTime = (TextView) convertView.findViewById(R.id.message_item_time);
				holder.tvTitle = (TextView) convertView.findViewById(R.id.message_item_title);
				holder.tvContent = (TextView) convertView.findViewById(R.id.message_item_content);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			MessageInfo info = mList.get(position);
			// The small default head shows until the picture for flogo is found in the shared
			// cache or downloaded.
			displayPicture(holder.ivLogo, info.flogo, R.drawable.smaller_head_icon);
			holder.tvName.setText(info.fname);
			holder.tvTime.setText(info.strctime);
			holder.tvTitle.setText(info.title);
			// A row without a title hides the title view, so a recycled row does not keep the
			// previous row's title line.
			holder.tvTitle.setVisibility(TextUtils.isEmpty(info.title) ? View.GONE : View.VISIBLE);
			holder.tvContent.setText(info.content);
			return convertView;
		}
	}

	private static class ViewHolder {
		ImageView ivLogo;
		TextView tvName;
		TextView tvTime;
		TextView tvTitle;
		TextView tvContent;
	}
}
