/*
 * Sends a gift to another user through one lazily created engine instance. sendGift builds the
 * request from the logged-in user's uid and verify plus the gift details, fetches JSON and passes
 * back the server's ret.
 */
package com.alvoria.engine;

import android.content.Context;

import com.alvoria.model.User;
import com.alvoria.protocol.Protocol;

/**
 * 送礼物（或回赠礼物）
 */
public class SendGiftEngine extends KXEngine {
	/**
	 * 唯一实例
	 */
	private static SendGiftEngine instance = null;

	/**
	 * 私有构造函数，防止其它地方创建实例
	 */
	private SendGiftEngine() {
	}

	/**
	 * 获取唯一实例
	 * 
	 * @return SendGiftEngine实例
	 */
	public synchronized static SendGiftEngine getInstance() {
		if (null == instance) {
			instance = new SendGiftEngine();
		}
		return instance;
	}

	/**
	 * 把礼物giftId送给fuid
	 * @return 服务器的ret：1 成功，-6 送的次数太多，其它为失败
	 */
	public Integer sendGift(Context context, String fuid, String smid, String msg, boolean isQuiet, int giftId)
			throws SecurityErrorException {
		String strUrl = Protocol.getInstance().makePostGiftRequest(User.getInstance().getUID(),
				User.getInstance().getVerify(), fuid, smid, msg, isQuiet, giftId);
		// A null JSON result means there was no usable reply and yields 0, which callers must
		// treat as a failure.
		if (getJSON(context, strUrl) == null) {
			return 0;
		}
		return ret;
	}
}
