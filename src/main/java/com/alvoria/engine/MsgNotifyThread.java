/*
 * Runs one message-center poll off the main thread. doInBackground asks a private engine for the
 * new-notice counts. The engine parses them into an array indexed by notice type and hands that
 * array to MessageCenterModel. Each task creates its own engine instance, so cancel aborts that
 * task's request without going through any of the shared singleton engines.
 */
package com.alvoria.engine;

import android.content.Context;
import android.os.AsyncTask;

import com.alvoria.model.MessageCenterModel;
import com.alvoria.model.User;
import com.alvoria.protocol.Protocol;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 在后台取一次消息中心的新通知数（message.getNewNoticeNum），存入MessageCenterModel，
 * 有改变时MessageCenterModel通知各个界面（333）。RefreshNewMessageService定时启动它。
 */
public class MsgNotifyThread extends AsyncTask<Void, Void, Boolean> {

	private Context mContext;
	private NoticeEngine mEngine = new NoticeEngine();

	public MsgNotifyThread(Context context) {
		// Only the application context is kept, so the task holds no reference to the caller's
		// activity.
		mContext = context.getApplicationContext();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			return mEngine.getNoticeNum(mContext);
		} catch (SecurityErrorException e) {
			// 会话失效：KXEngine已通知各个界面
			return false;
		}
	}

	/**
	 * 中断请求并取消任务
	 */
	public void cancel() {
		// The engine's own cancel runs first, then AsyncTask.cancel(true), which also allows the
		// worker thread to be interrupted.
		mEngine.cancel();
		cancel(true);
	}

	/**
	 * 取新通知数的请求
	 */
	private static class NoticeEngine extends KXEngine {

		boolean getNoticeNum(Context context) throws SecurityErrorException {
			String strUrl = Protocol.getInstance().makeMessageCenterRequest(User.getInstance().getVerify(),
					User.getInstance().getUID());
			JSONObject jsonObj = getJSON(context, strUrl);
			if (jsonObj == null || ret != 1) {
				return false;
			}
			// {"notices":[{"type":1,"num":2}, ...]}
			int[] noticeCnt = new int[MessageCenterModel.NOTICE_TYPE_NUM + 1];
			JSONArray notices = jsonObj.optJSONArray("notices");
			// Slot 0 stays unused so that a type maps directly to its index. A null entry or a
			// type outside 1 to NOTICE_TYPE_NUM is skipped, and absent types stay 0. If
			// NOTICE_TYPE_NUM were 3, notices with type 2 and num 5 would give {0,0,5,0}.
			for (int i = 0; notices != null && i < notices.length(); i++) {
				JSONObject notice = notices.optJSONObject(i);
				int type = notice == null ? 0 : notice.optInt("type");
				if (type >= 1 && type <= MessageCenterModel.NOTICE_TYPE_NUM) {
					// A duplicate type overwrites the earlier count instead of adding to it.
					noticeCnt[type] = notice.optInt("num");
				}
			}
			// The whole count array is handed over in one call, even when the notices array was
			// missing and every count is 0.
			MessageCenterModel.getInstance().setNoticeCnt(noticeCnt);
			return true;
		}
	}
}
