/*
 * Singleton for the repost being viewed: string ids and title, the HTML content, two counters and
 * three JSONArrays for vote options, friends' answers and tags. The JSONArray setters turn null
 * into an empty array, so those getters never return null, while the String setters store whatever
 * they are given.
 */
package com.alvoria.model;

import org.json.JSONArray;

/**
 * 正在查看的一篇转帖的详情：内容、投票选项、标签和好友的观点。
 * 每次取详情时所有字段都重新设置。
 */
public class RepostModel extends KXModel {

	private static RepostModel instance = null;

	/**
	 * 这篇转帖和转帖人
	 */
	private String mRepostId = "";
	private String mRepostFuid = "";
	/**
	 * 最初分享它的帖子和人
	 */
	private String mRepostSurpid = "";
	/**
	 * Kept as plain strings exactly as set; no method here links them to each other.
	 */
	private String mRepostSuid = "";
	private String mRepostUrpid = "";
	private String mRepostVoteuid = "";
	private String mRepostTitle = "";
	/**
	 * 服务器生成的HTML页面
	 */
	private String mRepostContent = "";
	/**
	 * 不为0表示我已经转过
	 */
	private int mNewflag = 0;
	/**
	 * 参与转帖的人数
	 */
	private int mRpNum = 0;
	/**
	 * 投票选项：answer, votenum, votepercent
	 */
	private JSONArray mAnswerList = new JSONArray();
	/**
	 * 好友的观点：answer, fname, uid
	 */
	private JSONArray mResultList = new JSONArray();
	/**
	 * 标签：id, name
	 */
	private JSONArray mTagList = new JSONArray();

	private RepostModel() {
	}

	public static synchronized RepostModel getInstance() {
		if (instance == null) {
			instance = new RepostModel();
		}
		return instance;
	}

	public String getRepostId() {
		return mRepostId;
	}

	public void setRepostId(String repostId) {
		mRepostId = repostId;
	}

	public String getRepostFuid() {
		return mRepostFuid;
	}

	public void setRepostFuid(String repostFuid) {
		mRepostFuid = repostFuid;
	}

	public String getRepostSurpid() {
		return mRepostSurpid;
	}

	public void setRepostSurpid(String repostSurpid) {
		mRepostSurpid = repostSurpid;
	}

	public String getRepostSuid() {
		return mRepostSuid;
	}

	public void setRepostSuid(String repostSuid) {
		mRepostSuid = repostSuid;
	}

	public String getRepostUrpid() {
		return mRepostUrpid;
	}

	public void setRepostUrpid(String repostUrpid) {
		mRepostUrpid = repostUrpid;
	}

	public String getRepostVoteuid() {
		return mRepostVoteuid;
	}

	public void setRepostVoteuid(String repostVoteuid) {
		mRepostVoteuid = repostVoteuid;
	}

	public String getRepostTitle() {
		return mRepostTitle;
	}

	public void setRepostTitle(String repostTitle) {
		mRepostTitle = repostTitle;
	}

	public String getRepostContent() {
		return mRepostContent;
	}

	public void setRepostContent(String repostContent) {
		mRepostContent = repostContent;
	}

	public int getNewflag() {
		return mNewflag;
	}

	public void setNewflag(int newflag) {
		// Any nonzero value means already reposted, so callers should compare with 0 rather than
		// with 1.
		mNewflag = newflag;
	}

	public int getRpNum() {
		return mRpNum;
	}

	public void setRpNum(int rpNum) {
		mRpNum = rpNum;
	}

	public JSONArray getAnswerList() {
		return mAnswerList;
	}

	public void setAnswerList(JSONArray answerList) {
		// Null becomes an empty array, so callers can loop over length() without a null check; the
		// result and tag setters below do the same.
		mAnswerList = answerList == null ? new JSONArray() : answerList;
	}

	public JSONArray getResultList() {
		return mResultList;
	}

	public void setResultList(JSONArray resultList) {
		mResultList = resultList == null ? new JSONArray() : resultList;
	}

	public JSONArray getTagList() {
		return mTagList;
	}

	public void setTagList(JSONArray tagList) {
		mTagList = tagList == null ? new JSONArray() : tagList;
	}

	/**
	 * The reset values equal the initializers, so a cleared model matches a new one.
	 */
	@Override
	public void clear() {
		mRepostId = "";
		mRepostFuid = "";
		mRepostSurpid = "";
		mRepostSuid = "";
		mRepostUrpid = "";
		mRepostVoteuid = "";
		mRepostTitle = "";
		mRepostContent = "";
		mNewflag = 0;
		mRpNum = 0;
		mAnswerList = new JSONArray();
		mResultList = new JSONArray();
		mTagList = new JSONArray();
	}
}
