/*
 * Singleton settings holder: the host and debug flag come from JVM system properties read on each
 * call, fixed strings give the client type and channel, and two switches persist in
 * SharedPreferences once init has bound them.
 */
package com.alvoria.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.alvoria.activity.R;

/**
 * 应用的设置。服务器地址取自系统属性 alvoria.host（指向本机的服务器）；
 * 登录通知和GPS两个开关保存在SharedPreferences里，由SettingActivity修改。
 */
public class Setting {
	public static final String PREFS_NAME = "setting";
	public static final String KEY_LOGIN_NOTIFICATION = "login_notification";
	public static final String KEY_GPS = "gps";

	private static final String DEFAULT_HOST = "http://127.0.0.1:8800";

	private static Setting instance = null;

	private SharedPreferences mPrefs = null;

	private Setting() {
	}

	public static synchronized Setting getInstance() {
		if (instance == null) {
			instance = new Setting();
		}
		return instance;
	}

	/**
	 * 读入保存的设置，启动时调用一次
	 */
	public void init(Context context) {
		if (mPrefs == null && context != null) {
			// Bound only once; the application context is used so the singleton holds no Activity.
			mPrefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		}
	}

	/**
	 * 服务器地址：协议、主机和端口，末尾没有斜杠
	 */
	public String getHost() {
		// Read on every call, so a property set at runtime applies to the next request.
		return System.getProperty("alvoria.host", DEFAULT_HOST);
	}

	/**
	 * 客户端类型
	 */
	public String getCType() {
		return "androidpad";
	}

	/**
	 * 渠道号
	 */
	public String getFrom() {
		return "1000";
	}

	public boolean isDebug() {
		// Boolean.getBoolean is true only when the property equals "true", ignoring case.
		return Boolean.getBoolean("alvoria.debug");
	}

	/**
	 * 网络连接变化时是否显示在线/离线通知
	 */
	public boolean showLoginNotification() {
		// Returns false before init; after init a missing key defaults to true, and gpsEnabled
		// behaves the same way.
		return mPrefs != null && mPrefs.getBoolean(KEY_LOGIN_NOTIFICATION, true);
	}

	public void setShowLoginNotification(boolean show) {
		// Needs init to have run first, since mPrefs is null until then; commit writes
		// synchronously. setGpsEnabled has the same requirement.
		mPrefs.edit().putBoolean(KEY_LOGIN_NOTIFICATION, show).commit();
	}

	/**
	 * 发记录、传照片时是否定位
	 */
	public boolean gpsEnabled() {
		return mPrefs != null && mPrefs.getBoolean(KEY_GPS, true);
	}

	public void setGpsEnabled(boolean enabled) {
		mPrefs.edit().putBoolean(KEY_GPS, enabled).commit();
	}

	/**
	 * 应用类型对应的图标（"1018"为记录，其它用应用图标）
	 */
	public int getAppIcon(String appId) {
		// Any other id, null included, gets the general icon.
		return "1018".equals(appId) ? R.drawable.app_icon_record : R.drawable.icon;
	}
}
