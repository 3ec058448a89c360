/*
 * Tests forwarding from 张伟's records list. Forwarding one of 李娜's public records opens the forward
 * screen, which shows the source with its emoticon as one image span. Publishing there adds an
 * item by 10001 whose source is that record. Her private record is refused with a toast, starts no
 * screen and adds no item.
 */
package com.alvoria.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.ListView;
import android.widget.TextView;

import com.alvoria.AppTestCase;
import com.alvoria.stub.State;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ForwardWeiboActivityTest extends AppTestCase {

	/** Chooses "forward" in the options of the records row's row that shows rid. */
	private void forwardFromList(RecordListActivity records, String rid) {
		ListView list = (ListView) records.findViewById(R.id.record_list_activity_list);
		// The row's index is found from the rids; the row's add-comment button opens its options,
		// where item 0 is forward.
		row(list, rids(list).indexOf(rid)).findViewById(R.id.records_item_addcomment).performClick();
		chooseItem(0);
	}

	@Test
	public void aListedRecordIsForwardedWithWordsAndAPrivateOneRefused() {
		MainActivity main = loginAs(ZHANG);
		RecordListActivity records = openDesktopRow(main, 3, "RecordListActivity");
		// In itemsBy's order, item 1 is the public record and item 0 the private one.
		State.Item pub = server.state.itemsBy("1018", java.util.Collections.singleton("10002")).get(1);
		forwardFromList(records, pub.id);
		ForwardWeiboActivity forward = follow(ForwardWeiboActivity.class);
		TextView source = (TextView) forward.findViewById(R.id.forward_weibo_source);
		assertEquals("李娜: 李娜的第一条记录，大家好(#微笑)", source.getText().toString());
		// The text keeps (#微笑), and one ImageSpan is set on it.
		assertEquals(1, ((Spanned) source.getText()).getSpans(0, source.length(), ImageSpan.class).length);
		type(forward, R.id.forward_weibo_content, "转给大家看");
		forward.findViewById(R.id.kaixin_title_bar_right_button).performClick();
		settle();
		assertEquals("转发成功", ShadowToast.getTextOfLatestToast());
		assertTrue(forward.isFinishing());
		// The newest item sits at the end of the server's list.
		State.Item last = server.state.items.get(server.state.items.size() - 1);
		assertEquals("10001", last.uid);
		assertEquals("转给大家看", last.title);
		assertEquals(pub.id, last.extra.get("source"));

		// The count is taken before the refused forward, to show that no item was added.
		int count = server.state.items.size();
		forwardFromList(records, server.state.itemsBy("1018", java.util.Collections.singleton("10002")).get(0).id);
		assertEquals("这是一条私密记录，不能转发", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(count, server.state.items.size());
	}
}
