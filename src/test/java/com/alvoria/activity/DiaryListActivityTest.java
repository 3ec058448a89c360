/*
 * Tests the diary list that a diary detail's left title button opens. It checks paging behind a
 * "more" row, the empty message for a writer with no diaries, and a password diary that is refused
 * while a public one opens. titles() reads each row's DiaryInfo and names the row with an empty
 * did "more".
 */
package com.alvoria.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alvoria.AppTestCase;
import com.alvoria.item.DiaryInfo;
import com.alvoria.stub.State;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DiaryListActivityTest extends AppTestCase {

	/** Logs in, opens the diary of that title from the feed and then its "all diaries" button. */
	private DiaryListActivity openDiariesOf(String email, String title) {
		MainActivity main = loginAs(email);
		// The detail's left title-bar button opens the list of its writer's diaries.
		openFeedRow(main, title, "NewsDiaryDetailActivity")
				.findViewById(R.id.news_content_detail_title_bar_left_button).performClick();
		settle();
		return child(main, "DiaryListActivity");
	}

	/** The rows' titles; the "look more" row reads "more". */
	private static List<String> titles(DiaryListActivity list) {
		ListView view = (ListView) list.findViewById(R.id.diary_list_activity_list);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < view.getCount(); i++) {
			DiaryInfo d = (DiaryInfo) view.getItemAtPosition(i);
			titles.add(d.getDid().isEmpty() ? "more" : d.getTitle());
		}
		return titles;
	}

	@Test
	public void aDiarysDetailOpensItsWritersDiariesNewestFirstAndMoreAppendsUntilAllAreShown() {
		// 44 diaries plus 李娜's 第一次做蛋糕 make 45. Pages of 20 give 20 rows plus more (21), then 40
		// plus more (41). Tapping row 40 loads the last 5, and no more row is left.
		addItems("2", "10002", 44, "日记");
		DiaryListActivity list = openDiariesOf(ZHANG, "日记44");
		assertEquals("李娜的日记", text(list, R.id.kaixin_title_bar_center_text));
		ListView view = (ListView) list.findViewById(R.id.diary_list_activity_list);
		assertEquals(21, view.getCount());
		assertEquals("more", titles(list).get(20));
		clickRow(view, 20);
		assertEquals(41, view.getCount());
		clickRow(view, 40);
		List<String> expected = new ArrayList<String>();
		for (int i = 44; i >= 1; i--) {
			expected.add("日记" + i);
		}
		expected.add("第一次做蛋糕");
		assertEquals(expected, titles(list));
	}

	@Test
	public void anotherUserWithNoDiaryShowsTheEmptyMessage() {
		State.Item diary = server.state.addItem("2", "10003", "小记", "今天下雨。");
		MainActivity main = loginAs(ZHANG);
		View detail = openFeedRow(main, "小记", "NewsDiaryDetailActivity").getWindow().getDecorView();
		// The diary is removed after its detail opened, so the list's fetch finds none. The
		// message is filled with R.string.he because the list is not the logged-in user's own.
		server.state.items.remove(diary); // 王芳 deletes her only diary
		detail.findViewById(R.id.news_content_detail_title_bar_left_button).performClick();
		settle();
		DiaryListActivity list = child(main, "DiaryListActivity");
		TextView empty = (TextView) list.findViewById(R.id.diary_list_empty_item_label);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(list.getString(R.string.diary_list_empty, list.getString(R.string.he)), empty.getText());
		assertEquals(View.GONE, list.findViewById(R.id.diary_list_progress_item).getVisibility());
	}

	@Test
	public void anothersPasswordDiaryIsLockedAndRefusedAndAPublicOneOpens() {
		// Logged in as 李娜, the list belongs to the writer of 周末的早晨, another user. Row 0 is locked:
		// the password mark shows and the abstract is hidden.
		DiaryListActivity list = openDiariesOf(LI, "周末的早晨");
		ListView view = (ListView) list.findViewById(R.id.diary_list_activity_list);
		assertEquals(Arrays.asList("心里话", "周末的早晨"), titles(list));
		View locked = row(view, 0);
		assertEquals(View.VISIBLE, locked.findViewById(R.id.diary_list_item_diary_pwd).getVisibility());
		assertEquals(View.GONE, locked.findViewById(R.id.diary_list_item_abstract).getVisibility());

		// openDiariesOf answers only the list, so the main screen comes from getInstance.
		MainActivity main = MainActivity.getInstance();
		Activity before = child(main, "NewsDiaryDetailActivity");
		// Tapping the locked row shows the alert and leaves the same detail child in place.
		clickRow(view, 0);
		assertEquals(list.getString(R.string.diary_psw_alert), dialogMessage());
		assertSame(before, child(main, "NewsDiaryDetailActivity"));

		// The did is read before the tap, to match the "id" extra of the new detail.
		String did = ((DiaryInfo) view.getItemAtPosition(1)).getDid();
		clickRow(view, 1);
		assertNotSame(before, child(main, "NewsDiaryDetailActivity"));
		assertEquals(did, child(main, "NewsDiaryDetailActivity").getIntent().getStringExtra("id"));
	}
}
