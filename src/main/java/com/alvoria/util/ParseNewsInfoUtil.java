package com.alvoria.util;

import android.text.TextUtils;
import android.util.Log;

import com.alvoria.item.ImgItem;
import com.alvoria.item.KXLinkInfo;
import com.alvoria.item.NewsInfo;
import com.alvoria.item.PhotoItem;
import com.alvoria.item.RepostHomeInfo;
import com.alvoria.view.KaixinConstValues;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 解析新鲜事：服务器返回的新鲜事列表，以及文字中的链接标记[|s|]content[|m|]id[|m|]type[|e|]
 */
public class ParseNewsInfoUtil {
	private static final String TAG = "ParseNewsInfoUtil";

	/**
	 * 把带链接标记的文字分成若干段；标记之间的普通文字是只有content的一段。
	 * 标记不完整时，余下的文字作为普通文字。text为null时返回空表。
	 * @param text 文字
	 * @param kind 文字的种类（目前都是"state"）
	 */
	public static ArrayList<KXLinkInfo> parseLinkString(String text, String kind) {
		ArrayList<KXLinkInfo> list = new ArrayList<KXLinkInfo>();
		if (TextUtils.isEmpty(text)) {
			return list;
		}
		String S = KaixinConstValues.KXLINK_S_SYMBOL;
		String M = KaixinConstValues.KXLINK_M_SYMBOL;
		String E = KaixinConstValues.KXLINK_E_SYMBOL;
		int pos = 0;
		while (pos < text.length()) {
			int s = text.indexOf(S, pos);
			int m1 = s < 0 ? -1 : text.indexOf(M, s + S.length());
			int m2 = m1 < 0 ? -1 : text.indexOf(M, m1 + M.length());
			int e = m2 < 0 ? -1 : text.indexOf(E, m2 + M.length());
			if (e < 0) {
				addText(list, text.substring(pos));
				break;
			}
			addText(list, text.substring(pos, s));
			KXLinkInfo link = new KXLinkInfo();
			link.setContent(text.substring(s + S.length(), m1));
			link.setId(text.substring(m1 + M.length(), m2));
			link.setType(text.substring(m2 + M.length(), e));
			list.add(link);
			pos = e + E.length();
		}
		return list;
	}

	private static void addText(ArrayList<KXLinkInfo> list, String text) {
		if (text.length() > 0) {
			KXLinkInfo info = new KXLinkInfo();
			info.setContent(text);
			list.add(info);
		}
	}

	/**
	 * 把新鲜事的JSON数组解析为NewsInfo列表，出错的一项跳过
	 */
	public static ArrayList<NewsInfo> parseNewsList(JSONArray jlist) {
		ArrayList<NewsInfo> list = new ArrayList<NewsInfo>();
		if (jlist == null) {
			return list;
		}
		for (int i = 0; i < jlist.length(); i++) {
			try {
				list.add(parseNewsInfo(jlist.getJSONObject(i)));
			} catch (Exception ex) {
				Log.e(TAG, "parseNewsList", ex);
			}
		}
		return list;
	}

	private static NewsInfo parseNewsInfo(JSONObject item) throws Exception {
		NewsInfo info = new NewsInfo();
		info.mNewsId = item.optString(KaixinConstValues._COLUMN_NewsFeed_Newsid);
		info.mNtype = item.optString(KaixinConstValues._COLUMN_NewsFeed_Ntype);
		info.mNtypeName = item.optString(KaixinConstValues._COLUMN_NewsFeed_Ntypename);
		info.mFuid = item.optString(KaixinConstValues._COLUMN_NewsFeed_Fuid);
		info.mFname = item.optString(KaixinConstValues._COLUMN_NewsFeed_Fname);
		info.mFlogo = item.optString(KaixinConstValues._COLUMN_NewsFeed_Flogo);
		info.mTitle = item.optString(KaixinConstValues._COLUMN_NewsFeed_Title);
		info.mIntro = item.optString(KaixinConstValues._COLUMN_NewsFeed_Intro);
		info.mCtime = item.optString(KaixinConstValues._COLUMN_NewsFeed_Ctime);
		info.mStime = item.optString(KaixinConstValues._COLUMN_NewsFeed_Stime);
		info.mCommentFlag = item.optString(KaixinConstValues._COLUMN_NewsFeed_Commentflag);
		info.mCnum = item.optString(KaixinConstValues._COLUMN_NewsFeed_Cnum, "0");
		info.mUpnum = item.optString(KaixinConstValues._COLUMN_NewsFeed_Upnum, "0");
		info.mPrivacy = item.optString(KaixinConstValues._COLUMN_NewsFeed_Privacy);
		info.mHasUp = item.optInt("hasup", 0) == 1;
		if ("2".equals(info.mNtype)) {
			info.mNewsDiaryId = info.mNewsId;
		}

		// 记录的图片
		JSONArray images = item.optJSONArray(KaixinConstValues._COLUMN_Record_Images);
		if (images != null && images.length() > 0) {
			JSONObject img = images.getJSONObject(0);
			info.mRecordImages = new String[] { img.optString(KaixinConstValues._COLUMN_Record_Image_Small),
					img.optString(KaixinConstValues._COLUMN_Record_Image_Big) };
		}

		// 转帖、投票
		JSONArray replist = item.optJSONArray(KaixinConstValues._COLUMN_NewsFeed_Replist);
		if (replist != null) {
			ArrayList<RepostHomeInfo> reps = "1016".equals(info.mNtype) ? info.mVoteList : info.mRepostList;
			for (int i = 0; i < replist.length(); i++) {
				JSONObject rep = replist.getJSONObject(i);
				RepostHomeInfo repost = new RepostHomeInfo();
				repost.id = rep.optString(KaixinConstValues._COLUMN_NewsFeed_RepId);
				repost.title = rep.optString(KaixinConstValues._COLUMN_NewsFeed_RepTitle);
				repost.type = rep.optInt(KaixinConstValues._COLUMN_NewsFeed_RepCategory);
				repost.strctime = info.mStime;
				reps.add(repost);
			}
		}

		// 照片
		JSONArray imglist = item.optJSONArray(KaixinConstValues._COLUMN_NewsFeed_Imglist);
		if (imglist != null) {
			List<?> imgs = JsonUtil.convertJsonArrayToList(imglist, ImgItem.class);
			for (Object o : imgs) {
				ImgItem img = (ImgItem) o;
				PhotoItem photo = new PhotoItem();
				photo.pid = img.getPid();
				photo.index = img.getPos();
				photo.fuid = img.getFuid();
				photo.albumId = img.getAlbumid();
				photo.albumTitle = img.getAlbumtitle();
				photo.privacy = img.getPrivacy();
				photo.title = img.getTitle();
				photo.thumbnail = img.getThumbnail();
				info.mPhotoList.add(photo);
			}
		}
		return info;
	}
}
