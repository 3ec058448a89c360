/*
 * Holds one friend-photo entry as six String fields behind plain getters and setters. No method
 * checks, converts or defaults a value, so each field reads null until its setter is called, and a
 * setter accepts null.
 */
package com.alvoria.item;

public class FriendsPhotoInfo extends BaseObject {
	/**
	 * Held constant so that changes to the fields do not change this class's serialization id.
	 */
	private static final long serialVersionUID = 1L;
	
	private String ownerid;
	private String img;
	private String ownername;
	/**
	 * Stored as a String; nothing here parses or checks its format.
	 */
	private String time;
	private String imgname;
	private String albumid;
	
	public String getOwnerid() {
		return ownerid;
	}
	public void setOwnerid(String ownerid) {
		this.ownerid = ownerid;
	}
	public String getImg() {
		return img;
	}
	public void setImg(String img) {
		this.img = img;
	}
	public String getOwnername() {
		return ownername;
	}
	public void setOwnername(String ownername) {
		this.ownername = ownername;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getImgname() {
		return imgname;
	}
	public void setImgname(String imgname) {
		this.imgname = imgname;
	}
	public String getAlbumid() {
		return albumid;
	}
	public void setAlbumid(String albumid) {
		this.albumid = albumid;
	}

}
