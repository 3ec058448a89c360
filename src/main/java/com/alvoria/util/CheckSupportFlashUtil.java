package com.alvoria.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 检查是否装有Flash插件
 */
public class CheckSupportFlashUtil {
	private static final String FLASH_PACKAGE = "com.adobe.flashplayer";

	private static CheckSupportFlashUtil instance = null;

	private Context mContext;

	private CheckSupportFlashUtil(Context context) {
		mContext = context;
	}

	public static synchronized CheckSupportFlashUtil getInstance(Context context) {
		if (instance == null) {
			instance = new CheckSupportFlashUtil(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * 装有Flash插件时返回1，否则返回0
	 */
	public int isSupportFlash() {
		try {
			mContext.getPackageManager().getPackageInfo(FLASH_PACKAGE, 0);
			return 1;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}
}
