/*
 * Binds a list of NewsInfo entries to feed rows and sends taps on them to other screens. getView
 * picks one of two layouts by whether mFuid is empty, and bindRow fills news rows with at most
 * MAX_SUB_ITEMS repost or vote titles and photo thumbnails. Key selection is driven from outside:
 * a caller picks a child inside a row through setNSelectedRep or setNSelectedPic. The adapter
 * remembers that row, index and view, so onRepVoteClick and onPicsClick open the highlighted
 * entry. Profiles and repost details open through MainActivity.addActivity, photos through
 * startActivity, and forwarding runs in an AsyncTask.
 */
package com.alvoria.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvoria.activity.MainActivity.ActivityLocation;
import com.alvoria.engine.SecurityErrorException;
import com.alvoria.engine.WeiboEngine;
import com.alvoria.item.KXLinkInfo;
import com.alvoria.item.NewsInfo;
import com.alvoria.item.PhotoItem;
import com.alvoria.item.RepostHomeInfo;
import com.alvoria.util.ParseNewsInfoUtil;
import com.alvoria.view.KXIntroView;

import java.util.ArrayList;

/**
 * 新鲜事列表的适配器：每种新鲜事一种行（记录、日记、转帖和投票、照片、其它），
 * mFuid为空的一项是“查看更多”行。转帖、投票、照片行里最多4个子项可以用上下键选择。
 */
public class NewsItemAdapter extends BaseAdapter implements KXIntroView.OnClickLinkListener {
	private static final String TAG = "NewsItemAdapter";

	/**
	 * 点击“查看更多”
	 */
	public interface OnViewMoreClickListener {
		void onViewMoreClick();
	}

	/** 一行里能选择的子项最多几个 */
	private static final int MAX_SUB_ITEMS = 4;
	private static final int TYPE_NEWS = 0;
	private static final int TYPE_MORE = 1;

	/**
	 * Overwritten by every constructor call, so getInstance returns the most recently built
	 * adapter, or null before any exists.
	 */
	private static NewsItemAdapter instance = null;

	private final NewsActivity mActivity;
	private final ArrayList<NewsInfo> mList;
	private final LayoutInflater mInflater;
	private OnViewMoreClickListener mViewMoreListener = null;
	/**
	 * Only changes the text of the "more" row; showRefreshingMore redraws the list when it flips.
	 */
	private boolean mRefreshingMore = false;
	/** 最近一次操作的新鲜事 */
	private NewsInfo mCurrentNewsInfo = null;
	/** 所选行中可选子项的个数和所选的子项 */
	private int nSelectedLen = 0;
	private int nSelected = 0;
	/** 所选的子项和它所在的行 */
	private View preView = null;
	private View mSelectedRow = null;
	/**
	 * A sub-item highlight is drawn only while this is true; selectSubItem and onListFocused both
	 * read it.
	 */
	private boolean mListFocused = false;

	public NewsItemAdapter(NewsActivity activity, ArrayList<NewsInfo> list) {
		mActivity = activity;
		// The list is kept by reference, so clear() also empties the caller's list, and changes
		// made by the caller need notifyDataSetChanged.
		mList = list;
		mInflater = LayoutInflater.from(activity);
		instance = this;
	}

	/**
	 * 最近建立的适配器
	 */
	public static NewsItemAdapter getInstance() {
		return instance;
	}

