/*
 * Checks the list of one writer's reposts, reached from the shared posts screen on desktop row 5,
 * through a repost's detail and its left title-bar button. openRepostsOf performs that walk for a
 * given uid. titles reads each row's RepostHomeInfo and reports the "look more" row as "more". The
 * tests check the title, the rows, a row opening a fresh detail, and paging with items added on
 * the server.
 */
package com.alvoria.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.widget.ListView;

import com.alvoria.AppTestCase;
import com.alvoria.item.RepostHomeInfo;
import com.alvoria.model.RepostListHomeModel.SharedPost;
import com.alvoria.model.RepostModel;
import com.alvoria.stub.State;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RepostListHomeActivityTest extends AppTestCase {

	/** 张伟 opens the shared posts, the newest repost of uid there, then its "all reposts" button. */
	private RepostListHomeActivity openRepostsOf(String uid) {
		MainActivity main = loginAs(ZHANG);
		ListView shared = (ListView) openDesktopRow(main, 5, "SharedPostActivity").findViewById(R.id.shared_post_list);
		int row = 0;
		// Scans from the top for the first shared post whose fuid is the given uid.
		while (!uid.equals(((SharedPost) shared.getItemAtPosition(row)).fuid)) {
			row++;
		}
		clickRow(shared, row);
		// The detail's left title-bar button opens RepostListHomeActivity inside the main
		// activity.
		child(main, "NewsRepostDetailActivity").findViewById(R.id.news_content_detail_title_bar_left_button)
				.performClick();
		settle();
		return child(main, "RepostListHomeActivity");
	}

	/** The rows' titles; the "look more" row reads "more". */
	private static List<String> titles(RepostListHomeActivity reposts) {
		ListView list = (ListView) reposts.findViewById(R.id.repost_list_home_activity_list);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			RepostHomeInfo info = (RepostHomeInfo) list.getItemAtPosition(i);
			// An empty id marks the "look more" row, which has no title of its own.
			titles.add(info.id.isEmpty() ? "more" : info.title);
		}
		return titles;
	}

	@Test
	public void aRepostsDetailOpensItsWritersRepostsAndARowOpensItsDetail() {
		RepostListHomeActivity reposts = openRepostsOf("10004");
		assertEquals("赵强的转帖", text(reposts, R.id.kaixin_title_bar_center_text));
		assertEquals(Arrays.asList("一段有趣的小猫视频", "周末去哪儿玩？"), titles(reposts));

		// The detail already open is kept so that assertNotSame can prove a row click opens a new
		// detail activity instead of leaving the old one.
		Object before = child(MainActivity.getInstance(), "NewsRepostDetailActivity");
		ListView list = (ListView) reposts.findViewById(R.id.repost_list_home_activity_list);
		String id = ((RepostHomeInfo) list.getItemAtPosition(1)).id;
		clickRow(list, 1);
		NewsRepostDetailActivity detail = child(MainActivity.getInstance(), "NewsRepostDetailActivity");
		assertNotSame(before, detail);
		assertEquals(id, detail.getIntent().getStringExtra("id"));
		// Opening the row also sets the title of the repost in the RepostModel singleton.
		assertEquals("周末去哪儿玩？", RepostModel.getInstance().getRepostTitle());
	}

	@Test
	public void moreAppendsTheNextPage() {
		for (State.Item it : addItems("1088", "10002", 12, "链接")) {
			// Each added item of type 1088 gets category 10 and a surpid equal to its own id.
			it.extra.put("category", 10);
			it.extra.put("surpid", it.id);
		}
		RepostListHomeActivity reposts = openRepostsOf("10002");
		List<String> first = titles(reposts);
		// The first page holds 10 reposts, newest first, so the "look more" row is at position 10.
		assertEquals(Arrays.asList("链接12", "more"), Arrays.asList(first.get(0), first.get(10)));
		assertEquals(11, first.size());
		clickRow((ListView) reposts.findViewById(R.id.repost_list_home_activity_list), 10);
		List<String> all = titles(reposts);
		assertEquals(first.subList(0, 10), all.subList(0, 10));
		// "Look more" keeps the first 10 rows and appends the two oldest added reposts and the
		// writer's earlier repost, with no "look more" row left.
		assertEquals(Arrays.asList("链接2", "链接1", "值得一读：城市骑行指南"), all.subList(10, all.size()));
	}
}
