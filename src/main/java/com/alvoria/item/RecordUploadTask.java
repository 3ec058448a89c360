/*
 * Queue task for one record. initRecordUploadTask stores the content, optional image path, type,
 * position and extra data, doUpload posts them through RecordEngine, and a successful post marks
 * the home news for refresh. getTitle builds a label from the start of the text, cut by StringUtil
 * at 20.
 */
package com.alvoria.item;

import android.content.Context;

import com.alvoria.activity.R;
import com.alvoria.engine.RecordEngine;
import com.alvoria.engine.SecurityErrorException;
import com.alvoria.model.NewsModel;
import com.alvoria.util.StringUtil;

/**
 * 上传队列中的一条记录（文字和可选的一张图片），由RecordEngine发表
 */
public class RecordUploadTask extends UploadTask {
	private String mPrivacy = "0";
	private String mContent = "";
	private String mFilePath = null;
	private String mType = "2";
	private String mLat = "";
	private String mLon = "";
	private String mLocation = "";
	private String mExtra = null;

	public RecordUploadTask(Context context) {
		super(context);
	}

	/**
	 * filePath为null时不带图片；type "2"为记录，"1"为状态
	 */
	public void initRecordUploadTask(String privacy, String content, String filePath, String type, String lat,
			String lon, String location, String extra, int taskType) {
		// Privacy and type are stored as given, so a null argument replaces their defaults with
		// null.
		mPrivacy = privacy;
		mContent = content == null ? "" : content;
		mFilePath = filePath;
		mType = type;
		mLat = lat == null ? "" : lat;
		mLon = lon == null ? "" : lon;
		// 找不到位置时显示的提示不是地点
		mLocation = (location == null || location.equals(mContext.getString(R.string.cannot_find_location))) ? ""
				: location;
		mExtra = extra;
		setTaskType(taskType);
	}

	@Override
	public boolean doUpload() throws SecurityErrorException {
		int result = RecordEngine.getInstance().postRecordRequest(mContext, mPrivacy, mContent, mLocation, mLat, mLon,
				mFilePath, mType, mExtra);
		// Only a result of 1 counts as success; any other code fails the task.
		if (result == 1) {
			// 发表成功后，新鲜事第一次进入时刷新
			NewsModel.getMyHomeModel().setFirstRefresh(true);
			NewsModel.setHasNew(true);
		}
		return result == 1;
	}

	@Override
	public String getTitle() {
		return mContext.getString(R.string.upload_task_record_title, StringUtil.substring(mContent, 0, 20, "..."));
	}
}
