/*
 * Public-field holder for one news item. In a newly built object the strings are empty, the two
 * counts are "0", the three lists are empty, and only mRecordImages is null.
 */
package com.alvoria.item;

import java.util.ArrayList;

/**
 * 一条新鲜事。mFuid为空的一项是列表末尾“查看更多”的标记。
 */
public class NewsInfo {
	/** 作者 */
	public String mFuid = "";
	public String mFname = "";
	public String mFlogo = "";
	/** 类型：1018记录，2日记，1088转帖，1016投票，1照片，3状态 */
	public String mNtype = "";
	public String mNtypeName = "";
	public String mNewsId = "";
	/** 日记的id（日记新鲜事的id） */
	public String mNewsDiaryId = "";
	/** 标题和内容，可带[|s|]..[|e|]链接 */
	public String mTitle = "";
	public String mIntro = "";
	/** 显示用的时间 */
	public String mStime = "";
	/** 服务器时间（秒），取下一页时作before */
	public String mCtime = "";
	/** 能否评论 */
	public String mCommentFlag = "";
	/** 评论数、赞数（十进制文字） */
	public String mCnum = "0";
	public String mUpnum = "0";
	public String mPrivacy = "";
	/** 我是否赞过 */
	public boolean mHasUp = false;
	/** 记录的图片：{小图，大图}，没有图片时为null */
	public String[] mRecordImages = null;
	/** 照片新鲜事的照片 */
	public ArrayList<PhotoItem> mPhotoList = new ArrayList<PhotoItem>();
	/** 转帖新鲜事的转帖 */
	public ArrayList<RepostHomeInfo> mRepostList = new ArrayList<RepostHomeInfo>();
	/** 投票新鲜事的投票 */
	public ArrayList<RepostHomeInfo> mVoteList = new ArrayList<RepostHomeInfo>();

	public NewsInfo() {
	}
}
