/*
 * Shows one record with its comment thread and like line, and lets the user like it, repost it,
 * comment on it and reply to comments. onCreate reads the record id, the owner's uid and name, and
 * the time from the intent extras. It builds a header inside the comment ListView and calls
 * refreshData, which starts GetDataTask. That task asks RecordEngine for the record and
 * ObjCommentEngine for the comments; onPostExecute then reads the results from the RecordModel and
 * ObjCommentModel singletons, fills the header and copies the comments into the adapter's list.
 * Comments and replies written in InputActivity come back through onActivityResult and are added
 * to ObjCommentModel on the device, and onDestroy clears that model.
 */
package com.alvoria.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvoria.engine.ObjCommentEngine;
import com.alvoria.engine.RecordEngine;
import com.alvoria.engine.SecurityErrorException;
import com.alvoria.engine.UpEngine;
import com.alvoria.engine.WeiboEngine;
import com.alvoria.item.KXLinkInfo;
import com.alvoria.item.ObjCommentItem;
import com.alvoria.item.RecordInfo;
import com.alvoria.model.NewsModel;
import com.alvoria.model.ObjCommentModel;
import com.alvoria.model.RecordListModel;
import com.alvoria.model.RecordModel;
import com.alvoria.model.Setting;
import com.alvoria.model.User;
import com.alvoria.util.DialogUtil;
import com.alvoria.util.HttpUtil;
import com.alvoria.util.ParseNewsInfoUtil;
import com.alvoria.util.StringUtil;
import com.alvoria.view.KXIntroView;

import java.util.ArrayList;

public class NewsRecordDetailActivity extends KXDownloadPicActivity implements View.OnClickListener, KXIntroView.OnClickLinkListener {

	private static final String TAG = "NewsRecordDetailActivity";

	/**
	 * Object type code sent with every comment-list, like and comment-input request made from this
	 * screen.
	 */
	public static final String RECORD_TYPE = "1018";
	
	public static final String MODE_KEY = "mode";

	public static final int NEWS_MODE = 1;

	public static final int RECORD_LIST_MODE = 2;

	public static final int COMMENT_OR_REPLY_MODE = 3;

	public static final int SYSTEM_MESSAGE_LIST_MODE = 4;

	/**
	 * Read from the "ctime" extra and passed to the record detail request; Bundle.getInt yields 0
	 * when the extra is absent.
	 */
	private int m_Ctime = 0;

	/**
	 * Set to false only when the record loads but the comment request returns -1; the like button
	 * then shows a notice instead of posting, and the like line is not built.
	 */
	private boolean hasAuthority = true;

	/**
	 * Backing list of CommentAdapter. It is a copy of ObjCommentModel's list, cleared and refilled
	 * after each load or local add, and then the adapter is notified.
	 */
	private ArrayList<ObjCommentItem> commentList = new ArrayList<ObjCommentItem>();

	private CommentAdapter m_adapter;

	private ListView mListViewComment;

	private TextView mTextViewInputComment;

	private TextView mTextViewFriendName;

	private TextView txtWait;

	private ProgressBar proBar;

	/**
	 * Set by setLikeState from isSelfUp, or to true after a like succeeds; while true, a tap on
	 * the like button shows a repeat notice instead of posting.
	 */
	private boolean mHasLike = false;

	private Button mButtonForwardRecord;

	private Button mButtonLike;

	private ProgressBar barLikeState;

	private TextView mTextViewLikeState;

	private String strLikeState;

	private String m_fuid;

	private String m_fname;

	private String m_stime;

	private String m_did;

	/**
	 * "1" means comments are open; any other non-empty value makes the comment and reply actions
	 * show a closed notice and return early.
	 */
	private String m_commentflag = "1";

	private ImageView mImageViewHostLogo;

	private ImageView mImageViewFriendLogo;

	private ImageView mButtonComment;

	private LinearLayout subInfoLayout;

	private ImageView subRecordImage;

	private ImageView thumbnailImageView;

	private String mRecordPictureUrl;

	private String subRecordImageUrl;

	private KXIntroView kxivSubTitle;

	private KXIntroView titleView;

	private TextView mExttext;

	private String mLarge;

	private String ms_Title;

	/**
	 * When null, GetDataTask loads the record and the comments together. When non-null,
	 * GetDataTask loads only the record, then switches m_did to the record's rid and starts
	 * GetCommentDataTask.
	 */
	private String recordConvertType = null;

	private RelativeLayout mRelativeLayoutComment;

	private Button mButtonLeft;

	private RelativeLayout titleBarLayout;

	private TextView mRecordHeaderDivider;

	private NewsModel newsModel = NewsModel.getInstance();

	private RecordModel mModel = RecordModel.getInstance();

	private String friendLogo;

	private String hostLogo;

	/**
	 * The task handles are kept so refreshData, the like button and doRepostWeibo can refuse to
	 * start a second task while one is running, and so onDestroy can cancel the tasks.
	 */
	private GetDataTask getDataTask;

	private PostLikeTask upTask;

	private RepostWeiboTask mRepostTask = null;

	public static final int OBJ_COMMENT_CODE = 10;

	/**
	 * 1 when doGetRecordDetailRequest returned true, otherwise 0; written on the background
	 * thread.
	 */
	private int resultRecordType;

	/**
	 * Raw code from getObjCommentList. GetDataTask reads 1 as success and -1 as no authority, and
	 * treats any other value as failure.
	 */
	private int resultObjCommentType = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Android requires window features to be requested before setContentView; the layout
		// supplies its own title bar.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.news_record_detail_activity);

		// Runs before any row is bound, because setSubTag and onActivityResult read
		// User.getInstance().getUID().
		User.getInstance().loadDataIfEmpty(this.getApplicationContext());
		// The launching intent must carry these extras; getString returns null for a missing key,
		// and later code checks m_fname for null or empty.
		Bundle bundle = getIntent().getExtras();
		m_fuid = bundle.getString("fuid");
		m_fname = bundle.getString("fname");
		m_did = bundle.getString("id");
		m_stime = bundle.getString("time");
		m_Ctime = bundle.getInt("ctime");
		proBar = (ProgressBar) findViewById(R.id.objcomment_loading_bar);
		txtWait = (TextView) findViewById(R.id.objcomment_txtwait);

		// Must run before AutoFocused and refreshData, because it assigns mButtonLeft and every
		// header view that the tasks fill.
		View headerView = getHeaderView();

		mListViewComment = (ListView) findViewById(R.id.recordlist);
		// The header is added before setAdapter; older Android versions only accept header views
		// in that order.
		mListViewComment.addHeaderView(headerView);

