/*
 * Posts a reply under a main comment, sending the current user's verify token and UID with the
 * thread id, the author's uid and the text. It succeeds only when the reply parses with result
 * code 1.
 */
package com.alvoria.engine;

import android.content.Context;

import com.alvoria.model.User;
import com.alvoria.protocol.Protocol;

import org.json.JSONObject;

/**
 * 回复一条评论
 */
public class ReplyEngine extends KXEngine {

	private static ReplyEngine instance = null;

	private ReplyEngine() {
	}

	public synchronized static ReplyEngine getInstance() {
		if (null == instance) {
			instance = new ReplyEngine();
		}
		return instance;
	}

	/**
	 * 在评论的主线下回复
	 * @param thread_cid 主评论的id
	 * @param fuid 主评论作者的uid
	 * @return 成功返回true
	 */
	public boolean postReply(Context context, String thread_cid, String fuid, String content)
			throws SecurityErrorException {
		String strUrl = Protocol.getInstance().makePostReplyRequest(User.getInstance().getVerify(),
				User.getInstance().getUID(), thread_cid, fuid, content);
		JSONObject jsonObj = getJSON(context, strUrl);
		return jsonObj != null && ret == 1;
	}
}
