/*
 * Loads the data shown on a news-detail screen, namely repost lists, one friend's gender and
 * avatar, and a diary total, into the NewsContentDetailModel singleton. Each public get method
 * builds a request with User's verify and uid, downloads it through the inherited httpUtil,
 * returns false on an empty response, and passes the text to its matching parse method. Each parse
 * method calls KXEngine.parseJSON and continues only when the inherited ret equals 1, so ret must
 * be read right after that call. Parse methods are public, so callers can also pass them text
 * obtained elsewhere.
 */
package com.alvoria.engine;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alvoria.item.RepostHomeInfo;
import com.alvoria.model.NewsContentDetailModel;
import com.alvoria.model.Setting;
import com.alvoria.model.User;
import com.alvoria.protocol.Protocol;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsContentDetailEngine extends KXEngine{
	private static String TAG = "NewsContentDetailEngine";
	
	/**
	 * Page size passed to the diary list request.
	 */
	public static final int NUM = 10;
	
	/**
	 * 唯一实例
	 */
	private static NewsContentDetailEngine instance = null;

	/**
	 * 私有构造函数，防止其它地方创建实例
	 */
	private NewsContentDetailEngine() {
	}

	/**
	 * 获取唯一实例
	 * 
	 * @return NewsContentDetailEngine实例
	 */
	public synchronized static NewsContentDetailEngine getInstance() {
		if (null == instance) {
			instance = new NewsContentDetailEngine();
		}
		return instance;
	}
	
//	获取转载列表
	public boolean getRepostList(Context context , String fuid, String lasturpid, String fp) throws SecurityErrorException{
		String strUrl = Protocol.getInstance().makeGetRepostListRequest(fuid, lasturpid, fp, User.getInstance().getVerify(), User.getInstance().getUID());
		String strContent = httpUtil.get(context, strUrl);
		
		if (TextUtils.isEmpty(strContent)) {
			return false;
		} 
		return parseRepostListJSON(context, strContent, fp);
	}
	
	/**
	 * fp "1" fills the "my" list and total; any other value, null included, fills the "all" pair,
	 * so fp "0" calls setAllRepostList.
	 */
	public boolean parseRepostListJSON(Context context, String strContent, String fp) throws SecurityErrorException{
		JSONObject jsonObj = super.parseJSON(context, strContent);
		boolean result = false;
		if (jsonObj == null) {
			return false;
		}
		if (ret == 1) {
			try {
				// A missing "replists" key throws and leaves the model untouched; a missing
				// "total" throws after the list is already stored, so the model changes but the
				// result is false.
				JSONArray jlist = jsonObj.getJSONArray("replists");
				ArrayList<RepostHomeInfo> repostlist = parseRepostHomeList(jlist);

				//分别存入两个列表中
				if (fp != null && fp.compareTo("1") == 0){
					NewsContentDetailModel.getInstance().setMyRepostList(repostlist);
					NewsContentDetailModel.getInstance().setMyTotal(jsonObj.getInt("total"));
				} else {
					NewsContentDetailModel.getInstance().setAllRepostList(repostlist);
					NewsContentDetailModel.getInstance().setAllTotal(jsonObj.getInt("total"));
				}
				
				
				if (Setting.getInstance().isDebug()) {
					// The log shows the "my" total even when the "all" pair was updated.
					Log.i("NewsContentDetailModel",  "getMyTotal()=" + NewsContentDetailModel.getInstance().getMyTotal());
				}
				result = true;
			} catch (Exception ex) {
				Log.e("RepostListHomeEngine", "parseRepostListJSON", ex);
				result = false;
			}
			
		} else {
			Log.e("RepostListEngine failed", strContent);
			result = false;
		}
		
		return result;
	}
	
	/**
	 * 从JSONArray中解析出转载列表，出错时返回已解析的部分
	 * @param jlist 存储转载列表的JSONArray数组
	 * @return 返回转载列表的RepostHomeInfo链表
	 */
	private ArrayList<RepostHomeInfo> parseRepostHomeList(JSONArray jlist) {
		if (jlist == null) {
			return null;
		}
		ArrayList<RepostHomeInfo> repostlist = new ArrayList<RepostHomeInfo>();
		
		try {
			int len = jlist.length();
			for (int i = 0; i < len; i++) {
				JSONObject item = jlist.getJSONObject(i);
				RepostHomeInfo info = new RepostHomeInfo();
				info.id = item.getString("id");
				info.strctime = item.getString("strctime");
				info.title = item.getString("title");
				info.type = item.getInt("category");
				repostlist.add(info);
			}
		} catch (Exception e) {
			Log.e("DiaryListEngine", "parseDiaryList", e);
		}
		

		return repostlist;
	}
	
	/**
	 * 获取用户信息
	 * @param uids 用户ID
	 * @return 成功请求信息返回true, 否则返回false
	 */
	public boolean getUserInfo(Context context, String uids) throws SecurityErrorException{
		String strUrl = Protocol.getInstance().makeFriendsUserInfoRequest(User.getInstance().getVerify(), 
				User.getInstance().getUID(), uids);
		String strContent = httpUtil.get(context, strUrl);
		if (Setting.getInstance().isDebug()) {
			Log.d(TAG, "strUrl=" + strUrl);
		}

		if (TextUtils.isEmpty(strContent)) {
			return false;
		}

		return parseUserInfoJSON(context, strContent);
	}
	
	/**
	 * 解析好友用户信息
	 * @param strContent 要解析的用户的JSON字符串
	 * @return 解析成功返回true, 否则false
	 */
	public boolean parseUserInfoJSON(Context context, String strContent) throws SecurityErrorException{
		// Only the first friend in the array is used; an empty array leaves result false.
		JSONObject jsonObj = super.parseJSON(context, true, strContent);
		boolean result = false;
		if (jsonObj == null) {
			return false;
		}
		if (ret == 1) {
			try {
				JSONArray flist = jsonObj.getJSONArray("friends");
				if (flist != null && flist.length() > 0) {
					JSONObject item = flist.getJSONObject(0);
					NewsContentDetailModel model = NewsContentDetailModel.getInstance();
					// optString gives "" for a missing key, so absent fields clear the model
					// values instead of failing.
					model.setGender(item.optString("gender"));
					model.setFlogo(item.optString("flogo90"));
					result = true;
				}
			} catch (Exception ex) {
				Log.e("FriendsInfoEngine", "parseFriendsStatusJSON", ex);
			}
		} 
		return result;
	}

	//获取日志列表
	public boolean getDiaryList(Context context , String fuid, int start)  throws SecurityErrorException{
		String strUrl = Protocol.getInstance().makeDiaryListRequest(User.getInstance().getVerify(), 
				User.getInstance().getUID(), fuid, start, NUM);
		String strContent = httpUtil.get(context, strUrl);
		if (TextUtils.isEmpty(strContent)) {
			return false;
		} 
		return parseDiaryListJSON(context, strContent);
	}
	
	/**
	 * 解析日志列表
	 * @param strContent 要解析的页面的JSON字符串
	 * @return 解析成功返回true, 否则false
	 */
	public boolean parseDiaryListJSON(Context context, String strContent) throws SecurityErrorException{
		// Only "total" is read here; success needs ret equal to 1 and an integer total.
		JSONObject jsonObj = super.parseJSON(context, strContent);
		boolean result = false;
		if (jsonObj == null) {
			return false;
		}
		
		if (ret == 1) {
			try {
				NewsContentDetailModel.getInstance().setDiaryTotal(jsonObj.getInt("total"));
				result = true;
			} catch (Exception ex) {
				Log.e("DiaryListEngine", "parseDiaryListJSON", ex);
			}
		} else {
			Log.e("DiaryListEngine failed", strContent);
		}
		return result;
	}
	
}
