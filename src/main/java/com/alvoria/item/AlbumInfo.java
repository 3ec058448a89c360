/*
 * Serializable holder for one album's id, title, cover image address and two time strings, read
 * and written through plain getters and setters.
 */
package com.alvoria.item;

/**
 * 一个相册，字段名与服务器返回的键名相同（由JsonUtil填充）
 */
public class AlbumInfo extends BaseObject {
	private static final long serialVersionUID = 1L;

	/**
	 * The fields keep the server's key names, so renaming one would stop it being filled.
	 */
	private String albumid;
	private String title;
	private String coverpic130;
	private String ctime;
	private String mtime;

	public String getAlbumid() {
		return albumid;
	}
	public void setAlbumid(String albumid) {
		this.albumid = albumid;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getCoverpic130() {
		return coverpic130;
	}
	public void setCoverpic130(String coverpic130) {
		this.coverpic130 = coverpic130;
	}
	public String getCtime() {
		return ctime;
	}
	public void setCtime(String ctime) {
		this.ctime = ctime;
	}
	public String getMtime() {
		return mtime;
	}
	public void setMtime(String mtime) {
		this.mtime = mtime;
	}

	@Override
	public String toString() {
		// Only the id, title and cover are printed; ctime and mtime are left out.
		return "AlbumInfo[albumid=" + albumid + ", title=" + title + ", coverpic130=" + coverpic130 + "]";
	}
}
