package com.alvoria.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;

import com.alvoria.engine.MsgNotifyThread;
import com.alvoria.model.User;

/**
 * 登录后运行，每隔一段时间取一次消息中心的新通知数；退出登录时停止
 */
public class RefreshNewMessageService extends Service {
	/**
	 * 两次取通知数的间隔（毫秒）
	 */
	public static final long REFRESH_INTERVAL = 60 * 1000;

	private Handler mHandler = new Handler();
	private MsgNotifyThread mMsgNotifyThread = null;

	private Runnable mRefreshRunnable = new Runnable() {
		public void run() {
			refresh();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		User.getInstance().loadDataIfEmpty(getApplicationContext());
		mHandler.removeCallbacks(mRefreshRunnable);
		refresh();
		return START_STICKY;
	}

	/**
	 * 上一次还没取完时不再取；然后安排下一次
	 */
	private void refresh() {
		if (User.getInstance().isLogin()
				&& (mMsgNotifyThread == null || mMsgNotifyThread.getStatus() == AsyncTask.Status.FINISHED)) {
			mMsgNotifyThread = new MsgNotifyThread(this);
			mMsgNotifyThread.execute();
		}
		mHandler.postDelayed(mRefreshRunnable, REFRESH_INTERVAL);
	}

	@Override
	public void onDestroy() {
		mHandler.removeCallbacks(mRefreshRunnable);
		if (mMsgNotifyThread != null) {
			mMsgNotifyThread.cancel();
			mMsgNotifyThread = null;
		}
		super.onDestroy();
	}
}
