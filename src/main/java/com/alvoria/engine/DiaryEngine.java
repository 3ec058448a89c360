/*
 * Wraps two diary requests. doGetDiaryDetail fills DiaryModel from the response, and postDiary
 * only reports whether the server answered with ret 1. Both build the URL with the current user's
 * verify and UID from User and rely on the ret and last-error state that getJSON leaves behind.
 */
package com.alvoria.engine;

import android.content.Context;

import com.alvoria.model.DiaryModel;
import com.alvoria.model.User;
import com.alvoria.protocol.Protocol;

import org.json.JSONObject;

/**
 * 日记详情和发表日记
 */
public class DiaryEngine extends KXEngine {
	/**
	 * 服务器对凭密码查看的日记返回的ret
	 */
	public static final int RET_DIARY_ENCRYPTED = -5;

	/**
	 * 唯一实例
	 */
	private static DiaryEngine instance = null;

	/**
	 * 私有构造函数，防止其它地方创建实例
	 */
	private DiaryEngine() {
	}

	/**
	 * 获取唯一实例
	 * 
	 * @return DiaryEngine实例
	 */
	public synchronized static DiaryEngine getInstance() {
		if (null == instance) {
			instance = new DiaryEngine();
		}
		return instance;
	}

	/**
	 * 取一篇日记的详情，放入DiaryModel
	 * @return 1成功，0失败，-5日记需要密码
	 */
	public int doGetDiaryDetail(Context context, String did, String fuid) throws SecurityErrorException {
		String strUrl = Protocol.getInstance().makeGetDiaryDetailRequest(did, fuid,
				User.getInstance().getVerify(), User.getInstance().getUID());
		JSONObject jsonObj = getJSON(context, strUrl);
		if (jsonObj == null) {
			return 0;
		}
		// Checked before the generic ret != 1 test, so a password-protected diary is reported as
		// -5 instead of a plain failure.
		if (ret == RET_DIARY_ENCRYPTED) {
			return RET_DIARY_ENCRYPTED;
		}
		if (ret != 1) {
			return 0;
		}
		DiaryModel model = DiaryModel.getInstance();
		// A missing did or fuid in the response falls back to the value that was requested.
		model.setDiaryId(jsonObj.optString("did", did));
		model.setDiaryFuid(jsonObj.optString("fuid", fuid));
		model.setDiaryTitle(jsonObj.optString("title"));
		model.setDiaryContent(jsonObj.optString("content"));
		model.setDiaryRepFlag(jsonObj.optInt("repflag", 0));
		return 1;
	}

	/**
	 * 发表一篇日记
	 * @return 成功返回true，失败时getLastError()是服务器的消息
	 */
	public boolean postDiary(Context context, String title, String content) throws SecurityErrorException {
		String strUrl = Protocol.getInstance().makePostDiaryRequest(title, content, "", "", "", "",
				User.getInstance().getVerify(), User.getInstance().getUID());
		JSONObject jsonObj = getJSON(context, strUrl);
		// ret only describes this request when jsonObj is non-null, hence the order of the checks.
		return jsonObj != null && ret == 1;
	}
}
