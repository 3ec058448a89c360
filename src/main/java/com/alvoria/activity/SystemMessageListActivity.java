/*
 * Shows the system-message list by handing TYPE_SYSTEM to the shared message-list base.
 */
package com.alvoria.activity;

import com.alvoria.engine.MessageEngine;

/**
 * 系统消息
 */
public class SystemMessageListActivity extends BaseMessageListActivity {

	@Override
	protected int getListType() {
		return MessageEngine.TYPE_SYSTEM;
	}
}
