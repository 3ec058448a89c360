/*
 * Singleton holding one object's comment rows and like data. The first ObjCommentItem argument
 * marks the row kind: "1" main comment, "0" reply, "-1" a thread's reply-button row. Likes are
 * kept as a count, a self flag and a list of {uid, name} pairs. The caller chooses the insert
 * positions, so a thread's replies stay before its button row only if addReply is given the button
 * row's index.
 */
package com.alvoria.model;

import com.alvoria.item.ObjCommentItem;

import java.util.ArrayList;

/**
 * 一个对象的评论和赞。评论列表按主线排列：主评论，它的回复，然后是这条主线的回复按钮行
 * （mainthread "-1"，带着主线的thread_cid、主评论作者的uid和mtype）。
 */
public class ObjCommentModel extends KXModel {

	private static ObjCommentModel instance = null;

	private ArrayList<ObjCommentItem> mCommentList = new ArrayList<ObjCommentItem>();

	/**
	 * 赞的总数
	 */
	private int mUpCount = 0;

	/**
	 * 自己是否赞过
	 */
	private boolean mSelfUp = false;

	/**
	 * 列出名字的赞过的人，每项为{uid, 名字}
	 */
	private ArrayList<String[]> mUpList = new ArrayList<String[]>();

	private ObjCommentModel() {
	}

	public synchronized static ObjCommentModel getInstance() {
		if (null == instance) {
			instance = new ObjCommentModel();
		}
		return instance;
	}

	public ArrayList<ObjCommentItem> getCommentList() {
		return mCommentList;
	}

	/**
	 * 在pos处插入一条主评论；有thread_cid时在它后面加上这条主线的回复按钮行。
	 * 各项都为""时是"还没有评论"的占位行。
	 */
	public void addMainComment(int pos, String content, String thread_cid, String stime, String fuid,
			String flogo, String fname, String mtype) {
		mCommentList.add(pos, new ObjCommentItem("1", thread_cid, fuid, fname, flogo, content, stime, mtype));
		// A null or empty thread_cid adds no button row, which is how the placeholder row is
		// inserted alone.
		if (thread_cid != null && thread_cid.length() > 0) {
			// The button row goes directly after the main comment, with empty display fields; e.g.
			// inserting at 0 gives [main, button] at indices 0 and 1.
			mCommentList.add(pos + 1, new ObjCommentItem("-1", thread_cid, fuid, "", "", "", "", mtype));
		}
	}

	/**
	 * 把回复插在index处（主线的回复按钮行所在的位置），按钮行随之下移
	 */
	public void addReply(int index, String thread_cid, String content, String stime, String fuid, String flogo,
			String fname) {
		// An out-of-range index appends at the end instead of throwing.
		if (index < 0 || index > mCommentList.size()) {
			index = mCommentList.size();
		}
		mCommentList.add(index, new ObjCommentItem("0", thread_cid, fuid, fname, flogo, content, stime, ""));
	}

	/**
	 * 评论和回复的条数（不算回复按钮行）
	 */
	public int getTotalComment() {
		int total = 0;
		for (ObjCommentItem item : mCommentList) {
			// E.g. [main, reply, button] counts 2.
			if (!"-1".equals(item.getMainthread())) {
				total++;
			}
		}
		return total;
	}

	/**
	 * 由ObjCommentEngine设置赞的数据
	 */
	public void setUps(int upCount, boolean selfUp, ArrayList<String[]> upList) {
		mUpCount = upCount;
		mSelfUp = selfUp;
		mUpList = upList;
	}

	/**
	 * 自己刚赞过
	 */
	public void addMyUp() {
		mUpCount++;
		mSelfUp = true;
		// Own entry goes first with an empty name; getTwoUpNames skips it by uid.
		mUpList.add(0, new String[] { User.getInstance().getUID(), "" });
	}

	public int getUpCount() {
		return mUpCount;
	}

	public boolean isSelfUp() {
		return mSelfUp;
	}

	/**
	 * 列出名字的人数（包括自己）
	 */
	public int getUpListCount() {
		return mUpList.size();
	}

	/**
	 * 第一个赞过的别人的名字
	 */
	public String getFirstUpName() {
		return getTwoUpNames()[0];
	}

	/**
	 * 前两个赞过的别人的名字
	 */
	public String[] getTwoUpNames() {
		String[] names = { "", "" };
		int n = 0;
		for (String[] up : mUpList) {
			// Skips every entry with the current user's uid and stores at most two names; e.g.
			// [{me,""},{u1,"A"},{u2,"B"},{u3,"C"}] gives {"A","B"}. With fewer than two others,
			// the remaining slots stay "".
			if (n < 2 && !up[0].equals(User.getInstance().getUID())) {
				names[n++] = up[1];
			}
		}
		return names;
	}

	@Override
	public void clear() {
		// The comment list is emptied in place, but the like list is replaced.
		mCommentList.clear();
		mUpCount = 0;
		mSelfUp = false;
		mUpList = new ArrayList<String[]>();
	}
}
