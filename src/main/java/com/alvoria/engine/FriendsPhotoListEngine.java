/*
 * Fetches the current user's friends' photo list from the server and stores it in the
 * FriendsPhotoListModel singleton. getFriendsPhotoList builds the request from User's verify and
 * uid with a limit of NUM, downloads it through the inherited httpUtil, and passes the text to
 * parseFriendsPhotoListJSON. That method runs KXEngine.parseJSON, checks the inherited ret, and
 * hands the "data" array to parseFriendPhotoList, which turns each element into a
 * FriendsPhotoInfo. The engine is a lazily created singleton shared by all callers.
 */
package com.alvoria.engine;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alvoria.item.FriendsPhotoInfo;
import com.alvoria.model.FriendsPhotoListModel;
import com.alvoria.model.Setting;
import com.alvoria.model.User;
import com.alvoria.protocol.Protocol;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendsPhotoListEngine extends KXEngine{

	private static String TAG = "FriendsPhotoListEngine";
	/**
	 * Maximum number of photos requested in one call.
	 */
	public static final int NUM = 1000;
	/**
	 * 唯一实例
	 */
	private static FriendsPhotoListEngine instance = null;

	/**
	 * 私有构造函数，防止其它地方创建实例
	 */
	private FriendsPhotoListEngine() {
	}

	/**
	 * 获取唯一实例
	 * 
	 * @return FriendsPhotoListEngine实例
	 */
	public synchronized static FriendsPhotoListEngine getInstance() {
		if (null == instance) {
			instance = new FriendsPhotoListEngine();
		}
		return instance;
	}

	/**
	 * Returns false on an empty response; otherwise the result is whatever the parse step reports.
	 */
	public boolean getFriendsPhotoList(Context context , String fuid) throws SecurityErrorException{
		String strVerify = User.getInstance().getVerify();
		String uid = User.getInstance().getUID();
		String strUrl = Protocol.getInstance().makeFriendsPhotoListRequest(strVerify, uid, NUM);
		String strContent = httpUtil.get(context, strUrl);
		
		if (Setting.getInstance().isDebug()) {
			Log.d(TAG, "strUrl=" + strUrl);
		}
		if (TextUtils.isEmpty(strContent)) {
			return false;
		} 
		return parseFriendsPhotoListJSON(context, FriendsPhotoListModel.getInstance(), true, strContent);
	}
	
	private boolean parseFriendsPhotoListJSON(Context context, FriendsPhotoListModel friendsPhotoListModel, 
		boolean bParseMsg, String strContent) throws SecurityErrorException {
		JSONObject jsonObj = super.parseJSON(context, bParseMsg, strContent);
		boolean result = true;
		if (jsonObj == null) {
			return false;
		}
		// ret is an inherited field read right after parseJSON; any value below 1 stops parsing
		// and leaves the model unchanged.
		if (ret < 1) {
			return false;
		}
		
		try {
			// A missing "data" key throws, which the catch turns into a false result.
			JSONArray jlist = jsonObj.getJSONArray("data");
			if (jlist != null) {
				ArrayList<FriendsPhotoInfo> list = parseFriendPhotoList(jlist);
				FriendsPhotoListModel.getInstance().setFriendsPhotoList(list);
			}
		} catch (Exception ex) {
			Log.e("FriendsPhotoListEngine", "parseFriendsPhotoListJSON", ex);
			result = false;
		}
		return result;
	}
	
	/**
	 * 从JSONArray中解析出好友照片列表，出错时返回已解析的部分
	 * @param jlist 存储照片列表的JSONArray数组
	 * @return 返回照片列表的FriendsPhotoInfo链表
	 */
	private ArrayList<FriendsPhotoInfo> parseFriendPhotoList(JSONArray jlist) {
		// Example: if the element at index 2 lacks "img", the list holds elements 0 and 1, the
		// rest are dropped, and the caller still stores it and reports success.
		if (jlist == null) {
			return null;
		}
		ArrayList<FriendsPhotoInfo> friendsPhotoList = new ArrayList<FriendsPhotoInfo>();
		
		try {
			int len = jlist.length();
			for (int i = 0; i < len; i++) {
				JSONObject item = jlist.getJSONObject(i);
				FriendsPhotoInfo info = new FriendsPhotoInfo();
				info.setOwnerid(item.getString("ownerid"));
				info.setImg(item.getString("img"));
				info.setOwnername(item.getString("ownername"));
				// The server's "stime" field is stored as the photo time.
				info.setTime(item.getString("stime"));
				info.setImgname(item.getString("imgname"));
				info.setAlbumid(item.getString("albumid"));
				
				friendsPhotoList.add(info);
			}
		} catch (Exception e) {
			Log.e("parseFriendPhotoListEngine", "parseFriendPhotoList", e);
		}
		

		return friendsPhotoList;
	}
}
