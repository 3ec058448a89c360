/*
 * Displays the upload engine's task list with a text state for each task. The activity keeps its
 * own copy of the tasks in mTaskList, and the adapter is built on that copy; refreshList replaces
 * its contents from UploadTaskListEngine and notifies the adapter. Refreshes happen on create, on
 * every resume, and whenever the handler registered with MessageHandlerHolder receives
 * MSG_UPLOAD_PROGRESS. The handler is removed from the holder in onDestroy.
 */
package com.alvoria.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alvoria.engine.UploadTaskListEngine;
import com.alvoria.item.UploadTask;

import java.util.ArrayList;

/**
 * 上传列表：队列中和已完成的上传任务及其状态，任务的状态变化时刷新
 */
public class UploadTaskListActivity extends KXActivity {

	private ListView mListView;
	private TextView tvEmpty;
	/**
	 * Backing list passed to the ArrayAdapter; being final, it is only cleared and refilled in
	 * place, so the adapter always sees the same list object.
	 */
	private final ArrayList<UploadTask> mTaskList = new ArrayList<UploadTask>();
	private TaskListAdapter mAdapter;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Other message codes delivered through the shared holder are ignored here.
			if (msg.what == UploadTaskListEngine.MSG_UPLOAD_PROGRESS)
				refreshList();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.upload_task_list_activity);

		mListView = (ListView) findViewById(R.id.upload_task_list);
		tvEmpty = (TextView) findViewById(R.id.upload_task_list_empty);
		mAdapter = new TaskListAdapter(this);
		mListView.setAdapter(mAdapter);
		findViewById(R.id.upload_task_list_close).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Closing is delegated to MainActivity's closeThirdActivity instead of finishing
				// this activity directly.
				MainActivity.getInstance().closeThirdActivity(true);
			}
		});

		MessageHandlerHolder.getInstance().addHandler(mHandler);
		refreshList();
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshList();
	}

	@Override
	public void AutoFocused() {
		mListView.requestFocus();
	}

	private void refreshList() {
		// Copying the engine's tasks into a local list means the adapter's data changes only when
		// this method runs; the empty label follows the new size.
		mTaskList.clear();
		mTaskList.addAll(UploadTaskListEngine.getInstance(getApplicationContext()).getTaskList());
		mAdapter.notifyDataSetChanged();
		tvEmpty.setVisibility(mTaskList.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onDestroy() {
		MessageHandlerHolder.getInstance().removeHandler(mHandler);
		super.onDestroy();
	}

	private class TaskListAdapter extends ArrayAdapter<UploadTask> {

		public TaskListAdapter(Context context) {
			super(context, R.layout.upload_task_list_item, mTaskList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null)
				v = LayoutInflater.from(getContext()).inflate(R.layout.upload_task_list_item, parent, false);
			UploadTask task = getItem(position);
			((TextView) v.findViewById(R.id.upload_task_title)).setText(task.getTitle());
			int state;
			switch (task.getState()) {
			case UploadTask.STATE_UPLOADING:
				state = R.string.upload_state_uploading;
				break;
			case UploadTask.STATE_SUCCESS:
				state = R.string.upload_state_success;
				break;
			case UploadTask.STATE_FAILED:
				state = R.string.upload_state_failed;
				break;
			// Any state other than uploading, success or failed is shown as waiting.
			default:
				state = R.string.upload_state_waiting;
				break;
			}
			((TextView) v.findViewById(R.id.upload_task_state)).setText(state);
			return v;
		}
	}
}