		// Seeds the list with whatever ObjCommentModel already holds. refreshData clears the
		// model's list, but these rows stay in commentList until a task refills it.
		commentList.addAll(ObjCommentModel.getInstance().getCommentList());
		m_adapter = new CommentAdapter(this, R.layout.objcomment_item, commentList);

		mListViewComment.setAdapter(m_adapter);
		// The header lives inside the list, so the whole record view stays hidden until a
		// successful load makes the list visible.
		mListViewComment.setVisibility(View.GONE);

		mListViewComment.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

		});
		AutoFocused();

		// Starts the first load; refreshData returns at once when the network check fails, leaving
		// the list hidden.
		refreshData();

	}

	/**
	 * Gives focus to the comment list when it reports rows, otherwise to the title bar's left
	 * button, so the D-pad handling in dispatchKeyEvent starts from a known view. Called again
	 * after each load finishes.
	 */
	@Override
	public void AutoFocused() {
		if ((mListViewComment != null) && (mListViewComment.getCount() > 0)) {
			mListViewComment.requestFocus();
		} else {
			mButtonLeft.requestFocus();
		}

	}

	/**
	 * Title-bar buttons come from the activity layout through findViewById. Header views come from
	 * the inflated view v, which is returned without a parent so onCreate can add it as the list
	 * header.
	 */
	private View getHeaderView() {

		titleBarLayout = (RelativeLayout) findViewById(R.id.news_record_detail_title_bar);
		titleBarLayout.setVisibility(View.VISIBLE);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.news_record_detail_header, null);

		mButtonLeft = (Button) findViewById(R.id.kaixin_title_bar_left_button);
		mButtonLeft.setFocusable(true);

		// Labels the left button with a resource string holding the name cut to 16 characters with
		// "..." appended. When the extra is missing, GetDataTask sets this label later from the
		// loaded record.
		if ((m_fname != null) && !(m_fname.equals(""))) {
			String subFname = m_fname;
			String friendRecord = getResources().getString(R.string.news_content_detail_all_record, StringUtil.substring(subFname, 0, 16, "..."));
			mButtonLeft.setText(friendRecord);
		}
		mButtonLeft.setOnClickListener(this);

		mButtonForwardRecord = (Button) findViewById(R.id.TV_forward);
		mButtonForwardRecord.setOnClickListener(this);

		mButtonLike = (Button) findViewById(R.id.TV_like);
		mButtonLike.setOnClickListener(this);

		// INVISIBLE keeps their layout space; GetDataTask shows both only after the record loads.
		mButtonForwardRecord.setVisibility(View.INVISIBLE);
		mButtonLike.setVisibility(View.INVISIBLE);

		mImageViewFriendLogo = (ImageView) v.findViewById(R.id.smaller_head);
		subInfoLayout = (LinearLayout) v.findViewById(R.id.news_item_layout_subinfo);
		thumbnailImageView = (ImageView) v.findViewById(R.id.my_record_img);

		kxivSubTitle = (KXIntroView) v.findViewById(R.id.record_subinfo_title);
		kxivSubTitle.setOnClickLinkListener(this);

		subRecordImage = (ImageView) v.findViewById(R.id.initial_record_img);

		mImageViewHostLogo = (ImageView) v.findViewById(R.id.smallest_head);
		// The NewsModel logo is loaded only when non-empty; otherwise the image from the layout
		// stays.
		hostLogo = newsModel.getLogo();
		if ((hostLogo != null) && !TextUtils.isEmpty(hostLogo)) {
			displayPicture(mImageViewHostLogo, hostLogo, R.drawable.smallest_head_icon);
		}

		mTextViewInputComment = (TextView) v.findViewById(R.id.objcomment_commenttxt);
		mTextViewInputComment.setOnClickListener(this);

		mTextViewFriendName = (TextView) v.findViewById(R.id.news_content_detail_friend_name);
		mTextViewFriendName.setOnClickListener(this);
		titleView = (KXIntroView) v.findViewById(R.id.objcomment_ntext);
		mExttext = (TextView) v.findViewById(R.id.objcomment_exttext);
		mTextViewLikeState = (TextView) v.findViewById(R.id.objcomment_liketext);
		barLikeState = (ProgressBar) v.findViewById(R.id.objcomment_like_probar);
		mRelativeLayoutComment = (RelativeLayout) v.findViewById(R.id.objcomment_toolbarlayout);
		mRelativeLayoutComment.setOnClickListener(this);
		mRecordHeaderDivider = (TextView) v.findViewById(R.id.news_record_header_divider);

		return v;
	}

	/**
	 * Cancels an unfinished detail task or like task together with its engine's request, then
	 * clears ObjCommentModel, which onCreate reads to seed the next screen's list.
	 */
	@Override
	protected void onDestroy() {
		if (Setting.getInstance().isDebug())
			Log.d(TAG, "onDestroy");

		if ((getDataTask != null) && (getDataTask.getStatus() != AsyncTask.Status.FINISHED))
			{
			getDataTask.cancel(true);
			ObjCommentEngine.getInstance().cancel();
		}

		if ((upTask != null) && (upTask.getStatus() != AsyncTask.Status.FINISHED)) {
			upTask.cancel(true);
			UpEngine.getInstance().cancel();
		}
		ObjCommentModel.getInstance().clear();

		super.onDestroy();

	}

	/**
	 * View holder stored in a row's tag. One row layout serves three kinds of row (reply button,
	 * main comment, reply), and rows are recycled across kinds, so each setter sets the visibility
	 * of every child it uses.
	 */
	private class ObjCommentItemTag {

		private TextView divider;

		private TextView tvText;

		private TextView tvContent;

		private TextView tvTime;

		private KXIntroView exttext;

		private ImageView ivLogo;

		private Button btnReply;

		private ObjCommentItemTag(View v) {
			divider = (TextView) v.findViewById(R.id.objcomment_divider);
			tvText = (TextView) v.findViewById(R.id.objcomment_wtext);
			tvContent = (TextView) v.findViewById(R.id.objcomment_subntext);
			tvTime = (TextView) v.findViewById(R.id.objcomment_subttext);
			exttext = (KXIntroView) v.findViewById(R.id.objcomment_subexttext);
			ivLogo = (ImageView) v.findViewById(R.id.objcomment_subappicon);
			btnReply = (Button) v.findViewById(R.id.objcomment_BtnReplay);
		}

		/**
		 * Row for mainthread -1: only the reply button shows. Its tag holds thread_cid, fuid, list
		 * position and mtype in that order, and the final branch of onClick reads them by index,
		 * so the order must match.
		 */
		public void setButton(View v, ObjCommentItem item, String index) {
			divider.setVisibility(View.GONE);
			tvText.setVisibility(View.GONE);
			tvContent.setVisibility(View.GONE);
			tvTime.setVisibility(View.GONE);
			exttext.setVisibility(View.GONE);
			ivLogo.setVisibility(View.GONE);
			btnReply.setVisibility(View.VISIBLE);
			btnReply.setTag(new String[] { item.getThread_cid(), item.getFuid(), index, item.getMtype() });
			btnReply.setOnClickListener(NewsRecordDetailActivity.this);
			v.setPadding(0, 4, 4, 4);

		}

		/**
		 * tvText is shown only when mtype is "1" and hidden for any other non-empty mtype. An
		 * empty mtype leaves tvText as it was in the recycled row.
		 */
		public void setMainItem(View v, ObjCommentItem item) {
			String mtype = item.getMtype();

			if (!TextUtils.isEmpty(mtype)) {
				if (mtype.compareTo("1") == 0) {
					tvText.setVisibility(View.VISIBLE);

				} else

					tvText.setVisibility(View.GONE);
			}
			divider.setVisibility(View.VISIBLE);
			tvContent.setVisibility(View.VISIBLE);
			tvTime.setVisibility(View.VISIBLE);
			exttext.setVisibility(View.VISIBLE);
			ivLogo.setVisibility(View.VISIBLE);
			btnReply.setVisibility(View.GONE);
			setSubTag(item);

			// Main rows get a left padding of 4 and reply rows 54, which indents replies under
			// their comment.
			v.setPadding(4, 4, 4, 4);

		}

		public void setSubItem(View v, ObjCommentItem item) {
			tvText.setVisibility(View.GONE);

			divider.setVisibility(View.GONE);
			tvContent.setVisibility(View.VISIBLE);
			tvTime.setVisibility(View.VISIBLE);
			exttext.setVisibility(View.VISIBLE);
			ivLogo.setVisibility(View.VISIBLE);
			btnReply.setVisibility(View.GONE);
			setSubTag(item);

			v.setPadding(54, 4, 4, 4);

		}

		/**
		 * The name shows the "me" string when the item's fuid equals the current user's UID,
		 * otherwise the item's fname. It is wrapped in a font tag and parsed by Html.fromHtml. The
		 * name and the logo both open that user's home page.
		 */
		private void setSubTag(ObjCommentItem subInfo) {

			final String fname = subInfo.getFname();
			final String fuid = subInfo.getFuid();
			String name = "";
			if ((User.getInstance().getUID()).compareTo(fuid) == 0) {
				name = getResources().getString(R.string.me);
			} else {
				name = subInfo.getFname();
			}
			tvContent.setText(Html.fromHtml("<font color=\"#576b95\">" + name + "</font>"));
			tvContent.setOnClickListener(new FNameOnClickListener(fuid, fname));
			tvTime.setText(subInfo.getStime());
			String abscont = subInfo.getAbscont();
			// Mentions in the text are processed first, then the text is parsed into links for
			// KXIntroView; link taps come back to onClick(KXLinkInfo).
			abscont = StringUtil.processTextForAt(abscont);
			exttext.setFaceType(0);
			exttext.setOnClickLinkListener(NewsRecordDetailActivity.this);
			exttext.setTitleList(RecordInfo.parseObjCommentUtil(abscont));
			String strUrl = subInfo.getFlogo();
			displayPicture(ivLogo, strUrl, R.drawable.smallest_head_icon);
			ivLogo.setOnClickListener(new FNameOnClickListener(fuid, fname));
		}
	}

	/**
	 * Only fuid is kept; fname is accepted but not stored. With a null fuid the click does
	 * nothing.
	 */
	private class FNameOnClickListener implements View.OnClickListener {

		private String fuid;

		public FNameOnClickListener(String fuid, String fname) {
			this.fuid = fuid;
		}

		@Override
		public void onClick(View v) {
			if (fuid != null) {
				Intent intent = new Intent(NewsRecordDetailActivity.this, HomeActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("fuid", fuid);
				bundle.putString("location", "right");
				intent.putExtras(bundle);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Opens the friend's home through MainActivity.addActivity on the right side
				// instead of startActivity, with CLEAR_TOP and a "right" location extra.
				MainActivity.getInstance().addActivity(intent, HomeActivity.class, "FriendHomeActivity", MainActivity.ActivityLocation.Right);
			}
		}

	}
	/**
	 * Runs the record request and, when recordConvertType is null, the comment request on a
	 * background thread, and folds both outcomes into one code: 1 success, -1 record without
	 * comment authority, 0 failure.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, Integer> {
			@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			if (Setting.getInstance().isDebug()) {
				Log.d(TAG, "^^^^^^^^ GetDataTask # doInBackground  ^^^^^^^^");
			}
			Integer result = null;
			try {
				if (!RecordEngine.getInstance().doGetRecordDetailRequest(getApplicationContext(), m_did, m_fuid, m_Ctime, recordConvertType)) {
					resultRecordType = 0;
				} else {
					resultRecordType = 1;
				}

				if (recordConvertType == null) {
					resultObjCommentType = ObjCommentEngine.getInstance().getObjCommentList(getApplicationContext(), m_did, RECORD_TYPE, m_fuid);
					// Pairs of (record, comments) map as follows: (0,0) gives 0, (1,1) gives 1,
					// (1,-1) gives -1 and clears hasAuthority, and any other pair gives 0. For
					// example, a record that loads with a comment code of 0 still gives 0, and the
					// screen shows the failure toast.
					if ((resultRecordType == 0) && (resultObjCommentType == 0))
						result = 0;
					else if ((resultRecordType == 1) && (resultObjCommentType == 1))
						result = 1;
					else if ((resultRecordType == 1) && (resultObjCommentType == -1)) {
						hasAuthority = false;
						result = -1;
					} else
						result = 0;
				} else {
					result = resultRecordType;
				}
			} catch (SecurityErrorException e) {
				// A SecurityErrorException from either request becomes 0, which shows the failure
				// toast.
				result = 0;
			}

			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (Setting.getInstance().isDebug()) {
				Log.d(TAG, "^^^^^^^^ GetDataTask # onPostExecute with result>>" + result + "  ^^^^^^^^");
			}

			if (result == null) {
				Toast.makeText(NewsRecordDetailActivity.this, R.string.get_record_content_failed, Toast.LENGTH_SHORT).show();
			} else {

				try {
					proBar.setVisibility(View.GONE);
					txtWait.setVisibility(View.GONE);
					// On failure, an all-empty main comment is added to the model, and the list
					// divider is set to zero.
					if (result == 0) {
						Toast.makeText(NewsRecordDetailActivity.this, R.string.get_record_content_failed, Toast.LENGTH_SHORT).show();
						ObjCommentModel.getInstance().addMainComment(0, "", "", "", "", "", "", "");
						if (mListViewComment != null)
							mListViewComment.setDividerHeight(0);

					} else {
						// Both 1 and -1 reach this branch, so a record without comment authority
						// is still shown; only the like line is skipped below.
						mButtonForwardRecord.setVisibility(View.VISIBLE);
						mButtonLike.setVisibility(View.VISIBLE);
						RecordInfo recordInfo = mModel.getRecordInfo();
						titleBarLayout.setFocusable(true);
						mButtonLeft.setFocusable(true);
						mButtonLeft.requestFocus();
						friendLogo = recordInfo.getRecordFeedFlogo();
						// Falls back to the record's own name when the intent carried none, and
						// relabels the left button the same way getHeaderView does.
						if ((m_fname == null) || m_fname.equals("")) {
							m_fname = recordInfo.getRecordFeedFname();
							String subFname = m_fname;
							String friendRecord = getResources().getString(R.string.news_content_detail_all_record, StringUtil.substring(subFname,
									0, 16, "..."));

							mButtonLeft.setText(friendRecord);
						}

						ms_Title = recordInfo.getRecordFeedTitle();

						m_stime = recordInfo.getRecordFeedTime();

						// A null subtitle hides the sub-info block; otherwise the subtitle and the
						// location are joined and parsed into links.
						String subTitle = recordInfo.getRecordFeedSubTitle();
						if (subTitle == null) {
							subInfoLayout.setVisibility(View.GONE);
						} else {
							subInfoLayout.setVisibility(View.VISIBLE);
							String subLocation = recordInfo.getRecordFeedSubLocation();
							String subContent = subTitle + subLocation;
							ArrayList<KXLinkInfo> stateList = RecordInfo.parseRecordTitleUtil(subContent);
							kxivSubTitle.setTitleList(stateList);
							kxivSubTitle.setVisibility(View.VISIBLE);
						}

						mRecordPictureUrl = recordInfo.getRecordThumbnail();
						subRecordImageUrl = recordInfo.getRecordSubThumbnail();
						if (Setting.getInstance().isDebug()) {
							Log.i(TAG, "subRecordImageUrl=" + subRecordImageUrl);
						}
						// The sub image view is shown, and its picture requested, only when the
						// URL is non-null.
						if (subRecordImageUrl == null)
							subRecordImage.setVisibility(View.GONE);
						else
							subRecordImage.setVisibility(View.VISIBLE);

						mLarge = recordInfo.getRecordLarge();

						displayPicture(mImageViewFriendLogo, friendLogo, R.drawable.smaller_head_icon);
						if (subRecordImageUrl != null)
							displayPicture(subRecordImage, subRecordImageUrl, R.drawable.picpre);

						// Without a name, the title and the time are hidden; with one, the name,
						// title links, thumbnail and time are filled.
						if (TextUtils.isEmpty(m_fname)) {
							titleView.setVisibility(View.GONE);
							mExttext.setVisibility(View.GONE);
						} else {
							mTextViewFriendName.setText(m_fname);

							if (!TextUtils.isEmpty(ms_Title)) {
								ArrayList<KXLinkInfo> titleList = ParseNewsInfoUtil.parseLinkString(ms_Title, "state");
								titleView.setTitleList(titleList);
								titleView.setOnClickLinkListener(NewsRecordDetailActivity.this);
							}

							if (!TextUtils.isEmpty(mRecordPictureUrl)) {
								thumbnailImageView.setVisibility(View.VISIBLE);
								displayPicture(thumbnailImageView, mRecordPictureUrl, R.drawable.picpre);
								// Both URLs are captured here so a tap opens
								// PreviewUploadPhotoActivity with the small and large picture
								// under the single-photo action.
								final String[] params = { mRecordPictureUrl, mLarge };

								thumbnailImageView.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										Intent intent = new Intent(getApplicationContext(), PreviewUploadPhotoActivity.class);
										intent.putExtra("small", params[0]);
										intent.putExtra("large", params[1]);
										intent.setAction("com.alvoria.VIEW_SINGLE_PHOTO");
										startActivity(intent);

									}
								});
							}

							mExttext.setVisibility(View.VISIBLE);
							mExttext.setText(m_stime);
						}
						// The comments have already been loaded by this task. An empty model list
						// gets one all-empty main comment and no divider, which getView draws as
						// the empty-list label. Otherwise the divider is 1 pixel high. For
						// example, with 0 comments the list holds one row showing the empty label.
						if (recordConvertType == null) {
							if (hasAuthority)
								setLikeState();
							mListViewComment.setVisibility(View.VISIBLE);
							mListViewComment.requestFocus();
							if ((ObjCommentModel.getInstance().getCommentList() != null) && (ObjCommentModel.getInstance().getCommentList().size() == 0)) {
								mRecordHeaderDivider.setVisibility(View.VISIBLE);
								ObjCommentModel.getInstance().addMainComment(0, "", "", "", "", "", "", "");
								mListViewComment.setDividerHeight(0);
							} else {
								if (ObjCommentModel.getInstance().getCommentList() != null) {
									mRecordHeaderDivider.setVisibility(View.GONE);
									mListViewComment.setDividerHeight(1);
								}
							}

							commentList.clear();
							commentList.addAll(ObjCommentModel.getInstance().getCommentList());
							if (m_adapter != null)
								m_adapter.notifyDataSetChanged();
						} else {
							// Replacing m_did before starting the task means the comment request,
							// and any later like or comment, use the record's rid.
							m_did = recordInfo.getRecordFeedRid();
							GetCommentDataTask getCommentDataTask = new GetCommentDataTask();
							getCommentDataTask.execute();
						}
					}

					// Runs after either outcome so focus lands on the list or the left button.
					AutoFocused();

				} catch (Exception e) {
					Log.e(TAG, "onPostExecute", e);
				}

			}

		}
	}
	/**
	 * Loads only the comments for m_did and returns the engine's code unchanged; a
	 * SecurityErrorException becomes 0.
	 */
	private class GetCommentDataTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (Setting.getInstance().isDebug()) {
				Log.d(TAG, "^^^^^^^^ GetDataTask # onCanceled  ^^^^^^^^");
			}
		}

		@Override
		protected Integer doInBackground(Void... params) {
			if (Setting.getInstance().isDebug()) {
				Log.d(TAG, "^^^^^^^^ GetDataTask # doInBackground  ^^^^^^^^");
			}
			Integer result = null;
			try {
				resultObjCommentType = ObjCommentEngine.getInstance().getObjCommentList(getApplicationContext(), m_did, RECORD_TYPE, m_fuid);
				result = resultObjCommentType;

			} catch (SecurityErrorException e) {
				result = 0;
			}

			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (Setting.getInstance().isDebug()) {
				Log.d(TAG, "^^^^^^^^ GetDataTask # onPostExecute with result>>" + result + "  ^^^^^^^^");
			}
			if (result == null)
				Toast.makeText(NewsRecordDetailActivity.this, R.string.get_record_content_failed, Toast.LENGTH_SHORT).show();
			else {
				try {
					if (result == 0) {
						Toast.makeText(NewsRecordDetailActivity.this, R.string.get_record_content_failed, Toast.LENGTH_SHORT).show();
						ObjCommentModel.getInstance().addMainComment(0, "", "", "", "", "", "", "");
						if (mListViewComment != null)

							mListViewComment.setDividerHeight(0);
					} else {
						// The like line is rebuilt only for code 1. Other non-zero codes, such as
						// -1, still show the list without the like line.
						if (result == 1)
							setLikeState();

						mListViewComment.setVisibility(View.VISIBLE);
						if ((ObjCommentModel.getInstance().getCommentList() != null) && (ObjCommentModel.getInstance().getCommentList().size() == 0)) {
							mRecordHeaderDivider.setVisibility(View.VISIBLE);
							ObjCommentModel.getInstance().addMainComment(0, "", "", "", "", "", "", "");
							mListViewComment.setDividerHeight(0);
						} else {
							if (ObjCommentModel.getInstance().getCommentList() != null) {
								mRecordHeaderDivider.setVisibility(View.GONE);
								mListViewComment.setDividerHeight(1);
							}
						}
						commentList.clear();
						commentList.addAll(ObjCommentModel.getInstance().getCommentList());
						if (m_adapter != null)
							m_adapter.notifyDataSetChanged();
					}
					AutoFocused();

				} catch (Exception e) {
					Log.e(TAG, "onPostExecute", e);
				}

			}

		}

	}
	/**
	 * Renders commentList. Each item's mainthread value picks one of three row kinds: reply
	 * button, main comment or empty label, and indented reply.
	 */
	private class CommentAdapter extends ArrayAdapter<ObjCommentItem> {

		private ArrayList<ObjCommentItem> items;

		public CommentAdapter(Context context, int textViewResourceId, ArrayList<ObjCommentItem> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (Setting.getInstance().isDebug()) {
				Log.d(TAG, "getView with [position]=" + position);
			}
			View v = convertView;
			LayoutInflater vi = (LayoutInflater) NewsRecordDetailActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// convertView is reused only when its id is R.id.objcomment_item; a recycled view with
			// any other id is replaced by a fresh inflation.
			if ((v == null) || (v.getId() != R.id.objcomment_item)) {
				v = vi.inflate(R.layout.objcomment_item, null);
			}
			try {
				ObjCommentItem item = items.get(position);
				if (Setting.getInstance().isDebug()) {
					Log.d(TAG, "Item Count=" + items.size() + "\n");
				}
				// -1 gives a reply-button row, 1 a main comment, and any other number a reply. A
				// non-numeric value throws, and the exception is logged below, so the row is
				// returned unbound.
				int main = Integer.parseInt(item.getMainthread());
				if (main == -1) {
					ObjCommentItemTag tag = (ObjCommentItemTag) v.getTag();
					if (tag == null)
						tag = new ObjCommentItemTag(v);

					// position is this adapter's own index, without the list header, so it matches
					// the item's index in commentList and is later parsed back in onActivityResult
					// for addReply.
					String index = String.valueOf(position);

					tag.setButton(v, item, index);
					v.setTag(tag);
				} else if (main == 1) {
					// A main item with empty fuid, thread_cid and stime is the placeholder the
					// tasks add for an empty thread, and it is drawn as the "no comments" label.
					if (TextUtils.isEmpty(item.getFuid()) && TextUtils.isEmpty(item.getThread_cid()) && TextUtils.isEmpty(item.getStime())) {
						v = vi.inflate(R.layout.embed_empty_item, null);
						((TextView) v.findViewById(R.id.embed_empty_item_label)).setText(R.string.objcomment_empty);

					} else {
						ObjCommentItemTag tag = (ObjCommentItemTag) v.getTag();
						if (tag == null)
							tag = new ObjCommentItemTag(v);

						tag.setMainItem(v, item);
						v.setTag(tag);
					}

				} else {
					ObjCommentItemTag tag = (ObjCommentItemTag) v.getTag();
					if (tag == null)
						tag = new ObjCommentItemTag(v);

					tag.setSubItem(v, item);
					v.setTag(tag);
				}
			} catch (Exception ex) {
				Log.e(TAG, "CommentAdapter getView", ex);
			}
			return v;
		}

	}

	/**
	 * Routes taps by view identity. The final else branch is reached by the reply buttons that
	 * setButton registers, so it casts the tag to the four-element String array built there.
	 */
	@Override
	public void onClick(View v) {
		if (v.equals(mButtonLeft)) {
			Intent intent = new Intent(this, RecordListHomeActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("fuid", m_fuid);
			bundle.putString("fname", m_fname);
			intent.putExtras(bundle);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			MainActivity.getInstance().addActivity(intent, RecordListHomeActivity.class, "RecordListHomeActivity", MainActivity.ActivityLocation.Right);
		} else if (v.equals(mButtonLike)) {
			if (!hasAuthority) {

				DialogUtil.showKXAlertDialog(NewsRecordDetailActivity.this, R.string.setlike_has_authority_notice, null);

			} else {
				if (mHasLike) {
					DialogUtil.showKXAlertDialog(NewsRecordDetailActivity.this, R.string.setlike_repeat_notice, null);

				} else {
					// A like task that is still running and not cancelled makes the tap do
					// nothing; a finished or cancelled task is replaced with a new one.
					if (upTask != null) {
						if ((upTask.getStatus() != AsyncTask.Status.FINISHED) && !upTask.isCancelled()) {
							return;
						}
						upTask = null;
					}

					// setLikeState hides this progress bar again after a successful like.
					barLikeState.setVisibility(View.VISIBLE);
					upTask = new PostLikeTask();
					upTask.execute();
				}
			}
		} else if (v.equals(mButtonForwardRecord)) {
			try {
				RecordInfo recordInfo = mModel.getRecordInfo();

				int recordFeedFpri = recordInfo.getRecordFeedFpri();

				// A record with fpri 0 cannot be reposted and only shows a toast. An exception
				// here, for example before any record has loaded, is logged.
				if (recordFeedFpri == 0) {
					Toast.makeText(NewsRecordDetailActivity.this, R.string.private_record_not_post, Toast.LENGTH_SHORT).show();

				} else
					doRepostWeibo();
			} catch (Exception ex) {
				Log.e(TAG, "CommentOnClickListener", ex);
			}

		}

		else if (v.equals(mTextViewFriendName)) {

			Intent intent = new Intent(NewsRecordDetailActivity.this, HomeActivity.class);

			Bundle bundle = new Bundle();
			bundle.putString("fuid", m_fuid);
			bundle.putString("location", "right");
			intent.putExtras(bundle);

			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			MainActivity.getInstance().addActivity(intent, HomeActivity.class, "FriendHomeActivity", MainActivity.ActivityLocation.Right);

		} else if (v.equals(mRelativeLayoutComment) || v.equals(mTextViewInputComment) || v.equals(mButtonComment)) {

			// Comments are blocked whenever m_commentflag is non-empty and not "1".
			if (!TextUtils.isEmpty(m_commentflag) && (m_commentflag.compareTo("1") != 0)) {
				DialogUtil.showKXAlertDialog(NewsRecordDetailActivity.this, R.string.objcomment_close, null);

				return;
			}

			Intent intent = new Intent(NewsRecordDetailActivity.this, InputActivity.class);
			Bundle bundle = new Bundle();

			bundle.putString("type", RECORD_TYPE);
			bundle.putString("id", m_did);
			bundle.putString("ouid", m_fuid);
			bundle.putString("logo", friendLogo);
			bundle.putString("fname", m_fname);
			bundle.putString("time", m_stime);
			bundle.putString("intro", ms_Title);

			bundle.putInt("mode", InputActivity.COMMENT_MODE);
			intent.putExtras(bundle);
			// The request code is COMMENT_MODE, and onActivityResult uses it to add a main
			// comment.
			startActivityForResult(intent, InputActivity.COMMENT_MODE);

		} else {

			if (!TextUtils.isEmpty(m_commentflag) && (m_commentflag.compareTo("1") != 0)) {
				DialogUtil.showKXAlertDialog(NewsRecordDetailActivity.this, R.string.objcomment_close, null);
				return;
			}
			Intent intent = new Intent(NewsRecordDetailActivity.this, InputActivity.class);
			Bundle bundle = new Bundle();

			// Tag layout from setButton: thread_cid, fuid, adapter position, mtype.
			String[] tag = (String[]) v.getTag();

			bundle.putInt("mode", InputActivity.REPLY_MODE);
			bundle.putString("thread_cid", tag[0]);
			bundle.putString("fuid", tag[1]);
			bundle.putString("index", tag[2]);
			bundle.putString("mtype", tag[3]);
			bundle.putString("logo", friendLogo);
			bundle.putString("fname", m_fname);
			bundle.putString("time", m_stime);
			bundle.putString("intro", ms_Title);

			intent.putExtras(bundle);
			startActivityForResult(intent, InputActivity.REPLY_MODE);

		}

	}

	/**
	 * Handles link taps from the title, the subtitle and the comment text. It clears
	 * RecordListModel, then opens the home page of the linked id.
	 */
	@Override
	public void onClick(KXLinkInfo linkInfo) {
		RecordListModel.getInstance().clear();
		String fuid = linkInfo.getId();

		Intent intent = new Intent(NewsRecordDetailActivity.this, HomeActivity.class);

		Bundle bundle = new Bundle();
		bundle.putString("fuid", fuid);
		bundle.putString("location", "right");
		intent.putExtras(bundle);

		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		MainActivity.getInstance().addActivity(intent, HomeActivity.class, "FriendHomeActivity", MainActivity.ActivityLocation.Right);

	}

	/**
	 * Does nothing when the network check fails or a detail task is still running. Otherwise it
	 * shows progress, clears the model's comment list so the new load starts empty, and starts
	 * GetDataTask.
	 */
	public void refreshData() {
		if (HttpUtil.checkNetworkAndHint(getApplicationContext()) < 0) {
			return;
		}

		if ((getDataTask == null) || getDataTask.isCancelled() || (getDataTask.getStatus() == AsyncTask.Status.FINISHED)) {
			proBar.setVisibility(View.VISIBLE);
			txtWait.setVisibility(View.VISIBLE);
			ObjCommentModel.getInstance().getCommentList().clear();
			getDataTask = new GetDataTask();
			getDataTask.execute();
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are used; any other result leaves the list unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case InputActivity.COMMENT_MODE:
				// 增加主评论
				if (ObjCommentModel.getInstance().getTotalComment() == 1) {
					ObjCommentItem item = ObjCommentModel.getInstance().getCommentList().get(0);
					if (TextUtils.isEmpty(item.getFuid()) && TextUtils.isEmpty(item.getThread_cid()) && TextUtils.isEmpty(item.getStime())) {
						ObjCommentModel.getInstance().clear();
					}
				}
				String strContent = data.getStringExtra("content");
				String stime = getResources().getString(R.string.objcomment_newtime);
				String thread_cid = data.getStringExtra("cid");
				String mtype = data.getStringExtra("mtype");

				// The new comment is added to the model at position 0 with a fixed "new" time
				// label and the current user's UID, logo and real name, so it appears before the
				// next reload.
				ObjCommentModel.getInstance().addMainComment(0, strContent, thread_cid, stime, User.getInstance().getUID(), NewsModel.getInstance()
						.getLogo(), NewsModel.getInstance().getRealname(), mtype);
				try {
					commentList.clear();
					commentList.addAll(ObjCommentModel.getInstance().getCommentList());
					if (m_adapter != null) {
						mRecordHeaderDivider.setVisibility(View.INVISIBLE);
						m_adapter.notifyDataSetChanged();
					}
					// Scrolls to the top, where the new main comment was inserted.
					mListViewComment.setSelection(0);
				} catch (Exception ex) {
					Log.d(TAG, "IllegalStateException: Can not perform this action after onSaveInstanceState", ex);

				}
				break;
			case InputActivity.REPLY_MODE:
				// 增加回复
				String strContent2 = data.getStringExtra("content");
				String stime2 = getResources().getString(R.string.objcomment_newtime);
				String strThread_cid = data.getStringExtra("thread_cid");
				// The index comes back from InputActivity as the string that the reply button's
				// tag sent, and addReply uses it to place the reply.
				int index = Integer.parseInt(data.getStringExtra("index"));

				ObjCommentModel.getInstance().addReply(index, strThread_cid, strContent2, stime2, User.getInstance().getUID(), NewsModel
						.getInstance().getLogo(), NewsModel.getInstance().getRealname());
				try {
					if (commentList.size() > 0)
						commentList.clear();
					commentList.addAll(ObjCommentModel.getInstance().getCommentList());
					if (m_adapter != null) {
						mRecordHeaderDivider.setVisibility(View.GONE);
						m_adapter.notifyDataSetChanged();
					}
				} catch (Exception ex) {
					Log.d(TAG, "IllegalStateException: Can not perform this action after onSaveInstanceState", ex);

				}
				break;
			default:
			}
		}
	}

	/**
	 * Builds the like sentence from upCount (total likes), isSelfUp and upListCnt (likers whose
	 * names are available), and reduces upListCnt by one when the user's own like is among them.
	 * Example: self liked, upCount 3, upListCnt 2, which becomes 1, so the text is me + with +
	 * first name + others + "3" + person + state. If no branch matches, strLikeState keeps its
	 * earlier value.
	 */
	private void setLikeState() {
		int upCount = ObjCommentModel.getInstance().getUpCount();

		if (upCount > 0) {

			mHasLike = ObjCommentModel.getInstance().isSelfUp();
			int upListCnt = ObjCommentModel.getInstance().getUpListCount();
			String me = null;
			if (mHasLike) { // 是否有自己的赞
				me = getResources().getString(R.string.me);
				upListCnt--;
			}

			String strLikeWith = getResources().getString(R.string.objcomment_title_like_with);
			String strLikeOther = getResources().getString(R.string.objcomment_title_like_others);
			String strLikePerson = getResources().getString(R.string.objcomment_title_like_person);
			String likeState = getResources().getString(R.string.objcomment_title_like_state);
			if (mHasLike && (upCount == 1)) {
				strLikeState = me + likeState;
			} else if (mHasLike && (upCount > 1) && (upListCnt == 0)) {
				strLikeState = me + strLikeWith + String.valueOf(upCount - 1) + strLikePerson + likeState;
			} else if (mHasLike && (upCount == 2) && (upListCnt == 1)) {
				String strName = ObjCommentModel.getInstance().getFirstUpName();
				strLikeState = me + strLikeWith + strName + likeState;
			} else if (mHasLike && (upCount > 2) && (upListCnt >= 1)) {
				String strName = ObjCommentModel.getInstance().getFirstUpName();
				strLikeState = me + strLikeWith + strName + strLikeOther + String.valueOf(upCount) + strLikePerson + likeState;
			} else if (!mHasLike && (upCount >= 1) && (upListCnt == 0)) {
				strLikeState = String.valueOf(upCount) + strLikePerson + likeState;
			}

			else if (!mHasLike && (upCount == 1) && (upListCnt == 1)) {
				String strName = ObjCommentModel.getInstance().getFirstUpName();
				strLikeState = strName + likeState;
			} else if (!mHasLike && (upCount > 1) && (upListCnt == 1)) {
				String strName = ObjCommentModel.getInstance().getFirstUpName();
				strLikeState = strName + strLikeOther + String.valueOf(upCount) + strLikePerson + likeState;
			}

			else if (!mHasLike && (upCount == 2) && (upListCnt == 2)) {
				// Reached only when the user has not liked and at least two names are available;
				// the first two names are joined with the "with" string.
				String[] names = ObjCommentModel.getInstance().getTwoUpNames();
				strLikeState = names[0] + strLikeWith + names[1] + strLikePerson + likeState;
			} else if (!mHasLike && (upCount > 2) && (upListCnt >= 2)) {
				String[] names = ObjCommentModel.getInstance().getTwoUpNames();
				strLikeState = names[0] + strLikeWith + names[1] + strLikeOther + String.valueOf(upCount) + strLikePerson + likeState;
			}

		} else {
			strLikeState = getResources().getString(R.string.objcomment_nolike);
		}

		// Also hides the progress bar that the like button shows.
		barLikeState.setVisibility(View.GONE);
		mTextViewLikeState.setText(strLikeState);
	}

	/**
	 * Builds the forward chain for a repost and starts RepostWeiboTask with an empty content
	 * string, that chain and the record's rid. A record that is not a repost sends an empty chain.
	 */
	private void doRepostWeibo() {
		if ((HttpUtil.checkNetworkAndHint(getApplicationContext()) < 0)) {
			return;
		}
		if ((mRepostTask == null) || mRepostTask.isCancelled() || (mRepostTask.getStatus() == AsyncTask.Status.FINISHED)) {
			RecordInfo recordInfo = mModel.getRecordInfo();
			StringBuffer sbItem = new StringBuffer("");
			if (recordInfo != null) {
				ArrayList<String> removelist = new ArrayList<String>();
				StringBuffer tmp;
				if (recordInfo.isRepost()) {

					String removeTitle = recordInfo.getRecordFeedTitle();
					String[] removes;
					// The title is split on the ‖ separator, and also on the whole marked
					// separator segment when the title contains it.
					if (removeTitle.indexOf("[|s|]\u2016[|m|]10066329[|m|]-101[|e|]") != -1) {
						removes = removeTitle.split("\\[\\|s\\|\\]\u2016\\[\\|m\\|\\]10066329\\[\\|m\\|\\]-101\\[\\|e\\|\\]|\u2016");
					} else {
						removes = removeTitle.split("\u2016");

					}
					tmp = new StringBuffer();
					tmp.append("[|s|]").append(recordInfo.getRecordFeedFname()).append("[|m|]").append(recordInfo.getRecordFeedFuid()).append("[|m|]");

					// Unless the first piece already begins with a mention of the record's author,
					// it is prefixed with one: [|s|]name[|m|]uid[|m|]0[|e|] followed by a
					// full-width colon.
					if ((removes[0] != null) && !removes[0].startsWith(tmp.toString())) {
						tmp.append("0[|e|]\uff1a").append(removes[0]);
						removes[0] = tmp.toString();
					}
					for (int i = 0; i < removes.length; i++)
						removelist.add(removes[i]);

				}
				// Each piece is converted and preceded by ‖. Example: title "A‖B" from author N
				// with uid 7 gives the pieces "[|s|]N[|m|]7[|m|]0[|e|]：A" and "B", and the chain
				// "‖@7：A‖B".
				for (String item : removelist) {
					item = converToServerType(item);

					sbItem.append("\u2016");
					sbItem.append(item);
				}

			}

			mRepostTask = new RepostWeiboTask();
			StringBuffer content = new StringBuffer("");
			String[] forwardWeibo = { content.toString(), sbItem.toString(), recordInfo.getRecordFeedRid() };
			mRepostTask.execute(forwardWeibo);
		}
	}
	/**
	 * Rewrites segments of the form [|s|]content[|m|]id[|m|]type[|e|] into plain text: types 0 and
	 * -1 become "@" plus the id, -101 keeps the content unless it is just "@", and any other type
	 * keeps the content. Text outside segments is kept, and null or empty input gives "".
	 */
	private String converToServerType(String rawForward) {
		String TMPL_START = "[|s|]";

		String TMPL_MIDDLE = "[|m|]";

		String TMPL_END = "[|e|]";

		if (TextUtils.isEmpty(rawForward))
			rawForward = "";
		else {
			int sPos = rawForward.indexOf(TMPL_START, 0);
			if (-1 == sPos)
				return rawForward;
			StringBuffer sb = new StringBuffer();
			int mPos;
			int nPos;
			int ePos = 0;

			// Trace for "[|s|]N[|m|]7[|m|]0[|e|]：A": the content is "N", the id "7" and the type
			// "0", so "@7" is appended; no further segment follows, so the text after the end
			// marker, "：A", is appended, giving "@7：A".
			while (-1 != sPos) {
				if (sPos > ePos)
					sb.append(rawForward.substring(ePos, sPos));
				sPos += TMPL_START.length();
				mPos = rawForward.indexOf(TMPL_MIDDLE, sPos);
				// When a segment lacks a marker, the remaining text after the last marker found is
				// copied and the scan stops.
				if (-1 == mPos) {
					sb.append(rawForward.substring(sPos));
					break;
				}
				String strContent = rawForward.substring(sPos, mPos);
				mPos += TMPL_MIDDLE.length();
				nPos = rawForward.indexOf(TMPL_MIDDLE, mPos);
				if (-1 == nPos) {
					sb.append(rawForward.substring(mPos));
					break;
				}
				String strID = rawForward.substring(mPos, nPos);
				mPos = nPos + TMPL_MIDDLE.length();
				ePos = rawForward.indexOf(TMPL_END, mPos);
				if (-1 == ePos) {
					sb.append(rawForward.substring(mPos));
					break;
				}
				String strType = rawForward.substring(mPos, ePos);
				if ("0".equals(strType) || "-1".equals(strType))
					sb.append("@").append(strID);
				else if ("-101".equals(strType)) {
					if (!"@".equals(strContent)) {
						sb.append(strContent);
					}
				} else
					sb.append(strContent);
				ePos += TMPL_END.length();
				sPos = rawForward.indexOf(TMPL_START, ePos);
				if (-1 == sPos)
					sb.append(rawForward.substring(ePos));
			}
			rawForward = sb.toString();
		}
		return rawForward;
	}
	/**
	 * Posts the repost. A null result, including one from a SecurityErrorException, shows the
	 * error toast, 1 shows success, and any other code shows failure.
	 */
	private class RepostWeiboTask extends AsyncTask<String, Void, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			String content = params[0];
			String sbItem = params[1];
			String id = params[2];

			Integer resultWeibo = null;
			try {
				resultWeibo = WeiboEngine.getInstance().postWeibo(getApplicationContext(), id, content, sbItem);
			} catch (SecurityErrorException e) {
				resultWeibo = null;
			}

			return resultWeibo;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result == null)
				Toast.makeText(NewsRecordDetailActivity.this, R.string.repost_error, Toast.LENGTH_SHORT).show();
			else if (result == 1) {
				Toast.makeText(NewsRecordDetailActivity.this, R.string.repost_succeed, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(NewsRecordDetailActivity.this, R.string.repost_fail, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private class PostLikeTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {

			Integer result = null;
			try {
				// The engine's boolean becomes 1 or 0; only a SecurityErrorException leaves the
				// result null.
				result = UpEngine.getInstance().postUp(NewsRecordDetailActivity.this.getApplicationContext(), RECORD_TYPE, m_did, m_fuid) ? 1 : 0;

			} catch (SecurityErrorException e) {
				result = null;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {

			// A null result finishes this activity.
			if (result == null) {
				NewsRecordDetailActivity.this.finish();

			} else {
				try {
					// On success the user's like is added to the model and the like sentence is
					// rebuilt from it; a result of 0 changes nothing.
					if (result == 1) {
						mHasLike = true;
						ObjCommentModel.getInstance().addMyUp();
						setLikeState();
						Toast.makeText(NewsRecordDetailActivity.this, R.string.make_like_success, Toast.LENGTH_SHORT).show();

					}

				} catch (Exception ex) {
					Log.e(TAG, "onPostExecute", ex);
				}

			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	/**
	 * Asks MainActivity to close its third activity, passing true.
	 */
	private void pageClose() {

		MainActivity.getInstance().closeThirdActivity(true);
	}
	/**
	 * The empty body replaces the default back handling, so pressing back does not finish this
	 * activity here.
	 */
	public void onBackPressed() {

	}

	public boolean dispatchKeyEvent(KeyEvent event) {

		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			int keyCode = event.getKeyCode();
			View v = this.getCurrentFocus();
			// The D-pad moves focus across the title buttons in a loop (left, forward, like); right
			// and left end here, so the default navigation does not move it once more. Down moves
			// into the list, and every other event still reaches super.
			if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				if (v == mButtonLeft) {
					mButtonForwardRecord.requestFocus();
				} else if (v == mButtonForwardRecord) {
					mButtonLike.requestFocus();
				} else {
					mButtonLeft.requestFocus();
				}
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				if (v == mButtonLike) {
					mButtonForwardRecord.requestFocus();
				} else if (v == mButtonForwardRecord) {
					mButtonLeft.requestFocus();
				} else {
					mButtonLike.requestFocus();
				}
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
				// Focus moves only when the list reports rows. This branch does not return, so
				// super also handles the down key afterward.
				if ((v == mButtonLeft) || (v == mButtonForwardRecord) || (v == mButtonLike)) {
					if ((mListViewComment != null) && (mListViewComment.getCount() > 0))
						mListViewComment.requestFocus();

				}
			}
		}

		return super.dispatchKeyEvent(event);
	}

	/**
	 * Returns false for BACK, reporting it as not handled here; every other key goes to super.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
