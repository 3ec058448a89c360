/*
 * Serves two kinds of repost list. A user's repost list is delegated to NewsContentDetailEngine,
 * and NewsContentDetailModel is cleared first when no lasturpid is given. The repost screen's
 * pages are requested here, NUM at a time, and parsed into SharedPost items. They are stored in
 * RepostListHomeModel with the server's total. cancel stops both engines.
 */
package com.alvoria.engine;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alvoria.model.NewsContentDetailModel;
import com.alvoria.model.RepostListHomeModel;
import com.alvoria.model.RepostListHomeModel.SharedPost;
import com.alvoria.model.User;
import com.alvoria.protocol.Protocol;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 转帖列表：一个用户的转帖，好友的转帖，热门转帖，我的转帖
 */
public class RepostListHomeEngine extends KXEngine {
	private static final String TAG = "RepostListHomeEngine";

	/**
	 * “转帖”界面每页的条数
	 */
	public static final int NUM = 10;

	/**
	 * 唯一实例
	 */
	private static RepostListHomeEngine instance = null;

	/**
	 * 私有构造函数，防止其它地方创建实例
	 */
	private RepostListHomeEngine() {
	}

	/**
	 * 获取唯一实例
	 * 
	 * @return RepostListHomeEngine实例
	 */
	public synchronized static RepostListHomeEngine getInstance() {
		if (null == instance) {
			instance = new RepostListHomeEngine();
		}
		return instance;
	}

	/**
	 * 取fuid的转帖列表，放进NewsContentDetailModel：lasturpid为空时先清空再取第一页，否则取它之后的一页
	 */
	public boolean getRepostList(Context context, String fuid, String lasturpid, String fp)
			throws SecurityErrorException {
		if (TextUtils.isEmpty(lasturpid)) {
			// The model is cleared only when lasturpid is empty. A call with a lasturpid reaches
			// the delegate with the model as it was.
			NewsContentDetailModel.getInstance().clear();
		}
		return NewsContentDetailEngine.getInstance().getRepostList(context, fuid, lasturpid, fp);
	}

	/**
	 * 取“转帖”界面的一页：type为"normal"（好友的）、"hot"（热门的）或"me"（我的），
	 * postId为上一页最后一条的id，第一页为null
	 */
	public boolean getSharedPostList(Context context, String type, String postId) throws SecurityErrorException {
		String strUrl = Protocol.getInstance().makeGetRepostListRequest(User.getInstance().getUID(),
				User.getInstance().getVerify(), postId, type, NUM);
		JSONObject jsonObj = getJSON(context, strUrl);
		if (jsonObj == null || ret != 1) {
			return false;
		}
		try {
			// replists and total are required, and every item needs an id. If any of them is
			// missing, an exception is thrown and the method returns false before the model is
			// touched.
			JSONArray jlist = jsonObj.getJSONArray("replists");
			ArrayList<SharedPost> list = new ArrayList<SharedPost>();
			for (int i = 0; i < jlist.length(); i++) {
				JSONObject item = jlist.getJSONObject(i);
				SharedPost post = new SharedPost();
				post.id = item.getString("id");
				post.title = item.optString("title");
				post.strctime = item.optString("strctime");
				// Author fields come from friend_uid, friend_name and friend_logo.
				post.fuid = item.optString("friend_uid");
				post.fname = item.optString("friend_name");
				post.flogo = item.optString("friend_logo");
				list.add(post);
			}
			// Stores the parsed page together with the server's total.
			RepostListHomeModel.getInstance().setSharedPostList(list, jsonObj.getInt("total"));
			return true;
		} catch (Exception ex) {
			Log.e(TAG, "getSharedPostList", ex);
			return false;
		}
	}

	@Override
	public void cancel() {
		// Cancels this engine's request and then the delegate's, since getRepostList runs on
		// NewsContentDetailEngine.
		super.cancel();
		NewsContentDetailEngine.getInstance().cancel();
	}
}
