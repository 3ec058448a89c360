package com.alvoria.util;

import android.content.Context;
import android.text.TextUtils;

import com.alvoria.model.Setting;
import com.alvoria.model.User;

/**
 * 进程在崩溃后被系统重新启动时，内存中的登录用户已经丢失，需要从保存的数据恢复
 */
public class CrashRecoverUtil {

	/**
	 * 内存中没有登录用户时，说明进程是重新启动的
	 */
	public static boolean isCrashBefore() {
		return TextUtils.isEmpty(User.getInstance().getUID());
	}

	/**
	 * 从保存的数据恢复用户和设置
	 */
	public static void crashRecover(Context context) {
		Setting.getInstance().init(context);
		User.getInstance().loadDataIfEmpty(context);
	}
}
