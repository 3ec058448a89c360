/*
 * Singleton holding one user's realname, logo and info rows as JSONObjects, with each accessor
 * synchronized on the instance; setters store the given references, and clear installs new empty
 * values.
 */
package com.alvoria.model;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 一个用户的资料：名字、头像和资料页（HomeInfoWindow）的各行。
 * 每行是{"tag","value"}：tag "1"为基本资料标题，"2"为其他资料标题，"-1"表示没有资料，其他为标签。
 */
public class UserInfoModel extends KXModel {

	private static UserInfoModel instance = null;

	public static synchronized UserInfoModel getInstance() {
		if (instance == null) {
			instance = new UserInfoModel();
		}
		return instance;
	}

	private ArrayList<JSONObject> mUserInfoList = new ArrayList<JSONObject>();
	private String mRealname = "";
	private String mLogo = "";

	private UserInfoModel() {
	}

	public synchronized ArrayList<JSONObject> getUserInfoList() {
		return mUserInfoList;
	}

	public synchronized void setUserInfoList(ArrayList<JSONObject> userInfoList) {
		// The list is stored as given, so rows the caller adds afterwards show through
		// getUserInfoList.
		mUserInfoList = userInfoList;
	}

	public synchronized String getRealname() {
		return mRealname;
	}

	public synchronized void setRealname(String realname) {
		mRealname = realname;
	}

	public synchronized String getLogo() {
		return mLogo;
	}

	public synchronized void setLogo(String logo) {
		mLogo = logo;
	}

	@Override
	public synchronized void clear() {
		// Assigns a new list rather than emptying the old one, so lists already handed out keep
		// their rows.
		mUserInfoList = new ArrayList<JSONObject>();
		mRealname = "";
		mLogo = "";
	}
}
