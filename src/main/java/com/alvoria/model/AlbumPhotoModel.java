/*
 * Shared cache of two photo lists, the current album's photos and one user's logo photos, each
 * stored with its total and the id it belongs to. Each setter and clear are synchronized, so all
 * three values of a list change together. The stored id tells which album or user a cached list
 * belongs to, so a caller has to check it before reusing the list.
 */
package com.alvoria.model;

import com.alvoria.item.PhotoItem;

import java.util.ArrayList;

/**
 * 正在查看的相册的照片，或一个用户的头像照片；列表为null表示还没有取过
 */
public class AlbumPhotoModel extends KXModel {

	private static AlbumPhotoModel instance = null;

	private ArrayList<PhotoItem> mPhotoList = null;
	private int mPhotoTotal = 0;
	/** mPhotoList所属的相册 */
	private String mPhotoAlbumId = null;

	private ArrayList<PhotoItem> mLogoList = null;
	private int mLogoTotal = 0;
	/** mLogoList所属的用户 */
	private String mLogoUid = null;

	private AlbumPhotoModel() {
	}

	public static synchronized AlbumPhotoModel getInstance() {
		if (instance == null)
			instance = new AlbumPhotoModel();
		return instance;
	}

	public ArrayList<PhotoItem> getPhotoList() {
		return mPhotoList;
	}

	public int getPhotoTotal() {
		return mPhotoTotal;
	}

	public String getPhotoAlbumId() {
		return mPhotoAlbumId;
	}

	/**
	 * 换成新的列表（引擎每次给出一个新的列表，正在显示旧列表的界面不受影响）
	 */
	public synchronized void setPhotoList(String albumId, ArrayList<PhotoItem> list, int total) {
		// The three values change together under the lock: setPhotoList("5", list, 40) pairs album
		// 5 with that list and a total of 40.
		mPhotoAlbumId = albumId;
		mPhotoList = list;
		mPhotoTotal = total;
	}

	public ArrayList<PhotoItem> getLogoList() {
		return mLogoList;
	}

	public int getLogoTotal() {
		return mLogoTotal;
	}

	public String getLogoUid() {
		return mLogoUid;
	}

	public synchronized void setLogoList(String fuid, ArrayList<PhotoItem> list, int total) {
		mLogoUid = fuid;
		mLogoList = list;
		mLogoTotal = total;
	}

	@Override
	public synchronized void clear() {
		// Resets both caches to the never-fetched state, with null lists, zero totals and null
		// ids.
		mPhotoList = null;
		mPhotoTotal = 0;
		mPhotoAlbumId = null;
		mLogoList = null;
		mLogoTotal = 0;
		mLogoUid = null;
	}
}
