/*
 * Serializable holder for one record and, for a repost, the original's title, location and images.
 * Most text setters turn null into an empty string, and the two count setters turn null or empty
 * into "0", so those getters do not return null. Location, source, sub-title, logo and image
 * fields keep null as given. The static helpers split a title or a comment into KXLinkInfo
 * segments through ParseNewsInfoUtil.
 */
package com.alvoria.item;

import android.text.TextUtils;

import com.alvoria.util.ParseNewsInfoUtil;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 一条记录（列表和详情共用）。被转发的原记录放在Sub字段里，有SubTitle时为转发的记录。
 */
public class RecordInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String mRecordFeedRid = "";
	private String mRecordFeedFuid = "";
	private String mRecordFeedFname = "";
	private String mRecordFeedFlogo = "";
	private String mRecordFeedTitle = "";
	private String mRecordFeedTime = "";
	private String mRecordFeedTnum = "0";
	private String mRecordFeedCnum = "0";
	/**
	 * Null means the record has no location, unlike the sub-location, which defaults to an empty
	 * string.
	 */
	private String mRecordFeedLocation = null;
	private String mRecordFeedSource = null;
	/**
	 * Null for an original record; any non-null value, even an empty string, makes isRepost return
	 * true.
	 */
	private String mRecordFeedSubTitle = null;
	private String mRecordFeedSubLocation = "";
	private String mRecordStar = "0";
	/**
	 * Both images stay null until setRecordImage runs.
	 */
	private String mRecordThumbnail = null;
	private String mRecordLarge = null;
	private String mRecordSubThumbnail = null;
	private String mRecordSubLarge = null;
	/**
	 * 0为不能转发（私密记录）
	 */
	private int mRecordFeedFpri = 1;

	public String getRecordFeedRid() {
		return mRecordFeedRid;
	}

	public void setRecordFeedRid(String rid) {
		mRecordFeedRid = rid == null ? "" : rid;
	}

	public String getRecordFeedFuid() {
		return mRecordFeedFuid;
	}

	public void setRecordFeedFuid(String fuid) {
		mRecordFeedFuid = fuid == null ? "" : fuid;
	}

	public String getRecordFeedFname() {
		return mRecordFeedFname;
	}

	public void setRecordFeedFname(String fname) {
		mRecordFeedFname = fname == null ? "" : fname;
	}

	public String getRecordFeedFlogo() {
		return mRecordFeedFlogo;
	}

	public void setRecordFeedFlogo(String flogo) {
		// Unlike the other name fields, a null logo is stored as is.
		mRecordFeedFlogo = flogo;
	}

	public String getRecordFeedTitle() {
		return mRecordFeedTitle;
	}

	public void setRecordFeedTitle(String title) {
		mRecordFeedTitle = title == null ? "" : title;
	}

	public String getRecordFeedTime() {
		return mRecordFeedTime;
	}

	public void setRecordFeedTime(String time) {
		mRecordFeedTime = time == null ? "" : time;
	}

	public String getRecordFeedTnum() {
		return mRecordFeedTnum;
	}

	public void setRecordFeedTnum(String tnum) {
		// Null or empty becomes "0": "" gives "0" and "12" stays "12". The value is not checked to
		// be numeric.
		mRecordFeedTnum = TextUtils.isEmpty(tnum) ? "0" : tnum;
	}

	public String getRecordFeedCnum() {
		return mRecordFeedCnum;
	}

	public void setRecordFeedCnum(String cnum) {
		mRecordFeedCnum = TextUtils.isEmpty(cnum) ? "0" : cnum;
	}

	public String getRecordFeedLocation() {
		return mRecordFeedLocation;
	}

	public void setRecordFeedLocation(String location) {
		mRecordFeedLocation = location;
	}

	public String getRecordFeedSource() {
		return mRecordFeedSource;
	}

	public void setRecordFeedSource(String source) {
		mRecordFeedSource = source;
	}

	public String getRecordFeedSubTitle() {
		return mRecordFeedSubTitle;
	}

	public void setRecordFeedSubTitle(String subTitle) {
		mRecordFeedSubTitle = subTitle;
	}

	public String getRecordFeedSubLocation() {
		return mRecordFeedSubLocation;
	}

	public void setRecordFeedSubLocation(String subLocation) {
		mRecordFeedSubLocation = subLocation == null ? "" : subLocation;
	}

	public String getRecordStar() {
		return mRecordStar;
	}

	public void setRecordStar(String star) {
		// Only null is replaced; an empty star string is stored unchanged, unlike the counts.
		mRecordStar = star == null ? "0" : star;
	}

	public String getRecordThumbnail() {
		return mRecordThumbnail;
	}

	public String getRecordLarge() {
		return mRecordLarge;
	}

	public void setRecordImage(String thumbnail, String large) {
		// Both images are replaced at once, so passing null for one of them clears it.
		mRecordThumbnail = thumbnail;
		mRecordLarge = large;
	}

	public String getRecordSubThumbnail() {
		return mRecordSubThumbnail;
	}

	public String getRecordSubLarge() {
		return mRecordSubLarge;
	}

	public void setRecordSubImage(String thumbnail, String large) {
		mRecordSubThumbnail = thumbnail;
		mRecordSubLarge = large;
	}

	public int getRecordFeedFpri() {
		return mRecordFeedFpri;
	}

	/**
	 * Any value is stored; 0 is the only value given a meaning here.
	 */
	public void setRecordFeedFpri(int fpri) {
		mRecordFeedFpri = fpri;
	}

	/**
	 * 转发的记录带有原记录的标题
	 */
	public boolean isRepost() {
		return mRecordFeedSubTitle != null;
	}

	/**
	 * 把记录的标题解析成链接列表：[|s|]文字[|m|]id[|m|]类型[|e|]为一个链接（类型0为用户，-1为明星，
	 * -101为id位置上给出颜色的文字），其余为普通文字
	 */
	public static ArrayList<KXLinkInfo> parseRecordTitleUtil(String title) {
		// The second argument "state" is passed to the parser unchanged.
		return ParseNewsInfoUtil.parseLinkString(title, "state");
	}

	/**
	 * 评论内容的解析，格式同记录标题
	 */
	public static ArrayList<KXLinkInfo> parseObjCommentUtil(String content) {
		return parseRecordTitleUtil(content);
	}
}
