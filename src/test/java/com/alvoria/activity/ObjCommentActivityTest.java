/*
 * Opens the comments screen from a feed row's long-press menu and checks how it lays out threads,
 * mentions and reply buttons. It also checks that a reply, or a first comment, posted through the
 * input screen reaches server.state and the list. The newest comment comes first, and each
 * top-level comment is followed by its replies and then a reply-button row.
 */
package com.alvoria.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.alvoria.AppTestCase;
import com.alvoria.stub.State;

import org.junit.Test;

public class ObjCommentActivityTest extends AppTestCase {

	@Test
	public void theCommentsScreenFromTheFeedListsTheItemsThreadsAndTakesAReply() {
		State.Item record = item("10002", "李娜的第一条记录");
		// The older comment mentions @10001 and gets one reply from 10002.
		State.Comment older = comment(record.comments, "10003", "不错@10001");
		comment(older.replies, "10002", "谢谢");
		comment(record.comments, "10004", "我也想去");
		MainActivity main = loginAs(ZHANG);
		ListView list = openComments(main);
		// Five rows: the newer comment, its reply button, the older comment, its reply, and its
		// reply button.
		assertEquals(5, list.getAdapter().getCount());
		assertEquals("赵强\n" + State.strTime(record.comments.get(1).ctime) + "\n我也想去\n", texts(row(list, 0)));
		assertEquals("回复\n", texts(row(list, 1)));
		// The mention of 10001 shows as that user's name.
		assertTrue(texts(row(list, 2)), texts(row(list, 2)).startsWith("王芳\n") && texts(row(list, 2)).endsWith("不错@张伟\n"));
		assertTrue(texts(row(list, 3)), texts(row(list, 3)).startsWith("李娜\n") && texts(row(list, 3)).endsWith("谢谢\n"));
		// A reply is indented further than its comment.
		assertTrue(row(list, 3).getPaddingLeft() > row(list, 2).getPaddingLeft());
		assertEquals("回复\n", texts(row(list, 4)));

		row(list, 4).findViewById(R.id.objcomment_BtnReplay).performClick();
		InputActivity input = publishInInputScreen("一起吧");
		// The reply joins the older thread after its first reply, at index 1.
		assertEquals("一起吧", older.replies.get(1).content);
		returnResult(child(main, "ObjCommentActivity"), input);
		assertTrue(texts(row(list, 4)), texts(row(list, 4)).endsWith("一起吧\n"));
		// The reply button moves down one row, behind the new reply.
		assertEquals("回复\n", texts(row(list, 5)));
	}

	@Test
	public void withoutCommentsItSaysSoUntilOneIsPosted() {
		MainActivity main = loginAs(ZHANG);
		ListView list = openComments(main);
		ObjCommentActivity screen = child(main, "ObjCommentActivity");
		// With no comment, only the empty-comments note shows.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(screen.getString(R.string.objcomment_empty) + "\n", texts(row(list, 0)));

		screen.findViewById(R.id.kaixin_title_bar_right_button).performClick();
		InputActivity input = publishInInputScreen("第一个评论");
		assertEquals("第一个评论", item("10002", "李娜的第一条记录").comments.get(0).content);
		returnResult(screen, input);
		assertEquals(2, list.getAdapter().getCount());
		// The user's own comment is labelled with R.string.me.
		assertTrue(texts(row(list, 0)), texts(row(list, 0)).startsWith(screen.getString(R.string.me)) && texts(row(list, 0)).endsWith("第一个评论\n"));
		assertEquals("回复\n", texts(row(list, 1)));
	}

	/** Long-presses Li's first record in the feed and chooses 查看评论. */
	private ListView openComments(MainActivity main) {
		longPressRow(feed(main), rowShowing(feed(main), "李娜的第一条记录"), "查看评论");
		return child(main, "ObjCommentActivity").findViewById(R.id.obj_comment_list);
	}
}
