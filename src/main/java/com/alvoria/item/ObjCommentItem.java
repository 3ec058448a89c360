/*
 * Immutable comment row: the constructor turns each null argument into an empty string, and with
 * no setters the values never change afterwards.
 */
package com.alvoria.item;

/**
 * 评论列表中的一行：主评论（mainthread "1"）、回复（"0"）或一条主线末尾的回复按钮行（"-1"）。
 * 所有字段都不为null。
 */
public class ObjCommentItem {
	private String mMainthread;
	private String mThread_cid;
	private String mFuid;
	private String mFname;
	private String mFlogo;
	private String mAbscont;
	private String mStime;
	private String mMtype;

	public ObjCommentItem(String mainthread, String thread_cid, String fuid, String fname, String flogo,
			String abscont, String stime, String mtype) {
		// The arguments must follow the field order; because all of them are strings, a shuffled
		// call still compiles.
		mMainthread = notNull(mainthread);
		mThread_cid = notNull(thread_cid);
		mFuid = notNull(fuid);
		mFname = notNull(fname);
		mFlogo = notNull(flogo);
		mAbscont = notNull(abscont);
		mStime = notNull(stime);
		mMtype = notNull(mtype);
	}

	private static String notNull(String s) {
		// Replaces null with an empty string, so a null flogo reads back as "", and callers can
		// call equals on any getter's result.
		return (s == null) ? "" : s;
	}

	public String getMainthread() {
		return mMainthread;
	}

	public String getThread_cid() {
		return mThread_cid;
	}

	public String getFuid() {
		return mFuid;
	}

	public String getFname() {
		return mFname;
	}

	public String getFlogo() {
		return mFlogo;
	}

	public String getAbscont() {
		return mAbscont;
	}

	public String getStime() {
		return mStime;
	}

	/**
	 * "1"表示悄悄话
	 */
	public String getMtype() {
		return mMtype;
	}
}
