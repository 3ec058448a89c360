/*
 * Public-field holder for one repost entry; type holds the category as an int.
 */
package com.alvoria.item;

/**
 * 一条转帖：转帖列表和新鲜事里转帖的一项（replist/replists中的id、strctime、title、category）
 */
public class RepostHomeInfo {
	public String id;
	public String strctime;
	public String title;
	/**
	 * 转帖类型（category），见KaixinConstValues._COLUMN_REPOST_TYPE_*
	 */
	public int type;

	public RepostHomeInfo() {
	}
}
