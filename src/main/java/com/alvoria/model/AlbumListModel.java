/*
 * Holds the current user's album list in one shared instance. The list reference is replaced
 * rather than edited, and a null list is stored as an empty one.
 */
package com.alvoria.model;

import com.alvoria.item.AlbumInfo;

import java.util.ArrayList;

/**
 * 当前用户的相册列表（包括id为"0"的头像相册）
 */
public class AlbumListModel extends KXModel {

	private static AlbumListModel myAlbumList = null;

	private ArrayList<AlbumInfo> mAlbumslist = new ArrayList<AlbumInfo>();

	private AlbumListModel() {
	}

	/**
	 * 获取我的相册列表的唯一实例
	 */
	public static synchronized AlbumListModel getMyAlbumList() {
		if (myAlbumList == null)
			myAlbumList = new AlbumListModel();
		return myAlbumList;
	}

	/**
	 * 从不返回null
	 */
	public ArrayList<AlbumInfo> getAlbumslist() {
		return mAlbumslist;
	}

	/**
	 * 换成新的列表，正在显示旧列表的界面不受影响
	 */
	public void setAlbumslist(ArrayList<AlbumInfo> albumslist) {
		mAlbumslist = albumslist == null ? new ArrayList<AlbumInfo>() : albumslist;
	}

	@Override
	public void clear() {
		// Uses a fresh list rather than emptying the old one, so screens holding the old list keep
		// their items.
		mAlbumslist = new ArrayList<AlbumInfo>();
	}
}
