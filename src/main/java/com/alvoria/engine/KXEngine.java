/*
 * Base for the request engines. getJSON fetches a URL through the engine's own HttpUtil, and
 * parseJSON turns the body into a JSONObject. It records the server's ret and, for failures, its
 * msg in fields that subclasses read right after the call. A ret of RET_SECURITY_ERROR is sent to
 * MessageHandlerHolder and then thrown as SecurityErrorException. cancel aborts the HttpUtil of
 * the engine it is called on.
 */
package com.alvoria.engine;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alvoria.activity.MessageHandlerHolder;
import com.alvoria.model.Setting;
import com.alvoria.util.HttpUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 所有引擎的基类：取数据用httpUtil，解析服务器返回的ret和msg
 */
public abstract class KXEngine {
	private static final String TAG = "KXEngine";

	/**
	 * 服务器返回这个ret时，表示会话已失效（verify无效或密码已修改）
	 */
	public static final int RET_SECURITY_ERROR = -9;

	/**
	 * 会话失效时发给所有Handler的消息
	 */
	public static final int MSG_SECURITY_ERROR = 10000;

	/**
	 * Reset to 0 on every parse, so it reflects only the latest parsed response; a response
	 * without a ret key also reads as 0.
	 */
	protected int ret = 0;

	protected String strLastError = "";

	protected HttpUtil httpUtil = new HttpUtil();

	protected KXEngine() {
	}

	protected JSONObject parseJSON(Context context, String strContent) throws SecurityErrorException {
		return parseJSON(context, true, strContent);
	}

	/**
	 * 解析服务器返回的JSON，设置ret；bParseMsg时把失败的msg记为最后的错误。
	 * 内容不是JSON时返回null；会话失效时通知所有Handler并抛出SecurityErrorException。
	 */
	protected JSONObject parseJSON(Context context, boolean bParseMsg, String strContent)
			throws SecurityErrorException {
		// Reset before the empty and non-JSON checks, so a failed parse leaves no result from the
		// previous call.
		ret = 0;
		strLastError = "";
		if (TextUtils.isEmpty(strContent)) {
			return null;
		}
		JSONObject jsonObj;
		try {
			jsonObj = new JSONObject(strContent);
		} catch (JSONException e) {
			if (Setting.getInstance().isDebug()) {
				Log.e(TAG, "parseJSON", e);
			}
			return null;
		}
		ret = jsonObj.optInt("ret", 0);
		if (ret == RET_SECURITY_ERROR) {
			MessageHandlerHolder.getInstance().sendMessage(MSG_SECURITY_ERROR);
			throw new SecurityErrorException(jsonObj.optString("msg"));
		}
		// With ret 1 the error stays empty, and with bParseMsg false failures leave it empty too.
		if (bParseMsg && ret != 1) {
			strLastError = jsonObj.optString("msg");
		}
		return jsonObj;
	}

	/**
	 * 取strUrl的内容并用parseJSON解析。没有取到内容时返回null，ret和最后的错误不变
	 */
	protected JSONObject getJSON(Context context, String strUrl) throws SecurityErrorException {
		if (Setting.getInstance().isDebug()) {
			Log.d(getClass().getSimpleName(), "strUrl=" + strUrl);
		}
		String strContent = httpUtil.get(context, strUrl);
		if (TextUtils.isEmpty(strContent)) {
			return null;
		}
		return parseJSON(context, strContent);
	}

	/**
	 * 最后一次失败时服务器给的消息
	 */
	public String getLastError() {
		return strLastError;
	}

	/**
	 * 中断正在进行的请求
	 */
	public void cancel() {
		httpUtil.abort();
	}
}
