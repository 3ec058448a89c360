/*
 * Reposts a record as the logged-in user through one shared engine instance, turning the reply
 * into 1 for success and 0 otherwise.
 */
package com.alvoria.engine;

import android.content.Context;

import com.alvoria.model.User;
import com.alvoria.protocol.Protocol;

import org.json.JSONObject;

/**
 * 转发记录
 */
public class WeiboEngine extends KXEngine {
	private static WeiboEngine instance = null;

	private WeiboEngine() {
	}

	public synchronized static WeiboEngine getInstance() {
		if (null == instance) {
			instance = new WeiboEngine();
		}
		return instance;
	}

	/**
	 * 转发记录rid，content为转发时说的话，forward为转发链上前面的人说的话。成功返回1，
	 * 失败时服务器的消息见getLastError()
	 */
	public int postWeibo(Context context, String rid, String content, String forward) throws SecurityErrorException {
		String strUrl = Protocol.getInstance().makeRepostWeiboRequest(User.getInstance().getVerify(),
				User.getInstance().getUID(), rid, content == null ? "" : content, forward == null ? "" : forward);
		JSONObject jsonObj = getJSON(context, strUrl);
		// Only a parsed reply with ret 1 maps to 1; every other outcome, including a null reply,
		// maps to 0.
		return (jsonObj != null && ret == 1) ? 1 : 0;
	}
}
