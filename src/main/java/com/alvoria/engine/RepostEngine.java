/*
 * Handles repost details and the actions on a repost: reposting it, voting, tagging, and reposting
 * a diary. Every request goes through the private request helper. The helper resets the inherited
 * result code and error message before calling getJSON, because the shared instance would
 * otherwise keep values from an earlier call. Details are copied into RepostModel field by field
 * after the model is cleared.
 */
package com.alvoria.engine;

import android.content.Context;
import android.util.Log;

import com.alvoria.model.RepostModel;
import com.alvoria.model.User;
import com.alvoria.protocol.Protocol;

import org.json.JSONObject;

/**
 * 转帖：详情、转帖、投票、提交标签、转帖日记。
 * 失败时getLastError()是服务器给的消息。
 */
public class RepostEngine extends KXEngine {
	private static final String TAG = "RepostEngine";

	/**
	 * 唯一实例
	 */
	private static RepostEngine instance = null;

	/**
	 * 私有构造函数，防止其它地方创建实例
	 */
	private RepostEngine() {
	}

	/**
	 * 获取唯一实例
	 * 
	 * @return RepostEngine实例
	 */
	public synchronized static RepostEngine getInstance() {
		if (null == instance) {
			instance = new RepostEngine();
		}
		return instance;
	}

	/**
	 * 取转帖详情，放入RepostModel（先清空，所有字段都重新设置）
	 */
	public boolean doGetRepostDetail(Context context, String rpid, String fuid) throws SecurityErrorException {
		RepostModel model = RepostModel.getInstance();
		// The model is cleared before the request, so a failed fetch leaves it empty rather than
		// holding the previous repost.
		model.clear();
		String strUrl = Protocol.getInstance().makeGetRepostDetailRequest(rpid, fuid,
				User.getInstance().getVerify(), User.getInstance().getUID());
		JSONObject jsonObj = request(context, strUrl);
		if (jsonObj == null || ret != 1) {
			return false;
		}
		try {
			// id and fuid are required. getString throws when either is missing, and the method
			// then returns false with only the fields set before the throw.
			model.setRepostId(jsonObj.getString("id"));
			model.setRepostFuid(jsonObj.getString("fuid"));
			model.setRepostSurpid(jsonObj.optString("surpid"));
			model.setRepostSuid(jsonObj.optString("suid"));
			model.setRepostUrpid(jsonObj.optString("urpid"));
			model.setRepostVoteuid(jsonObj.optString("voteuid"));
			model.setRepostTitle(jsonObj.optString("title"));
			model.setRepostContent(jsonObj.optString("content"));
			// Numeric fields default to 0, and the three arrays are null when absent.
			model.setNewflag(jsonObj.optInt("newflag", 0));
			model.setRpNum(jsonObj.optInt("rpnum", 0));
			model.setAnswerList(jsonObj.optJSONArray("answerlist"));
			model.setResultList(jsonObj.optJSONArray("resultlist"));
			model.setTagList(jsonObj.optJSONArray("taglist"));
			return true;
		} catch (Exception ex) {
			Log.e(TAG, "doGetRepostDetail", ex);
			return false;
		}
	}

	/**
	 * 转帖到我的转帖中
	 */
	public boolean doRepost(Context context, String rpid, String fuid) throws SecurityErrorException {
		String strUrl = Protocol.getInstance().makeRepostRequest(rpid, fuid,
				User.getInstance().getVerify(), User.getInstance().getUID());
		JSONObject jsonObj = request(context, strUrl);
		return jsonObj != null && ret == 1;
	}

	/**
	 * 提交标签：选已有的标签时给tagid，自己写的标签给tag
	 */
	public boolean doSubmitRepostTag(Context context, String tagid, String tag, String surpid, String suid)
			throws SecurityErrorException {
		String strUrl = Protocol.getInstance().makeSubmitRepostTagRequest(tagid, tag, surpid, suid,
				User.getInstance().getVerify(), User.getInstance().getUID());
		JSONObject jsonObj = request(context, strUrl);
		return jsonObj != null && ret == 1;
	}

	/**
	 * 投票，answernum从1开始
	 */
	public boolean doRepostVote(Context context, String urpid, String voteuid, String suid, String surpid,
			String answernum) throws SecurityErrorException {
		String strUrl = Protocol.getInstance().makeRepostVoteRequest(urpid, voteuid, suid, surpid, answernum,
				User.getInstance().getVerify(), User.getInstance().getUID());
		JSONObject jsonObj = request(context, strUrl);
		return jsonObj != null && ret == 1;
	}

	/**
	 * 把一篇日记转帖到我的转帖中
	 */
	public boolean doRepostDiary(Context context, String did, String fuid) throws SecurityErrorException {
		String strUrl = Protocol.getInstance().makeRepostDiaryRequest(did, fuid,
				User.getInstance().getVerify(), User.getInstance().getUID());
		JSONObject jsonObj = request(context, strUrl);
		return jsonObj != null && ret == 1;
	}

	/**
	 * 发出请求并解析ret和msg；没有回应时返回null，最后的错误为空
	 */
	private JSONObject request(Context context, String strUrl) throws SecurityErrorException {
		// These values stand unless getJSON replaces them, so a request that yields nothing reads
		// as code 0 with an empty error rather than the previous call's values.
		ret = 0;
		strLastError = "";
		return getJSON(context, strUrl);
	}
}
