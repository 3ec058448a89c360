/*
 * Fetches one user's album list in a single request of up to NUM albums. Each JSON entry is
 * converted into an AlbumInfo, and the whole list is stored in AlbumListModel, replacing what was
 * there. A failed request or parse returns false and leaves the model unchanged, while a session
 * error propagates from getJSON as SecurityErrorException.
 */
package com.alvoria.engine;

import android.content.Context;
import android.util.Log;

import com.alvoria.item.AlbumInfo;
import com.alvoria.model.AlbumListModel;
import com.alvoria.model.User;
import com.alvoria.protocol.Protocol;
import com.alvoria.util.JsonUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 取一个用户的相册列表
 */
public class AlbumListEngine extends KXEngine {

	private static final String TAG = "AlbumListEngine";
	/** 一次取回的相册数 */
	public static final int NUM = 100;

	/**
	 * 唯一实例
	 */
	private static AlbumListEngine instance = null;

	private AlbumListEngine() {
	}

	public synchronized static AlbumListEngine getInstance() {
		if (null == instance) {
			instance = new AlbumListEngine();
		}
		return instance;
	}

	/**
	 * 取fuid的相册列表，放入AlbumListModel.getMyAlbumList()
	 */
	public boolean getAlbumPhotoList(Context context, String fuid) throws SecurityErrorException {
		String strUrl = Protocol.getInstance().makeAlbumListRequest(true, User.getInstance().getVerify(),
				User.getInstance().getUID(), fuid, NUM);
		JSONObject jsonObj = getJSON(context, strUrl);
		// ret is the base-class field set by the parse inside getJSON, so it has to be read right
		// after that call.
		if (jsonObj == null || ret != 1) {
			return false;
		}
		try {
			JSONArray jlist = jsonObj.getJSONArray("albums");
			ArrayList<AlbumInfo> list = new ArrayList<AlbumInfo>();
			for (int i = 0; i < jlist.length(); i++) {
				list.add((AlbumInfo) JsonUtil.convertJsonToObject(jlist.getJSONObject(i), new AlbumInfo()));
			}
			AlbumListModel.getMyAlbumList().setAlbumslist(list);
			return true;
		} catch (Exception ex) {
			Log.e(TAG, "getAlbumPhotoList", ex);
			return false;
		}
	}
}
