/*
 * Posts a like for one item through one shared engine instance. postUp builds the request from the
 * logged-in user's verify and uid plus the item's type, id and author, then reports the outcome of
 * the JSON call.
 */
package com.alvoria.engine;

import android.content.Context;

import com.alvoria.model.User;
import com.alvoria.protocol.Protocol;

import org.json.JSONObject;

/**
 * 赞（/common/up.php）
 */
public class UpEngine extends KXEngine {
	/**
	 * 唯一实例
	 */
	private static UpEngine instance = null;

	/**
	 * 私有构造函数，防止其它地方创建实例
	 */
	private UpEngine() {
	}

	/**
	 * 获取唯一实例
	 * @return UpEngine实例
	 */
	public synchronized static UpEngine getInstance() {
		if (null == instance) {
			instance = new UpEngine();
		}
		return instance;
	}

	/**
	 * 赞一条内容
	 * @param appid 内容的类型（1018记录，2日记，...）
	 * @param id 内容的id
	 * @param touid 内容的作者
	 * @return 服务器接受时返回true；已经赞过等被拒绝时返回false
	 */
	public boolean postUp(Context context, String appid, String id, String touid) throws SecurityErrorException {
		String strUrl = Protocol.getInstance().makePostUpRequest(User.getInstance().getVerify(),
				User.getInstance().getUID(), appid, id, touid);
		JSONObject jsonObj = getJSON(context, strUrl);
		// Both checks are needed: a null object means no parsed reply, and any ret other than 1,
		// such as a repeated like, gives false.
		return jsonObj != null && ret == 1;
	}
}
