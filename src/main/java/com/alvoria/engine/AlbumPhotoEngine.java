/*
 * Loads photos page by page, for an album or for a user's profile photos, and stores the
 * accumulated list and total in AlbumPhotoModel. Both public methods build the request URL and
 * decide whether the model's current list is kept as the prefix. They then fetch and check ret,
 * and let parsePhotoList append the new page before writing the list and total back. The model is
 * written only when the whole call succeeds.
 */
package com.alvoria.engine;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alvoria.item.PhotoItem;
import com.alvoria.model.AlbumPhotoModel;
import com.alvoria.model.User;
import com.alvoria.protocol.Protocol;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 分页取一个相册的照片或一个用户的头像照片：start为0时取第一页，否则接在已取的照片后面
 */
public class AlbumPhotoEngine extends KXEngine {

	private static final String TAG = "AlbumPhotoEngine";

	/**
	 * 唯一实例
	 */
	private static AlbumPhotoEngine instance = null;

	private AlbumPhotoEngine() {
	}

	public synchronized static AlbumPhotoEngine getInstance() {
		if (null == instance) {
			instance = new AlbumPhotoEngine();
		}
		return instance;
	}

	/**
	 * 取fuid的头像照片，放入AlbumPhotoModel的头像列表
	 */
	public boolean getLogoPhotoList(Context context, String fuid, int start, int num) throws SecurityErrorException {
		String strUrl = Protocol.getInstance().makeLogoPhotoListRequest(User.getInstance().getVerify(),
				User.getInstance().getUID(), fuid, start, num);
		ArrayList<PhotoItem> old = AlbumPhotoModel.getInstance().getLogoList();
		// The earlier list is dropped when paging restarts at 0 or the model holds another user's
		// photos, so pages of different users are never joined.
		if (start == 0 || !TextUtils.equals(fuid, AlbumPhotoModel.getInstance().getLogoUid())) {
			old = null;
		}
		JSONObject jsonObj = getJSON(context, strUrl);
		if (jsonObj == null || ret != 1) {
			return false;
		}
		ArrayList<PhotoItem> list = parsePhotoList(jsonObj, old);
		if (list == null) {
			return false;
		}
		// Without a total field the list length is used; for example, 24 parsed photos give a
		// total of 24.
		AlbumPhotoModel.getInstance().setLogoList(fuid, list, jsonObj.optInt("total", list.size()));
		return true;
	}

	/**
	 * 取相册albumId的照片（pwd为加密相册的密码），放入AlbumPhotoModel的照片列表；密码不对时返回false
	 */
	public boolean getAlbumPhotoList(Context context, String albumId, String fuid, String pwd, int start, int num)
			throws SecurityErrorException {
		String strUrl = Protocol.getInstance().makeAlbumPhotoListRequest(User.getInstance().getVerify(),
				User.getInstance().getUID(), albumId, fuid, pwd, start, num);
		ArrayList<PhotoItem> old = AlbumPhotoModel.getInstance().getPhotoList();
		// Same rule as for profile photos, keyed by album id.
		if (start == 0 || !TextUtils.equals(albumId, AlbumPhotoModel.getInstance().getPhotoAlbumId())) {
			old = null;
		}
		JSONObject jsonObj = getJSON(context, strUrl);
		if (jsonObj == null || ret != 1) {
			return false;
		}
		ArrayList<PhotoItem> list = parsePhotoList(jsonObj, old);
		if (list == null) {
			return false;
		}
		AlbumPhotoModel.getInstance().setPhotoList(albumId, list, jsonObj.optInt("total", list.size()));
		return true;
	}

	/**
	 * 新的列表：old（可为null）中的照片加上这一页的照片；出错时返回null
	 */
	private ArrayList<PhotoItem> parsePhotoList(JSONObject jsonObj, ArrayList<PhotoItem> old) {
		// A fresh list is built so the model's current list is not modified before the parse has
		// succeeded.
		ArrayList<PhotoItem> list = new ArrayList<PhotoItem>();
		if (old != null) {
			list.addAll(old);
		}
		try {
			JSONArray jlist = jsonObj.getJSONArray("photos");
			for (int i = 0; i < jlist.length(); i++) {
				JSONObject item = jlist.getJSONObject(i);
				PhotoItem photo = new PhotoItem();
				photo.pid = item.optString("pid");
				photo.index = item.optString("pos");
				photo.fuid = item.optString("fuid");
				photo.albumId = item.optString("albumid");
				photo.albumTitle = item.optString("albumtitle");
				photo.privacy = item.optString("privacy");
				photo.title = item.optString("title");
				photo.thumbnail = item.optString("thumbnail");
				photo.large = item.optString("large");
				list.add(photo);
			}
		} catch (Exception ex) {
			Log.e(TAG, "parsePhotoList", ex);
			// Returning null rather than a partial list makes the callers return false, and the
			// model keeps its old contents.
			return null;
		}
		return list;
	}
}
