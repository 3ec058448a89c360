/*
 * Fetches one user's profile into the shared UserInfoModel. getUserInfo requests fuid's profile as
 * the logged-in user and checks the reply, then parseUserInfoJSON turns the first element of the
 * friends array into the model's name, logo and a list of tagged rows. The model is changed only
 * after the rows have been built without error.
 */
package com.alvoria.engine;

import android.content.Context;
import android.util.Log;

import com.alvoria.model.User;
import com.alvoria.model.UserInfoModel;
import com.alvoria.protocol.Protocol;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 取一个用户的资料，填入UserInfoModel
 */
public class UserInfoEngine extends KXEngine {
	private static final String TAG = "UserInfoEngine";

	private static UserInfoEngine instance = null;

	private UserInfoEngine() {
	}

	public synchronized static UserInfoEngine getInstance() {
		if (null == instance) {
			instance = new UserInfoEngine();
		}
		return instance;
	}

	/**
	 * 取用户fuid的名字、头像和资料
	 * 
	 * @return 成功返回true
	 */
	public boolean getUserInfo(Context context, String fuid) throws SecurityErrorException {
		String strUrl = Protocol.getInstance().makeUserInfoRequest(true, User.getInstance().getVerify(),
				User.getInstance().getUID(), fuid, null);
		JSONObject jsonObj = getJSON(context, strUrl);
		if (jsonObj == null || ret != 1) {
			return false;
		}
		return parseUserInfoJSON(jsonObj);
	}

	private boolean parseUserInfoJSON(JSONObject jsonObj) {
		try {
			JSONArray flist = jsonObj.optJSONArray("friends");
			if (flist == null || flist.length() == 0) {
				return false;
			}
			// getJSONObject throws if the first element is not an object, and the catch below
			// turns that into false.
			JSONObject item = flist.getJSONObject(0);
			ArrayList<JSONObject> rows = new ArrayList<JSONObject>();
			JSONArray info = item.optJSONArray("info");
			if (info == null || info.length() == 0) {
				// With no profile fields there is a single row tagged -1. Otherwise a row tagged 1
				// comes first, then one tag/value row per entry, so two entries give three rows.
				rows.add(new JSONObject().put("tag", "-1"));
			} else {
				rows.add(new JSONObject().put("tag", "1"));
				for (int i = 0; i < info.length(); i++) {
					JSONObject row = info.getJSONObject(i);
					rows.add(new JSONObject().put("tag", row.optString("tag")).put("value", row.optString("value")));
				}
			}
			UserInfoModel model = UserInfoModel.getInstance();
			model.setRealname(item.optString("fname"));
			// Uses flogo90 and falls back to flogo when the key is absent.
			model.setLogo(item.optString("flogo90", item.optString("flogo")));
			model.setUserInfoList(rows);
		} catch (JSONException e) {
			Log.e(TAG, "parseUserInfoJSON", e);
			return false;
		}
		return true;
	}
}
