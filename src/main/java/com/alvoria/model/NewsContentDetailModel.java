/*
 * Keeps the repost lists and counters for a content detail view in one lazily created singleton.
 * The all-reposts list and the own-reposts list are kept separately, and mActiveRepostType only
 * records which one is active. The list setters append rather than replace, so repeated loads pile
 * up until clear resets both lists to null, both totals to zero and the type to ALL_MY_REPOST.
 */
package com.alvoria.model;

import com.alvoria.item.RepostHomeInfo;

import java.util.ArrayList;

public class NewsContentDetailModel extends KXModel {

	/**
	 * These are the values for mActiveRepostType; 101 is both the start value and the value clear
	 * restores.
	 */
	public static final int ALL_MY_REPOST = 101;
	public static final int MY_PRIVACY_REPOST = 102;

	private static NewsContentDetailModel instance = null;

	protected int mActiveRepostType = ALL_MY_REPOST;

	private ArrayList<RepostHomeInfo> m_AllRepostList;
	private ArrayList<RepostHomeInfo> m_MyRepostList;

	private int all_total = 0;
	private int my_total = 0;
	
	private int diaryTotal=0;
	
	private String gender = "0";
	private String flogo = "";

	private NewsContentDetailModel() {

	}

	public static synchronized NewsContentDetailModel getInstance() {
		if (instance == null)
			instance = new NewsContentDetailModel();
		return instance;
	}

	public ArrayList<RepostHomeInfo> getMyRepostList() {
		return m_MyRepostList;
	}

	/**
	 * Creates the list if it is null, then appends each element of repostlist. A null or empty
	 * argument still leaves an empty list, not null. Example: calls with 10 and then 5 items leave
	 * 15 entries.
	 */
	public void setMyRepostList(ArrayList<RepostHomeInfo> repostlist) {
		if (m_MyRepostList == null) {
			m_MyRepostList = new ArrayList<RepostHomeInfo>();
		}
		if (repostlist == null || repostlist.size() <= 0) {
			return;
		} else {
			for (int i = 0; i < repostlist.size(); i++) {
				m_MyRepostList.add(repostlist.get(i));
			}
		}
	}

	public ArrayList<RepostHomeInfo> getAllRepostList() {
		return m_AllRepostList;
	}

	/**
	 * This uses the same append rule as setMyRepostList, applied to the all-reposts list.
	 */
	public void setAllRepostList(ArrayList<RepostHomeInfo> repostlist) {
		if (m_AllRepostList == null) {
			m_AllRepostList = new ArrayList<RepostHomeInfo>();
		}
		if (repostlist == null || repostlist.size() <= 0) {
			return;
		} else {
			for (int i = 0; i < repostlist.size(); i++) {
				m_AllRepostList.add(repostlist.get(i));
			}
		}
	}

	public void setActiveRepostType(int type) {
		mActiveRepostType = type;
	}

	public int getActiveRepostType() {
		return mActiveRepostType;
	}

	@Override
	public void clear() {

		// The lists are set to null rather than emptied, so the getters return null until the next
		// set call recreates them.
		m_AllRepostList = null;
		m_MyRepostList = null;
		all_total=0;
		my_total=0;
		mActiveRepostType = ALL_MY_REPOST;
		
		
	}

	public int getAllTotal() {
		return all_total;
	}

	public void setAllTotal(int total) {
		all_total = total;
	}

	public int getMyTotal() {
		return my_total;
	}

	public void setMyTotal(int myTotal) {
		my_total = myTotal;
	}
	
	/**
	 * Gender, flogo and diaryTotal are not reset by clear, so they keep their values across clear
	 * calls.
	 */
	public void setGender(String gender){
	    	this.gender = gender;
	    }
	    
	    public String getGender(){
	    	return gender;
	    }
		public void setFlogo(String flogo){
	    	this.flogo=flogo;
	    }
	    
	    public String getFlogo(){
	    	return flogo;
	    }
	    public void setDiaryTotal(int diaryTotal){
	    	this.diaryTotal = diaryTotal;
	    }
	    
	    public int getDiaryTotal(){
	    	return diaryTotal;
	    }


	

}
