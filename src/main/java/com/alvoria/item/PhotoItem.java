/*
 * Serializable public-field holder for one photo, combining its own ids and image addresses with
 * its album's id, title and privacy.
 */
package com.alvoria.item;

/**
 * 一张照片：相册里的照片、头像照片或动态中的照片
 */
public class PhotoItem extends BaseObject {
	private static final long serialVersionUID = 1L;

	public String pid;
	/** 照片在相册中的位置 */
	public String index;
	public String fuid;
	public String albumId;
	public String albumTitle;
	/** 相册的隐私设置，"2"为需要密码 */
	public String privacy;
	public String title;
	public String thumbnail;
	public String large;
}
