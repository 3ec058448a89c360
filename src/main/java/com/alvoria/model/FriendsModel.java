/*
 * Singleton holding the friend, online, visitor and star lists with their counts, plus the last
 * selected row. Each list is swapped whole by its setter under the instance lock, and clear
 * installs new empty lists, so the list getters return null only after a setter was given null.
 * Friend carries one person's fields, and Visitor adds the visit time.
 */
package com.alvoria.model;

import java.util.ArrayList;

/**
 * 好友列表：全部好友、在线好友、访客、明星，以及在线人数和明星人数。
 * 各列表按拼音排序，只整体替换，不在原列表上修改（界面持有的是拷贝）。
 */
public class FriendsModel extends KXModel {

	private static FriendsModel instance = null;

	public static synchronized FriendsModel getInstance() {
		if (instance == null) {
			instance = new FriendsModel();
		}
		return instance;
	}

	/**
	 * 一个好友
	 */
	public static class Friend {
		private String fuid;
		private String fname;
		private String flogo;
		/** "1" 在线，"2" 手机在线，其他不在线 */
		private String online = "0";
		private String state;
		/** 名字的全拼（小写），多音字时有多个 */
		private String[] py;
		/** 名字各字拼音的首字母（小写），多音字时有多个 */
		private String[] fpy;

		public String getFuid() {
			return fuid;
		}

		public void setFuid(String fuid) {
			this.fuid = fuid;
		}

		public String getFname() {
			return fname;
		}

		public void setFname(String fname) {
			this.fname = fname;
		}

		public String getFlogo() {
			return flogo;
		}

		public void setFlogo(String flogo) {
			this.flogo = flogo;
		}

		public String getOnline() {
			return online;
		}

		public void setOnline(String online) {
			// A null status becomes "0", so getOnline never returns null.
			this.online = online == null ? "0" : online;
		}

		public String getState() {
			return state;
		}

		public void setState(String state) {
			this.state = state;
		}

		public String[] getPy() {
			return py;
		}

		/**
		 * Both pinyin arrays are stored as given, with no copy and no null check.
		 */
		public void setPy(String[] py) {
			this.py = py;
		}

		public String[] getFpy() {
			return fpy;
		}

		public void setFpy(String[] fpy) {
			this.fpy = fpy;
		}
	}

	/**
	 * 一个访客：好友之外还有来访时间
	 */
	public static class Visitor extends Friend {
		private String strvtime;

		public String getStrvtime() {
			return strvtime;
		}

		public void setStrvtime(String strvtime) {
			this.strvtime = strvtime;
		}
	}

	private ArrayList<Friend> friends = new ArrayList<Friend>();
	private ArrayList<Friend> onlines = new ArrayList<Friend>();
	private ArrayList<Visitor> visitors = new ArrayList<Visitor>();
	private ArrayList<Friend> starFriends = new ArrayList<Friend>();
	private String onlinetotal = "";
	private String stotal = "";
	/** 选择模式下上次选中的行 */
	private int selectedIndex = 0;

	private FriendsModel() {
	}

	/**
	 * 全部好友，从不为null（没有取过时为空列表）
	 */
	public synchronized ArrayList<Friend> getFriends() {
		return friends;
	}

	/**
	 * Stores the caller's list itself, so changes the caller later makes to it show through
	 * getFriends.
	 */
	public synchronized void setFriends(ArrayList<Friend> friends) {
		this.friends = friends;
	}

	public synchronized ArrayList<Friend> getOnlines() {
		return onlines;
	}

	public synchronized void setOnlines(ArrayList<Friend> onlines) {
		this.onlines = onlines;
	}

	public synchronized ArrayList<Visitor> getVisitors() {
		return visitors;
	}

	public synchronized void setVisitors(ArrayList<Visitor> visitors) {
		this.visitors = visitors;
	}

	public synchronized ArrayList<Friend> getStarFriends() {
		return starFriends;
	}

	public synchronized void setStarFriends(ArrayList<Friend> starFriends) {
		this.starFriends = starFriends;
	}

	public synchronized String getOnlinetotal() {
		return onlinetotal;
	}

	public synchronized void setOnlinetotal(String onlinetotal) {
		this.onlinetotal = onlinetotal;
	}

	public synchronized String getStotal() {
		return stotal;
	}

	public synchronized void setStotal(String stotal) {
		this.stotal = stotal;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	/**
	 * Assigns new lists rather than emptying the old ones, so lists already handed out keep their
	 * contents.
	 */
	@Override
	public synchronized void clear() {
		friends = new ArrayList<Friend>();
		onlines = new ArrayList<Friend>();
		visitors = new ArrayList<Visitor>();
		starFriends = new ArrayList<Friend>();
		onlinetotal = "";
		stotal = "";
		// A cleared model starts selection again at the first row.
		selectedIndex = 0;
	}
}
