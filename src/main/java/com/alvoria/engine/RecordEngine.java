/*
 * Fetches a single record into RecordModel and publishes records by two routes. The detail request
 * reuses RecordListEngine.parseRecordInfo, so details and list rows are read the same way. The
 * multipart route sends form fields plus an optional picture, and the older route sends only
 * privacy and content in a GET URL. Both publishing routes share parseResult, which maps an empty
 * body or any code other than 1 to 0.
 */
package com.alvoria.engine;

import android.content.Context;
import android.text.TextUtils;

import com.alvoria.model.RecordModel;
import com.alvoria.model.User;
import com.alvoria.protocol.Protocol;

import java.util.LinkedHashMap;

import org.json.JSONObject;

/**
 * 记录的详情和发表记录
 */
public class RecordEngine extends KXEngine {
	/**
	 * 发表记录时图片在multipart中的字段名
	 */
	public static final String PIC_FIELD = "pic";

	private static RecordEngine instance = null;

	private RecordEngine() {
	}

	public synchronized static RecordEngine getInstance() {
		if (null == instance) {
			instance = new RecordEngine();
		}
		return instance;
	}

	/**
	 * 取一条记录的详情放入RecordModel；convertType为"last"或"next"时取ctime之前或之后的一条
	 */
	public boolean doGetRecordDetailRequest(Context context, String rid, String fuid, int ctime, String convertType)
			throws SecurityErrorException {
		String strUrl = Protocol.getInstance().makeGetRecordDetailRequest(User.getInstance().getUID(),
				User.getInstance().getVerify(), rid, fuid, ctime, convertType);
		JSONObject jsonObj = getJSON(context, strUrl);
		if (jsonObj == null || ret != 1) {
			return false;
		}
		JSONObject record = jsonObj.optJSONObject("record");
		// A success code without a record object still returns false and leaves RecordModel
		// unchanged.
		if (record == null) {
			return false;
		}
		RecordModel.getInstance().setRecordInfo(RecordListEngine.parseRecordInfo(record));
		return true;
	}

	/**
	 * 发表一条记录（type "2"）或状态（type "1"），imagePath不为空时带上这张图片。成功返回1
	 */
	public int postRecordRequest(Context context, String privacy, String content, String location, String lat,
			String lon, String imagePath, String type, String extra) throws SecurityErrorException {
		String strUrl = Protocol.getInstance().makePostRecordRequest(User.getInstance().getVerify());
		// LinkedHashMap iterates in insertion order, so the fields are handed to httpUtil.post in
		// the order they are put here.
		LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("uid", User.getInstance().getUID());
		fields.put("privacy", privacy);
		fields.put("content", content);
		fields.put("location", location);
		fields.put("lat", lat);
		fields.put("lon", lon);
		fields.put("type", type);
		String strContent = httpUtil.post(context, strUrl, fields, PIC_FIELD,
				TextUtils.isEmpty(imagePath) ? null : imagePath);
		return parseResult(context, strContent);
	}

	/**
	 * 用旧接口发表一条不带图片的记录。成功返回1
	 */
	public int postRecord(Context context, String privacy, String content) throws SecurityErrorException {
		String strUrl = Protocol.getInstance().makeRecordRequest(User.getInstance().getVerify(),
				User.getInstance().getUID(), privacy, content == null ? "" : content);
		return parseResult(context, httpUtil.get(context, strUrl));
	}

	private int parseResult(Context context, String strContent) throws SecurityErrorException {
		if (TextUtils.isEmpty(strContent)) {
			return 0;
		}
		JSONObject jsonObj = super.parseJSON(context, strContent);
		return (jsonObj != null && ret == 1) ? 1 : 0;
	}
}
