/*
 * Requests the friend lists for a given type in one call and copies every list present in the
 * response into FriendsModel. Friends, online friends, star friends and visitors each replace the
 * model's list when their array is present, and an absent array leaves that list as it was. All
 * four kinds share fillFriend for the common fields, and visitors also get their visit time. The
 * online and star totals are copied only when their keys exist.
 */
package com.alvoria.engine;

import android.content.Context;
import android.util.Log;

import com.alvoria.model.FriendsModel;
import com.alvoria.model.FriendsModel.Friend;
import com.alvoria.model.FriendsModel.Visitor;
import com.alvoria.model.User;
import com.alvoria.protocol.Protocol;
import com.alvoria.view.KaixinConstValues;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 取好友列表，填入FriendsModel
 */
public class FriendsEngine extends KXEngine {
	private static final String TAG = "FriendsEngine";

	/** 一次最多取的好友数 */
	public static final int NUM = 1000;
	/** 一次最多取的访客数 */
	public static final int VISITOR_NUM = 50;

	private static FriendsEngine instance = null;

	private FriendsEngine() {
	}

	public synchronized static FriendsEngine getInstance() {
		if (null == instance) {
			instance = new FriendsEngine();
		}
		return instance;
	}

	/**
	 * 取好友列表。type: "0"全部（"1"、"5"同样），"4"在线，"2"访客，"3"明星。
	 * 服务器返回的每个列表都替换FriendsModel中对应的列表。
	 * 
	 * @return 成功返回true
	 */
	public boolean getFriendsList(Context context, String type) throws SecurityErrorException {
		String strUrl = Protocol.getInstance().makeFriendsRequest(User.getInstance().getVerify(),
				User.getInstance().getUID(), NUM, VISITOR_NUM, type);
		JSONObject jsonObj = getJSON(context, strUrl);
		if (jsonObj == null || ret != 1) {
			return false;
		}
		return parseFriendsJSON(jsonObj);
	}

	private boolean parseFriendsJSON(JSONObject jsonObj) {
		FriendsModel model = FriendsModel.getInstance();
		try {
			// optJSONArray gives null for a missing or non-array key, so each list is optional.
			JSONArray jlist = jsonObj.optJSONArray(KaixinConstValues._COLUMN_FRIENDLIST_FRIENDS);
			if (jlist != null) {
				// A JSONException in a later list aborts the rest and returns false, but lists set
				// before it stay replaced.
				model.setFriends(parseFriendList(jlist));
			}
			jlist = jsonObj.optJSONArray(KaixinConstValues._COLUMN_FRIENDLIST_ONLINES);
			if (jlist != null) {
				model.setOnlines(parseFriendList(jlist));
			}
			jlist = jsonObj.optJSONArray(KaixinConstValues._COLUMN_FRIENDLIST_STARFRIENDS);
			if (jlist != null) {
				model.setStarFriends(parseFriendList(jlist));
			}
			jlist = jsonObj.optJSONArray(KaixinConstValues._COLUMN_FRIENDLIST_VISITORS);
			if (jlist != null) {
				ArrayList<Visitor> visitors = new ArrayList<Visitor>();
				for (int i = 0; i < jlist.length(); i++) {
					JSONObject item = jlist.getJSONObject(i);
					Visitor visitor = new Visitor();
					// Visitor is passed where fillFriend expects a Friend, so it fills the shared
					// fields of a Friend subtype.
					fillFriend(visitor, item);
					visitor.setStrvtime(item.optString(KaixinConstValues._COLUMN_FRIENDLIST_STRVTIME));
					visitors.add(visitor);
				}
				model.setVisitors(visitors);
			}
			// Totals are kept as strings and copied only when the key is present, so an earlier
			// value is not wiped.
			if (jsonObj.has(KaixinConstValues._COLUMN_FRIENDLIST_ONLINETOTAL)) {
				model.setOnlinetotal(jsonObj.optString(KaixinConstValues._COLUMN_FRIENDLIST_ONLINETOTAL));
			}
			if (jsonObj.has(KaixinConstValues._COLUMN_FRIENDLIST_STOTAL)) {
				model.setStotal(jsonObj.optString(KaixinConstValues._COLUMN_FRIENDLIST_STOTAL));
			}
		} catch (JSONException e) {
			Log.e(TAG, "parseFriendsJSON", e);
			return false;
		}
		return true;
	}

	private ArrayList<Friend> parseFriendList(JSONArray jlist) throws JSONException {
		ArrayList<Friend> list = new ArrayList<Friend>();
		for (int i = 0; i < jlist.length(); i++) {
			Friend friend = new Friend();
			fillFriend(friend, jlist.getJSONObject(i));
			list.add(friend);
		}
		return list;
	}

	private void fillFriend(Friend friend, JSONObject item) {
		friend.setFuid(item.optString(KaixinConstValues._COLUMN_FRIENDLIST_FUID));
		friend.setFname(item.optString(KaixinConstValues._COLUMN_FRIENDLIST_FNAME));
		friend.setFlogo(item.optString(KaixinConstValues._COLUMN_FRIENDLIST_FLOGO));
		// online defaults to "0" when missing, and the other string fields default to empty.
		friend.setOnline(item.optString(KaixinConstValues._COLUMN_FRIENDLIST_ONLINE, "0"));
		friend.setState(item.optString(KaixinConstValues._COLUMN_FRIENDLIST_STATE));
		// A missing py or fpy array becomes an empty array, never null.
		friend.setPy(toStrings(item.optJSONArray(KaixinConstValues._COLUMN_FRIENDLIST_PY)));
		friend.setFpy(toStrings(item.optJSONArray(KaixinConstValues._COLUMN_FRIENDLIST_FPY)));
	}

	private String[] toStrings(JSONArray ja) {
		if (ja == null) {
			return new String[0];
		}
		String[] strs = new String[ja.length()];
		for (int i = 0; i < strs.length; i++) {
			// optString converts elements that are not strings to text rather than throwing.
			strs[i] = ja.optString(i);
		}
		return strs;
	}
}
