/*
 * Stores news lists and their totals in maps keyed by flag and type joined with "|", alongside the
 * current user's profile fields. getInstance and getMyHomeModel return two separate instances with
 * their own maps, while the has-new flag is static and shared by both. First pages replace a list
 * through setNewsList, and later pages go through addNewsList, which builds a new list.
 */
package com.alvoria.model;

import com.alvoria.item.NewsInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 新鲜事：按flag（all、star）和type（""为全部，1088转帖，1018记录）分开的列表、总数，
 * 以及当前用户的头像、姓名、性别和状态
 */
public class NewsModel extends KXModel {

	private static NewsModel instance = null;
	/** 我的首页用的新鲜事 */
	private static NewsModel myHomeModel = null;
	/** 服务器有新的新鲜事 */
	private static boolean sHasNew = false;

	private final HashMap<String, ArrayList<NewsInfo>> mNewsLists = new HashMap<String, ArrayList<NewsInfo>>();
	private final HashMap<String, Integer> mTotals = new HashMap<String, Integer>();
	/** 最近一次取到的条数 */
	private int mRefreshNum = 0;
	/**
	 * mFirstRefresh, mActiveItem and mStatus only have setters here and are reset by clear.
	 */
	private boolean mFirstRefresh = false;
	private NewsInfo mActiveItem = null;

	private String mLogo = "";
	private String mRealname = "";
	private String mGender = "0";
	private String mStatus = "";

	private NewsModel() {
	}

	public static synchronized NewsModel getInstance() {
		if (instance == null) {
			instance = new NewsModel();
		}
		return instance;
	}

	public static synchronized NewsModel getMyHomeModel() {
		if (myHomeModel == null) {
			myHomeModel = new NewsModel();
		}
		return myHomeModel;
	}

	public static boolean getHasNew() {
		return sHasNew;
	}

	public static void setHasNew(boolean hasNew) {
		sHasNew = hasNew;
	}

	/**
	 * type为null与""相同
	 */
	private static String key(String flag, String type) {
		// E.g. ("all", null) and ("all", "") both give "all|", and ("star", "1088") gives
		// "star|1088"; a null flag becomes "null" through string concatenation.
		return flag + "|" + (type == null ? "" : type);
	}

	/**
	 * 没有取过时返回null
	 */
	public synchronized ArrayList<NewsInfo> getNewsList(String flag, String type) {
		return mNewsLists.get(key(flag, type));
	}

	/**
	 * 第一页：替换原来的列表
	 */
	public synchronized void setNewsList(String flag, String type, ArrayList<NewsInfo> list) {
		mNewsLists.put(key(flag, type), list);
	}

	/**
	 * 后面的页：接在原来的列表后面（放入新的列表，界面正在读的旧列表不变）
	 */
	public synchronized void addNewsList(String flag, String type, ArrayList<NewsInfo> list) {
		ArrayList<NewsInfo> old = mNewsLists.get(key(flag, type));
		// Copying means a list returned earlier by getNewsList is never modified; with no earlier
		// list, the page becomes the whole list.
		ArrayList<NewsInfo> all = old == null ? new ArrayList<NewsInfo>() : new ArrayList<NewsInfo>(old);
		// A null page makes addAll throw before the map is changed.
		all.addAll(list);
		mNewsLists.put(key(flag, type), all);
	}

	public synchronized int getTotalNum(String flag, String type) {
		Integer total = mTotals.get(key(flag, type));
		// A missing key reads as 0 instead of unboxing null.
		return total == null ? 0 : total;
	}

	public synchronized void setTotalNum(String flag, String type, int total) {
		mTotals.put(key(flag, type), total);
	}

	public int getRefreshNum() {
		return mRefreshNum;
	}

	public void setRefreshNum(int refreshNum) {
		mRefreshNum = refreshNum;
	}

	public void setFirstRefresh(boolean firstRefresh) {
		mFirstRefresh = firstRefresh;
	}

	/**
	 * 打开详情前记下当前的新鲜事
	 */
	public void setActiveItem(NewsInfo item) {
		mActiveItem = item;
	}

	public void setStatus(String status) {
		mStatus = status;
	}

	public String getLogo() {
		return mLogo;
	}

	public void setLogo(String logo) {
		// Null is stored as "", so getLogo never returns null; setRealname and setGender do the
		// same, with "0" as the default gender.
		mLogo = logo == null ? "" : logo;
	}

	public String getRealname() {
		return mRealname;
	}

	public void setRealname(String realname) {
		mRealname = realname == null ? "" : realname;
	}

	public String getGender() {
		return mGender;
	}

	public void setGender(String gender) {
		mGender = gender == null ? "0" : gender;
	}

	@Override
	public synchronized void clear() {
		mNewsLists.clear();
		mTotals.clear();
		mRefreshNum = 0;
		mFirstRefresh = false;
		mActiveItem = null;
		mLogo = "";
		mRealname = "";
		mGender = "0";
		mStatus = "";
		sHasNew = false;
	}
}
