/*
 * Singleton holding one RecordInfo reference under the instance lock; it is null until set and
 * again after clear, so readers must handle null.
 */
package com.alvoria.model;

import com.alvoria.item.RecordInfo;

/**
 * 最近一次打开的记录详情
 */
public class RecordModel extends KXModel {

	private static RecordModel instance = null;

	private RecordInfo mRecordInfo = null;

	private RecordModel() {
	}

	public static synchronized RecordModel getInstance() {
		if (instance == null) {
			instance = new RecordModel();
		}
		return instance;
	}

	public synchronized RecordInfo getRecordInfo() {
		return mRecordInfo;
	}

	public synchronized void setRecordInfo(RecordInfo info) {
		mRecordInfo = info;
	}

	@Override
	public synchronized void clear() {
		mRecordInfo = null;
	}
}
