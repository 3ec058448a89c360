/*
 * Queue task for one photo. initPhotoUploadTask stores the details, and doUpload checks the file,
 * builds the request address and sends the file through a private engine subclass. The file is
 * deleted only after the server accepts it, and getTitle returns the photo title, which is empty
 * when none was given.
 */
package com.alvoria.item;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alvoria.engine.KXEngine;
import com.alvoria.engine.SecurityErrorException;
import com.alvoria.model.Setting;
import com.alvoria.model.User;
import com.alvoria.protocol.Protocol;

import java.io.File;

import org.json.JSONObject;

/**
 * 上传一张照片：把照片文件放在multipart请求体中发给服务器，成功后删除这个临时文件
 */
public class PhotoUploadTask extends UploadTask {
	private static final String TAG = "PhotoUploadTask";

	private String mTitle = "";
	private String mFilePath = null;
	private String mAlbumId = "";
	private String mLat = "";
	private String mLon = "";
	private String mLocation = "";

	public PhotoUploadTask(Context context) {
		super(context);
	}

	public void initPhotoUploadTask(String title, String filePath, String albumId, String lat, String lon,
			String location) {
		// Null title, position and location values become empty strings; filePath and albumId are
		// kept as given.
		mTitle = title == null ? "" : title;
		mFilePath = filePath;
		mAlbumId = albumId;
		mLat = lat == null ? "" : lat;
		mLon = lon == null ? "" : lon;
		mLocation = location == null ? "" : location;
	}

	@Override
	public boolean doUpload() throws SecurityErrorException {
		// An empty path or a missing file fails the task without a network call, and the queue
		// then marks it FAILED.
		if (TextUtils.isEmpty(mFilePath) || !new File(mFilePath).exists()) {
			return false;
		}
		String strUrl = Protocol.getInstance().makeUploadPhotoRequest(mTitle, new File(mFilePath).getName(),
				User.getInstance().getVerify(), User.getInstance().getUID(), mAlbumId, mLocation, mLat, mLon);
		if (Setting.getInstance().isDebug()) {
			Log.d(TAG, "strUrl=" + strUrl);
		}
		boolean result = new UploadEngine().upload(strUrl);
		if (result) {
			// The result of delete is ignored; after a failed upload the file is left in place.
			new File(mFilePath).delete();
		}
		return result;
	}

	@Override
	public String getTitle() {
		return mTitle;
	}

	/**
	 * 每个任务用自己的连接，取消相册等请求时不会中断上传
	 */
	private class UploadEngine extends KXEngine {
		boolean upload(String strUrl) throws SecurityErrorException {
			// The file is sent as the multipart part named photo.
			String strContent = httpUtil.post(mContext, strUrl, null, "photo", mFilePath);
			JSONObject jsonObj = parseJSON(mContext, strContent);
			// Success needs both a parsed reply and ret 1.
			return jsonObj != null && ret == 1;
		}
	}
}
