/*
 * Fetches an object's comments, replies and likes, and rebuilds ObjCommentModel from them. A reply
 * with result code 1 or -1 is accepted. The comment list is cleared, and main comments and replies
 * are added in the order they arrive. Then the like count, the named likers and whether the
 * current user liked the object are stored. The method returns 1 or -1 from the result code, or 0
 * on failure.
 */
package com.alvoria.engine;

import android.content.Context;
import android.util.Log;

import com.alvoria.model.ObjCommentModel;
import com.alvoria.model.Setting;
import com.alvoria.model.User;
import com.alvoria.protocol.Protocol;
import com.alvoria.view.KaixinConstValues;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 取一个对象（记录、日记、转帖）的评论、回复和赞，存入ObjCommentModel
 */
public class ObjCommentEngine extends KXEngine {
	private static final String TAG = "ObjCommentEngine";

	/**
	 * 服务器返回这个ret时，评论可以看，但没有赞和评论的权限
	 */
	private static final int RET_NO_AUTHORITY = -1;

	private static ObjCommentEngine instance = null;

	private ObjCommentEngine() {
	}

	public synchronized static ObjCommentEngine getInstance() {
		if (null == instance) {
			instance = new ObjCommentEngine();
		}
		return instance;
	}

	/**
	 * 获取评论列表
	 * @param id 对象的id
	 * @param type 对象类型："1018"记录，"2"日记，"1088"转帖
	 * @param fuid 对象主人的uid
	 * @return 1成功，0失败，-1没有权限
	 */
	public int getObjCommentList(Context context, String id, String type, String fuid) throws SecurityErrorException {
		String strUrl = Protocol.getInstance().makeObjCommentRequest(User.getInstance().getVerify(),
				User.getInstance().getUID(), id, type, fuid);
		JSONObject jsonObj = getJSON(context, strUrl);
		// Any other code returns 0 before the model is touched, so the previous comments stay in
		// place.
		if (jsonObj == null || (ret != 1 && ret != RET_NO_AUTHORITY)) {
			return 0;
		}
		try {
			ObjCommentModel model = ObjCommentModel.getInstance();
			// The list is cleared only after an accepted reply. An exception later in the loop
			// returns 0 with whatever was added up to that point.
			model.getCommentList().clear();
			JSONArray comments = jsonObj.optJSONArray(KaixinConstValues.ObjCommentItem._COLUMN_ObjCommentList);
			int len = (comments == null) ? 0 : comments.length();
			for (int i = 0; i < len; i++) {
				JSONObject item = comments.getJSONObject(i);
				String content = item.optString(KaixinConstValues.ObjCommentItem._COLUMN_ObjCommentItem_ABSCONT);
				String threadCid = item.optString(KaixinConstValues.ObjCommentItem._COLUMN_ObjCommentItem_THREAD_CID);
				String stime = item.optString(KaixinConstValues.ObjCommentItem._COLUMN_ObjCommentItem_STIME);
				String uid = item.optString(KaixinConstValues.ObjCommentItem._COLUMN_ObjCommentItem_FUID);
				String flogo = item.optString(KaixinConstValues.ObjCommentItem._COLUMN_ObjCommentItem_FLOGO);
				String fname = item.optString(KaixinConstValues.ObjCommentItem._COLUMN_ObjCommentItem_FNAME);
				// size is read before each item because addMainComment and addReply both take a
				// position in the current list.
				int size = model.getCommentList().size();
				// 主评论接在列表末尾（连同它的回复按钮行），回复插在最后一个回复按钮行之前
				if ("1".equals(item.optString(KaixinConstValues.ObjCommentItem._COLUMN_ObjCommentItem_MAINTHREAD))) {
					model.addMainComment(size, content, threadCid, stime, uid, flogo, fname,
							item.optString(KaixinConstValues.ObjCommentItem._COLUMN_ObjCommentItem_MTYPE));
				} else if (size > 0) {
					model.addReply(size - 1, threadCid, content, stime, uid, flogo, fname);
				}
			}

			// 赞：总数和列出名字的人
			ArrayList<String[]> upList = new ArrayList<String[]>();
			boolean selfUp = false;
			JSONArray ups = jsonObj.optJSONArray("uplist");
			for (int i = 0; ups != null && i < ups.length(); i++) {
				JSONObject up = ups.getJSONObject(i);
				String upUid = up.optString("fuid");
				// selfUp becomes true when any listed liker has the current user's UID.
				if (upUid.equals(User.getInstance().getUID())) {
					selfUp = true;
				}
				upList.add(new String[] { upUid, up.optString("fname") });
			}
			// upnum may be larger than the number of listed names. When it is absent, the list
			// length is used.
			model.setUps(jsonObj.optInt("upnum", upList.size()), selfUp, upList);
		} catch (Exception e) {
			if (Setting.getInstance().isDebug()) {
				Log.e(TAG, "getObjCommentList", e);
			}
			return 0;
		}
		// Only codes 1 and -1 can reach this point.
		return (ret == 1) ? 1 : RET_NO_AUTHORITY;
	}
}
