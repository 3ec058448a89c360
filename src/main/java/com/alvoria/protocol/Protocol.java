/*
 * Builds the request URLs for the client's HTTP API as plain strings and splits batched JSON
 * replies; nothing here opens a connection. Most builders start from mHostName, which is read from
 * Setting once when the single shared instance is created. They then append an endpoint path
 * constant, a query of session fields (uid, verify) plus call-specific values, and the
 * API_VERSION/CLIENT_VERSION pair. Some builders can leave out the host. Their relative URLs can
 * then be packed by getDataByUrls into one UPDATE_API request, and putServerData or
 * putSystemMessageData turn the reply back into one content string per packed entry. The builders
 * keep all work in local buffers, so one instance is shared across callers.
 */
package com.alvoria.protocol;

import android.text.TextUtils;
import android.util.Log;

import com.alvoria.activity.NewsRepostDetailActivity;
import com.alvoria.model.Setting;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Protocol {
	
	/**
	 * Log tag used only by the debug line in the six-argument makeGetRepostListRequest; the two
	 * JSON parsers log under their own literal tag instead.
	 */
	private static String TAG = "Protocol";	
	/**
	 * Captured once, when the instance is constructed, from whatever host Setting holds at that
	 * moment. Because getInstance keeps a single instance and the methods here only read this
	 * field, a host changed in Setting afterwards does not reach URLs built through that instance.
	 */
	protected String mHostName = (Setting.getInstance().getHost());
	/**
	 * Base used only by makeGetStyleBoxDiaryRequest; every other builder that adds a host uses
	 * mHostName or, in makeGetVoteRequest, a fixed literal.
	 */
	protected String mWapHostName = "http://wap.alvoria.com";
	private static Protocol instance = null;
	/**
	 * API_VERSION and CLIENT_VERSION are appended as api_version and version to almost every URL
	 * built below. VERSION goes into the separate v parameter of the diary and repost detail
	 * requests.
	 */
	public static final String	API_VERSION = "1.2.1";
	public static final String	API_VERSION_NEW = "1.2";
	public static final String VERSION = "110";
	public static final String CLIENT_VERSION = "androidpad-1.1";
	
	/**
	 * Paths are relative to the host. Constants that already carry "?method=..." must be followed
	 * by parameters that start with "&". The bare rest.php constants get "?method=" added by the
	 * builder that uses them. Several names map to the same path, for example USERINFO_API and
	 * FRIEND_USERINFO_API, so editing one path leaves its twin unchanged.
	 */
	public static final String SEND_GIFT_API = "/msg/send_gift.php";
	public static final String UPLOAD_DIARY_PIC_API = "/photo/getimg.php";
	public static final String POST_DIARY_MULTIPART_API = "/diary/post_multipart.php";
	public static final String POST_DIARY_API = "/diary/post.php";
	public static final String POST_RECORD_API = "/record/post.php";	 
	public static final String LOGO_PHOTOS_API = "/photo/logolist.php";
	public static final String ALBUM_PHOTOS_API = "/photo/albumphotos.php";
	public static final String ALBUM_LIST_API = "/photo/albumlist.php";
	public static final String DELSTAR_API = "/friend/del.php";
	public static final String ACCEPT_FRIEND_REQUET_API = "/friend/acceptfriend.php";
	public static final String REFUSE_FRIEND_REQUET_API = "/friend/refusefriend.php";	
	public static final String NEWFRIEND_API = "/friend/new.php";
	public static final String FRIENDS_API = "/kxapi/friend/friendlist_kx.php";
	public static final String USERINFO_API = "/friend/getuserinfos.php";
	public static final String FRIEND_USERINFO_API = "/friend/getuserinfos.php";
	public static final String ADDVERIFY_API = "/friend/addverify.php";
	public static final String ADD_FRIEND_API = "/capi/rest.php?method=friend.addFriend";
	public static final String SEARCH_FRIEND_API = "/friend/search.php";
	public static final String LOGIN_API = "/login/login.php";
	public static final String LOGOUT_API = "/kxapi/login/loginout.php";
	public static final String NEWS_API = "/kxapi/home/index_kx.php";
	public static final String UPDATE_API = "/kxapi/update.php";
	public static final String LEAVE_OR_JOIN_MESSAGE_API = "/capi/rest.php";
	public static final String FEEDBACK_API = "/feedback/feedback.php";
	public static final String NEW_POST_RECORD_API = "/capi/rest.php?method=Record.post";
	public static final String GET_RECORD_LIST_API = "/capi/rest.php";
	public static final String RECORD_MESSAGE_DETAIL = "/capi/rest.php?method=record.getDetailMore";
	public static final String	CLEAR_NOTICE_FLAG_API = "/kxapi/msg/clearnotice.php";
	public static final String	GET_REPOST_LIST_API = "/repaste/index.php";
	public static final String	GET_REPOST_ALL_LIST_API = "/repaste/friend.php";
	public static final String	GET_REPOST_ALL_LIST_HOT_API = "/repaste/hot.php";
	public static final String	GET_STARS_API = "/capi/rest.php?method=friend.getRandomStar";
	public static final String	GET_MAYBE_FRIENDS_API = "/capi/rest.php?method=friend.getListByMobile";
	public static final String HAS_NEW_NEWS_API = "/capi/rest.php?method=news.hasNew";
	public static final String MESSAGE_INBOX_API = "/msg/inbox2.php";
	public static final String MESSAGE_SENT_API = "/msg/sendbox.php";
	public static final String SYSTEM_MESSAGE_API = "/capi/rest.php?method=message.getSysList";
	public static final String GET_COMMENT_API = "/comment/index.php";
	public static final String GET_USER_COMMENT_API = "/comment/uindex.php";
	public static final String GET_REPLY_COMMENT_API = "/comment/send.php";
	public static final String GET_SENT_USER_COMMENT_API = "/comment/usend.php";
	public static final String EXCHANGE_TRUTH_API = "/truth/exchange_submit.php";
	public static final String GET_TRUTH_DETAIL_API = "/truth/detail.php";
	public static final String GET_MESSAGE_DETAIL_API = "/msg/view.php";
	public static final String GET_COMMENT_DETAIL_API = "/comment/index_view.php";
	public static final String GET_REPLY_COMMENT_DETAIL_API = "/comment/send_view.php";
	public static final String GET_USER_COMMENT_DETAIL_API = "/comment/uindex_view.php";
	public static final String GET_SENT_USER_COMMENT_DETAIL_API = "/comment/usend_view.php";
	public static final String REPLY_MESSAGE_API = "/msg/post.php";
	public static final String POST_MESSAGE_API = "/msg/post.php";
	public static final String GET_DIARY_LIST_API = "/diary/list.php";
	public static final String GET_DIARY_DETAIL_API = "/diary/view.php";
	public static final String UPDATEFACE_API = "/kxapi/home/face.php";
	public static final String FORWARD_RECORD_API = "/capi/rest.php?method=Record.forward";
	public static final String GET_REPOST_DETAIL_API = "/repaste/detail.php";
	public static final String REPOST_REPOST_API = "/repaste/repaste_submit.php";
	public static final String REPOST_DIARY_API = "/repaste/repaste_submit.php";
	public static final String REPOST_VOTE_API = "/repaste/vote_submit.php";
	public static final String VOTE_API = "/vote/submit.php";
	public static final String GET_VOTE_DETAIL_API = "/capi/rest.php";
	public static final String GET_VOTE_LIST_API = "/capi/rest.php?method=vote.getList";
	public static final String POST_PHOTO_API = "/photo/post.php";
	public static final String MESSAGE_CENTER_API = "/capi/rest.php?method=message.getNewNoticeNum";
	public static final String POST_COMMENT_API = "/comment/post.php";
	public static final String POST_REPLY_API = "/comment/reply.php";
	public static final String POST_UP_API = "/common/up.php";
	public static final String GET_LOCATION_BUILDING_API = "/lbsgame/buildinglist.php";
	public static final String GET_STYLE_BOX_DIARY_DETAIL_API = "/9diary/detail_client.php";
	public static final String UPDATE_STATUS_API = "/home/update_status.php";
	public static final String GET_APPLIST_API = "/kxapi/applist.php";
	public static final String USERINFO_UPDATE_API = "/capi/rest.php?method=account.updateUserInfo";
	public static final String GET_OBJCOMMENT_API = "/comment/app.php";
	public static final String SUBMIT_REPOST_TAG_API = "/repaste/tag_submit.php";
	
	public static final String CHECK_UPGRADE_API = "/kxapi/upgrade.php";
	public static final String ACTIVE_CLIENT_API = "/common/init.php";
	public static final String ADVERT_EVENT_API ="/capi/rest.php?method=advert.getPublish";

	
	/**
	 * Lazily creates the shared instance on first use. The method is synchronized so two threads
	 * calling at the same moment cannot each construct one. Constructing twice could leave callers
	 * holding instances whose mHostName was read from Setting at different times.
	 */
	public static synchronized Protocol getInstance(){
		if (instance == null){
			instance = new Protocol();
		}
		return instance;
	}
	
	/**
	 * A null value passes through as null, and StringBuffer.append(String) writes a null as the
	 * text "null". A missing password therefore appears as "password=null" instead of throwing,
	 * which URLEncoder.encode(null) would do.
	 */
	private static String encodeParam(String value) {
		return value == null ? null : URLEncoder.encode(value);
	}
	
	/**
	 * Returns a relative path with no host, so the result can be packed into a getDataByUrls
	 * batch, as getLoginUpdateUrls does with its first argument. With auto login, strID "a",
	 * password "b", verify "V", uid "U", ctype "C" and imei "I", the output is
	 * "/login/login.php?login=auto&email=a&password=b&verify=V&uid=U&ctype=C&imei=I&api_version=1.2.1&version=androidpad-1.1".
	 */
	public String makeLoginRequest(boolean bIsAutoLogin, String strID, String strPwd, String strVerify, String strUid, String strCType, String strFrom, String imei){
		StringBuffer strbufLogin = new StringBuffer(LOGIN_API);
		
		strbufLogin.append("?login=");
		if ( bIsAutoLogin ){
			strbufLogin.append("auto");
		}else{
			strbufLogin.append("force");
		}
		
		strbufLogin.append("&email=");
		// strID goes straight to URLEncoder.encode, which throws NullPointerException on null;
		// only the password goes through the null-tolerant encodeParam.
		strbufLogin.append(URLEncoder.encode(strID));
		strbufLogin.append("&password=");
		strbufLogin.append(encodeParam(strPwd));
		
		// 自动登录 
		if ( bIsAutoLogin ){
			// An auto login carries the saved verify and uid, and a forced login carries from
			// instead (appended further down). Exactly one of the two groups appears in any URL.
			// ctype, imei and the version pair are sent in both modes.
			strbufLogin.append("&verify=");
			strbufLogin.append(strVerify);
			strbufLogin.append("&uid=");
			strbufLogin.append(strUid);
		}
		
		strbufLogin.append("&ctype=");
		strbufLogin.append(strCType);
		
		if ( !bIsAutoLogin ){
			strbufLogin.append("&from=");
			strbufLogin.append(strFrom);
		}
		
		strbufLogin.append("&imei=");
		strbufLogin.append(imei);
		strbufLogin.append("&api_version=");
		strbufLogin.append(API_VERSION);
		strbufLogin.append("&version=");
		strbufLogin.append(CLIENT_VERSION);
		return strbufLogin.toString();
	}
	
	/**
	 * Packs five relative URIs into one batch URL. The first is the login URL passed in. The other
	 * four are news feed queries that all ask for iNewsNum items with format=1 and face=1:
	 * flag=all, flag=star, and two flag=all queries with different type values. The order matters
	 * because the batch reply is read back as a list in the same positions.
	 */
	public String getLoginUpdateUrls(String strLoginUrl, int iNewsNum) {
		String[] uris = new String[5];
		uris[0] = strLoginUrl;
		StringBuffer urlBuffer = new StringBuffer(NEWS_API);
		//page update
		urlBuffer.append("?n=").append(iNewsNum)
			.append("&flag=all")
			.append("&format=1")
			.append("&face=1")
			.append("&api_version=").append(API_VERSION)
			.append("&version=").append(CLIENT_VERSION);
		uris[1] = urlBuffer.toString();

		//star update
		urlBuffer.delete(0, urlBuffer.length());
		// The buffer is emptied before each variant is built. Without the delete, the next URI
		// would be appended to the end of the previous one and the batch would carry one malformed
		// entry.
		urlBuffer.append(NEWS_API)
			.append("?n=").append(iNewsNum)
			.append("&flag=star")
			.append("&format=1")
			.append("&face=1")
			.append("&api_version=").append(API_VERSION)
			.append("&version=").append(CLIENT_VERSION);
		uris[2] = urlBuffer.toString();
		urlBuffer.delete(0, urlBuffer.length());
		// These two entries differ from the first only by the added type value, which is passed
		// through as given.
		urlBuffer.append(NEWS_API)
			.append("?n=").append(iNewsNum)
			.append("&flag=all")
			.append("&type=1088")
			.append("&format=1")
			.append("&face=1")
			.append("&api_version=").append(API_VERSION)
			.append("&version=").append(CLIENT_VERSION);
		uris[3] = urlBuffer.toString();
		urlBuffer.delete(0, urlBuffer.length());
		urlBuffer.append(NEWS_API)
			.append("?n=").append(iNewsNum)
			.append("&flag=all")
			.append("&type=1018")
			.append("&format=1")
			.append("&face=1")
			.append("&api_version=").append(API_VERSION)
			.append("&version=").append(CLIENT_VERSION);
		uris[4] = urlBuffer.toString();
		// Returns the combined batch URL string, not fetched data. Sending it and parsing the
		// reply with putServerData are up to the caller.
		return getDataByUrls(uris);
	}
	/**
	 * Joins the given URIs into a single UPDATE_API request on mHostName, as "?urls=" followed by
	 * the encoded entries separated by commas. Entries are used in array order. An empty array
	 * yields "...?urls=" with nothing after it. A null entry makes URLEncoder.encode throw.
	 */
	public String getDataByUrls(String[] uri) {
		StringBuffer urlbuf = new StringBuffer(mHostName);
		urlbuf.append(UPDATE_API);
		urlbuf.append("?urls=");

		for (int i = 0; i < uri.length; i++) {
			if (i > 0) {
				urlbuf.append(',');
			}
			// Encoding each entry escapes its own '/', '?', '&', '=' and ',' characters, so the
			// outer query keeps a single urls parameter and the bare commas between entries stay
			// unambiguous. For example, "/a?x=1&y=2" becomes "%2Fa%3Fx%3D1%26y%3D2".
			String url = URLEncoder.encode(uri[i]);
			urlbuf.append(url);
		}
		
		return urlbuf.toString();
	}
	
	/**
	 * Expects a JSON object whose "contents" array holds objects with a string "content". It
	 * returns those strings in array order, one per packed request. An input of
	 * {"contents":[{"content":"A"},{"content":"B"}]} yields ["A","B"].
	 */
	public ArrayList<String> putServerData(String content) {
		ArrayList<String> contentList = null;
		if(TextUtils.isEmpty(content))
			return contentList;
		contentList = new ArrayList<String>();
		try {
			JSONObject jo = new JSONObject(content);
			JSONArray ja = jo.getJSONArray("contents");
			for (int i=0; i<ja.length(); i++) {
				JSONObject joo = ja.getJSONObject(i);
				String apicontent = joo.getString("content");
				contentList.add(apicontent);
			}
		} catch (JSONException e) {
			Log.e("Updater", "putServerData", e);
			// Any parse failure, including a missing "contents" key or an element without
			// "content", discards the partly filled list and returns null. Callers can therefore
			// tell failure (null) from a reply whose contents array was simply empty (empty list).
			contentList = null;
		}
		return contentList;
	}
	
	/**
	 * bNeedHost false produces a relative URL meant for getDataByUrls, as getHomeUpdateUrls uses
	 * it. Each optional argument is added only when it is non-empty; verify and uid are always
	 * written, even when null.
	 */
	public String makeNewsRequest(boolean bNeedHost, String start, String num, String strVerify, String strUid, String flag, String before, String type, String fuid) {
		StringBuffer sbufNewsUrl = new StringBuffer();
		// 是否需要域名
		if (bNeedHost) {
			sbufNewsUrl.append(mHostName);
		}
		sbufNewsUrl.append(NEWS_API);
		sbufNewsUrl.append("?verify=");
		sbufNewsUrl.append(strVerify);
		sbufNewsUrl.append("&uid=");
		sbufNewsUrl.append(strUid);
		sbufNewsUrl.append("&face=1");
		sbufNewsUrl.append("&format=1");
		
		if (!TextUtils.isEmpty(num)) {
			sbufNewsUrl.append("&n=");
			sbufNewsUrl.append(num);
		}
		if (!TextUtils.isEmpty(flag)) {
			sbufNewsUrl.append("&flag=");
			sbufNewsUrl.append(flag);
		}
		// before takes precedence over start, and the two never appear together. With before "900"
		// and start "20", only "&before=900" is sent. With before empty and start "20", the URL
		// gets "&start=20". With both empty, neither is sent.
		if (!TextUtils.isEmpty(before)) {
			sbufNewsUrl.append("&before=");
			sbufNewsUrl.append(before);
		} else if(!TextUtils.isEmpty(start)) {
			sbufNewsUrl.append("&start=");
			sbufNewsUrl.append(start);
		}
		if (!TextUtils.isEmpty(type)) {
			sbufNewsUrl.append("&type=");
			sbufNewsUrl.append(type);
		}
		if (!TextUtils.isEmpty(fuid)) {
			sbufNewsUrl.append("&fuid=");
			sbufNewsUrl.append(fuid);
		}
		sbufNewsUrl.append("&api_version=");
		sbufNewsUrl.append(API_VERSION);
		sbufNewsUrl.append("&version=");
		sbufNewsUrl.append(CLIENT_VERSION);
		return sbufNewsUrl.toString();
	}
	
	/**
	 * Writes into the caller's array instead of allocating one. It returns null, leaving the array
	 * untouched, when the array is null or has fewer than three slots. Any slots past index 2 keep
	 * their prior contents and are still packed into the batch, because getDataByUrls walks the
	 * whole array.
	 */
	public String getHomeUpdateUrls(String[] uris, String start, String num, String strVerify, String strUid, String flag, String before, String type, String fuid, int albumNum) {
		if (uris == null || uris.length < 3) {
			return null;
		}
		// All three entries are built without a host, because getDataByUrls already prefixes
		// mHostName to the single outer request. The reply list then holds news, album list and
		// user info in that order. The user-info entry passes fuid as its uids value and no ctime.
		uris[0] = makeNewsRequest(false, start, num, strVerify, strUid, flag, before, type, fuid);
		uris[1] = makeAlbumListRequest(false, strVerify, strUid, fuid, albumNum);
		uris[2] = makeUserInfoRequest(false, strVerify, strUid, fuid, null);
		return getDataByUrls(uris);
	}
	
	/**
	 * Only the record text is URL-encoded, and it must be non-null because URLEncoder.encode
	 * throws on null. privacy, verify and uid go in as given.
	 */
	public String makeRecordRequest(String strVerify, String strUid, String strPrivacy, String strReccont) {
		StringBuffer sbufRecordUrl = new StringBuffer(mHostName);
		
		sbufRecordUrl.append(POST_RECORD_API);
		sbufRecordUrl.append("?verify=");
		sbufRecordUrl.append(strVerify);
		sbufRecordUrl.append("&uid=");
		sbufRecordUrl.append(strUid);
		sbufRecordUrl.append("&privacy=");
		sbufRecordUrl.append(strPrivacy);
		sbufRecordUrl.append("&reccont=");
		sbufRecordUrl.append(URLEncoder.encode(strReccont));
		sbufRecordUrl.append("&api_version=");
		sbufRecordUrl.append(API_VERSION);
		sbufRecordUrl.append("&version=");
		sbufRecordUrl.append(CLIENT_VERSION);
		
		return sbufRecordUrl.toString();
	}
	
	/**
	 * The status text is encoded and must be non-null. verify and uid are appended as given.
	 */
	public String makeStatusRequest(String strVerify, String strUid, String strState) {
		StringBuffer sbufStatusUrl = new StringBuffer(mHostName);
		
		sbufStatusUrl.append(UPDATE_STATUS_API);
		sbufStatusUrl.append("?verify=");
		sbufStatusUrl.append(strVerify);
		sbufStatusUrl.append("&uid=");
		sbufStatusUrl.append(strUid);
		sbufStatusUrl.append("&state=");
		sbufStatusUrl.append(URLEncoder.encode(strState));
		sbufStatusUrl.append("&api_version=");
		sbufStatusUrl.append(API_VERSION);
		sbufStatusUrl.append("&version=");
		sbufStatusUrl.append(CLIENT_VERSION);
		
		return sbufStatusUrl.toString();
	}

	/**
	 * Asks for the comments on one object: type and id pick the object, and fuid is appended as
	 * given. face=1 is always added, as in the other list queries that carry face data.
	 */
	public String makeObjCommentRequest(String strVerify,
			String strUid, String objId, String type, String fuid) {
		StringBuffer sObjCommentUrl = new StringBuffer(mHostName);
		sObjCommentUrl.append(GET_OBJCOMMENT_API);
		sObjCommentUrl.append("?verify=");
		sObjCommentUrl.append(strVerify);
		sObjCommentUrl.append("&uid=");
		sObjCommentUrl.append(strUid);
		sObjCommentUrl.append("&type=");
		sObjCommentUrl.append(type);
		sObjCommentUrl.append("&id=");
		sObjCommentUrl.append(objId);
		sObjCommentUrl.append("&fuid=");
		sObjCommentUrl.append(fuid);
		sObjCommentUrl.append("&face=1");
		sObjCommentUrl.append("&api_version=");
		sObjCommentUrl.append(API_VERSION);
		sObjCommentUrl.append("&version=");
		sObjCommentUrl.append(CLIENT_VERSION);
		
		return sObjCommentUrl.toString();
	}

	/**
	 * thread_cid names the comment thread and goes in raw. The reply text is encoded under
	 * replycont and must be non-null.
	 */
	public String makePostReplyRequest(String strVerify,
			String strUid, String thread_cid, String fuid, String strReply) {
		StringBuffer sReplyUrl = new StringBuffer(mHostName);
		sReplyUrl.append(POST_REPLY_API);
		sReplyUrl.append("?verify=");
		sReplyUrl.append(strVerify);
		sReplyUrl.append("&uid=");
		sReplyUrl.append(strUid);
		sReplyUrl.append("&fuid=");
		sReplyUrl.append(fuid);
		sReplyUrl.append("&thread_cid=");
		sReplyUrl.append(thread_cid);
		sReplyUrl.append("&replycont=");
		sReplyUrl.append(URLEncoder.encode(strReply));
		sReplyUrl.append("&api_version=");
		sReplyUrl.append(API_VERSION);
		sReplyUrl.append("&version=");
		sReplyUrl.append(CLIENT_VERSION);
		
		return sReplyUrl.toString();
	}

	/**
	 * type, id and ouid pick the object being commented on, and hidden is passed through
	 * unchanged. Only content is encoded, so it alone may hold arbitrary text, and it must be
	 * non-null.
	 */
	public String makePostCommentRequest(String strVerify,
			String strUid, String type, String id, String ouid, String hidden, String strContent) {
		StringBuffer sCommentUrl = new StringBuffer(mHostName);
		sCommentUrl.append(POST_COMMENT_API);
		sCommentUrl.append("?verify=");
		sCommentUrl.append(strVerify);
		sCommentUrl.append("&uid=");
		sCommentUrl.append(strUid);
		sCommentUrl.append("&type=");
		sCommentUrl.append(type);
		sCommentUrl.append("&id=");
		sCommentUrl.append(id);
		sCommentUrl.append("&ouid=");
		sCommentUrl.append(ouid);
		sCommentUrl.append("&hidden=");
		sCommentUrl.append(hidden);
		sCommentUrl.append("&content=");
		sCommentUrl.append(URLEncoder.encode(strContent));
		sCommentUrl.append("&api_version=");
		sCommentUrl.append(API_VERSION);
		sCommentUrl.append("&version=");
		sCommentUrl.append(CLIENT_VERSION);
		
		return sCommentUrl.toString();
	}

	/**
	 * appid, id and touid are appended unencoded, in that order, after the session fields.
	 */
	public String makePostUpRequest(String strVerify, String strUid, String strAppid, String strId, String strTouid) {
		StringBuffer sbufPostUpUrl = new StringBuffer(mHostName);
		
		sbufPostUpUrl.append(POST_UP_API);
		sbufPostUpUrl.append("?verify=");
		sbufPostUpUrl.append(strVerify);
		sbufPostUpUrl.append("&uid=");
		sbufPostUpUrl.append(strUid);
		sbufPostUpUrl.append("&appid=");
		sbufPostUpUrl.append(strAppid);
		sbufPostUpUrl.append("&id=");
		sbufPostUpUrl.append(strId);
		sbufPostUpUrl.append("&touid=");
		sbufPostUpUrl.append(strTouid);
		sbufPostUpUrl.append("&api_version=");
		sbufPostUpUrl.append(API_VERSION);
		sbufPostUpUrl.append("&version=");
		sbufPostUpUrl.append(CLIENT_VERSION);
		
		return sbufPostUpUrl.toString();		
	}
	
	/**
	 * The two counts are ints and are written as decimal text, so 50 and 10 become "&n=50&vn=10".
	 * lg=1 is fixed, and type is appended even when null.
	 */
	public String makeFriendsRequest(String strVerify, String strUid, int iFriendNum, int iVNum, String type) {
		StringBuffer sbufFriendsUrl = new StringBuffer(mHostName);
		
		sbufFriendsUrl.append(FRIENDS_API);
		sbufFriendsUrl.append("?verify=");
		sbufFriendsUrl.append(strVerify);
		sbufFriendsUrl.append("&uid=");
		sbufFriendsUrl.append(strUid);
		sbufFriendsUrl.append("&lg=1");
		sbufFriendsUrl.append("&n=");
		sbufFriendsUrl.append(iFriendNum);
		sbufFriendsUrl.append("&vn=");
		sbufFriendsUrl.append(iVNum);
		sbufFriendsUrl.append("&type=");
		sbufFriendsUrl.append(type);
		sbufFriendsUrl.append("&api_version=");
		sbufFriendsUrl.append(API_VERSION);
		sbufFriendsUrl.append("&version=");
		sbufFriendsUrl.append(CLIENT_VERSION);
		
		return sbufFriendsUrl.toString();
	}
	
	/**
	 * The host is optional so that getHomeUpdateUrls can pack the result into a batch. Passing
	 * true gives a URL that can be fetched directly.
	 */
	public String makeAlbumListRequest(boolean bNeedHost, String strVerify, String strUid, String fuid, int num) {
		StringBuffer sbufUrl = new StringBuffer();
		
		// 是否需要域名
		if (bNeedHost) {
			sbufUrl.append(mHostName);
		}
		
		sbufUrl.append(ALBUM_LIST_API);
		sbufUrl.append("?verify=");
		sbufUrl.append(strVerify);
		sbufUrl.append("&uid=");
		sbufUrl.append(strUid);
		sbufUrl.append("&fuid=");
		sbufUrl.append(fuid);
		sbufUrl.append("&n=");
		sbufUrl.append(num);
		sbufUrl.append("&api_version=");
		sbufUrl.append(API_VERSION);
		sbufUrl.append("&version=");
		sbufUrl.append(CLIENT_VERSION);
		
		return sbufUrl.toString();
	}

	/**
	 * Reuses GET_VOTE_DETAIL_API only as the bare rest path and sets its own method. Changing that
	 * constant would move this request as well.
	 */
	public String makeFriendsPhotoListRequest(String strVerify,
			String strUid, int num) {
		StringBuffer sbufUrl = new StringBuffer(mHostName);
		
		sbufUrl.append(GET_VOTE_DETAIL_API);
		sbufUrl.append("?method=photo.getPhotos");
		sbufUrl.append("&verify=");
		sbufUrl.append(strVerify);
		sbufUrl.append("&uid=");
		sbufUrl.append(strUid);
		sbufUrl.append("&num=");
		sbufUrl.append(num);
		sbufUrl.append("&api_version=");
		sbufUrl.append(API_VERSION);
		sbufUrl.append("&version=");
		sbufUrl.append(CLIENT_VERSION);
		
		return sbufUrl.toString();
	}
	
	/**
	 * The album password goes through encodeParam, so a null password is sent as "passwd=null".
	 * The overload further down adds a start offset before n.
	 */
	public String makeAlbumPhotoListRequest(String strVerify, String strUid, String albumId, String fuid, String strPwd, int num) {
		StringBuffer sbufUrl = new StringBuffer(mHostName);
		sbufUrl.append(ALBUM_PHOTOS_API);
		sbufUrl.append("?verify=");
		sbufUrl.append(strVerify);
		sbufUrl.append("&uid=");
		sbufUrl.append(strUid);
		sbufUrl.append("&albumid=");
		sbufUrl.append(albumId);
		sbufUrl.append("&fuid=");
		sbufUrl.append(fuid);
		sbufUrl.append("&passwd=");
		sbufUrl.append(encodeParam(strPwd));
		sbufUrl.append("&n=");
		sbufUrl.append(num);
		sbufUrl.append("&api_version=");
		sbufUrl.append(API_VERSION);
		sbufUrl.append("&version=");
		sbufUrl.append(CLIENT_VERSION);
		
		return sbufUrl.toString();
	}
	
	/**
	 * Counterpart of makeAlbumPhotoListRequest without an album id or password; the later overload
	 * adds start for paging.
	 */
	public String makeLogoPhotoListRequest(String strVerify, String strUid, String fuid, int num) {
		StringBuffer sbufUrl = new StringBuffer(mHostName);
		sbufUrl.append(LOGO_PHOTOS_API);
		sbufUrl.append("?verify=");
		sbufUrl.append(strVerify);
		sbufUrl.append("&uid=");
		sbufUrl.append(strUid);
		sbufUrl.append("&fuid=");
		sbufUrl.append(fuid);
		sbufUrl.append("&n=");
		sbufUrl.append(num);
		sbufUrl.append("&api_version=");
		sbufUrl.append(API_VERSION);
		sbufUrl.append("&version=");
		sbufUrl.append(CLIENT_VERSION);
		
		return sbufUrl.toString();
	}

	/**
	 * ctime is added only when non-empty. uids is appended as given and is not encoded.
	 */
	public String makeUserInfoRequest(boolean bNeedHost, String strVerify, String strUid, String uids, String ctime) {		
		StringBuffer sbufUrl = new StringBuffer();
		//是否需要域名
		if (bNeedHost) {
			sbufUrl.append(mHostName);
		}
		
		sbufUrl.append(USERINFO_API);
		sbufUrl.append("?verify=");
		sbufUrl.append(strVerify);
		sbufUrl.append("&uid=");
		sbufUrl.append(strUid);
		sbufUrl.append("&uids=");
		sbufUrl.append(uids);
		if (!TextUtils.isEmpty(ctime)) {
			sbufUrl.append("&ctime=");
			sbufUrl.append(ctime);
		}
		sbufUrl.append("&api_version=");
		sbufUrl.append(API_VERSION);
		sbufUrl.append("&version=");
		sbufUrl.append(CLIENT_VERSION);
		return sbufUrl.toString();
	}
	
	/**
	 * Carries only the session fields and versions.
	 */
	public String makeLogoutRequest(String strVerify, String strUid) {
		StringBuffer sbufUrl = new StringBuffer(mHostName);
		sbufUrl.append(LOGOUT_API);
		sbufUrl.append("?verify=");
		sbufUrl.append(strVerify);
		sbufUrl.append("&uid=");
		sbufUrl.append(strUid);
		sbufUrl.append("&api_version=");
		sbufUrl.append(API_VERSION);
		sbufUrl.append("&version=");
		sbufUrl.append(CLIENT_VERSION);
		return sbufUrl.toString();
	}
	
	/**
	 * type is optional and omitted when null or empty; touid is always present.
	 */
	public String makeNewFriendRequest(String strVerify, String strUid, String strTouid, String type) {
		StringBuffer sbufUrl = new StringBuffer(mHostName);
		sbufUrl.append(NEWFRIEND_API);
		sbufUrl.append("?verify=");
		sbufUrl.append(strVerify);
		sbufUrl.append("&uid=");
		sbufUrl.append(strUid);
		sbufUrl.append("&touid=");
		sbufUrl.append(strTouid);
		
		if (!TextUtils.isEmpty(type)) {
			sbufUrl.append("&type=");
			sbufUrl.append(type);
		}
		
		sbufUrl.append("&api_version=");
		sbufUrl.append(API_VERSION);
		sbufUrl.append("&version=");
		sbufUrl.append(CLIENT_VERSION);
	
		return sbufUrl.toString();
	}
	
	public String makeFriendsUserInfoRequest(String strVerify, String strUid, String uids, String type) {		
		StringBuffer sbufUrl = new StringBuffer(mHostName);
		sbufUrl.append(FRIEND_USERINFO_API);
		sbufUrl.append("?verify=");
		sbufUrl.append(strVerify);
		sbufUrl.append("&uid=");
		sbufUrl.append(strUid);
		sbufUrl.append("&uids=");
		sbufUrl.append(uids);
		sbufUrl.append("&api_version=");
		sbufUrl.append(API_VERSION);
		sbufUrl.append("&version=");
		sbufUrl.append(CLIENT_VERSION);
		return sbufUrl.toString();
	}
	
	public String makeFriendsUserInfoRequest(String strVerify, String strUid, String uids) {		
		StringBuffer sbufUrl = new StringBuffer(mHostName);
		sbufUrl.append(FRIEND_USERINFO_API);
		sbufUrl.append("?verify=");
		sbufUrl.append(strVerify);
		sbufUrl.append("&uid=");
		sbufUrl.append(strUid);
		sbufUrl.append("&uids=");
		sbufUrl.append(uids);
		sbufUrl.append("&api_version=");
		sbufUrl.append(API_VERSION);
		sbufUrl.append("&version=");
		sbufUrl.append(CLIENT_VERSION);
		return sbufUrl.toString();
	}
	
	/**
	 * Unlike most builders, this one writes uid before verify. The optional content is encoded and
	 * left out entirely when null or empty, so no empty "content=" appears.
	 */
	public String makeAddVerifyRequest(String strVerify, String strUid, String strTouid, String content) {
		StringBuffer sbufUrl = new StringBuffer(mHostName);
		sbufUrl.append(ADDVERIFY_API);
		sbufUrl.append("?uid=");
		sbufUrl.append(strUid);
		sbufUrl.append("&verify=");
		sbufUrl.append(strVerify);
		sbufUrl.append("&touid=");
		sbufUrl.append(strTouid);		
		
		if (!TextUtils.isEmpty(content)) {
			sbufUrl.append("&content=");
			sbufUrl.append(URLEncoder.encode(content));
		}
		
		sbufUrl.append("&api_version=");
		sbufUrl.append(API_VERSION);
		sbufUrl.append("&version=");
		sbufUrl.append(CLIENT_VERSION);
		return sbufUrl.toString();
	}
	
	public String makeDelStarRequest(String strVerify, String strUid, String strTouid) {
		StringBuffer sbufUrl = new StringBuffer(mHostName);
		sbufUrl.append(DELSTAR_API);
		sbufUrl.append("?verify=");
		sbufUrl.append(strVerify);
		sbufUrl.append("&uid=");
		sbufUrl.append(strUid);
		sbufUrl.append("&touid=");
		sbufUrl.append(strTouid);		
		sbufUrl.append("&api_version=");
		sbufUrl.append(API_VERSION);
		sbufUrl.append("&version=");
		sbufUrl.append(CLIENT_VERSION);
		return sbufUrl.toString();		
	}
	
	public String makeFaceRequest(String strVerify, String strUid) {
		StringBuffer sbufUrl = new StringBuffer(mHostName);
		sbufUrl.append(UPDATEFACE_API);
		sbufUrl.append("?verify=");
		sbufUrl.append(strVerify);
		sbufUrl.append("&uid=");
		sbufUrl.append(strUid);
		sbufUrl.append("&api_version=");
		sbufUrl.append(API_VERSION);
		sbufUrl.append("&version=");
		sbufUrl.append(CLIENT_VERSION);
		return sbufUrl.toString();		
	}

	/**
	 * before is appended unconditionally, so a null before is sent as "before=null" and an empty
	 * one as "before=". The sent-box, comment list and mention builders that follow share this
	 * shape.
	 */
	public String makeGetMessageInboxRequest(String before, int num, String strVerify, String strUid){
		StringBuffer url = new StringBuffer();
		url.append(mHostName);
		url.append(MESSAGE_INBOX_API);
		url.append("?uid=").append(strUid);
		url.append("&verify=").append(strVerify);
		url.append("&n=").append(num);
		url.append("&before=").append(before);
		url.append("&face=1");
		url.append("&api_version=").append(API_VERSION)
		.append("&version=").append(CLIENT_VERSION);
		
		return url.toString();
	}
	public String makeGetMessageSendboxRequest(String before, int num, String strVerify, String strUid){
		StringBuffer url = new StringBuffer();
		url.append(mHostName).append(MESSAGE_SENT_API)
			.append("?uid=").append(strUid)
			.append("&verify=").append(strVerify)
			.append("&n=").append(num);
		
		url.append("&before=").append(before);
		
		url.append("&face=1");
		url.append("&api_version=").append(API_VERSION)
			.append("&version=").append(CLIENT_VERSION);
		
		return url.toString();
	}
	/**
	 * Builds three relative system-message queries that differ only in type (1, 2, then 3) and
	 * packs them into one batch, so the parsed reply lists them in that order. The query starts
	 * with "&" because SYSTEM_MESSAGE_API already carries "?method=". The result is meant to be
	 * parsed with putSystemMessageData or putServerData.
	 */
	public String makeGetSystemtMessageRequest(String before, int num, String strVerify, String strUid){
		String[] urls = new String[3];
		
		StringBuffer urlBuffer = new StringBuffer();
		urlBuffer.append(SYSTEM_MESSAGE_API)
			.append("&uid=").append(strUid)
			.append("&verify=").append(strVerify)
			.append("&n=").append(num)
			.append("&before=").append(before)
			.append("&face=1")
			.append("&format=1")
			.append("&api_version=").append(API_VERSION)
			.append("&version=").append(CLIENT_VERSION)
			.append("&type=").append("1");
		urls[0] = urlBuffer.toString();
		
		// The buffer is emptied before each entry is built. Without the delete, each URI would
		// include the previous one.
		urlBuffer.delete(0, urlBuffer.length());
		urlBuffer.append(SYSTEM_MESSAGE_API)
			.append("&uid=").append(strUid)
			.append("&verify=").append(strVerify)
			.append("&n=").append(num)
			.append("&before=").append(before)
			.append("&face=1")
			.append("&format=1")
			.append("&api_version=").append(API_VERSION)
			.append("&version=").append(CLIENT_VERSION)
			.append("&type=").append("2");
		urls[1] = urlBuffer.toString();
		
		urlBuffer.delete(0, urlBuffer.length());
		urlBuffer.append(SYSTEM_MESSAGE_API)
			.append("&uid=").append(strUid)
			.append("&verify=").append(strVerify)
			.append("&n=").append(num)
			.append("&before=").append(before)
			.append("&face=1")
			.append("&format=1")
			.append("&api_version=").append(API_VERSION)
			.append("&version=").append(CLIENT_VERSION)
			.append("&type=").append("3");
		urls[2] = urlBuffer.toString();
		return getDataByUrls(urls);
	}
	/**
	 * Same query as the second batch entry (type 2), but with mHostName in front so it can be
	 * fetched on its own.
	 */
	public String makeGetSystemMentionMeMessageRequest(String before, int num, String strVerify, String strUid){
		StringBuffer url = new StringBuffer();
		url.append(mHostName).append(SYSTEM_MESSAGE_API)
		.append("&uid=").append(strUid)
		.append("&verify=").append(strVerify)
		.append("&n=").append(num);
		
		url.append("&before=").append(before);
		
		url.append("&face=1")
		.append("&format=1");
		
		url.append("&api_version=").append(API_VERSION)
		.append("&version=").append(CLIENT_VERSION)
		.append("&type=").append("2");
		
		return url.toString();
	}
	/**
	 * Same query as the third batch entry (type 3), host-prefixed for a direct fetch.
	 */
	public String makeGetSystemtRepostMessageRequest(String before, int num, String strVerify, String strUid){
		StringBuffer url = new StringBuffer();
		url.append(mHostName).append(SYSTEM_MESSAGE_API)
		.append("&uid=").append(strUid)
		.append("&verify=").append(strVerify)
		.append("&n=").append(num);
		
		url.append("&before=").append(before);
		
		url.append("&face=1")
		.append("&format=1");
		
		url.append("&api_version=").append(API_VERSION)
		.append("&version=").append(CLIENT_VERSION)
		.append("&type=").append("3");
		return url.toString();
	}
	
	/**
	 * This builder and the three after it differ only in the endpoint constant. Each pages with n
	 * and before, and before is always appended.
	 */
	public String makeGetCommentRequest(String before, int num, String strVerify, String strUid){
		StringBuffer url = new StringBuffer();
		url.append(mHostName).append(GET_COMMENT_API)
		.append("?uid=").append(strUid)
		.append("&verify=").append(strVerify)
		.append("&n=").append(num);
		
		url.append("&before=").append(before);
		
		url.append("&face=1");
			
		url.append("&api_version=").append(API_VERSION)
		.append("&version=").append(CLIENT_VERSION);
		
		return url.toString();
	}
	
	public String makeGetReplyCommentRequest(String before, int num, String strVerify, String strUid){
		StringBuffer url = new StringBuffer();
		url.append(mHostName).append(GET_REPLY_COMMENT_API)
		.append("?uid=").append(strUid)
		.append("&verify=").append(strVerify)
		.append("&n=").append(num);
		
		url.append("&before=").append(before);
		
		url.append("&face=1");
		
		url.append("&api_version=").append(API_VERSION)
		.append("&version=").append(CLIENT_VERSION);
		
		return url.toString();
	}
	
	public String makeGetUserCommentRequest(String before, int num, String strVerify, String strUid){
		StringBuffer url = new StringBuffer();
		url.append(mHostName).append(GET_USER_COMMENT_API)
		.append("?uid=").append(strUid)
		.append("&verify=").append(strVerify)
		.append("&n=").append(num);
		
		url.append("&before=").append(before);
		
		url.append("&face=1");
		
		url.append("&api_version=").append(API_VERSION)
		.append("&version=").append(CLIENT_VERSION);
		
		return url.toString();
	}
	
	public String makeGetSentUserCommentRequest(String before, int num, String strVerify, String strUid){
		StringBuffer url = new StringBuffer();
		url.append(mHostName).append(GET_SENT_USER_COMMENT_API)
		.append("?uid=").append(strUid)
		.append("&verify=").append(strVerify)
		.append("&n=").append(num);
		
		url.append("&before=").append(before);
		
		url.append("&face=1");
		
		url.append("&api_version=").append(API_VERSION)
		.append("&version=").append(CLIENT_VERSION);
		
		return url.toString();
	}

	/**
	 * mid picks the message and n limits how many items come back. The overload further down adds
	 * pos and order=1.
	 */
	public String makeGetMessageDetailRequest(int num, String mid, String strVerify, String strUid){
		StringBuffer url = new StringBuffer();
		url.append(mHostName).append(GET_MESSAGE_DETAIL_API)
		.append("?uid=").append(strUid)
		.append("&verify=").append(strVerify)
		.append("&n=").append(num)
		.append("&mid=").append(mid);
		
		url.append("&face=1");
		
		url.append("&api_version=").append(API_VERSION)
		.append("&version=").append(CLIENT_VERSION);
		
		return url.toString();
	}
	
	/**
	 * thread_cid picks the thread. The five-argument overload later adds a pos value and order=1
	 * for paging within the thread.
	 */
	public String makeGetCommentDetailRequest(int num, String thread_cid, String strVerify, String strUid){
		StringBuffer url = new StringBuffer();
		url.append(mHostName).append(GET_COMMENT_DETAIL_API)
		.append("?uid=").append(strUid)
		.append("&verify=").append(strVerify)
		.append("&n=").append(num)
		.append("&thread_cid=").append(thread_cid);
		
		url.append("&face=1");

		url.append("&api_version=").append(API_VERSION)
		.append("&version=").append(CLIENT_VERSION);
		
		return url.toString();
	}
	
	/**
	 * Like makeGetCommentDetailRequest, with fuid added after thread_cid and a different endpoint.
	 */
	public String makeGetReplyCommentDetailRequest(int num, String thread_cid, String fuid, String strVerify, String strUid){
		StringBuffer url = new StringBuffer();
		url.append(mHostName).append(GET_REPLY_COMMENT_DETAIL_API)
		.append("?uid=").append(strUid)
		.append("&verify=").append(strVerify)
		.append("&n=").append(num)
		.append("&thread_cid=").append(thread_cid)
		.append("&fuid=").append(fuid);
		
		url.append("&face=1");

		url.append("&api_version=").append(API_VERSION)
		.append("&version=").append(CLIENT_VERSION);
		
		return url.toString();
	}
	
	public String makeGetUserCommentDetailRequest(int num, String thread_cid, String strVerify, String strUid){
		StringBuffer url = new StringBuffer();
		url.append(mHostName).append(GET_USER_COMMENT_DETAIL_API)
		.append("?uid=").append(strUid)
		.append("&verify=").append(strVerify)
		.append("&n=").append(num)
		.append("&thread_cid=").append(thread_cid);
		
		url.append("&face=1");
		
		url.append("&api_version=").append(API_VERSION)
		.append("&version=").append(CLIENT_VERSION);
		
		return url.toString();
	}
	
	public String makeGetSentUserCommentDetailRequest(int num, String thread_cid, String strVerify, String strUid){
		StringBuffer url = new StringBuffer();
		url.append(mHostName).append(GET_SENT_USER_COMMENT_DETAIL_API)
		.append("?uid=").append(strUid)
		.append("&verify=").append(strVerify)
		.append("&n=").append(num)
		.append("&thread_cid=").append(thread_cid);
		
		url.append("&face=1");
		
		url.append("&api_version=").append(API_VERSION)
		.append("&version=").append(CLIENT_VERSION);
		
		return url.toString();
	}
	
	/**
	 * fuid and smid are appended raw. The refuse builder below sends the identical query to a
	 * different endpoint, so the endpoint alone decides the outcome.
	 */
	public String makeAcceptFriendRequest(String fuid, String smid, String strVerify, String strUid){
		StringBuffer url = new StringBuffer();
		url.append(mHostName).append(ACCEPT_FRIEND_REQUET_API)
		.append("?uid=").append(strUid)
		.append("&verify=").append(strVerify)
		.append("&fuid=").append(fuid)
		.append("&smid=").append(smid);
		
		url.append("&api_version=").append(API_VERSION)
		.append("&version=").append(CLIENT_VERSION);
		
		return url.toString();
	}
	
	public String makeRefuseFriendRequest(String fuid, String smid, String strVerify, String strUid){
		StringBuffer url = new StringBuffer();
		url.append(mHostName).append(REFUSE_FRIEND_REQUET_API)
		.append("?uid=").append(strUid)
		.append("&verify=").append(strVerify)
		.append("&fuid=").append(fuid)
		.append("&smid=").append(smid);
		
		url.append("&api_version=").append(API_VERSION)
		.append("&version=").append(CLIENT_VERSION);
		
		return url.toString();
	}
	
	/**
	 * msgcont is encoded and must be non-null; mid is sent as given.
	 */
	public String makeReplyMessageRequest(String mid, String msgcont, String strVerify, String strUid){
		StringBuffer url = new StringBuffer();
		url.append(mHostName).append(REPLY_MESSAGE_API)
		.append("?uid=").append(strUid)
		.append("&verify=").append(strVerify)
		.append("&mid=").append(mid)
		.append("&msgcont=").append(URLEncoder.encode(msgcont));
		
		url.append("&api_version=").append(API_VERSION)
		.append("&version=").append(CLIENT_VERSION);
		
		return url.toString();
	}
	/**
	 * Joins the recipient ids with commas: ["1","2","3"] gives "touid=1,2,3". A null or empty list
	 * gives "touid=" with no value. The commas are not encoded.
	 */
	public String makePostMessageRequest(ArrayList<String> touids, 
			String msgcont, String strVerify, String strUid)
	{
		StringBuffer touid = new StringBuffer();
		if ((touids != null) && touids.size() > 0) {
			touid.append(touids.get(0));
			for (int i = 1; i < touids.size(); i++) {
				touid.append(',').append(touids.get(i));
			}
		}								
		StringBuffer url = new StringBuffer();
		url.append(mHostName).append(POST_MESSAGE_API)
		.append("?uid=").append(strUid)
		.append("&verify=").append(strVerify)
		.append("&touid=").append(touid.toString())
		.append("&msgcont=").append(URLEncoder.encode(msgcont));
		
		url.append("&api_version=").append(API_VERSION)
		.append("&version=").append(CLIENT_VERSION);
		
		return url.toString();	
	}
	/**
	 * "95%25" is the percent-encoded form of "95%", so the server receives w=95%. VERSION goes in
	 * v, separately from api_version and version.
	 */
	public String makeGetDiaryDetailRequest(String did, String fuid, String strVerify, String strUid){
		StringBuffer url = new StringBuffer();
		url.append(mHostName).append(GET_DIARY_DETAIL_API)
		.append("?uid=").append(strUid)
		.append("&verify=").append(strVerify)
		.append("&did=").append(did)
		.append("&fuid=").append(fuid);
		url.append("&v=").append(VERSION)
		.append("&w=").append("95%25");
		url.append("&api_version=").append(API_VERSION)
		.append("&version=").append(CLIENT_VERSION);
		
		return url.toString();
	}
	
	/**
	 * The repost id is sent under the name urpid.
	 */
	public String makeGetRepostDetailRequest(String rpid , String fuid, String strVerify, String strUid){
		StringBuffer url = new StringBuffer();
		url.append(mHostName).append(GET_REPOST_DETAIL_API) 
		.append("?uid=").append(strUid)
		.append("&verify=").append(strVerify)
		.append("&urpid=").append(rpid)
		.append("&fuid=").append(fuid);
		url.append("&v=").append(VERSION)
		.append("&w=").append("95%25");
		
		url.append("&api_version=").append(API_VERSION)
			.append("&version=").append(CLIENT_VERSION);
		
		// Reads a static field of the detail activity each time a URL is built. Whatever value it
		// holds at that moment decides whether "&video=1" is added.
		if (NewsRepostDetailActivity.FLASH_STATUS == 1) {
			url.append("&video=").append("1");
		}
		
		return url.toString();
	}
	
	/**
	 * The repost id is sent as urpid; no reptype is added.
	 */
	public String makeRepostRequest(String rpid , String fuid, String strVerify, String strUid){
		StringBuffer url = new StringBuffer();
		url.append(mHostName).append(REPOST_REPOST_API) 
		.append("?uid=").append(strUid)
		.append("&verify=").append(strVerify)
		.append("&urpid=").append(rpid)
		.append("&fuid=").append(fuid);
		url.append("&api_version=").append(API_VERSION)
			.append("&version=").append(CLIENT_VERSION);
		return url.toString();
	}
	/**
	 * Shares the submit endpoint with makeRepostRequest. The diary id travels as urpid, and
	 * reptype=diary tells the two requests apart.
	 */
	public String makeRepostDiaryRequest(String did , String fuid, String strVerify, String strUid){
		StringBuffer url = new StringBuffer();
		url.append(mHostName).append(REPOST_DIARY_API) 
		.append("?uid=").append(strUid)
		.append("&verify=").append(strVerify)
		.append("&urpid=").append(did)
		.append("&fuid=").append(fuid)
		.append("&reptype=").append("diary");
		url.append("&api_version=").append(API_VERSION)
			.append("&version=").append(CLIENT_VERSION);

		return url.toString();
	}
	/**
	 * Every vote field is appended unencoded in the order urpid, voteuid, suid, surpid, answernum.
	 */
	public String makeRepostVoteRequest(String urpid , String voteuid, String suid,
			 String surpid, String answernum, String strVerify, String strUid){
		StringBuffer url = new StringBuffer();
		url.append(mHostName).append(REPOST_VOTE_API)
		.append("?uid=").append(strUid)
		.append("&verify=").append(strVerify);
		url.append("&urpid=").append(urpid)
			.append("&voteuid=").append(voteuid)
			.append("&suid=").append(suid)
			.append("&surpid=").append(surpid)
			.append("&answernum=").append(answernum);
		url.append("&api_version=").append(API_VERSION)
		.append("&version=").append(CLIENT_VERSION);
		
		return url.toString();
	}
	
	/**
	 * Uses a fixed host literal instead of mHostName, so the host held in Setting has no effect on
	 * this URL. The method parameter comes after uid here rather than first.
	 */
	public String makeGetVoteRequest(String vid, String fuid, String strVerify, String strUid){
		StringBuffer url = new StringBuffer();
		url.append("http://ksa2.kaixin002.com").append(GET_VOTE_DETAIL_API) 
			.append("?uid=").append(strUid)
			.append("&method=").append("vote.viewDetail")
			.append("&fuid=").append(fuid)
			.append("&verify=").append(strVerify)
			.append("&vid=").append(vid);
		url.append("&api_version=").append(API_VERSION)
			.append("&version=").append(CLIENT_VERSION);
		
		return url.toString();
	}
	
	public String makeVoteRequest(String vid, String vote, String strVerify, String strUid){
		StringBuffer url = new StringBuffer();
		url.append(mHostName).append(VOTE_API) 
			.append("?uid=").append(strUid)
			.append("&verify=").append(strVerify)
			.append("&vid=").append(vid)
			.append("&vote=").append(vote);
		url.append("&api_version=").append(API_VERSION)
			.append("&version=").append(CLIENT_VERSION);
		return url.toString();
	}
	/**
	 * title, srcfilename and location are encoded and must all be non-null. albumid is added only
	 * when non-empty. lat and lon are sent as given.
	 */
	public String makeUploadPhotoRequest(String title, String srcfilename, String strVerify, String strUid, String albumId, String location, String lat, String lon){
		StringBuffer url = new StringBuffer();
		url.append(mHostName).append(POST_PHOTO_API) 
			.append("?uid=").append(strUid)
			.append("&verify=").append(strVerify)
			.append("&title=").append(URLEncoder.encode(title))
			.append("&srcfilename=").append(URLEncoder.encode(srcfilename));
		if ( !TextUtils.isEmpty(albumId) )
			url.append("&albumid=").append(albumId);
		url.append("&location=").append(URLEncoder.encode(location));
		url.append("&lat=").append(lat)
			.append("&lon=").append(lon);
		url.append("&api_version=").append(API_VERSION)
			.append("&version=").append(CLIENT_VERSION);
		
		return url.toString();
	}
	
	
	/**
	 * type picks the endpoint: "normal" uses the friend list, "hot" uses the hot list, and
	 * anything else, including "me", uses the user's own list. type must be non-null because
	 * equals is called on it. count is an Integer, so a null count is sent as "num=null".
	 */
	public String makeGetRepostListRequest(String uid, String verifyId, String postId, String type, Integer count) {
		StringBuilder url = new StringBuilder();
		url.append(mHostName);
		if(type.equals("normal"))
		     url.append(GET_REPOST_ALL_LIST_API);
		else if(type.equals("hot"))
		     url.append(GET_REPOST_ALL_LIST_HOT_API);
		else
			 url.append(GET_REPOST_LIST_API);
		url.append("?uid=").append(uid)
			.append("&verify=").append(verifyId)
			.append("&num=").append(count);
			if(type.equals("me"))
				url.append("&fuid=").append(uid);
		// Without braces, the else belongs to the inner if. A non-null postId is sent as lasturpid
		// for "me" and as repaste_id otherwise; a null postId adds nothing. An empty postId is
		// still appended, because only null is checked.
		if(postId != null)
			if(type.equals("me"))
			     url.append("&lasturpid=").append(postId);
			else
				 url.append("&repaste_id=").append(postId);
		
		url.append("&api_version=").append(API_VERSION)
			.append("&version=").append(CLIENT_VERSION);		
		return url.toString();
	}
	/**
	 * lasturpid and fp are optional paging values, each skipped when null or empty. fuid is the
	 * first query parameter here.
	 */
	public String makeGetRepostListRequest(String fuid, String lasturpid, String fp, String strVerify, String strUid){
		StringBuilder url = new StringBuilder();
		url.append(mHostName).append(GET_REPOST_LIST_API)
			.append("?fuid=").append(fuid)
			.append("&verify=").append(strVerify)
			.append("&uid=").append(strUid);
		
		if (!TextUtils.isEmpty(lasturpid)) {
			url.append("&lasturpid=").append(lasturpid);
		}
		if (!TextUtils.isEmpty(fp)) {
			url.append("&fp=").append(fp);
		}
		
		url.append("&api_version=").append(API_VERSION)
			.append("&version=").append(CLIENT_VERSION);
	
		return url.toString();
	}
	
	/**
	 * type=0 is fixed, so every call sends the same flag value.
	 */
	public String makeClearNoticeFlagRequest(String strVerify, String strUid) {
		StringBuffer url = new StringBuffer();
		url.append(mHostName).append(CLEAR_NOTICE_FLAG_API)
			.append("?uid=").append(strUid)
			.append("&verify=").append(strVerify)
			.append("&type=0");
			
		url.append("&api_version=").append(API_VERSION)
			.append("&version=").append(CLIENT_VERSION);
	
		return url.toString();
	}

	/**
	 * MESSAGE_CENTER_API already holds the method, so the session fields start with "&".
	 */
	public String makeMessageCenterRequest(String strVerify, String strUid) {
		StringBuffer url = new StringBuffer();
		url.append(mHostName).append(MESSAGE_CENTER_API)
			.append("&uid=").append(strUid)
			.append("&verify=").append(strVerify);
		
		url.append("&api_version=").append(API_VERSION)
			.append("&version=").append(CLIENT_VERSION);
		
		return url.toString();
	}
	
	/**
	 * title, content and location are encoded and must be non-null. did, lat and lon go in as
	 * given.
	 */
	public String makePostDiaryRequest(String title, String content, String location, String lat, String lon, String did, String strVerify, String strUid){
		StringBuffer url = new StringBuffer();
		url.append(mHostName).append(POST_DIARY_API)
			.append("?uid=").append(strUid)
			.append("&verify=").append(strVerify);
		url.append("&title=").append(URLEncoder.encode(title));
		url.append("&content=").append(URLEncoder.encode(content));
		url.append("&did=").append(did);
		url.append("&location=").append(URLEncoder.encode(location));
		url.append("&lat=").append(lat)
			.append("&lon=").append(lon);
		
		url.append("&api_version=").append(API_VERSION)
			.append("&version=").append(CLIENT_VERSION);
		
		return url.toString();
	}
	
	/**
	 * Targets the multipart endpoint and carries no content parameter. Note the argument order
	 * (uid first, then verify) differs from the eight-argument overload.
	 */
	public String makePostDiaryRequest(String strUid, String strVerify, String title, String location,String lat, String lon) {
		StringBuffer sb = new StringBuffer();
		sb.append(mHostName).append(POST_DIARY_MULTIPART_API)
		.append("?uid=").append(strUid)
		.append("&verify=").append(strVerify);
		sb.append("&title=").append(URLEncoder.encode(title));
		sb.append("&location=").append(URLEncoder.encode(location));
		sb.append("&lat=").append(lat).append("&lon=").append(lon);
		sb.append("&api_version=").append(API_VERSION)
			.append("&version=").append(CLIENT_VERSION);
		
		return sb.toString();
	}
	
	/**
	 * Only the source file name is sent in the query, encoded, and it must be non-null.
	 */
	public String makeUploadDiaryPictureRequest(String srcfilename, String strVerify, String strUid){
		StringBuffer url = new StringBuffer();
		url.append(mHostName).append(UPLOAD_DIARY_PIC_API)
			.append("?uid=").append(strUid)
			.append("&verify=").append(strVerify);
		url.append("&srcfilename=").append(URLEncoder.encode(srcfilename));
		url.append("&api_version=").append(API_VERSION)
			.append("&version=").append(CLIENT_VERSION);
		
		return url.toString();
	}
	
	/**
	 * The surpid argument travels under the name urpid, and tagid and suid go in raw. The tag text
	 * is encoded and must be non-null.
	 */
	public String makeSubmitRepostTagRequest(String tagid, String tag, String surpid, String suid, String strVerify, String strUid){
		StringBuffer url = new StringBuffer();
		url.append(mHostName).append(SUBMIT_REPOST_TAG_API)
		.append("?uid=").append(strUid)
		.append("&verify=").append(strVerify);
		url.append("&tagid=").append(tagid)
		.append("&urpid=").append(surpid)
		.append("&suid=").append(suid);
		url.append("&tag=").append(URLEncoder.encode(tag));
		url.append("&api_version=").append(API_VERSION)
		.append("&version=").append(CLIENT_VERSION);
		
		return url.toString();
	}
	
	public String makeGetLocationBuildingRequest(String lon, String lat, String strVerify, String strUid){
		StringBuffer url = new StringBuffer();
		url.append(mHostName).append(GET_LOCATION_BUILDING_API)
			.append("?uid=").append(strUid)
			.append("&verify=").append(strVerify);
		// The value is written as lat, then a comma, then lon, while the arguments arrive as (lon,
		// lat). With lon "116.4" and lat "39.9" the query reads "lonlat=39.9,116.4".
		url.append("&lonlat=").append(lat).append(",").append(lon);
	
		url.append("&api_version=").append(API_VERSION)
			.append("&version=").append(CLIENT_VERSION);
		
		return url.toString();
	}
	
	/**
	 * Extends makeRecordRequest with an encoded, non-null location plus raw lat and lon.
	 */
	public String makePostRecordRequest(String strVerify, String strUid, String strPrivacy, String strReccont,
			String location, String lat, String lon) {
		StringBuffer sbufRecordUrl = new StringBuffer(mHostName);
		
		sbufRecordUrl.append(POST_RECORD_API);
		sbufRecordUrl.append("?verify=");
		sbufRecordUrl.append(strVerify);
		sbufRecordUrl.append("&uid=");
		sbufRecordUrl.append(strUid);
		sbufRecordUrl.append("&privacy=");
		sbufRecordUrl.append(strPrivacy);
		sbufRecordUrl.append("&reccont=");
		sbufRecordUrl.append(URLEncoder.encode(strReccont));
		sbufRecordUrl.append("&location=");
		sbufRecordUrl.append(URLEncoder.encode(location));
		sbufRecordUrl.append("&lat=");
		sbufRecordUrl.append(lat);
		sbufRecordUrl.append("&lon=");
		sbufRecordUrl.append(lon);
		sbufRecordUrl.append("&api_version=");
		sbufRecordUrl.append(API_VERSION);
		sbufRecordUrl.append("&version=");
		sbufRecordUrl.append(CLIENT_VERSION);
		
		return sbufRecordUrl.toString();
	}
	
	/**
	 * NEW_POST_RECORD_API already names the method, so only verify and the version pair are
	 * appended; the query carries no record text.
	 */
	public String makePostRecordRequest(String strVerify) {
		StringBuffer sbufRecordUrl = new StringBuffer(mHostName);
		
		sbufRecordUrl.append(NEW_POST_RECORD_API);
		sbufRecordUrl.append("&verify=");
		sbufRecordUrl.append(strVerify);
		sbufRecordUrl.append("&api_version=");
		sbufRecordUrl.append(API_VERSION);
		sbufRecordUrl.append("&version=");
		sbufRecordUrl.append(CLIENT_VERSION);
		
		return sbufRecordUrl.toString();
	}
	
	/**
	 * Uses the same session-plus-versions shape as makeCheckUpgradeRequest below.
	 */
	public String makeGetApplistRequest(String strUid, String strVerify) {
		StringBuffer url = new StringBuffer();
		url.append(mHostName).append(GET_APPLIST_API)
			.append("?uid=").append(strUid)
			.append("&verify=").append(strVerify);
			
		url.append("&api_version=").append(API_VERSION)
			.append("&version=").append(CLIENT_VERSION);
	
		return url.toString();
	}
	
	public String makeCheckUpgradeRequest(String strVerify, String strUid) {
		StringBuffer url = new StringBuffer();
		url.append(mHostName).append(CHECK_UPGRADE_API)
			.append("?uid=").append(strUid)
			.append("&verify=").append(strVerify);
			
		url.append("&api_version=").append(API_VERSION)
			.append("&version=").append(CLIENT_VERSION);
	
		return url.toString();
	}
	
	/**
	 * tid and fuid are appended raw after the session fields.
	 */
	public String makeGetTruthDetailRequest(String tid, String fuid, String strVerify, String strUid) {
		StringBuffer url = new StringBuffer();
		url.append(mHostName).append(GET_TRUTH_DETAIL_API)
			.append("?uid=").append(strUid)
			.append("&verify=").append(strVerify);
			
		url.append("&tid=").append(tid)
			.append("&fuid=").append(fuid);
		url.append("&api_version=").append(API_VERSION)
			.append("&version=").append(CLIENT_VERSION);
	
		return url.toString();
	}
	
	/**
	 * Only the answer text is encoded, and it must be non-null. privacy, fuid and tid go in
	 * unchanged.
	 */
	public String makeExchangeTruthRequest(String tid, String fuid, String privacy, String truthContent, 
			String strVerify, String strUid) {
		StringBuffer url = new StringBuffer();
		url.append(mHostName).append(EXCHANGE_TRUTH_API)
			.append("?uid=").append(strUid)
			.append("&verify=").append(strVerify);
			
		url.append("&privacy=").append(privacy);
		url.append("&truth=").append(URLEncoder.encode(truthContent));
		url.append("&fuid=").append(fuid)
			.append("&tid=").append(tid);
		url.append("&api_version=").append(API_VERSION)
			.append("&version=").append(CLIENT_VERSION);
	
		return url.toString();
	}
	
	/**
	 * start and n are ints, written as decimal offsets, with face=1 always added.
	 */
	public String makeDiaryListRequest(String strVerify, String strUid, String fuid,
			int start, int n) {
		StringBuffer url = new StringBuffer();
		url.append(mHostName).append(GET_DIARY_LIST_API)
			.append("?uid=").append(strUid)
			.append("&verify=").append(strVerify);
			
		url.append("&fuid=").append(fuid);
		url.append("&start=").append(start);
		url.append("&n=").append(n);		
		url.append("&face=1");
		url.append("&api_version=").append(API_VERSION)
			.append("&version=").append(CLIENT_VERSION);
	
		return url.toString();
	}
	
	/**
	 * The caller supplies the rest method name, which is inserted unencoded. The five-argument
	 * overload further down fixes it to Record.getList and adds gzip=1.
	 */
	public String makeRecordListRequest(String strVerify, String strUid, String fuid,
			int start, int n, String sMethod) {
		StringBuffer sb = new StringBuffer();
		sb.append(mHostName);
		sb.append(GET_RECORD_LIST_API);	
		sb.append("?method=");
		sb.append(sMethod);
		sb.append("&uid=");
		sb.append(strUid);
		sb.append("&verify=");
		sb.append(strVerify);
		sb.append("&fuid=");
		sb.append(fuid);
		sb.append("&start=");
		sb.append(start);
		sb.append("&n=");
		sb.append(n);
		sb.append("&api_version=");
		sb.append(API_VERSION);
		sb.append("&version=");
		sb.append(CLIENT_VERSION);
		
		return sb.toString();
	}
	
	/**
	 * Carries no uid or verify. imei, from and ctype are appended as given.
	 */
	public String makeActiveClientRequest(String strImei, String strFrom, String strCtype){
		StringBuffer url = new StringBuffer();
		url.append(mHostName)
			.append(ACTIVE_CLIENT_API)
			.append("?imei=").append(strImei)
			.append("&from=").append(strFrom)
			.append("&ctype=").append(strCtype);
		
		url.append("&api_version=").append(API_VERSION)
			.append("&version=").append(CLIENT_VERSION);
		return url.toString();
	}
	
	/**
	 * The feedback text is encoded and must be non-null. The two-argument overload sends the same
	 * URL without content.
	 */
	public String makeFeedbackRequest(String uid, String verify, String content){
		StringBuffer url = new StringBuffer();
		url.append(mHostName)
			.append(FEEDBACK_API)
			.append("?uid=").append(uid)
			.append("&verify=").append(verify)
			.append("&content=").append(URLEncoder.encode(content));
		
		url.append("&api_version=").append(API_VERSION)
		.append("&version=").append(CLIENT_VERSION);	
		return url.toString();
	}
	
	/**
	 * No api_version or version is added here. The boolean is written as "true" or "false" for
	 * quiet, giftId as decimal text, and gzip=1 is fixed. Only msg is encoded, and it must be
	 * non-null.
	 */
	public String makePostGiftRequest(String uid, String strVerify, String fuid, String smid, String msg, boolean isQuiet, int giftId )
	{
		StringBuffer sbufRecordUrl = new StringBuffer(mHostName);
		
		sbufRecordUrl.append(SEND_GIFT_API);
		sbufRecordUrl.append("?uid=");
		sbufRecordUrl.append(uid);
		sbufRecordUrl.append("&verify=");
		sbufRecordUrl.append(strVerify);
		sbufRecordUrl.append("&fuid=");
		sbufRecordUrl.append(fuid);
		sbufRecordUrl.append("&smid=");
		sbufRecordUrl.append(smid);
		sbufRecordUrl.append("&msg=");
		sbufRecordUrl.append(URLEncoder.encode(msg));
		sbufRecordUrl.append("&quiet=");
		sbufRecordUrl.append(isQuiet);
		sbufRecordUrl.append("&gid=");
		sbufRecordUrl.append(giftId);
		sbufRecordUrl.append("&gzip=");
		sbufRecordUrl.append(1);
		
		return sbufRecordUrl.toString();
	}
	
	
	/**
	 * isLeave chooses between the leave and join methods. The rest of the query, thread_cid
	 * included, is identical in both cases.
	 */
	public String makeMessageLeaveOrJoinRequest(String uid, String strVerify, String thread_cid, boolean isLeave){
		StringBuffer sbf = new StringBuffer(mHostName);
		sbf.append(LEAVE_OR_JOIN_MESSAGE_API);
		sbf.append("?uid=");
		sbf.append(uid);
		sbf.append("&verify=");
		sbf.append(strVerify);
		
		if (isLeave) {
			sbf.append("&method=Message.leave");
		} else {
			sbf.append("&method=Message.join");
		}
		
		sbf.append("&thread_cid=");
		sbf.append(thread_cid);
		sbf.append("&api_version=");
		sbf.append(API_VERSION);
		sbf.append("&version=");
		sbf.append(CLIENT_VERSION);

		return sbf.toString();		
	}
	
	// 转发微博
	public String makeRepostWeiboRequest(String strVerify, String strUid, String id, String content,
			String repWeiboContent) {
		// FORWARD_RECORD_API names the method, so parameters start with "&". id is sent as rid.
		// Both text fields are encoded and must be non-null. No version parameters are appended.
		StringBuffer sForwardUrl = new StringBuffer(mHostName);
		
		sForwardUrl.append(FORWARD_RECORD_API);
		sForwardUrl.append("&verify=");
		sForwardUrl.append(strVerify);
		sForwardUrl.append("&uid=");
		sForwardUrl.append(strUid);
		sForwardUrl.append("&rid=");
		sForwardUrl.append(id);
		sForwardUrl.append("&content=");
		sForwardUrl.append(URLEncoder.encode(content));
		sForwardUrl.append("&forward=");
		sForwardUrl.append(URLEncoder.encode(repWeiboContent));
		
		return sForwardUrl.toString();
	}
	
	/**
	 * Parses exactly as putServerData does: null for an empty reply or any JSON error, otherwise
	 * one content string per "contents" element, in order.
	 */
	public ArrayList<String> putSystemMessageData(String content) {
		ArrayList<String> contentList = null;
		if(TextUtils.isEmpty(content))
			return contentList;
		contentList = new ArrayList<String>();
		try {
			JSONObject jo = new JSONObject(content);
			JSONArray ja = jo.getJSONArray("contents");
			for (int i=0; i<ja.length(); i++) {
				JSONObject joo = ja.getJSONObject(i);
				String apicontent = joo.getString("content");
				contentList.add(apicontent);
			}
		} catch (JSONException e) {
			// Logs under the same tag and message as putServerData, so a log line alone does not
			// show which parser failed.
			Log.e("Updater", "putServerData", e);
			contentList = null;
		}
		return contentList;
	}
	
	/**
	 * A general form of the single-type system message builders: the given type is appended last,
	 * and a null type is sent as "type=null".
	 */
	public String makeGetSystemtMessageByTypeRequest(String before,int num,String strVerify,String strUid,String type){
		StringBuffer sbf = new StringBuffer(mHostName);
		sbf.append(SYSTEM_MESSAGE_API)
		.append("&uid=").append(strUid)
		.append("&verify=").append(strVerify)
		.append("&n=").append(num)
		.append("&before=").append(before)
		.append("&face=1")
		.append("&format=1")
		.append("&api_version=").append(API_VERSION)
		.append("&version=").append(CLIENT_VERSION)
		.append("&type=").append(type);
		
		return sbf.toString();
	}
	
	//获取记录的回复列表
	public String makeGetRecordDetailRequest(String uid, String verify, String rid, String fuid) {
		// Uses record.getdetail without paging. The six-argument overload switches to
		// record.getDetailMore and can add page and ctime.
		StringBuffer buffer = new StringBuffer(mHostName);
		buffer.append(GET_RECORD_LIST_API)
			.append("?method=record.getdetail")
			.append("&uid=").append(uid)
			.append("&verify=").append(verify)
			.append("&rid=").append(rid)
			.append("&fuid=").append(fuid)
			.append("&api_version=").append(API_VERSION)
			.append("&version=").append(CLIENT_VERSION);
		return buffer.toString();
	}
	
	//获取记录的回复列表
	public String makeGetRecordDetailRequest(String uid, String verify, String rid, String fuid, int ctime, String getRecordType) {
		StringBuffer buffer = new StringBuffer(mHostName);
		buffer.append(GET_RECORD_LIST_API)
			.append("?method=record.getDetailMore")
			.append("&uid=").append(uid)
			.append("&verify=").append(verify)
			.append("&rid=").append(rid)
			.append("&fuid=").append(fuid)
			.append("&api_version=").append(API_VERSION)
			.append("&version=").append(CLIENT_VERSION);
		// The else belongs to the inner if. "last" gives "&page=last&ctime=N"; any other non-null
		// value gives "&page=next&ctime=N"; null adds nothing. With getRecordType "last" and ctime
		// 0, the URL ends in "&page=last&ctime=0".
		if(getRecordType != null)
			if(getRecordType.equals("last"))
				buffer.append("&page=last").append("&ctime=").append(ctime);
			else
				buffer.append("&page=next").append("&ctime=").append(ctime);
		return buffer.toString();
	}
	
	/**
	 * RECORD_MESSAGE_DETAIL carries the same getDetailMore method as the paged overload above.
	 * This version never adds page or ctime.
	 */
	public String makeGetRecordDetailMoreRequest(String uid, String verify, String rid, String fuid){
		StringBuffer buffer = new StringBuffer(mHostName);
		buffer.append(RECORD_MESSAGE_DETAIL)
			.append("&uid=").append(uid)
			.append("&verify=").append(verify)
			.append("&rid=").append(rid)
			.append("&fuid=").append(fuid)
			.append("&api_version=").append(API_VERSION)
			.append("&version=").append(CLIENT_VERSION);
		return buffer.toString();
	}
	
	/**
	 * Built on mWapHostName instead of mHostName, with the caller's wapVerify value and no version
	 * parameters.
	 */
	public String makeGetStyleBoxDiaryRequest(String uid, String wapVerify,
			String id) {
		StringBuffer sb = new StringBuffer(mWapHostName);
		sb.append(GET_STYLE_BOX_DIARY_DETAIL_API)
			.append("?uid=").append(uid)
			.append("&verify=").append(wapVerify)
			.append("&did=").append(id);
		return sb.toString();
	}
	
	/**
	 * ctime is added only when non-empty, letting the server compare against the last known time.
	 */
	public String getNewsCountUrl(String strUid, String strVerify, String cTime) {
		StringBuffer sb = new StringBuffer();
		sb.append(mHostName).append(HAS_NEW_NEWS_API)
			.append("&uid=").append(strUid)
			.append("&verify=").append(strVerify);
		if(!TextUtils.isEmpty(cTime)){
			sb.append("&ctime=").append(cTime);
		}
		sb.append("&api_version=").append(API_VERSION)
		.append("&version=").append(CLIENT_VERSION);
		return sb.toString();
	}

	public String getAdvertEventUrl(String uid, String verify) {
		StringBuffer sb = new StringBuffer();
		sb.append(mHostName).append(ADVERT_EVENT_API)
			.append("&uid=").append(uid)
			.append("&verify=").append(verify)
			.append("&api_version=").append(API_VERSION)
			.append("&version=").append(CLIENT_VERSION);
		return sb.toString();
	}

	/**
	 * Host-prefixed, stand-alone form of the flag=all feed query that getLoginUpdateUrls packs,
	 * with verify and uid added.
	 */
	public String getAllNewsUrl(String strUid, String strVerify, int iNewsNum) {
		StringBuffer sb = new StringBuffer();
		//page update
		sb.append(mHostName).append(NEWS_API)
			.append("?verify=").append(strVerify).append("&uid=").append(strUid)
			.append("&n=").append(iNewsNum).append("&flag=all" )
			.append("&format=1").append("&face=1")
			.append("&api_version=").append(API_VERSION)
			.append("&version=").append(CLIENT_VERSION);
		return sb.toString();
	}

	public String getImportantNewsUrl() {
		return null;
	}

	public String getStarNewsUrl() {
		return null;
	}
	/**
	 * Adds start, written as decimal, between passwd and n. Otherwise it matches the six-argument
	 * overload, including the null-to-"null" password handling.
	 */
	public String makeAlbumPhotoListRequest(String strVerify, String strUid,
			String albumId, String fuid, String strPwd, int nStart, int num) {
		StringBuffer sbufUrl = new StringBuffer(mHostName);
		sbufUrl.append(ALBUM_PHOTOS_API);
		sbufUrl.append("?verify=");
		sbufUrl.append(strVerify);
		sbufUrl.append("&uid=");
		sbufUrl.append(strUid);
		sbufUrl.append("&albumid=");
		sbufUrl.append(albumId);
		sbufUrl.append("&fuid=");
		sbufUrl.append(fuid);
		sbufUrl.append("&passwd=");
		sbufUrl.append(encodeParam(strPwd));
		sbufUrl.append("&start=");
		sbufUrl.append(nStart);
		sbufUrl.append("&n=");
		sbufUrl.append(num);
		sbufUrl.append("&api_version=");
		sbufUrl.append(API_VERSION);
		sbufUrl.append("&version=");
		sbufUrl.append(CLIENT_VERSION);
		
		return sbufUrl.toString();
	}
	public String makeLogoPhotoListRequest(String strVerify, String strUid, String fuid, int nStart, int num) {
		StringBuffer sbufUrl = new StringBuffer(mHostName);
		sbufUrl.append(LOGO_PHOTOS_API);
		sbufUrl.append("?verify=");
		sbufUrl.append(strVerify);
		sbufUrl.append("&uid=");
		sbufUrl.append(strUid);
		sbufUrl.append("&fuid=");
		sbufUrl.append(fuid);
		sbufUrl.append("&start=");
		sbufUrl.append(nStart);
		sbufUrl.append("&n=");
		sbufUrl.append(num);
		sbufUrl.append("&api_version=");
		sbufUrl.append(API_VERSION);
		sbufUrl.append("&version=");
		sbufUrl.append(CLIENT_VERSION);
		
		return sbufUrl.toString();
	}
	/**
	 * pos and order=1 extend the four-argument detail query for paging within a message thread.
	 */
	public String makeGetMessageDetailRequest(int num, String mid,
			String strVerify, String strUid, String sPos) {
		StringBuffer sb = new StringBuffer();
		sb.append(mHostName).append(GET_MESSAGE_DETAIL_API)
			.append("?&uid=").append(strUid)
			.append("&verify=").append(strVerify)
			.append("&n=").append(num)
			.append("&mid=").append(mid)
			.append("&pos=").append(sPos)
			.append("&order=1")
			.append("&face=1")
			.append("&api_version=").append(API_VERSION)
			.append("&version=").append(CLIENT_VERSION);
		
		return sb.toString();
	}

	/**
	 * cId is sent as pos, with order=1, to page from a given comment.
	 */
	public String makeGetCommentDetailRequest(int num, String thread_cid,
			String strVerify, String strUid, String cId) {
		StringBuffer url = new StringBuffer();
		url.append(mHostName).append(GET_COMMENT_DETAIL_API)
		.append("?uid=").append(strUid)
		.append("&verify=").append(strVerify)
		.append("&n=").append(num)
		.append("&thread_cid=").append(thread_cid)
		.append("&pos=").append(cId)
		.append("&order=1")
		.append("&face=1");

		url.append("&api_version=").append(API_VERSION)
		.append("&version=").append(CLIENT_VERSION);
		
		return url.toString();
	}
	public String makeGetReplyCommentDetailRequest(int num, String thread_cid, String fuid, String strVerify, String strUid, String sCid){
		StringBuffer url = new StringBuffer();
		url.append(mHostName).append(GET_REPLY_COMMENT_DETAIL_API)
		.append("?uid=").append(strUid)
		.append("&verify=").append(strVerify)
		.append("&n=").append(num)
		.append("&thread_cid=").append(thread_cid)
		.append("&fuid=").append(fuid)
		.append("&pos=").append(sCid)
		.append("&order=1")
		.append("&face=1");

		url.append("&api_version=").append(API_VERSION)
		.append("&version=").append(CLIENT_VERSION);
		
		return url.toString();
	}
	public String makeGetUserCommentDetailRequest(int num, String thread_cid,String strVerify, String strUid, String sPos){
		StringBuffer url = new StringBuffer();
		url.append(mHostName).append(GET_USER_COMMENT_DETAIL_API)
		.append("?uid=").append(strUid)
		.append("&verify=").append(strVerify)
		.append("&n=").append(num)
		.append("&thread_cid=").append(thread_cid)
		.append("&pos=").append(sPos)
		.append("&order=1")
		.append("&face=1");
		
		url.append("&api_version=").append(API_VERSION)
		.append("&version=").append(CLIENT_VERSION);
		
		return url.toString();
	}
	public String makeGetSentUserCommentDetailRequest(int num, String thread_cid, String strVerify, String strUid, String sPos){
		StringBuffer url = new StringBuffer();
		url.append(mHostName).append(GET_SENT_USER_COMMENT_DETAIL_API)
		.append("?uid=").append(strUid)
		.append("&verify=").append(strVerify)
		.append("&n=").append(num)
		.append("&thread_cid=").append(thread_cid)
		.append("&pos=").append(sPos)
		.append("&order=1")
		.append("&face=1");
		
		url.append("&api_version=").append(API_VERSION)
		.append("&version=").append(CLIENT_VERSION);
		
		return url.toString();
	}
	
	/**
	 * Endpoint choice uses "hot".equals and "normal".equals, so a null type falls through to the
	 * user's own list without throwing. Inside the postId branch, however, type.equals is called,
	 * so type must be non-null whenever postId is non-empty.
	 */
	public String makeGetRepostListRequest(String uid, String verifyId, String postId, String type, Integer count, String fuid) {
		StringBuilder url = new StringBuilder();
		url.append(mHostName);
		
		if("hot".equals(type)){ //最热
			url.append(GET_REPOST_ALL_LIST_HOT_API);
			
		}else if("normal".equals(type)){//普通
			url.append(GET_REPOST_ALL_LIST_API);
			
		}else{//我的
			url.append(GET_REPOST_LIST_API);
		}
		url.append("?uid=").append(uid)
		.append("&verify=").append(verifyId)
		.append("&num=").append(count);
		
		
		// An empty or null postId adds no paging value. Otherwise "me" sends it as lasturpid and
		// other types as repaste_id.
		if (!TextUtils.isEmpty(postId)) {
			
			if(type.equals("me")){
				url.append("&lasturpid=").append(postId);
			}
			else url.append("&repaste_id=").append(postId);
		}
		
		// The fuid argument is only written to the debug log. The fuid that reaches the server is
		// uid, and only for type "me".
		if(Setting.getInstance().isDebug()) Log.d(TAG, "fuid="+fuid);
		
		if("me".equals(type)){
			url.append("&fuid=").append(uid);
		}
		
		url.append("&api_version=").append(API_VERSION)
		.append("&version=").append(CLIENT_VERSION);		
		return url.toString();
	}
	/**
	 * Like the five-argument fuid overload, but always appends n after the optional paging values.
	 */
	public String makeGetRepostListRequest(String fuid, String lasturpid, String fp, String strVerify, String strUid, int num){
		StringBuilder url = new StringBuilder();
		url.append(mHostName).append(GET_REPOST_LIST_API)
		.append("?fuid=").append(fuid)
		.append("&verify=").append(strVerify)
		.append("&uid=").append(strUid);
		
		if (!TextUtils.isEmpty(lasturpid)) {
			url.append("&lasturpid=").append(lasturpid);
		}
		if (!TextUtils.isEmpty(fp)) {
			url.append("&fp=").append(fp);
		}
		url.append("&n=").append(num);
		url.append("&api_version=").append(API_VERSION)
		.append("&version=").append(CLIENT_VERSION);
		
		return url.toString();
	}
	/**
	 * Fixes the method to Record.getList and adds gzip=1. Apart from that it matches the overload
	 * that takes a method name.
	 */
	public String makeRecordListRequest(String strVerify, String strUid, String fuid,
			int start, int n) {
		StringBuffer sb = new StringBuffer();
		sb.append(mHostName);
		sb.append(GET_RECORD_LIST_API);	
		sb.append("?method=Record.getList");
		sb.append("&uid=");
		sb.append(strUid);
		sb.append("&verify=");
		sb.append(strVerify);
		sb.append("&fuid=");
		sb.append(fuid);
		sb.append("&start=");
		sb.append(start);
		sb.append("&n=");
		sb.append(n);
		sb.append("&api_version=");
		sb.append(API_VERSION);
		sb.append("&version=");
		sb.append(CLIENT_VERSION);
		sb.append("&gzip=1");
		
		return sb.toString();
	}
	public String makeFeedbackRequest(String uid, String verify){
		StringBuffer url = new StringBuffer();
		url.append(mHostName)
			.append(FEEDBACK_API)
			.append("?uid=").append(uid)
			.append("&verify=").append(verify);
		
		url.append("&api_version=").append(API_VERSION)
		.append("&version=").append(CLIENT_VERSION);	
		return url.toString();
	}

	/**
	 * ADD_FRIEND_API already names the method, so parameters start with "&"; touid is sent raw.
	 */
	public String makeAddFriendRequest(String strVerify, String uid, String touid) {
		StringBuffer bf = new StringBuffer();
		bf.append(mHostName+ADD_FRIEND_API);
		
		bf.append("&uid=").append(uid);
		bf.append("&verify=").append(strVerify);
		bf.append("&touid=").append(touid);
		bf.append("&api_version=").append(API_VERSION);
		bf.append("&version=").append(CLIENT_VERSION);
		return bf.toString();
	}

	/**
	 * code and rcode are appended after the version pair and encoded, so both must be non-null.
	 */
	public String makeAddFriendRequest(String strVerify, String uid, String touid, String code, String rcode) {
		StringBuffer bf = new StringBuffer();
		bf.append(mHostName+ADD_FRIEND_API);
		
		bf.append("&uid=").append(uid);
		bf.append("&verify=").append(strVerify);
		bf.append("&touid=").append(touid);
		bf.append("&api_version=").append(API_VERSION);
		bf.append("&version=").append(CLIENT_VERSION);
		bf.append("&code=").append(URLEncoder.encode(code));
		bf.append("&rcode=").append(URLEncoder.encode(rcode));
		return bf.toString();
	}

	/**
	 * Every free-text field is encoded and must be non-null, while year, month and day are raw.
	 * verify and uid come last, after the versions.
	 */
	public String makeInfoCompletedRequest(String name, String gender,String year, 
			String month, String day, String hometown, String company, String school,
			String strVerify, String uid) {
		StringBuffer bf = new StringBuffer();
		bf.append(mHostName+USERINFO_UPDATE_API);
		
		bf.append("&real_name=").append(URLEncoder.encode(name));
		bf.append("&gender=").append(URLEncoder.encode(gender));
		bf.append("&year=").append(year);
		bf.append("&month=").append(month);
		bf.append("&day=").append(day);
		bf.append("&hometown=").append(URLEncoder.encode(hometown));
		bf.append("&company=").append(URLEncoder.encode(company));
		bf.append("&school=").append(URLEncoder.encode(school));
		
		bf.append("&api_version=").append(API_VERSION);
		bf.append("&version=").append(CLIENT_VERSION);
		
		bf.append("&verify=").append(strVerify);
		bf.append("&uid=").append(uid);
		return bf.toString();
	}

	/**
	 * start and number are passed as strings and appended unchanged as start and n.
	 */
	public String makeGetStarsRequest(String start,String number,String uid, String strVerify){
		StringBuffer bf = new StringBuffer();
		bf.append(mHostName+GET_STARS_API);
		bf.append("&start=").append(start);
		bf.append("&n=").append(number);
		bf.append("&api_version=").append(API_VERSION);
		bf.append("&version=").append(CLIENT_VERSION);
		// uid and verify are only sent when a verify code is available
		if(!TextUtils.isEmpty(strVerify)){
			bf.append("&verify=").append(strVerify);
			bf.append("&uid=").append(uid);
		}
		return bf.toString();
	}

	/**
	 * Follows the same conditional-session pattern as makeGetStarsRequest, against the
	 * mobile-matched friend list method.
	 */
	public String makeGetMayBeFriendsRequest(String start, String number, String uid, String strVerify) {
		StringBuffer bf = new StringBuffer();
		bf.append(mHostName+GET_MAYBE_FRIENDS_API);
		bf.append("&start=").append(start);
		bf.append("&n=").append(number);
		bf.append("&api_version=").append(API_VERSION);
		bf.append("&version=").append(CLIENT_VERSION);
		if(!TextUtils.isEmpty(strVerify)){
			bf.append("&verify=").append(strVerify);
			bf.append("&uid=").append(uid);
		}
		return bf.toString();
	}
	/**
	 * Sends fuid and verify but no uid. lastvid is added only when non-empty, so the first page
	 * omits it.
	 */
	public String makeGetVoteListRequest(String fuid, String verify, String lastVoteId, int num) {
		StringBuffer sb = new StringBuffer(mHostName);
		sb.append(GET_VOTE_LIST_API)
			.append("&fuid=").append(fuid)
			.append("&verify=").append(verify)
			.append("&n=").append(num);
		if(!TextUtils.isEmpty(lastVoteId))
			sb.append("&lastvid=").append(lastVoteId);
		sb.append("&api_version=").append(API_VERSION)
		.append("&version=").append(CLIENT_VERSION);
		return sb.toString();
	}
}
