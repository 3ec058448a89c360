/*
 * Fetches one page of NUM diaries for a user, starting at index start, and hands it to
 * DiaryListModel together with the total count. getDiaryList builds the request and checks ret.
 * parseDiaryListJSON converts each entry into a DiaryInfo and touches the model only after every
 * entry has parsed.
 */
package com.alvoria.engine;

import android.content.Context;
import android.util.Log;

import com.alvoria.item.DiaryInfo;
import com.alvoria.model.DiaryListModel;
import com.alvoria.model.User;
import com.alvoria.protocol.Protocol;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 取一个用户的日记列表
 */
public class DiaryListEngine extends KXEngine {
	private static final String TAG = "DiaryListEngine";

	/**
	 * 每页的日记数：DiaryListActivity在有20篇且总数更多时才显示“查看更多”
	 */
	public static final int NUM = 20;

	/**
	 * 唯一实例
	 */
	private static DiaryListEngine instance = null;

	/**
	 * 私有构造函数，防止其它地方创建实例
	 */
	private DiaryListEngine() {
	}

	/**
	 * 获取唯一实例
	 * 
	 * @return DiaryListEngine实例
	 */
	public synchronized static DiaryListEngine getInstance() {
		if (null == instance) {
			instance = new DiaryListEngine();
		}
		return instance;
	}

	/**
	 * 取fuid从第start篇开始的一页日记，加入DiaryListModel
	 * @return 成功返回true
	 */
	public boolean getDiaryList(Context context, String fuid, int start) throws SecurityErrorException {
		String strUrl = Protocol.getInstance().makeDiaryListRequest(User.getInstance().getVerify(),
				User.getInstance().getUID(), fuid, start, NUM);
		JSONObject jsonObj = getJSON(context, strUrl);
		if (jsonObj == null || ret != 1) {
			return false;
		}
		return parseDiaryListJSON(jsonObj, start);
	}

	private boolean parseDiaryListJSON(JSONObject jsonObj, int start) {
		try {
			JSONArray jlist = jsonObj.getJSONArray("diaries");
			ArrayList<DiaryInfo> list = new ArrayList<DiaryInfo>();
			for (int i = 0; i < jlist.length(); i++) {
				JSONObject item = jlist.getJSONObject(i);
				DiaryInfo info = new DiaryInfo();
				// did is read with getString, so an entry without it throws and fails the whole
				// page, while the other fields default to empty strings.
				info.setDid(item.getString("did"));
				info.setTitle(item.optString("title"));
				info.setContent(item.optString("content"));
				info.setCtime(item.optString("ctime"));
				info.setPrivacy(item.optString("privacy", "0"));
				list.add(info);
			}
			DiaryListModel model = DiaryListModel.getInstance();
			// The page is added with its start index before total is read; a missing total makes
			// the method return false.
			model.addDiaryList(start, list);
			model.setTotal(jsonObj.getInt("total"));
			return true;
		} catch (Exception ex) {
			Log.e(TAG, "parseDiaryListJSON", ex);
			return false;
		}
	}
}
