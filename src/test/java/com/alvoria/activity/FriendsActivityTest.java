package com.alvoria.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alvoria.AppTestCase;
import com.alvoria.stub.State;

import org.junit.Test;

public class FriendsActivityTest extends AppTestCase {

	@Test
	public void theFriendsRowListsFriendsByPinyinJumpsToALetterShowsWhoIsOnlineAndRefreshes() throws Exception {
		// friends named Chen and Yang around the seeded ones, so that the list scrolls
		for (int i = 0; i < 30; i++) {
			addFriend(String.valueOf(20100 + i), (i < 15 ? "陈" : "杨") + i, (i < 15 ? "CHEN" : "YANG") + (char) ('A' + i));
		}
		MainActivity main = loginAs(ZHANG);
		FriendsActivity friends = openFriends(main);
		ListView list = (ListView) friends.findViewById(R.id.friends_list);
		String rows = rows(list);
		assertTrue(rows, rows.startsWith("C:陈0 陈1 ") && rows.endsWith(" 杨29 Z:赵强"));
		assertTrue(rows, rows.contains(" 陈14 L:李娜 W:王芳 Y:杨15 "));
		assertEquals("1位好友在线", text(friends, R.id.friends_header_online));

		// 王芳 is the 17th friend, after the list's header
		touchLetter(friends, "W");
		assertEquals(17, list.getFirstVisiblePosition());
		// no friend's pinyin starts with X: the last letter before it
		touchLetter(friends, "X");
		assertEquals(17, list.getFirstVisiblePosition());
		// the top: the header, or out of touch mode the first friend
		touchLetter(friends, " ");
		assertTrue(list.getFirstVisiblePosition() <= 1);

		clickTab(friends, R.id.friends_tabhost, 1);
		assertEquals("李娜", rows(list));
		assertEquals(View.INVISIBLE, friends.findViewById(R.id.view_alphabet_indexer).getVisibility());

		server.state.users.get("10003").online = true;
		friends.findViewById(R.id.refresh_button).performClick();
		// refreshing empties the search field, which filters the list too
		settleFilter(filter(list));
		assertEquals("李娜 王芳", rows(list));
		assertEquals("2位好友在线", text(friends, R.id.friends_header_online));
	}

	@Test
	public void searchFiltersByNameOrPinyinAndSaysWhenNothingMatches() throws Exception {
		addFriend("20001", "阿明", "AMING");
		FriendsActivity friends = openFriends(loginAs(ZHANG));
		ListView list = (ListView) friends.findViewById(R.id.friends_list);
		View notFound = friends.findViewById(R.id.not_found_friends);

		search(friends, "王");
		assertEquals("W:王芳", rows(list));
		// 王芳's row, reused for 阿明 who has no record, shows no record
		View row = row(list, 0);
		search(friends, "阿");
		assertEquals("", texts(list.getAdapter().getView(list.getHeaderViewsCount(), row, list).findViewById(R.id.friend_item_describle)));
		search(friends, "wf");
		assertEquals("W:王芳", rows(list));
		search(friends, "xyz");
		assertEquals("", rows(list));
		assertEquals(View.VISIBLE, notFound.getVisibility());
		search(friends, "");
		assertEquals("A:阿明 L:李娜 W:王芳 Z:赵强", rows(list));
		assertEquals(View.GONE, notFound.getVisibility());
	}

	/** Types into the search field and waits for the filter. */
	private void search(FriendsActivity friends, String query) throws InterruptedException {
		type(friends, R.id.friend_header_search_edit, query);
		ListView list = (ListView) friends.findViewById(R.id.friends_list);
		settleFilter(filter(list));
	}

	private static Filter filter(ListView list) {
		return ((Filterable) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).getFilter();
	}

	/** The rows of the list as they show: "L:李娜 W:王芳", a section's letter before its first name. */
	private static String rows(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView section = (TextView) row.findViewById(R.id.txt_section);
			sb.append(sb.length() > 0 ? " " : "").append(section.getVisibility() == View.VISIBLE ? section.getText() + ":" : "")
					.append(((TextView) row.findViewById(R.id.friends_item_name)).getText());
		}
		return sb.toString();
	}

	private void touchLetter(FriendsActivity friends, String letter) {
		View bar = friends.findViewById(R.id.view_alphabet_indexer);
		float y = (" ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(letter) + 0.5f) * bar.getHeight() / 27;
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, y, 0));
		settle();
	}

	private void addFriend(String uid, String name, String py) {
		State.User u = new State.User();
		u.uid = uid;
		u.name = name;
		u.py = py;
		u.gender = "0";
		u.logo = server.state.users.get("10004").logo;
		server.state.users.put(uid, u);
		u.friends.add("10001");
		server.state.users.get("10001").friends.add(uid);
	}

	private FriendsActivity openFriends(MainActivity main) {
		return openDesktopRow(main, 2, "FriendsActivity");
	}
}
