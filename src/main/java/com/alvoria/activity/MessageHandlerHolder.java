/*
 * Lazily created singleton that keeps a list of Handlers and posts each what code, with an
 * optional arg1, to every registered Handler. The copy-on-write list lets handlers be added or
 * removed while a send loop runs; the loop goes on over the list as it was when it started.
 */
package com.alvoria.activity;

import android.os.Handler;
import android.os.Message;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 全局消息分发：引擎和服务把消息（10000：会话失效，333：有新通知）发给所有登记的Handler
 */
public class MessageHandlerHolder {
	private static MessageHandlerHolder instance = null;

	private final CopyOnWriteArrayList<Handler> mHandlers = new CopyOnWriteArrayList<Handler>();

	private MessageHandlerHolder() {
	}

	public static synchronized MessageHandlerHolder getInstance() {
		if (instance == null) {
			instance = new MessageHandlerHolder();
		}
		return instance;
	}

	public void addHandler(Handler handler) {
		if (handler != null) {
			// addIfAbsent keeps each Handler once, so it gets one copy of each message; null is
			// ignored.
			mHandlers.addIfAbsent(handler);
		}
	}

	/**
	 * 删除一个未登记的Handler也没有关系
	 */
	public void removeHandler(Handler handler) {
		mHandlers.remove(handler);
	}

	/**
	 * 把消息发给每一个登记的Handler
	 */
	public void sendMessage(int what) {
		for (Handler handler : mHandlers) {
			// A fresh Message is obtained for each target, since one Message can be queued only
			// once.
			Message.obtain(handler, what).sendToTarget();
		}
	}

	/**
	 * 同sendMessage，带一个整数参数（如上传进度的百分比）
	 */
	public void sendMessage(int what, int arg1) {
		for (Handler handler : mHandlers) {
			Message.obtain(handler, what, arg1, 0).sendToTarget();
		}
	}
}
