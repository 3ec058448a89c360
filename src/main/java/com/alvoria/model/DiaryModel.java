/*
 * Singleton holding the fields of the diary currently open. Callers fill it through the setters,
 * and clear returns every field to the same empty-string or zero value it starts with.
 */
package com.alvoria.model;

/**
 * 正在查看的一篇日记的详情
 */
public class DiaryModel extends KXModel {

	private static DiaryModel instance = null;

	private String mDiaryId = "";
	private String mDiaryFuid = "";
	private String mDiaryTitle = "";
	/**
	 * 服务器生成的HTML页面，在WebView中显示
	 */
	private String mDiaryContent = "";
	/**
	 * 1表示可以转帖
	 */
	private int mDiaryRepFlag = 0;

	private DiaryModel() {
	}

	public static synchronized DiaryModel getInstance() {
		if (instance == null) {
			instance = new DiaryModel();
		}
		return instance;
	}

	public String getDiaryId() {
		return mDiaryId;
	}

	/**
	 * Setters store the value as given, null included, so a getter can return null after a null
	 * was set.
	 */
	public void setDiaryId(String diaryId) {
		mDiaryId = diaryId;
	}

	public String getDiaryFuid() {
		return mDiaryFuid;
	}

	public void setDiaryFuid(String diaryFuid) {
		mDiaryFuid = diaryFuid;
	}

	public String getDiaryTitle() {
		return mDiaryTitle;
	}

	public void setDiaryTitle(String diaryTitle) {
		mDiaryTitle = diaryTitle;
	}

	public String getDiaryContent() {
		return mDiaryContent;
	}

	public void setDiaryContent(String diaryContent) {
		mDiaryContent = diaryContent;
	}

	public int getDiaryRepFlag() {
		return mDiaryRepFlag;
	}

	public void setDiaryRepFlag(int diaryRepFlag) {
		mDiaryRepFlag = diaryRepFlag;
	}

	/**
	 * Keep these resets in step with the field initializers so that a cleared model looks like a
	 * new one.
	 */
	@Override
	public void clear() {
		mDiaryId = "";
		mDiaryFuid = "";
		mDiaryTitle = "";
		mDiaryContent = "";
		mDiaryRepFlag = 0;
	}
}
