/*
 * Base for queued uploads: subclasses supply doUpload and getTitle, and the queue engine moves
 * mState through the four STATE_ values.
 */
package com.alvoria.item;

import android.content.Context;

import com.alvoria.engine.SecurityErrorException;

/**
 * 上传队列中的一个任务（照片、记录、回复或短消息），由UploadTaskListEngine依次在后台执行
 */
public abstract class UploadTask {
	public static final int STATE_WAITING = 0;
	public static final int STATE_UPLOADING = 1;
	public static final int STATE_SUCCESS = 2;
	public static final int STATE_FAILED = 3;

	protected Context mContext;
	private int mTaskType = 0;
	/**
	 * volatile because the upload thread writes the state while other threads read it for the list
	 * and the counts.
	 */
	private volatile int mState = STATE_WAITING;

	public UploadTask(Context context) {
		mContext = context;
	}

	/**
	 * 执行上传，成功返回true
	 */
	public abstract boolean doUpload() throws SecurityErrorException;

	/**
	 * 在上传列表中显示的文字
	 */
	public abstract String getTitle();

	public int getTaskType() {
		return mTaskType;
	}

	public void setTaskType(int taskType) {
		mTaskType = taskType;
	}

	public int getState() {
		return mState;
	}

	public void setState(int state) {
		mState = state;
	}
}
