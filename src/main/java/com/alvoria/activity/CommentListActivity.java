/*
 * Shows the shared comment list, with the MODE extra choosing the type: 1 gives
 * TYPE_REPLY_COMMENT, and any other value or a missing extra gives TYPE_COMMENT.
 */
package com.alvoria.activity;

import com.alvoria.engine.MessageEngine;

/**
 * 评论：MODE 0 别人对我的内容的评论，MODE 1 我发出的回复
 */
public class CommentListActivity extends BaseMessageListActivity {

	@Override
	protected int getListType() {
		return getIntent().getIntExtra("MODE", 0) == 1 ? MessageEngine.TYPE_REPLY_COMMENT : MessageEngine.TYPE_COMMENT;
	}
}
