/*
 * Posts one comment on an object through a shared instance. It returns the server's comment id, or
 * an empty string when the reply fails or its result code is not 1.
 */
package com.alvoria.engine;

import android.content.Context;

import com.alvoria.model.User;
import com.alvoria.protocol.Protocol;

import org.json.JSONObject;

/**
 * 发表评论
 */
public class PostCommentEngine extends KXEngine {

	private static PostCommentEngine instance = null;

	private PostCommentEngine() {
	}

	public synchronized static PostCommentEngine getInstance() {
		if (null == instance) {
			instance = new PostCommentEngine();
		}
		return instance;
	}

	/**
	 * 评论一个对象
	 * @param type 对象类型："1018"记录，"2"日记，"1088"转帖
	 * @param id 对象的id
	 * @param ouid 对象主人的uid
	 * @param hidden "1"悄悄话，"0"公开
	 * @return 新评论的id（即它的thread_cid），失败时为""
	 */
	public String postComment(Context context, String type, String id, String ouid, String hidden, String content)
			throws SecurityErrorException {
		String strUrl = Protocol.getInstance().makePostCommentRequest(User.getInstance().getVerify(),
				User.getInstance().getUID(), type, id, ouid, hidden, content);
		JSONObject jsonObj = getJSON(context, strUrl);
		if (jsonObj == null || ret != 1) {
			return "";
		}
		// A successful reply without cid also yields an empty string, so the value alone cannot
		// tell that case from a failure.
		return jsonObj.optString("cid");
	}
}
