/*
 * Keeps one shared list of FriendsPhotoInfo entries in a lazily created singleton. The private
 * constructor starts the list empty, and getInstance builds the instance on its first call.
 */
package com.alvoria.model;

import com.alvoria.item.FriendsPhotoInfo;

import java.util.ArrayList;
import java.util.List;

public class FriendsPhotoListModel extends KXModel {

	private static FriendsPhotoListModel instance = null;
	
	/**
	 * Synchronized so that two threads making the first call together cannot each create an
	 * instance.
	 */
	public static synchronized FriendsPhotoListModel getInstance() {
		if(instance == null)
			instance = new FriendsPhotoListModel();
		return instance;
	}
	
	private List<FriendsPhotoInfo> friendsPhotoList;
	
	private FriendsPhotoListModel() {
		friendsPhotoList = new ArrayList<FriendsPhotoInfo>();
	}

	public List<FriendsPhotoInfo> getFriendsPhotoList() {
		return friendsPhotoList;
	}

	/**
	 * Replaces the list reference, so passing null makes getFriendsPhotoList return null.
	 */
	public void setFriendsPhotoList(List<FriendsPhotoInfo> friendsPhotoList) {
		this.friendsPhotoList = friendsPhotoList;
	}

	/**
	 * Leaves the stored list untouched.
	 */
	@Override
	public void clear() {
		
	}
}
