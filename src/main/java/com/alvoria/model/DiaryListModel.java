/*
 * Singleton that accumulates one user's diary pages into a single list, changed in place, together
 * with the total count; addDiaryList is the only method that grows the list, and clear empties the
 * list and resets the total.
 */
package com.alvoria.model;

import android.text.TextUtils;

import com.alvoria.item.DiaryInfo;

import java.util.ArrayList;

/**
 * 一个用户的日记列表，按页累加
 */
public class DiaryListModel extends KXModel {

	private static DiaryListModel instance = null;

	/**
	 * 列表界面的适配器直接使用这个列表，所以只在原处修改，不换成新的对象
	 */
	private final ArrayList<DiaryInfo> mDiaryList = new ArrayList<DiaryInfo>();

	private int mTotal = 0;

	private DiaryListModel() {
	}

	public static synchronized DiaryListModel getInstance() {
		if (instance == null) {
			instance = new DiaryListModel();
		}
		return instance;
	}

	public ArrayList<DiaryInfo> getDiaryList() {
		return mDiaryList;
	}

	/**
	 * 加入一页日记：start为0时是第一页，先清空；界面加在末尾的“查看更多”项（did为空）先去掉
	 */
	public void addDiaryList(int start, ArrayList<DiaryInfo> list) {
		if (start == 0) {
			mDiaryList.clear();
		}
		// Walks backwards so that removing an item does not shift the indices still to be checked;
		// e.g. [a, b, x] where x has an empty did removes index 2 and keeps a and b.
		for (int i = mDiaryList.size() - 1; i >= 0; i--) {
			if (TextUtils.isEmpty(mDiaryList.get(i).getDid())) {
				mDiaryList.remove(i);
			}
		}
		// Appended only after that cleanup; a null page makes addAll throw.
		mDiaryList.addAll(list);
	}

	public int getTotal() {
		return mTotal;
	}

	public void setTotal(int total) {
		mTotal = total;
	}

	@Override
	public void clear() {
		mDiaryList.clear();
		mTotal = 0;
	}
}
