/*
 * Checks the per-user record list reached from a record's detail. The detail's left title-bar
 * button opens RecordListHomeActivity inside the main activity, titled for the record's writer and
 * listing only that writer's records, 20 to a page. Paging through the "look more" row and the
 * reuse of rows are tested as in the main record list.
 */
package com.alvoria.activity;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.alvoria.AppTestCase;
import com.alvoria.stub.State;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RecordListHomeActivityTest extends AppTestCase {

	@Test
	public void aRecordsTitleButtonOpensOnlyThatUsersRecordsPageByPage() {
		addItems("1018", "10002", 25, "第");
		MainActivity main = loginAs(ZHANG);
		RecordListActivity records = openDesktopRow(main, 3, "RecordListActivity");
		ListView list = (ListView) records.findViewById(R.id.record_list_activity_list);
		clickRow(list, 0);
		NewsRecordDetailActivity detail = child(main, "NewsRecordDetailActivity");
		// The left title-bar button of the detail leads to the list of that record's writer, uid
		// 10002.
		detail.findViewById(R.id.kaixin_title_bar_left_button).performClick();
		settle();

		RecordListHomeActivity home = child(main, "RecordListHomeActivity");
		assertEquals("李娜的记录", text(home, R.id.record_list_home_title_bar_center_text));
		List<String> hers = new ArrayList<String>();
		for (State.Item it : server.state.itemsBy("1018", java.util.Collections.singleton("10002"))) {
			hers.add(it.id);
		}
		ListView homeList = (ListView) home.findViewById(R.id.record_list_activity_list);
		List<String> page = new ArrayList<String>(hers.subList(0, 20));
		// The first page holds the writer's 20 newest records, followed by the "look more" row
		// with an empty rid.
		page.add("");
		assertEquals(page, rids(homeList));

		row(homeList, 20).performClick();
		settle();
		// Tapping row 20, the "look more" row, loads the remaining records and leaves no "look
		// more" row.
		assertEquals(hers, rids(homeList));
	}

	@Test
	public void aRowUsedAgainShowsTheRepostsPictureAndCountsOfItsNewRecord() {
		addRepostsWithoutAndWithPicture();
		MainActivity main = loginAs(ZHANG);
		RecordListActivity records = openDesktopRow(main, 3, "RecordListActivity");
		clickRow((ListView) records.findViewById(R.id.record_list_activity_list), 0);
		child(main, "NewsRecordDetailActivity").findViewById(R.id.kaixin_title_bar_left_button).performClick();
		settle();
		// 李娜's own records
		assertRowUsedAgainShowsPictureAndCounts((ListView) child(main, "RecordListHomeActivity").findViewById(R.id.record_list_activity_list));
	}
}
