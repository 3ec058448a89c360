/*
 * Adds an inbox and sendbox switch to the shared message list and starts on the inbox. Tapping an
 * inbox message opens InputActivity in reply mode with that message's id, and a successful reply
 * reloads the list.
 */
package com.alvoria.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.alvoria.engine.MessageEngine;

/**
 * 短消息：收件箱和发件箱。点收件箱的一条消息可以回复它
 */
public class MessageListActivity extends BaseMessageListActivity implements View.OnClickListener {
	private Button mInboxButton;
	private Button mSendboxButton;

	@Override
	protected int getListType() {
		return MessageEngine.TYPE_INBOX;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		findViewById(R.id.message_list_switch).setVisibility(View.VISIBLE);
		mInboxButton = (Button) findViewById(R.id.message_list_inbox_button);
		mSendboxButton = (Button) findViewById(R.id.message_list_sendbox_button);
		mInboxButton.setOnClickListener(this);
		mSendboxButton.setOnClickListener(this);
		mInboxButton.setSelected(true);
	}

	@Override
	public void onClick(View v) {
		// Any view other than the sendbox button counts as the inbox.
		int type = (v == mSendboxButton) ? MessageEngine.TYPE_SENDBOX : MessageEngine.TYPE_INBOX;
		mInboxButton.setSelected(type == MessageEngine.TYPE_INBOX);
		mSendboxButton.setSelected(type == MessageEngine.TYPE_SENDBOX);
		// Tapping the tab already shown does not reload it.
		if (type != mListType) {
			mListType = type;
			refresh();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Sendbox rows do nothing on tap.
		if (mListType == MessageEngine.TYPE_INBOX) {
			Intent intent = new Intent(this, InputActivity.class);
			intent.putExtra(InputActivity.MODE_KEY, InputActivity.MSG_REPLY_MODE);
			intent.putExtra("mid", getMessage(position).id);
			startActivityForResult(intent, InputActivity.MSG_REPLY_MODE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 回复已交给上传队列，刷新当前列表
		if (requestCode == InputActivity.MSG_REPLY_MODE && resultCode == RESULT_OK) {
			// Only a reply started from onItemClick that came back with RESULT_OK reloads the
			// list.
			refresh();
		}
	}
}
