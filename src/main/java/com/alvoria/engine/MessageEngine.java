/*
 * Sends private messages and lists message-center entries. The two send methods build a URL with
 * the user's verify token and UID, and they succeed only on result code 1. getMessageList picks
 * one of the list requests by type and fetches the raw text itself. For system messages it splits
 * the reply into several JSON documents. It then merges every entry into MessageInfo objects and
 * sorts them newest first by ctime.
 */
package com.alvoria.engine;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alvoria.item.MessageInfo;
import com.alvoria.model.Setting;
import com.alvoria.model.User;
import com.alvoria.protocol.Protocol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 私信和消息中心：发私信、回复私信，取收件箱、发件箱、系统消息、评论和留言列表
 */
public class MessageEngine extends KXEngine {
	private static final String TAG = "MessageEngine";

	/**
	 * Count passed to every list request, each of which also gets an empty first argument.
	 */
	public static final int NUM = 20;

	// 消息中心的列表
	public static final int TYPE_INBOX = 0;
	public static final int TYPE_SENDBOX = 1;
	/**
	 * TYPE_SYSTEM has no case of its own. It reaches the default branch, as does any unknown type.
	 */
	public static final int TYPE_SYSTEM = 2;
	public static final int TYPE_COMMENT = 3;
	public static final int TYPE_REPLY_COMMENT = 4;
	public static final int TYPE_USER_COMMENT = 5;
	public static final int TYPE_SENT_USER_COMMENT = 6;

	/**
	 * 唯一实例
	 */
	private static MessageEngine instance = null;

	/**
	 * 私有构造函数，防止其它地方创建实例
	 */
	private MessageEngine() {
	}

	/**
	 * 获取唯一实例
	 * 
	 * @return MessageEngine实例
	 */
	public synchronized static MessageEngine getInstance() {
		if (null == instance) {
			instance = new MessageEngine();
		}
		return instance;
	}

	/**
	 * 回复一条私信（回复发给这条私信的对方）
	 */
	public boolean doReplyMessage(Context context, String mid, String content) throws SecurityErrorException {
		String strUrl = Protocol.getInstance().makeReplyMessageRequest(mid, content,
				User.getInstance().getVerify(), User.getInstance().getUID());
		return post(context, strUrl);
	}

	/**
	 * 给一个或几个好友发私信
	 */
	public boolean doPostMessage(Context context, ArrayList<String> touids, String content) throws SecurityErrorException {
		String strUrl = Protocol.getInstance().makePostMessageRequest(touids, content,
				User.getInstance().getVerify(), User.getInstance().getUID());
		return post(context, strUrl);
	}

	/**
	 * Shared by both send methods. It returns true only when a reply parses and its result code is
	 * 1.
	 */
	private boolean post(Context context, String strUrl) throws SecurityErrorException {
		return getJSON(context, strUrl) != null && ret == 1;
	}

	/**
	 * 取消息中心的一个列表（TYPE_*），按时间从新到旧；失败时返回null
	 */
	public ArrayList<MessageInfo> getMessageList(Context context, int type) throws SecurityErrorException {
		String strVerify = User.getInstance().getVerify();
		String uid = User.getInstance().getUID();
		Protocol protocol = Protocol.getInstance();
		String strUrl;
		switch (type) {
		case TYPE_INBOX:
			strUrl = protocol.makeGetMessageInboxRequest("", NUM, strVerify, uid);
			break;
		case TYPE_SENDBOX:
			strUrl = protocol.makeGetMessageSendboxRequest("", NUM, strVerify, uid);
			break;
		case TYPE_COMMENT:
			strUrl = protocol.makeGetCommentRequest("", NUM, strVerify, uid);
			break;
		case TYPE_REPLY_COMMENT:
			strUrl = protocol.makeGetReplyCommentRequest("", NUM, strVerify, uid);
			break;
		case TYPE_USER_COMMENT:
			strUrl = protocol.makeGetUserCommentRequest("", NUM, strVerify, uid);
			break;
		case TYPE_SENT_USER_COMMENT:
			strUrl = protocol.makeGetSentUserCommentRequest("", NUM, strVerify, uid);
			break;
		default:
			// 系统消息是三类（type=1,2,3）一起取的
			strUrl = protocol.makeGetSystemtMessageRequest("", NUM, strVerify, uid);
			break;
		}
		if (Setting.getInstance().isDebug()) {
			Log.d(TAG, "strUrl=" + strUrl);
		}
		// The raw text is fetched so that the system-message reply can be split before parsing. An
		// empty body returns null.
		String strContent = httpUtil.get(context, strUrl);
		if (TextUtils.isEmpty(strContent)) {
			return null;
		}
		ArrayList<String> contents = new ArrayList<String>();
		// Only an exact TYPE_SYSTEM goes through the splitter. An unknown type also uses the
		// system request, but its reply is parsed as a single document.
		if (type == TYPE_SYSTEM) {
			contents = protocol.putSystemMessageData(strContent);
			if (contents == null) {
				return null;
			}
		} else {
			contents.add(strContent);
		}

		ArrayList<MessageInfo> list = new ArrayList<MessageInfo>();
		for (String content : contents) {
			JSONObject jsonObj = parseJSON(context, content);
			// One failed part discards every entry already collected and returns null.
			if (jsonObj == null || ret != 1) {
				return null;
			}
			JSONArray jlist = jsonObj.optJSONArray("list");
			// A part without a list array adds no entries instead of failing.
			for (int i = 0; jlist != null && i < jlist.length(); i++) {
				JSONObject item = jlist.optJSONObject(i);
				MessageInfo info = new MessageInfo();
				info.id = item.optString("id");
				info.fuid = item.optString("fuid");
				info.fname = item.optString("fname");
				info.flogo = item.optString("flogo");
				info.title = item.optString("title");
				info.content = item.optString("content");
				info.ctime = item.optLong("ctime");
				info.strctime = item.optString("strctime");
				list.add(info);
			}
		}
		// Sorts in descending ctime order. With a.ctime 100 and b.ctime 200 the comparator returns
		// 1, so b comes first. Equal times keep their relative order because Collections.sort is
		// stable.
		Collections.sort(list, new Comparator<MessageInfo>() {
			@Override
			public int compare(MessageInfo a, MessageInfo b) {
				return a.ctime < b.ctime ? 1 : (a.ctime > b.ctime ? -1 : 0);
			}
		});
		return list;
	}
}
