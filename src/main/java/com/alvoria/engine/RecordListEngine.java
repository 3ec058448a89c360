/*
 * Fetches one page of records for three kinds of list and stores the result per list type in
 * RecordListModel. The list type selects one of three server methods. Each record is parsed by
 * parseRecordInfo, which RecordEngine also uses for a single record's detail. The new page either
 * replaces the stored list or is appended to a copy of it.
 */
package com.alvoria.engine;

import android.content.Context;
import android.util.Log;

import com.alvoria.item.RecordInfo;
import com.alvoria.model.RecordListModel;
import com.alvoria.model.User;
import com.alvoria.protocol.Protocol;
import com.alvoria.view.KaixinConstValues;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 取记录列表：好友的记录、某人（我或别人）的记录、随便看看，每页NUM条
 */
public class RecordListEngine extends KXEngine {
	private static final String TAG = "RecordListEngine";

	/**
	 * Page size sent with every list request.
	 */
	public static final int NUM = 20;

	/** fuid的好友们的记录 */
	public static final String METHOD_FRIEND = "Record.getFriendList";
	/** fuid自己的记录 */
	public static final String METHOD_USER = "Record.getList";
	/** 所有人公开的记录 */
	public static final String METHOD_PUBLIC = "Record.getPublicList";

	private static RecordListEngine instance = null;

	private RecordListEngine() {
	}

	public synchronized static RecordListEngine getInstance() {
		if (null == instance) {
			instance = new RecordListEngine();
		}
		return instance;
	}

	/**
	 * 从start开始取一页；mode为"more"时加到该类型已有的列表后面，否则替换它
	 */
	public boolean getRecordList(Context context, String fuid, int start, RecordListModel.eRecordType type,
			String mode) throws SecurityErrorException {
		String method;
		// Any type other than friend or public, including null, uses the user's own list method.
		if (type == RecordListModel.eRecordType.eRecord_Friend) {
			method = METHOD_FRIEND;
		} else if (type == RecordListModel.eRecordType.eRecord_Anything) {
			method = METHOD_PUBLIC;
		} else {
			method = METHOD_USER;
		}
		String strUrl = Protocol.getInstance().makeRecordListRequest(User.getInstance().getVerify(),
				User.getInstance().getUID(), fuid, start, NUM, method);
		JSONObject jsonObj = getJSON(context, strUrl);
		if (jsonObj == null || ret != 1) {
			return false;
		}
		try {
			ArrayList<RecordInfo> list = new ArrayList<RecordInfo>();
			RecordListModel model = RecordListModel.getInstance();
			// The old records are copied into a fresh list, so the model always receives a new
			// list object. For example, 20 stored records plus a page of 20 give a list of 40.
			ArrayList<RecordInfo> old = model.getRecordList(type);
			if ("more".equals(mode) && old != null) {
				list.addAll(old);
			}
			JSONArray jlist = jsonObj.optJSONArray("records");
			// A reply without a records array stores an empty list, or just the old records in
			// more mode.
			for (int i = 0; jlist != null && i < jlist.length(); i++) {
				list.add(parseRecordInfo(jlist.getJSONObject(i)));
			}
			model.setRecordList(type, list);
			// total falls back to the combined list length when the server omits it.
			model.setTotal(type, jsonObj.optInt("total", list.size()));
			// Records which list type was updated last.
			model.setCurrentNewDataType(type);
			return true;
		} catch (Exception e) {
			Log.e(TAG, "getRecordList", e);
			return false;
		}
	}

	/**
	 * 解析一条记录（列表和详情的格式相同）
	 */
	static RecordInfo parseRecordInfo(JSONObject item) {
		RecordInfo info = new RecordInfo();
		info.setRecordFeedRid(item.optString(KaixinConstValues._COLUMN_RECORD_LIST_RID));
		info.setRecordFeedFuid(item.optString("fuid"));
		info.setRecordFeedFname(item.optString("fname"));
		info.setRecordFeedFlogo(item.optString("flogo"));
		info.setRecordFeedTitle(item.optString("title"));
		info.setRecordFeedTime(item.optString(KaixinConstValues._COLUMN_RECORD_LIST_STRCTIME));
		info.setRecordFeedTnum(item.optString("tnum"));
		info.setRecordFeedCnum(item.optString("cnum"));
		info.setRecordFeedLocation(item.optString("location"));
		// source is null when the key is absent, which keeps that case apart from an empty string.
		info.setRecordFeedSource(item.has("source") ? item.optString("source") : null);
		// star defaults to "0" and fpri to 1 when they are missing.
		info.setRecordStar(item.optString("star", "0"));
		info.setRecordFeedFpri(item.optInt("fpri", 1));
		// Only the first image of the record, and of its sub-item, is kept.
		JSONObject img = firstImage(item.optJSONArray(KaixinConstValues._COLUMN_Record_Images));
		if (img != null) {
			info.setRecordImage(img.optString(KaixinConstValues._COLUMN_Record_Image_Small),
					img.optString(KaixinConstValues._COLUMN_Record_Image_Big));
		}
		JSONObject sub = item.optJSONObject(KaixinConstValues._COLUMN_NewsFeed_SubInfo);
		if (sub != null) {
			info.setRecordFeedSubTitle(sub.optString(KaixinConstValues._COLUMN_NewsFeed_SubInfo_Title));
			info.setRecordFeedSubLocation(sub.optString(KaixinConstValues._COLUMN_NewsFeed_SubInfo_Location));
			img = firstImage(sub.optJSONArray(KaixinConstValues._COLUMN_Record_Images));
			if (img != null) {
				info.setRecordSubImage(img.optString(KaixinConstValues._COLUMN_Record_Image_Small),
						img.optString(KaixinConstValues._COLUMN_Record_Image_Big));
			}
		}
		return info;
	}

	private static JSONObject firstImage(JSONArray images) {
		// Returns null for a missing or empty array, and also when the first element is not an
		// object.
		return images == null || images.length() == 0 ? null : images.optJSONObject(0);
	}
}
