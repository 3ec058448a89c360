/*
 * Checks the shared posts screen on desktop row 5. Its three tabs show the friends' reposts, the
 * hot reposts, and the user's own, which here are empty. Each row's SharedPost is read back as
 * "name title", and the "look more" row, which has an empty id, reads "more". The tests also cover
 * a row opening its repost detail and paging with items added on the server.
 */
package com.alvoria.activity;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.alvoria.AppTestCase;
import com.alvoria.model.RepostListHomeModel.SharedPost;
import com.alvoria.stub.State;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SharedPostActivityTest extends AppTestCase {

	/** Logs in as 张伟 and taps the desktop's "shared posts" row. */
	private SharedPostActivity openSharedPosts() {
		return openDesktopRow(loginAs(ZHANG), 5, "SharedPostActivity");
	}

	/** The rows as "name title"; the "look more" row reads "more". */
	private static List<String> rows(SharedPostActivity shared) {
		ListView list = (ListView) shared.findViewById(R.id.shared_post_list);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			SharedPost post = (SharedPost) list.getItemAtPosition(i);
			rows.add(post.id.isEmpty() ? "more" : post.fname + " " + post.title);
		}
		return rows;
	}

	@Test
	public void showsFriendsHotAndMyRepostsAndARowOpensItsDetail() {
		SharedPostActivity shared = openSharedPosts();
		// The friends' tab lists five reposts in this order, newest first.
		assertEquals(Arrays.asList("赵强 一段有趣的小猫视频", "赵强 周末去哪儿玩？", "王芳 周末去哪儿玩？",
				"王芳 值得一读：城市骑行指南", "李娜 值得一读：城市骑行指南"), rows(shared));

		clickTab(shared, R.id.shared_post_tabhost, 1);
		assertEquals(Arrays.asList("王芳 周末去哪儿玩？", "李娜 值得一读：城市骑行指南", "赵强 一段有趣的小猫视频"),
				rows(shared));

		clickTab(shared, R.id.shared_post_tabhost, 2);
		// With no reposts of the user's own, the empty label shows and the list is hidden.
		assertEquals(View.VISIBLE, shared.findViewById(R.id.shared_post_empty_item_label).getVisibility());
		assertEquals(View.GONE, shared.findViewById(R.id.shared_post_list).getVisibility());

		clickTab(shared, R.id.shared_post_tabhost, 0);
		ListView list = (ListView) shared.findViewById(R.id.shared_post_list);
		clickRow(list, 1);
		NewsRepostDetailActivity detail = (NewsRepostDetailActivity) MainActivity.getInstance()
				.getLocalActivityManager().getActivity("NewsRepostDetailActivity");
		assertEquals(((SharedPost) list.getItemAtPosition(1)).id, detail.getIntent().getStringExtra("id"));
		// The detail's left button names the writer of the opened repost and leads to all their
		// reposts.
		assertEquals("赵强的全部转帖", text(detail, R.id.news_content_detail_title_bar_left_button));
	}

	@Test
	public void moreAppendsTheNextPage() {
		// The 12 added type 1088 items get category 10 and a surpid equal to their own ids.
		for (State.Item it : addItems("1088", "10002", 12, "链接")) {
			it.extra.put("category", 10);
			it.extra.put("surpid", it.id);
		}
		SharedPostActivity shared = openSharedPosts();
		List<String> first = rows(shared);
		assertEquals(11, first.size());
		// The first page holds 10 posts, newest first, with the "look more" row at position 10.
		assertEquals(Arrays.asList("李娜 链接12", "more"), Arrays.asList(first.get(0), first.get(10)));
		clickRow((ListView) shared.findViewById(R.id.shared_post_list), 10);
		List<String> all = rows(shared);
		// The 12 added posts and the 5 shown before make 17 rows, so no "look more" row remains.
		assertEquals(17, all.size());
		assertEquals(first.subList(0, 10), all.subList(0, 10));
		assertEquals(Arrays.asList("李娜 链接2", "李娜 链接1", "赵强 一段有趣的小猫视频"), all.subList(10, 13));
	}
}
