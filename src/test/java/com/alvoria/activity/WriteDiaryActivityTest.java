/*
 * Drives the diary writing screen end to end: a login as ZHANG, the desktop's new-diary command, a
 * typed title and text, then the post button. Each result is checked against the items held in
 * server.state and against the screens the app opens next. openFromTheDesktop reaches the screen
 * through the desktop's own click handler, and both tests call it after loginAs.
 */
package com.alvoria.activity;

import static org.junit.Assert.assertEquals;

import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.alvoria.AppTestCase;
import com.alvoria.item.DiaryInfo;
import com.alvoria.stub.State;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class WriteDiaryActivityTest extends AppTestCase {

	/** The desktop's NEW_DIARY command, handed to its command handler as a screen of the app
	 * would: the desktop's list has no row for it. */
	private WriteDiaryActivity openFromTheDesktop(MainActivity main) {
		KaixinDesktop desktop = child(main, "KaixinDesktop");
		HashMap<String, Object> command = new HashMap<String, Object>();
		// The desktop's handler reads the command from the clicked row's map under "CommandId", so
		// a one-row list holding just this map makes position 0 the new-diary command.
		command.put("CommandId", KaixinDesktop.NEW_DIARY_CMD_ID);
		ListView commands = new ListView(desktop);
		commands.setAdapter(new ArrayAdapter<Object>(desktop, 0, Arrays.asList((Object) command)));
		// Position 0 is the only row, and the view argument can be null because the handler goes
		// by the adapter's item.
		desktop.onItemClick(commands, null, 0, 0);
		// settle lets the started activity come up before child looks it up under main.
		settle();
		return child(main, "WriteDiaryActivity");
	}

	@Test
	public void aDiaryWrittenIsOnTheServerAndFirstInMyDiaryList() {
		MainActivity main = loginAs(ZHANG);
		WriteDiaryActivity write = openFromTheDesktop(main);
		type(write, R.id.write_diary_title, "读书笔记");
		type(write, R.id.write_diary_content, "今天读完了一本小说。");
		write.findViewById(R.id.write_diary_post_button).performClick();
		settle();
		// A post appends to the items, so the last one is the new diary; type "2" marks a diary.
		State.Item posted = server.state.items.get(server.state.items.size() - 1);
		assertEquals(Arrays.asList("2", "10001", "读书笔记", "今天读完了一本小说。"),
				Arrays.asList(posted.type, posted.uid, posted.title, posted.content));
		assertEquals(write.getString(R.string.write_diary_success), ShadowToast.getTextOfLatestToast());

		// back to the news feed, refreshed; the new diary, then "all my diaries"
		openDesktopRow(main, 0, "NewsActivity").findViewById(R.id.news_refresh_button).performClick();
		settle();
		// The feed row titled like the diary opens its detail, and that screen's left title-bar
		// button leads to the writer's diary list, where the newest diary comes first.
		openFeedRow(main, "读书笔记", "NewsDiaryDetailActivity")
				.findViewById(R.id.news_content_detail_title_bar_left_button).performClick();
		settle();
		DiaryListActivity list = child(main, "DiaryListActivity");
		assertEquals(list.getString(R.string.my_diary_list), text(list, R.id.kaixin_title_bar_center_text));
		DiaryInfo first = (DiaryInfo) ((ListView) list.findViewById(R.id.diary_list_activity_list)).getItemAtPosition(0);
		assertEquals(posted.id, first.getDid());
	}

	@Test
	public void anEmptyTitleOrTextIsRefusedBeforeAnyRequest() {
		WriteDiaryActivity write = openFromTheDesktop(loginAs(ZHANG));
		// Kept so the end of the test can show that neither refused post added an item.
		int items = server.state.items.size();
		// A title of only spaces is refused just like an empty one.
		type(write, R.id.write_diary_title, "  ");
		type(write, R.id.write_diary_content, "没有标题的日记");
		write.findViewById(R.id.write_diary_post_button).performClick();
		settle();
		assertEquals(write.getString(R.string.write_diary_title_empty), dialogMessage());

		type(write, R.id.write_diary_title, "标题");
		type(write, R.id.write_diary_content, "");
		write.findViewById(R.id.write_diary_post_button).performClick();
		settle();
		assertEquals(write.getString(R.string.write_diary_content_empty), dialogMessage());
		assertEquals(items, server.state.items.size());
	}
}
