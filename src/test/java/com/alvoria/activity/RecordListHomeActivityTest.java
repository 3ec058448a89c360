package com.alvoria.activity;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.alvoria.AppTestCase;
import com.alvoria.item.RecordInfo;
import com.alvoria.stub.State;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RecordListHomeActivityTest extends AppTestCase {

	private static List<String> rids(ListView list) {
		List<String> rids = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rids.add(((RecordInfo) list.getAdapter().getItem(i)).getRecordFeedRid());
		}
		return rids;
	}

	@Test
	public void aRecordsTitleButtonOpensOnlyThatUsersRecordsPageByPage() {
		for (int i = 0; i < 25; i++) {
			server.state.addItem("1018", "10002", "第" + i + "条", "第" + i + "条");
		}
		MainActivity main = loginAs(ZHANG);
		RecordListActivity records = openDesktopRow(main, 3, "RecordListActivity");
		ListView list = (ListView) records.findViewById(R.id.record_list_activity_list);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		settle();
		NewsRecordDetailActivity detail = (NewsRecordDetailActivity) main.getLocalActivityManager()
				.getActivity("NewsRecordDetailActivity");
		detail.findViewById(R.id.kaixin_title_bar_left_button).performClick();
		settle();

		RecordListHomeActivity home = (RecordListHomeActivity) main.getLocalActivityManager()
				.getActivity("RecordListHomeActivity");
		assertEquals("李娜的记录", ((TextView) home.findViewById(R.id.record_list_home_title_bar_center_text)).getText().toString());
		List<String> hers = new ArrayList<String>();
		for (State.Item it : server.state.itemsBy("1018", java.util.Collections.singleton("10002"))) {
			hers.add(it.id);
		}
		ListView homeList = (ListView) home.findViewById(R.id.record_list_activity_list);
		List<String> page = new ArrayList<String>(hers.subList(0, 20));
		page.add("");
		assertEquals(page, rids(homeList));

		homeList.getAdapter().getView(20, null, homeList).performClick();
		settle();
		assertEquals(hers, rids(homeList));
	}
}
