/*
 * Public-field row for the message center; ctime is numeric while strctime is a string.
 */
package com.alvoria.item;

/**
 * 消息中心列表中的一行：一条短消息、系统消息、评论或留言
 */
public class MessageInfo {
	/** 短消息的mid，评论或留言的id */
	public String id;
	/** 对方（发给我的是发送者，我发出的是接收者） */
	public String fuid;
	public String fname;
	public String flogo;
	/** 评论所在的内容，或"礼物"；没有时为空 */
	public String title;
	public String content;
	public long ctime;
	public String strctime;
}
