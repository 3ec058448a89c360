/*
 * Keeps each added upload task in a list and runs each one in its own AsyncTask, moving its state
 * from waiting through uploading to success or failed. The list is guarded by synchronizing on it,
 * while each task's state is read outside that lock, and getTaskList hands out copies for display.
 * Progress goes to MessageHandlerHolder as MSG_UPLOAD_PROGRESS: 0 when a task starts and 100 when
 * it ends.
 */
package com.alvoria.engine;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.alvoria.activity.MessageHandlerHolder;
import com.alvoria.item.UploadTask;

import java.util.ArrayList;

/**
 * 上传队列：照片、记录和回复的上传任务依次在后台执行，任务和它的状态留在列表中供上传列表界面显示
 */
public class UploadTaskListEngine {
	private static final String TAG = "UploadTaskListEngine";

	/** 上传进度的消息，arg1为完成的百分比 */
	public static final int MSG_UPLOAD_PROGRESS = 101;

	private static UploadTaskListEngine instance = null;

	/** 所有任务，先加入的在前 */
	private final ArrayList<UploadTask> mTaskList = new ArrayList<UploadTask>();

	private UploadTaskListEngine() {
	}

	public static synchronized UploadTaskListEngine getInstance(Context context) {
		if (instance == null) {
			instance = new UploadTaskListEngine();
		}
		return instance;
	}

	/**
	 * 加入队列；AsyncTask的串行执行器保证任务一个接一个地执行
	 */
	public void addUploadTask(UploadTask task) {
		// The state is set before the task joins the list, so getWaitingTaskCount counts it at
		// once.
		task.setState(UploadTask.STATE_WAITING);
		synchronized (mTaskList) {
			mTaskList.add(task);
		}
		new UploadAsyncTask().execute(task);
	}

	/**
	 * 还没有完成的任务数
	 */
	public int getWaitingTaskCount() {
		int count = 0;
		synchronized (mTaskList) {
			for (UploadTask task : mTaskList) {
				// Success and failure are finished states; only waiting and uploading tasks are
				// counted.
				if (task.getState() == UploadTask.STATE_WAITING || task.getState() == UploadTask.STATE_UPLOADING)
					count++;
			}
		}
		return count;
	}

	/**
	 * 所有任务的副本，先加入的在前
	 */
	public ArrayList<UploadTask> getTaskList() {
		synchronized (mTaskList) {
			// A copy, so callers can iterate over it while new uploads are being added.
			return new ArrayList<UploadTask>(mTaskList);
		}
	}

	private class UploadAsyncTask extends AsyncTask<UploadTask, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(UploadTask... params) {
			UploadTask task = params[0];
			task.setState(UploadTask.STATE_UPLOADING);
			// Sends 0 through onProgressUpdate on the main thread before the upload starts.
			publishProgress(0);
			boolean result = false;
			try {
				result = task.doUpload();
			} catch (SecurityErrorException e) {
				// 会话失效已由KXEngine通知各界面
			} catch (Exception e) {
				Log.e(TAG, "doUpload", e);
			}
			// Any exception leaves result false, so every task ends in either SUCCESS or FAILED.
			task.setState(result ? UploadTask.STATE_SUCCESS : UploadTask.STATE_FAILED);
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			MessageHandlerHolder.getInstance().sendMessage(MSG_UPLOAD_PROGRESS, values[0]);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// 100 is sent for failed tasks too, so it only marks that the task has finished.
			MessageHandlerHolder.getInstance().sendMessage(MSG_UPLOAD_PROGRESS, 100);
		}
	}
}
