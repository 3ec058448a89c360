/*
 * Tests the popup opened by the record screen's "@" button. It lists the friends sorted by pinyin,
 * narrows them as a search is typed, and puts the chosen friend into the record as "@uid(#name#)
 * ". The second test makes the friend-list request fail and then succeed, to show the popup
 * loading the list itself. type sets the search text, then waits for the list adapter's filter.
 */
package com.alvoria.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alvoria.AppTestCase;
import com.alvoria.activity.R;
import com.alvoria.activity.WriteRecordActivity;
import com.alvoria.stub.StubServer;

import java.util.Map;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class InputSomeoneWindowTest extends AppTestCase {

	@Test
	public void theAtButtonListsTheFriendsAndPutsTheChosenOneIntoTheRecord() throws Exception {
		WriteRecordActivity write = openDesktopRow(loginAs(ZHANG), 6, "WriteRecordActivity");
		PopupWindow popup = openPopup(write);
		ListView list = (ListView) popup.getContentView().findViewById(R.id.someone_info_list);
		assertEquals("李娜\n王芳\n赵强\n", texts(list));

		// The search "wf" leaves only 王芳; each friend row carries pinyin initials as well as the
		// full pinyin.
		type(popup, R.id.search_someone, "wf");
		assertEquals("王芳\n", texts(list));
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertFalse(popup.isShowing());
		// This is the mention form the app turns into a link; the trailing space sets it apart
		// from what is typed next.
		assertEquals("@10003(#王芳#) ", text(write, R.id.write_weibo_content_view));
	}

	@Test
	public void withNoFriendsLoadedThePopupLoadsThemItselfAndSaysWhenItCannot() throws Exception {
		String path = "/kxapi/friend/friendlist_kx.php";
		// The original handler is read from the server's routes by reflection, so the wrapper can
		// fall back to it.
		Map<String, StubServer.Api> routes = ReflectionHelpers.getField(server, "routes");
		StubServer.Api friendList = routes.get(path);
		boolean[] down = { true };
		// While down[0] is true, every friend-list request fails with ret 0.
		server.route(path, req -> down[0] ? StubServer.fail(0, "暂时取不到") : friendList.handle(req));
		WriteRecordActivity write = openDesktopRow(loginAs(ZHANG), 6, "WriteRecordActivity");

		View content = openPopup(write).getContentView();
		// The failed load hides the list and shows its message in the wait layout instead.
		assertEquals(View.GONE, content.findViewById(R.id.someone_info_list).getVisibility());
		assertEquals("好友列表加载失败\n", texts(content.findViewById(R.id.input_someone_waitlayout)));

		down[0] = false;
		// Opening the popup again retries the load, now answered by the original handler.
		content = openPopup(write).getContentView();
		assertEquals(View.GONE, content.findViewById(R.id.input_someone_waitlayout).getVisibility());
		assertEquals("李娜\n王芳\n赵强\n", texts(content.findViewById(R.id.someone_info_list)));
	}

	/** Clicks the screen's "@" button (the screen hides it; its listener is the one it would run). */
	private PopupWindow openPopup(WriteRecordActivity write) {
		write.findViewById(R.id.write_weibo_to_someone).performClick();
		settle();
		return shadowOf(app).getLatestPopupWindow();
	}

	private void type(PopupWindow popup, int id, String text) throws InterruptedException {
		((TextView) popup.getContentView().findViewById(id)).setText(text);
		ListView list = (ListView) popup.getContentView().findViewById(R.id.someone_info_list);
		// A Filter does its work off the main thread; settleFilter waits for it so the list shows
		// the filtered rows.
		settleFilter(((Filterable) list.getAdapter()).getFilter());
	}
}
