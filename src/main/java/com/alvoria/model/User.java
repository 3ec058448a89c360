/*
 * Singleton for the logged-in user's account and session strings, stored in the "user" preferences
 * file. loadDataIfEmpty fills memory from storage at most once, saveUserData writes memory back
 * and notifies observers of USER_URI, and logoutClear clears session fields in memory only. The
 * online flag exists only in memory.
 */
package com.alvoria.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

/**
 * 当前登录的用户，保存在应用的SharedPreferences里
 */
public class User {
	/**
	 * 用户数据改变时在这个地址上通知UserContentObserver
	 */
	public static final Uri USER_URI = Uri.parse("content://com.alvoria.provider/user");

	private static final String PREFS_NAME = "user";

	private static User instance = null;

	private String mID = "";
	private String mPassword = "";
	private String mUID = "";
	private String mVerify = "";
	private String mWapVerify = "";
	private boolean mOnline = false;
	private boolean mLoaded = false;

	private User() {
	}

	public static synchronized User getInstance() {
		if (instance == null) {
			instance = new User();
		}
		return instance;
	}

	/**
	 * 内存中还没有用户数据时，从SharedPreferences读入
	 */
	public synchronized void loadDataIfEmpty(Context context) {
		// Once loaded or saved, further loads do nothing, so memory takes precedence over storage;
		// a null context leaves the data unloaded for a later call.
		if (mLoaded || context == null) {
			return;
		}
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Missing keys read as "", matching the initial values.
		mID = prefs.getString("id", "");
		mPassword = prefs.getString("password", "");
		mUID = prefs.getString("uid", "");
		mVerify = prefs.getString("verify", "");
		mWapVerify = prefs.getString("wapverify", "");
		mLoaded = true;
	}

	/**
	 * 保存用户数据，并通知UserContentObserver
	 */
	public synchronized void saveUserData(Context context) {
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putString("id", mID)
				.putString("password", mPassword)
				.putString("uid", mUID)
				.putString("verify", mVerify)
				.putString("wapverify", mWapVerify)
				.commit();
		// Marking the data loaded stops a later loadDataIfEmpty from overwriting the values just
		// saved.
		mLoaded = true;
		// Observers are notified only after the commit, so they read the saved values.
		context.getContentResolver().notifyChange(USER_URI, null);
	}

	/**
	 * 退出登录：清除密码和会话，只保留登录邮箱
	 */
	public synchronized void logoutClear() {
		// Changes memory only; storage keeps the old values until saveUserData runs.
		mPassword = "";
		mUID = "";
		mVerify = "";
		mWapVerify = "";
		mOnline = false;
	}

	/**
	 * 有uid和verify时为已登录
	 */
	public boolean isLogin() {
		// Both must be non-empty; e.g. a uid with verify "" counts as logged out, and
		// TextUtils.isEmpty treats null as empty.
		return !TextUtils.isEmpty(mUID) && !TextUtils.isEmpty(mVerify);
	}

	public String getID() {
		return mID;
	}

	public void setID(String id) {
		mID = id;
	}

	public String getPassword() {
		return mPassword;
	}

	public void setPassword(String password) {
		mPassword = password;
	}

	public String getUID() {
		return mUID;
	}

	public void setUID(String uid) {
		mUID = uid;
	}

	public String getVerify() {
		return mVerify;
	}

	public void setVerify(String verify) {
		mVerify = verify;
	}

	public String getWapVerify() {
		return mWapVerify;
	}

	public void setWapVerify(String wapVerify) {
		mWapVerify = wapVerify;
	}

	public boolean isOnline() {
		return mOnline;
	}

	public void setOnline(boolean online) {
		mOnline = online;
	}
}
