/*
 * Singleton keeping one record list and one total per eRecordType in EnumMaps, plus a marker of
 * which type last received new data; the UI reads the marker and calls resetNewDataType to set it
 * back to eRecord_None.
 */
package com.alvoria.model;

import com.alvoria.item.RecordInfo;

import java.util.ArrayList;
import java.util.EnumMap;

/**
 * 记录列表：每种类型（好友的、我的、某人的、随便看看）各有一个列表和总数
 */
public class RecordListModel extends KXModel {

	public enum eRecordType {
		/**
		 * eRecord_None serves as the no-new-data marker.
		 */
		eRecord_Friend, eRecord_Mine, eRecord_Anything, eRecord_User, eRecord_None
	}

	private static RecordListModel instance = null;

	private final EnumMap<eRecordType, ArrayList<RecordInfo>> mLists = new EnumMap<eRecordType, ArrayList<RecordInfo>>(eRecordType.class);
	private final EnumMap<eRecordType, Integer> mTotals = new EnumMap<eRecordType, Integer>(eRecordType.class);

	/**
	 * 最近一次取到新数据的类型，界面用过后调用resetNewDataType
	 */
	private eRecordType mNewDataType = eRecordType.eRecord_None;

	private RecordListModel() {
	}

	public static synchronized RecordListModel getInstance() {
		if (instance == null) {
			instance = new RecordListModel();
		}
		return instance;
	}

	/**
	 * 还没有取过时返回null
	 */
	public synchronized ArrayList<RecordInfo> getRecordList(eRecordType type) {
		return mLists.get(type);
	}

	public synchronized void setRecordList(eRecordType type, ArrayList<RecordInfo> list) {
		mLists.put(type, list);
	}

	public synchronized int getTotal(eRecordType type) {
		Integer total = mTotals.get(type);
		// A missing total reads as 0.
		return total == null ? 0 : total;
	}

	public synchronized void setTotal(eRecordType type, int total) {
		mTotals.put(type, total);
	}

	public int getIntFromType(eRecordType type) {
		// Ordinals follow declaration order (Friend 0, Mine 1, Anything 2, User 3, None 4), so
		// reordering the constants changes the integers passed around.
		return type.ordinal();
	}

	public eRecordType getTypeFromInt(int n) {
		// n outside 0 to 4 throws ArrayIndexOutOfBoundsException.
		return eRecordType.values()[n];
	}

	public synchronized eRecordType getCurrentNewDataType() {
		return mNewDataType;
	}

	public synchronized void setCurrentNewDataType(eRecordType type) {
		mNewDataType = type;
	}

	public synchronized void resetNewDataType() {
		mNewDataType = eRecordType.eRecord_None;
	}

	@Override
	public synchronized void clear() {
		mLists.clear();
		mTotals.clear();
		mNewDataType = eRecordType.eRecord_None;
	}
}
