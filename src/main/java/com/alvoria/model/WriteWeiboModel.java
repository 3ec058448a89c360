package com.alvoria.model;

import java.util.ArrayList;

/**
 * 正在写的记录所带的图片（文件路径）
 */
public class WriteWeiboModel extends KXModel {

	private static WriteWeiboModel instance = null;

	private final ArrayList<String> mPicPath = new ArrayList<String>();

	private WriteWeiboModel() {
	}

	public static synchronized WriteWeiboModel getInstance() {
		if (instance == null) {
			instance = new WriteWeiboModel();
		}
		return instance;
	}

	public ArrayList<String> getPicPath() {
		return mPicPath;
	}

	public void addPic(String path) {
		mPicPath.add(path);
	}

	@Override
	public void clear() {
		mPicPath.clear();
	}
}
