/*
 * Serializable diary entry. Its text fields start as empty strings and privacy starts as "0", so
 * they read as non-null until a setter stores null.
 */
package com.alvoria.item;

/**
 * 日记列表中的一篇日记；did为空的一项是列表末尾的“查看更多”
 */
public class DiaryInfo extends BaseObject {
	private static final long serialVersionUID = 1L;

	/**
	 * Defaults to empty, so a new object left unfilled reads as the end-of-list item.
	 */
	private String did = "";
	private String title = "";
	private String content = "";
	private String ctime = "";
	/**
	 * "0"公开，"1"仅好友，"2"凭密码，"3"仅自己
	 */
	private String privacy = "0";

	public String getDid() {
		return did;
	}

	public void setDid(String did) {
		this.did = did;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getCtime() {
		return ctime;
	}

	public void setCtime(String ctime) {
		this.ctime = ctime;
	}

	public String getPrivacy() {
		return privacy;
	}

	public void setPrivacy(String privacy) {
		this.privacy = privacy;
	}
}
