/*
 * Singleton combining two sources: the per-user repost list and its total are read through from
 * NewsContentDetailModel, while the shared-post page and its total are held here. clear resets
 * both, including NewsContentDetailModel.
 */
package com.alvoria.model;

import com.alvoria.item.RepostHomeInfo;

import java.util.ArrayList;

/**
 * 转帖列表：一个用户的转帖（在NewsContentDetailModel里），以及“转帖”界面最近取到的一页（好友的、热门的或我的）
 */
public class RepostListHomeModel extends KXModel {

	/**
	 * “转帖”界面的一行：转帖和转帖的人
	 */
	public static class SharedPost {
		/**
		 * Fields default to "", so unset ones read as empty, not null.
		 */
		public String id = "";
		public String title = "";
		public String strctime = "";
		public String fuid = "";
		public String fname = "";
		public String flogo = "";
	}

	private static RepostListHomeModel instance = null;

	private ArrayList<SharedPost> mSharedPostList = new ArrayList<SharedPost>();
	private int mSharedPostTotal = 0;

	private RepostListHomeModel() {
	}

	public static synchronized RepostListHomeModel getInstance() {
		if (instance == null) {
			instance = new RepostListHomeModel();
		}
		return instance;
	}

	/**
	 * 一个用户的转帖，由NewsContentDetailEngine取到NewsContentDetailModel里（按页累加）
	 */
	public ArrayList<RepostHomeInfo> getAllRepostList() {
		// No copy is made; this returns whatever NewsContentDetailModel holds.
		return NewsContentDetailModel.getInstance().getAllRepostList();
	}

	public int getAllTotal() {
		return NewsContentDetailModel.getInstance().getAllTotal();
	}

	/**
	 * 最近取到的一页
	 */
	public ArrayList<SharedPost> getSharedPostList() {
		return mSharedPostList;
	}

	public int getSharedPostTotal() {
		return mSharedPostTotal;
	}

	public void setSharedPostList(ArrayList<SharedPost> list, int total) {
		// List and total are replaced together, so each call should pass the total that matches
		// the list.
		mSharedPostList = list;
		mSharedPostTotal = total;
	}

	@Override
	public void clear() {
		// Clearing here also wipes NewsContentDetailModel for every other reader of that model.
		NewsContentDetailModel.getInstance().clear();
		mSharedPostList = new ArrayList<SharedPost>();
		mSharedPostTotal = 0;
	}
}
