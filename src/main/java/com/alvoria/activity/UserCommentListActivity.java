/*
 * Picks the comment list from the MODE extra: 1 gives sent comments, and a missing extra or any
 * other value gives received ones.
 */
package com.alvoria.activity;

import com.alvoria.engine.MessageEngine;

/**
 * 留言：MODE 0 收到的留言，MODE 1 我发出的留言
 */
public class UserCommentListActivity extends BaseMessageListActivity {

	@Override
	protected int getListType() {
		return getIntent().getIntExtra("MODE", 0) == 1 ? MessageEngine.TYPE_SENT_USER_COMMENT : MessageEngine.TYPE_USER_COMMENT;
	}
}
