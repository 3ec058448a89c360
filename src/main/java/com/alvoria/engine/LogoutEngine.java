/*
 * Asks the server to end the current session, sending the user's verify token and UID through a
 * lazily created shared instance.
 */
package com.alvoria.engine;

import android.content.Context;

import com.alvoria.model.User;
import com.alvoria.protocol.Protocol;

import org.json.JSONObject;

/**
 * 注销：通知服务器结束当前会话
 */
public class LogoutEngine extends KXEngine {
	/**
	 * 唯一实例
	 */
	private static LogoutEngine instance = null;

	/**
	 * 私有构造函数，防止其它地方创建实例
	 */
	private LogoutEngine() {
	}

	/**
	 * 获取唯一实例
	 * @return LogoutEngine实例
	 */
	public synchronized static LogoutEngine getInstance() {
		if (null == instance) {
			instance = new LogoutEngine();
		}
		return instance;
	}

	/**
	 * 注销当前用户
	 * @return 服务器返回成功时为true
	 */
	public boolean logout(Context context) throws SecurityErrorException {
		String strUrl = Protocol.getInstance().makeLogoutRequest(User.getInstance().getVerify(),
				User.getInstance().getUID());
		JSONObject jsonObj = getJSON(context, strUrl);
		// Success needs both a parsed reply and a result code of 1. No local user data is changed
		// here.
		return jsonObj != null && ret == 1;
	}
}
