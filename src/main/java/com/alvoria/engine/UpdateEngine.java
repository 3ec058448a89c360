/*
 * Runs the post-login refresh in one background AsyncTask: it reloads cached news, fetches the
 * user's own profile into NewsModel, fetches the friends list, and reports results to the desktop
 * Handler. setContext must be called before updateAsync, which otherwise returns without doing
 * anything, and the messages are only delivered once a handler has been set with
 * setKXDesktopHandler. The flags bNewsLoaded and bFriendLoaded record progress and are written
 * from the background thread. A SecurityErrorException thrown in the task skips the steps that
 * follow it.
 */
package com.alvoria.engine;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.alvoria.activity.R;
import com.alvoria.model.NewsModel;
import com.alvoria.model.Setting;
import com.alvoria.model.User;
import com.alvoria.protocol.Protocol;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 登录后在后台更新用户的数据：读回登录时缓存的新鲜事，取自己的名字、性别和头像，取好友列表。
 * 名字和头像取到后给桌面发8006，出错时发8100（obj为错误信息）。
 */
public class UpdateEngine extends KXEngine {
	private static final String TAG = "UpdateEngine";

	/**
	 * NewsModel里的头像和名字已更新
	 */
	public static final int MSG_USERINFO_UPDATED = 8006;
	/**
	 * 更新出错，obj为错误信息
	 */
	public static final int MSG_UPDATE_ERROR = 8100;

	/**
	 * 唯一实例
	 */
	private static UpdateEngine instance = null;

	/**
	 * Context used by the background task; while it is null, updateAsync does nothing.
	 */
	private Context mContext = null;
	private Handler mKXDesktopHandler = null;
	private UpdateTask mUpdateTask = null;

	/**
	 * 缓存的新鲜事已读入NewsModel
	 */
	private boolean bNewsLoaded = false;
	/**
	 * 好友列表已取过
	 */
	private boolean bFriendLoaded = false;

	/**
	 * 私有构造函数，防止其它地方创建实例
	 */
	private UpdateEngine() {
	}

	/**
	 * 获取唯一实例
	 * @return UpdateEngine实例
	 */
	public synchronized static UpdateEngine getInstance() {
		if (null == instance) {
			instance = new UpdateEngine();
		}
		return instance;
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public void setKXDesktopHandler(Handler handler) {
		mKXDesktopHandler = handler;
	}

	public boolean isNewsLoaded() {
		return bNewsLoaded;
	}

	public void setNewsLoaded(boolean newsLoaded) {
		bNewsLoaded = newsLoaded;
	}

	public boolean isFriendLoaded() {
		return bFriendLoaded;
	}

	/**
	 * 在后台开始更新；上一次更新还没结束时什么也不做
	 */
	public void updateAsync() {
		// Only one task runs at a time: a pending or running task makes this call a no-op, and a
		// finished one is replaced by a new AsyncTask, since each AsyncTask can be executed only
		// once.
		if (mContext == null
				|| (mUpdateTask != null && mUpdateTask.getStatus() != AsyncTask.Status.FINISHED)) {
			return;
		}
		mUpdateTask = new UpdateTask();
		mUpdateTask.execute();
	}

	/**
	 * 取当前用户自己的名字、性别和头像，存入NewsModel
	 * @return 成功返回true
	 */
	public boolean updateUserInfo(Context context) throws SecurityErrorException {
		User user = User.getInstance();
		String strUrl = Protocol.getInstance().makeUserInfoRequest(true, user.getVerify(), user.getUID(),
				user.getUID(), null);
		if (Setting.getInstance().isDebug()) {
			Log.d(TAG, "strUrl=" + strUrl);
		}
		String strContent = httpUtil.get(context, strUrl);
		// An empty body sets strLastError to the network-error text, which UpdateTask then sends
		// to the desktop as MSG_UPDATE_ERROR.
		if (TextUtils.isEmpty(strContent)) {
			strLastError = context.getResources().getString(R.string.network_err);
			return false;
		}
		JSONObject jsonObj = super.parseJSON(context, true, strContent);
		// Parse failures and any ret other than 1 return false here; whatever strLastError then
		// holds decides whether an error message is sent.
		if (jsonObj == null || ret != 1) {
			return false;
		}
		JSONArray flist = jsonObj.optJSONArray("friends");
		// The user's own data comes as the first element of the friends array; a missing array or
		// a missing first element counts as failure.
		JSONObject item = flist == null ? null : flist.optJSONObject(0);
		if (item == null) {
			return false;
		}
		NewsModel model = NewsModel.getInstance();
		model.setRealname(item.optString("fname"));
		model.setGender(item.optString("gender"));
		model.setLogo(item.optString("flogo"));
		return true;
	}

	private void sendToDesktop(int what, Object obj) {
		// Read once into a local so the check and the send use the same handler; with no handler
		// set, the message is dropped.
		Handler handler = mKXDesktopHandler;
		if (handler != null) {
			handler.obtainMessage(what, obj).sendToTarget();
		}
	}

	private class UpdateTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// The context is read once, so the whole run uses the same one even if setContext is
			// called meanwhile.
			Context context = mContext;
			try {
				// The result is stored even when it is false, so isNewsLoaded reflects the latest
				// attempt.
				bNewsLoaded = NewsEngine.getInstance().loadNewsCache(context);

				// A failure that leaves strLastError empty sends nothing to the desktop.
				if (updateUserInfo(context)) {
					sendToDesktop(MSG_USERINFO_UPDATED, null);
				} else if (!TextUtils.isEmpty(strLastError)) {
					sendToDesktop(MSG_UPDATE_ERROR, strLastError);
				}

				// 取不到时好友界面自己再取
				FriendsEngine.getInstance().getFriendsList(context, "0");
				// Set whatever getFriendsList returned, so the flag only means the fetch was
				// attempted.
				bFriendLoaded = true;
			} catch (SecurityErrorException e) {
				// 会话失效：KXEngine已通知各个界面
				if (Setting.getInstance().isDebug()) {
					Log.d(TAG, "update", e);
				}
			}
			return null;
		}
	}
}