	public void setOnViewMoreClickListener(OnViewMoreClickListener listener) {
		mViewMoreListener = listener;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	/**
	 * 行的id就是它的位置
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Two view types keep the recycled "more" TextView and news rows in separate pools, so
		// getView can cast convertView without checking its layout.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return TextUtils.isEmpty(mList.get(position).mFuid) ? TYPE_MORE : TYPE_NEWS;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (getItemViewType(position) == TYPE_MORE) {
			TextView tvMore = (TextView) (convertView != null ? convertView
					: mInflater.inflate(R.layout.news_list_more, parent, false));
			tvMore.setText(mRefreshingMore ? R.string.news_loading_more : R.string.news_view_more);
			// Set on every bind because a recycled view may come from another position;
			// mViewMoreListener is read at click time, so a listener set later still applies.
			tvMore.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mViewMoreListener != null) {
						mViewMoreListener.onViewMoreClick();
					}
				}
			});
			return tvMore;
		}
		View row = convertView != null ? convertView : mInflater.inflate(R.layout.news_list_item, parent, false);
		bindRow(row, mList.get(position));
		return row;
	}

	private void bindRow(View row, final NewsInfo item) {
		// A recycled row may still carry another background, so it is reset before binding.
		row.setBackgroundResource(R.drawable.news_activity_item_default_color);
		ImageView ivLogo = (ImageView) row.findViewById(R.id.newsitem_logo);
		mActivity.displayPicture(ivLogo, item.mFlogo, R.drawable.smaller_head_icon);
		ivLogo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCurrentNewsInfo = item;
				openHome(item.mFuid, item.mFname);
			}
		});
		((TextView) row.findViewById(R.id.newsitem_name)).setText(item.mFname);
		((TextView) row.findViewById(R.id.newsitem_type)).setText(item.mNtypeName);
		((TextView) row.findViewById(R.id.newsitem_time)).setText(item.mStime);

		setIntro((KXIntroView) row.findViewById(R.id.newsitem_title), item.mTitle);
		setIntro((KXIntroView) row.findViewById(R.id.newsitem_intro), item.mIntro);

		ImageView ivImage = (ImageView) row.findViewById(R.id.newsitem_image);
		// Only an array of exactly two entries shows the picture, and only its first element is
		// loaded; null or any other length hides the image.
		if (item.mRecordImages != null && item.mRecordImages.length == 2) {
			ivImage.setVisibility(View.VISIBLE);
			mActivity.displayPicture(ivImage, item.mRecordImages[0], R.drawable.photo_default);
		} else {
			ivImage.setVisibility(View.GONE);
		}

		// 转帖、投票的各项
		LinearLayout llSub = (LinearLayout) row.findViewById(R.id.newsitem_sublist);
		// A recycled row still holds the children of the item it showed before, so they are
		// removed first.
		llSub.removeAllViews();
		// Type "1016" reads the vote list and any other type the repost list; six reposts give
		// four title rows, since the loop stops at MAX_SUB_ITEMS.
		ArrayList<RepostHomeInfo> reps = "1016".equals(item.mNtype) ? item.mVoteList : item.mRepostList;
		for (int i = 0; i < reps.size() && i < MAX_SUB_ITEMS; i++) {
			TextView tv = (TextView) mInflater.inflate(R.layout.news_list_subitem, llSub, false);
			tv.setText(reps.get(i).title);
			llSub.addView(tv);
		}
		llSub.setVisibility(llSub.getChildCount() > 0 ? View.VISIBLE : View.GONE);

		// 照片
		LinearLayout llPics = (LinearLayout) row.findViewById(R.id.newsitem_pics);
		llPics.removeAllViews();
		for (int i = 0; i < item.mPhotoList.size() && i < MAX_SUB_ITEMS; i++) {
			ImageView iv = (ImageView) mInflater.inflate(R.layout.news_list_pic, llPics, false);
			mActivity.displayPicture(iv, item.mPhotoList.get(i).thumbnail, R.drawable.photo_default);
			llPics.addView(iv);
		}
		llPics.setVisibility(llPics.getChildCount() > 0 ? View.VISIBLE : View.GONE);

		((TextView) row.findViewById(R.id.newsitem_counts)).setText(mActivity.getString(
				item.mHasUp ? R.string.news_item_counts_uped : R.string.news_item_counts, item.mCnum, item.mUpnum));
	}

	/**
	 * Null or empty text hides the view; otherwise the text is parsed into link segments whose
	 * clicks come back to onClick(KXLinkInfo).
	 */
	private void setIntro(KXIntroView view, String text) {
		if (TextUtils.isEmpty(text)) {
			view.setVisibility(View.GONE);
		} else {
			view.setVisibility(View.VISIBLE);
			view.setOnClickLinkListener(this);
			view.setTitleList(ParseNewsInfoUtil.parseLinkString(text, "state"));
		}
	}

	/**
	 * 点击文字中的用户链接：打开他的首页
	 */
	@Override
	public void onClick(KXLinkInfo linkInfo) {
		// Null content becomes an empty name, and one leading "@" is dropped, so "@abc" opens the
		// home page with the name "abc".
		String fname = linkInfo.getContent() == null ? "" : linkInfo.getContent();
		openHome(linkInfo.getId(), fname.startsWith("@") ? fname.substring(1) : fname);
	}

	private void openHome(String fuid, String fname) {
		Intent intent = new Intent(mActivity, HomeActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("fuid", fuid);
		bundle.putString("fname", fname);
		intent.putExtras(bundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		MainActivity.getInstance().addActivity(intent, HomeActivity.class, "FriendHomeActivity", ActivityLocation.Right);
	}

	/**
	 * 列表得到或失去焦点：失去焦点时不显示所选的子项
	 */
	public void onListFocused(boolean focused) {
		mListFocused = focused;
		// Only the remembered child is recoloured and the selection is kept, so regaining focus
		// shows it again.
		if (preView != null) {
			preView.setBackgroundResource(focused ? R.drawable.news_subitem_selected : R.drawable.transparent);
		}
	}

	/**
	 * “查看更多”行显示正在加载
	 */
	public void showRefreshingMore(boolean refreshing) {
		// Skips the redraw when the state is unchanged.
		if (mRefreshingMore != refreshing) {
			mRefreshingMore = refreshing;
			notifyDataSetChanged();
		}
	}

	public void clear() {
		mList.clear();
		// The selection refers to views of the old rows, so it is dropped with the data.
		clearSelected();
		mCurrentNewsInfo = null;
		notifyDataSetChanged();
	}

	public NewsInfo getCurrentNewsInfo() {
		return mCurrentNewsInfo;
	}

	/**
	 * item成为当前的新鲜事，重画列表
	 */
	public void updateCurrentItem(NewsInfo item) {
		mCurrentNewsInfo = item;
		notifyDataSetChanged();
	}

	public int getNSelectedLen() {
		return nSelectedLen;
	}

	/**
	 * This class only stores this value and resets it in clearSelected; it never reads it itself.
	 */
	public void setNSelectedLen(int len) {
		nSelectedLen = len;
	}

	public int getNSelected() {
		return nSelected;
	}

	/**
	 * 选择转帖、投票行里的第index项
	 */
	public void setNSelectedRep(View row, int index) {
		selectSubItem(row, R.id.newsitem_sublist, index);
	}

	/**
	 * 选择照片行里的第index张
	 */
	public void setNSelectedPic(View row, int index) {
		selectSubItem(row, R.id.newsitem_pics, index);
	}

	/**
	 * The old child is unhighlighted first. The index is kept even when the row has fewer
	 * children: getChildAt then gives null, nothing is highlighted, and selectedIndex later falls
	 * back to 0.
	 */
	private void selectSubItem(View row, int containerId, int index) {
		if (preView != null) {
			preView.setBackgroundResource(R.drawable.transparent);
		}
		nSelected = index;
		mSelectedRow = row;
		ViewGroup container = row == null ? null : (ViewGroup) row.findViewById(containerId);
		preView = container == null ? null : container.getChildAt(index);
		if (preView != null && mListFocused) {
			preView.setBackgroundResource(R.drawable.news_subitem_selected);
		}
	}

	/**
	 * 取消子项的选择
	 */
	public void clearSelected() {
		if (preView != null) {
			preView.setBackgroundResource(R.drawable.transparent);
		}
		preView = null;
		mSelectedRow = null;
		nSelected = 0;
		nSelectedLen = 0;
	}

	public View getPreView() {
		return preView;
	}

	public void setPreView(View view) {
		preView = view;
	}

	/**
	 * 行中所选的子项，不是用键选的行时为第一项
	 */
	private int selectedIndex(View row, int size) {
		// The stored index counts only for the same row object and only below size; nSelected 2
		// gives 2 with size 3, 0 with size 2, and 0 for any other row.
		return (row != null && row == mSelectedRow && nSelected < size) ? nSelected : 0;
	}

	/**
	 * 打开转帖、投票行中所选的一项
	 */
	public void onRepVoteClick(View row, NewsInfo item) {
		ArrayList<RepostHomeInfo> reps = "1016".equals(item.mNtype) ? item.mVoteList : item.mRepostList;
		// An entry without titles opens nothing and leaves mCurrentNewsInfo unchanged.
		if (reps.isEmpty()) {
			return;
		}
		mCurrentNewsInfo = item;
		RepostHomeInfo rep = reps.get(selectedIndex(row, reps.size()));
		Intent intent = new Intent(mActivity, NewsRepostDetailActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("id", rep.id);
		bundle.putString("fuid", item.mFuid);
		bundle.putString("fname", item.mFname);
		bundle.putString("time", item.mStime);
		bundle.putString("friendlogo", item.mFlogo);
		intent.putExtras(bundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		MainActivity.getInstance().addActivity(intent, NewsRepostDetailActivity.class, "NewsRepostDetailActivity",
				ActivityLocation.Right);
	}

	/**
	 * 打开照片行中所选的照片；有密码的相册要长按后输入密码
	 */
	public void onPicsClick(View row, NewsInfo item) {
		if (item.mPhotoList.isEmpty()) {
			return;
		}
		mCurrentNewsInfo = item;
		PhotoItem photo = item.mPhotoList.get(selectedIndex(row, item.mPhotoList.size()));
		// A privacy value of "2" only shows the album password hint toast and opens nothing.
		if ("2".equals(photo.privacy)) {
			Toast.makeText(mActivity, R.string.news_album_pwd_hint, Toast.LENGTH_SHORT).show();
			return;
		}
		// Stays 0 when photo.index is null or not a number, since parseInt throws
		// NumberFormatException for both.
		int index = 0;
		try {
			index = Integer.parseInt(photo.index);
		} catch (NumberFormatException e) {
		}
		Intent intent = new Intent(mActivity, ViewPhotoActivity.class);
		Bundle bl = new Bundle();
		bl.putInt("imgIndex", index);
		bl.putString("fuid", photo.fuid);
		bl.putString("title", photo.albumTitle);
		bl.putString("albumId", photo.albumId);
		bl.putInt("initiator", 3);
		intent.putExtras(bl);
		mActivity.startActivity(intent);
	}

	/**
	 * 转发一条记录
	 */
	public void forwardWeibo(NewsInfo item) {
		mCurrentNewsInfo = item;
		new ForwardTask().execute(item.mNewsId);
	}

	private class ForwardTask extends AsyncTask<String, Void, Integer> {
		@Override
		protected Integer doInBackground(String... params) {
			// null：会话失效；1：成功；其它：服务器拒绝
			try {
				// Results fold into one Integer: null for SecurityErrorException, 0 for any other
				// exception, otherwise the value postWeibo returns.
				return WeiboEngine.getInstance().postWeibo(mActivity.getApplicationContext(), params[0], "", "");
			} catch (SecurityErrorException e) {
				return null;
			} catch (Exception e) {
				Log.e(TAG, "ForwardTask", e);
				return 0;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Only 1 gives the success toast; null gives the error toast, and every other value,
			// including 0 from a caught exception, gives the failure toast.
			if (result == null) {
				Toast.makeText(mActivity, R.string.repost_error, Toast.LENGTH_SHORT).show();
			} else if (result == 1) {
				Toast.makeText(mActivity, R.string.repost_succeed, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(mActivity, R.string.repost_fail, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
