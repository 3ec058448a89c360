/*
 * Holds one album picture's data as nine String fields, each with a getter and setter that store
 * or return the value unchanged. Every field is a String whatever it holds, so any parsing, range
 * check or null handling is left to callers.
 */
package com.alvoria.item;

public class ImgItem extends BaseObject{
	
	/**
	 * Held constant so that adding or reordering fields does not change this class's serialization
	 * id.
	 */
	private static final long serialVersionUID = 1L;
	
	private String albumid;
	private String albumtitle;
	private String fuid;
	private String pid;
	private String pos;
	private String privacy;
	private String thumbnail;
	private String title;
	/**
	 * Read and written only through its accessors; nothing here ties it to the other fields or
	 * checks it against anything.
	 */
	private String picnum;
	
	
	/**
	 * The accessors follow a different order from the field declarations; each setter overwrites
	 * its field, including with null.
	 */
	public String getPrivacy() {
		return privacy;
	}
	public void setPrivacy(String privacy) {
		this.privacy = privacy;
	}
	public String getPos() {
		return pos;
	}
	public void setPos(String pos) {
		this.pos = pos;
	}
	public String getFuid() {
		return fuid;
	}
	public void setFuid(String fuid) {
		this.fuid = fuid;
	}
	public String getAlbumtitle() {
		return albumtitle;
	}
	public void setAlbumtitle(String albumtitle) {
		this.albumtitle = albumtitle;
	}
	public String getAlbumid() {
		return albumid;
	}
	public void setAlbumid(String albumid) {
		this.albumid = albumid;
	}
	public String getThumbnail() {
		return thumbnail;
	}
	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}
	public String getPid() {
		return pid;
	}
	public void setPid(String pid) {
		this.pid = pid;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getPicnum() {
		return picnum;
	}
	public void setPicnum(String picnum) {
		this.picnum = picnum;
	}
}
