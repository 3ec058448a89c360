/*
 * Singleton keeping notice counts in an array indexed by type 1 to 6, with slot 0 unused, and a
 * set of Handlers. setNoticeCnt copies counts under the lock and, only when any count changed,
 * calls noticeAll outside the lock, which sends MSG_NOTICE_CHANGED to each registered Handler.
 */
package com.alvoria.model;

import android.os.Handler;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 消息中心的新通知数，按类型保存：1短消息，2收到的留言，3评论，4系统消息，5发出的留言，6评论回复。
 * 通知数改变时给登记的Handler发消息333。
 */
public class MessageCenterModel extends KXModel {
	/**
	 * 通知数改变时发给Handler的消息
	 */
	public static final int MSG_NOTICE_CHANGED = 333;

	/**
	 * 通知的类型从1到6
	 */
	public static final int NOTICE_TYPE_NUM = 6;

	private static MessageCenterModel instance = null;

	/**
	 * 下标为通知的类型
	 */
	private int[] mNoticeCnt = new int[NOTICE_TYPE_NUM + 1];

	/**
	 * Copy-on-write lets noticeAll iterate while other threads register or unregister.
	 */
	private final CopyOnWriteArrayList<Handler> mHandlers = new CopyOnWriteArrayList<Handler>();

	private MessageCenterModel() {
	}

	public static synchronized MessageCenterModel getInstance() {
		if (instance == null) {
			instance = new MessageCenterModel();
		}
		return instance;
	}

	public void registerNoticeHandler(Handler handler) {
		if (handler != null) {
			// addIfAbsent keeps a Handler from being registered twice and getting duplicate
			// messages.
			mHandlers.addIfAbsent(handler);
		}
	}

	public void unRegisterNoticeHandler(Handler handler) {
		mHandlers.remove(handler);
	}

	/**
	 * 通知所有登记的Handler重新显示通知数
	 */
	public void noticeAll() {
		for (Handler handler : mHandlers) {
			handler.sendEmptyMessage(MSG_NOTICE_CHANGED);
		}
	}

	/**
	 * 某类型的新通知数，类型不对时返回0
	 */
	public synchronized int getNoticeCnt(int type) {
		if (type < 1 || type > NOTICE_TYPE_NUM) {
			return 0;
		}
		return mNoticeCnt[type];
	}

	/**
	 * 存入服务器返回的通知数（下标为类型），有改变时通知所有Handler
	 */
	public void setNoticeCnt(int[] noticeCnt) {
		boolean changed = false;
		synchronized (this) {
			// Also bounded by the input length; e.g. a 4-element array updates types 1 to 3 and
			// leaves 4 to 6 unchanged.
			for (int type = 1; type <= NOTICE_TYPE_NUM && type < noticeCnt.length; type++) {
				if (mNoticeCnt[type] != noticeCnt[type]) {
					mNoticeCnt[type] = noticeCnt[type];
					changed = true;
				}
			}
		}
		// Sent after leaving the synchronized block, so the lock is not held while messages are
		// sent.
		if (changed) {
			noticeAll();
		}
	}

	@Override
	public synchronized void clear() {
		// clear sends no message to the Handlers.
		mNoticeCnt = new int[NOTICE_TYPE_NUM + 1];
	}
}
