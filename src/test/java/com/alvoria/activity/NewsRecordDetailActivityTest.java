/*
 * Reaches the record detail through the desktop's records row rather than the feed, then checks
 * the text, time, like line, comments, a like and forwarding. openDetail() can run more than once
 * on the same main activity. Each call clicks the row holding the given item id in the records
 * list and returns the detail that started.
 */
package com.alvoria.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.alvoria.AppTestCase;
import com.alvoria.stub.State;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class NewsRecordDetailActivityTest extends AppTestCase {

	/** Opens the records row and clicks the record rid in the friends' tab. */
	private NewsRecordDetailActivity openDetail(MainActivity main, String rid) {
		// Desktop row 3 is the records list; rids(list) gives the item ids in row order, so
		// indexOf finds the row to click.
		RecordListActivity records = openDesktopRow(main, 3, "RecordListActivity");
		ListView list = (ListView) records.findViewById(R.id.record_list_activity_list);
		clickRow(list, rids(list).indexOf(rid));
		return child(main, "NewsRecordDetailActivity");
	}

	@Test
	public void theDetailShowsTextTimeLikesAndCommentsAndTakesALike() {
		State.Item item = item("10004", "赵强的第一条记录");
		// A like by 10002 before opening, so the line names that user.
		item.ups.add("10002");
		comment(item.comments, "10003", "写得好");
		MainActivity main = loginAs(ZHANG);
		NewsRecordDetailActivity detail = openDetail(main, item.id);

		assertTrue(text(detail, R.id.objcomment_ntext).contains("赵强的第一条记录，大家好"));
		assertEquals(State.strTime(item.ctime), text(detail, R.id.objcomment_exttext));
		assertEquals("李娜觉得很赞", text(detail, R.id.objcomment_liketext));
		String comments = rowTexts((ListView) detail.findViewById(R.id.recordlist));
		assertTrue(comments, comments.contains("王芳") && comments.contains("写得好"));

		detail.findViewById(R.id.TV_like).performClick();
		settle();
		assertTrue(item.ups.contains("10001"));
		// After the user's like, 我 comes first, then the earlier liker.
		assertEquals("我和李娜觉得很赞", text(detail, R.id.objcomment_liketext));
	}

	@Test
	public void aPublicRecordIsForwardedAndAPrivateOneRefused() {
		State.Item item = item("10003", "王芳的第一条记录");
		MainActivity main = loginAs(ZHANG);
		NewsRecordDetailActivity detail = openDetail(main, item.id);
		detail.findViewById(R.id.TV_forward).performClick();
		settle();
		assertEquals("转发成功", ShadowToast.getTextOfLatestToast());
		State.Item last = server.state.items.get(server.state.items.size() - 1);
		assertEquals("10001", last.uid);
		assertEquals(item.id, last.extra.get("source"));

		int count = server.state.items.size();
		// A friends-only record: the forward is refused with a toast and the server's item count
		// stays the same.
		detail = openDetail(main, item("10003", "只给好友看的记录").id);
		detail.findViewById(R.id.TV_forward).performClick();
		settle();
		assertEquals("这是一条私密记录，不能转发", ShadowToast.getTextOfLatestToast());
		assertEquals(count, server.state.items.size());
	}
}
