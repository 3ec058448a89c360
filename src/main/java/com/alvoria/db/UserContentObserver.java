/*
 * Reacts to a content change by checking the login state afterwards: if the user is no longer
 * logged in, it posts MSG_USER_LOGOUT to the handler given at construction. A change while the
 * user is still logged in sends nothing, and a null handler disables the message.
 */
package com.alvoria.db;

import android.database.ContentObserver;
import android.os.Handler;

import com.alvoria.model.User;

/**
 * 监听 content://com.alvoria.provider/user 的变化：用户已退出登录时，给Handler发消息2，让界面关闭
 */
public class UserContentObserver extends ContentObserver {
	public static final int MSG_USER_LOGOUT = 2;

	private Handler mHandler;

	public UserContentObserver(Handler handler) {
		super(handler);
		mHandler = handler;
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		if (mHandler != null && !User.getInstance().isLogin()) {
			mHandler.sendEmptyMessage(MSG_USER_LOGOUT);
		}
	}
}
