/*
 * Queue task that posts a reply. doUpload sends it through ReplyEngine or MessageEngine according
 * to the mode, and getTitle builds the list label from a mode-specific prefix plus the content.
 * The setters must run before the queue executes the task, because doUpload reads the fields
 * directly.
 */
package com.alvoria.item;

import android.content.Context;

import com.alvoria.activity.InputActivity;
import com.alvoria.activity.R;
import com.alvoria.engine.MessageEngine;
import com.alvoria.engine.ReplyEngine;
import com.alvoria.engine.SecurityErrorException;

/**
 * 上传队列中的一条回复：评论的回复（REPLY_MODE）或短消息的回复（MSG_REPLY_MODE）
 */
public class MessageUploadTask extends UploadTask {
	private String mContent;
	private String mMainThreadFuid;
	private String mThreadId;
	private int mMode;

	public MessageUploadTask(Context context, int taskType) {
		super(context);
		setTaskType(taskType);
	}

	public void setContent(String content) {
		mContent = content;
	}

	/**
	 * 评论主线作者的uid
	 */
	public void setMainThreadFuid(String fuid) {
		mMainThreadFuid = fuid;
	}

	/**
	 * 评论回复时为主线的thread_cid，消息回复时为消息的mid
	 */
	public void setThreadId(String threadId) {
		mThreadId = threadId;
	}

	/**
	 * InputActivity的模式：REPLY_MODE或MSG_REPLY_MODE
	 */
	public void setMode(int mode) {
		mMode = mode;
	}

	@Override
	public boolean doUpload() throws SecurityErrorException {
		if (mMode == InputActivity.REPLY_MODE) {
			return ReplyEngine.getInstance().postReply(mContext, mThreadId, mMainThreadFuid, mContent);
		} else if (mMode == InputActivity.MSG_REPLY_MODE) {
			return MessageEngine.getInstance().doReplyMessage(mContext, mThreadId, mContent);
		}
		// Any other mode value posts nothing, and the task counts as failed.
		return false;
	}

	@Override
	public String getTitle() {
		// Every mode except MSG_REPLY_MODE is labelled as a comment reply.
		int resId = (mMode == InputActivity.MSG_REPLY_MODE) ? R.string.upload_task_message_reply
				: R.string.upload_task_comment_reply;
		return mContext.getString(resId) + mContent;
	}
}
