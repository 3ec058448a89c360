/*
 * Drives the record list screen, opened from desktop row 3 after logging in as ZHANG, against the
 * stub server's state. Each test compares the list's row ids with those computed from the server's
 * items of type 1018, as serverRids builds them. The tests cover tab switching, paging through a
 * trailing "look more" row with an empty rid, failures and lost sessions, a tab chosen while a
 * request is held open, and taps on name links and thumbnails. The helpers lay out a row and send
 * it real touch events, so links inside the text can be hit.
 */
package com.alvoria.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ListView;

import com.alvoria.AppTestCase;
import com.alvoria.stub.State;
import com.alvoria.stub.StubServer;
import com.alvoria.view.KXIntroView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class RecordListActivityTest extends AppTestCase {

	private static ListView list(RecordListActivity records) {
		return (ListView) records.findViewById(R.id.record_list_activity_list);
	}

	/** The rids of the server's records by the given users that zhang may see, newest first. */
	private List<String> serverRids(String... uids) {
		List<String> rids = new ArrayList<String>();
		// The uids go into a set, so their order and any duplicates do not matter; the order of
		// the result comes from itemsBy.
		for (State.Item it : server.state.itemsBy("1018", new HashSet<String>(Arrays.asList(uids)))) {
			rids.add(it.id);
		}
		return rids;
	}

	@Test
	public void friendsThenMineThenEveryonesEachTabItsOwnListWithRefreshAndMore() {
		RecordListActivity records = openDesktopRow(loginAs(ZHANG), 3, "RecordListActivity");
		// The first tab holds the friends' records, which are those of uids 10002, 10003 and
		// 10004.
		assertEquals(serverRids("10002", "10003", "10004"), rids(list(records)));

		clickTab(records, R.id.news_tabhost, 1);
		assertEquals(serverRids("10001"), rids(list(records)));

		clickTab(records, R.id.news_tabhost, 2);
		List<String> everyone = serverRids("10001", "10002", "10003", "10004");
		// The everyone tab lists only records whose privacy is "0", so any others are filtered out
		// of the expected ids.
		everyone.removeIf(rid -> !"0".equals(server.state.item("1018", rid).privacy));
		assertEquals(everyone, rids(list(records)));

		addItems("1018", "10002", 25, "第");
		clickTab(records, R.id.news_tabhost, 0);
		// The 25 records added on the server are not seen until a refresh, so the friends tab
		// still shows its 6 rows.
		assertEquals(6, rids(list(records)).size());
		records.findViewById(R.id.refresh_button).performClick();
		settle();
		List<String> friends = serverRids("10002", "10003", "10004");
		// One page holds 20 records, and an empty rid for the "look more" row follows them.
		List<String> page = new ArrayList<String>(friends.subList(0, 20));
		page.add("");
		assertEquals(page, rids(list(records)));

		// Row 20 is the "look more" row. Clicking it appends the rest, after which the list equals
		// all the friends' records with no "look more" row left.
		row(list(records), 20).performClick();
		settle();
		assertEquals(friends, rids(list(records)));
	}

	/** Taps with a finger the user link that shows the given text in a KXIntroView of a row. */
	private static void clickLink(View row, KXIntroView view, String text) {
		// The row is measured at an exact width of 600 and an unspecified height, then laid out,
		// so that the text view has a Layout to compute positions from.
		row.measure(MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
		// Adding 1 to the index aims inside the link text, one character past its start, instead
		// of at its left edge.
		int at = view.getText().toString().indexOf(text) + 1;
		Layout layout = view.getLayout();
		float x = layout.getPrimaryHorizontal(at) + view.getTotalPaddingLeft();
		// Two pixels above the baseline keeps the point inside the glyphs of that line; the view's
		// padding is added because the Layout's coordinates exclude it.
		float y = layout.getLineBaseline(layout.getLineForOffset(at)) + view.getTotalPaddingTop() - 2;
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point and time make a tap on the character at that offset.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void aNameLinkOpensThatUsersHomeAndAThumbnailItsPreview() {
		MainActivity main = loginAs(ZHANG);
		RecordListActivity records = openDesktopRow(main, 3, "RecordListActivity");
		// Picks the row of uid 10003's second newest record, wherever it sits among the friends'
		// rows.
		int row = rids(list(records)).indexOf(serverRids("10003").get(1));
		View view = row(list(records), row);
		clickLink(view, (KXIntroView) view.findViewById(R.id.records_item_content), "王芳");
		settle();
		// The name link opens FriendHomeActivity inside the main activity, and the uid of the
		// linked user arrives as the "fuid" extra.
		HomeActivity home = child(main, "FriendHomeActivity");
		assertEquals("10003", home.getIntent().getStringExtra("fuid"));
		assertTrue(texts(home.getWindow().getDecorView()).contains("王芳"));

		view.findViewById(R.id.record_list_item_image).performClick();
		PreviewUploadPhotoActivity preview = follow(PreviewUploadPhotoActivity.class);
		State.Item item = server.state.item("1018", serverRids("10003").get(1));
		// The thumbnail tap passes the record's large picture as "large" and its thumbnail as
		// "small".
		assertEquals(item.extra.get("large"), preview.getIntent().getStringExtra("large"));
		assertEquals(item.extra.get("thumbnail"), preview.getIntent().getStringExtra("small"));
	}

	@Test
	public void aFailedLoadOrPageSaysSoAndRefreshStaysAtHand() {
		RecordListActivity records = openDesktopRow(loginAs(ZHANG), 3, "RecordListActivity");
		addItems("1018", "10002", 25, "第");
		records.findViewById(R.id.refresh_button).performClick();
		settle();
		// The first page has already loaded, so only the "look more" request meets this failing
		// route.
		server.route("/capi/rest.php?method=Record.getFriendList", req -> com.alvoria.stub.StubServer.fail(0, "服务器忙"));
		row(list(records), 20).performClick();
		settle();
		assertEquals(records.getString(R.string.get_record_list_failed), ShadowToast.getTextOfLatestToast());
		// The 20 loaded records and the "look more" row stay after the failed page, making 21
		// rows.
		assertEquals(21, rids(list(records)).size());
		assertEquals(View.VISIBLE, records.findViewById(R.id.refresh_button).getVisibility());

		// Clearing the toasts makes the next assertion see a toast from this refresh, not the one
		// left from the failed page.
		ShadowToast.reset();
		records.findViewById(R.id.refresh_button).performClick();
		settle();
		assertEquals(records.getString(R.string.get_record_list_failed), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, records.findViewById(R.id.refresh_button).getVisibility());
		// After a failed refresh the progress bar and the progress row are hidden, and the refresh
		// button stays visible.
		assertEquals(View.GONE, records.findViewById(R.id.refresh_progressbar).getVisibility());
		assertEquals(View.GONE, records.findViewById(R.id.record_list_progress_item).getVisibility());

		// With no sessions on the server, the next request cannot find a valid session.
		server.state.sessions.clear(); // a lost session
		records.findViewById(R.id.refresh_button).performClick();
		settle();
		assertEquals(View.VISIBLE, records.findViewById(R.id.refresh_button).getVisibility());
		assertEquals(View.GONE, records.findViewById(R.id.record_list_progress_item).getVisibility());
	}

	@Test
	public void aTabChosenWhileTheFirstPageLoadsShowsItsOwnRecords() throws Exception {
		RecordListActivity records = openDesktopRow(loginAs(ZHANG), 3, "RecordListActivity");
		String path = "/capi/rest.php?method=record.getfriendlist";
		// The route that already answers the friends' list is read out by reflection, so the
		// wrapper below can hand the request on to it.
		StubServer.Api friends = ReflectionHelpers.<Map<String, StubServer.Api>>getField(server, "routes").get(path);
		CountDownLatch asked = new CountDownLatch(1), answer = new CountDownLatch(1);
		// The wrapper tells the test that the request has arrived, then holds the server until the
		// test releases it. The 10-second limit means a stuck test fails instead of hanging.
		server.route(path, req -> {
			asked.countDown();
			answer.await(10, TimeUnit.SECONDS);
			return friends.handle(req);
		});
		records.findViewById(R.id.refresh_button).performClick();
		// Waiting for the request makes sure the tab is chosen while the friends' page is really
		// still in flight.
		assertTrue(asked.await(10, TimeUnit.SECONDS));
		// 我的记录 is chosen while the friends' page is on its way
		((ViewGroup) records.findViewById(R.id.news_tabhost)).getChildAt(1).performClick();
		answer.countDown();
		settle();
		assertEquals(View.VISIBLE, list(records).getVisibility());
		// When the friends' late answer arrives it must not replace the rows of the tab chosen
		// after it was sent.
		assertEquals(serverRids("10001"), rids(list(records)));
	}

	@Test
	public void aRowUsedAgainShowsTheRepostsPictureAndCountsOfItsNewRecord() {
		addRepostsWithoutAndWithPicture();
		assertRowUsedAgainShowsPictureAndCounts(list(openDesktopRow(loginAs(ZHANG), 3, "RecordListActivity")));
	}

	@Test
	public void anEmptyTabSaysWhoseRecordsAreMissing() {
		// Removing every type 1018 item leaves each tab empty, so each one shows its own empty
		// label.
		server.state.items.removeIf(it -> it.type.equals("1018"));
		RecordListActivity records = openDesktopRow(loginAs(ZHANG), 3, "RecordListActivity");
		assertEquals("好友们还没有发表记录", texts(records.findViewById(R.id.record_list_empty_item_label)).trim());
		clickTab(records, R.id.news_tabhost, 1);
		assertEquals("我还没有发表记录", texts(records.findViewById(R.id.record_list_empty_item_label)).trim());
	}

	@Test
	public void moreStillAppendsAfterAClosedUsersListForgotTheCache() {
		addItems("1018", "10002", 25, "第");
		MainActivity main = loginAs(ZHANG);
		RecordListActivity records = openDesktopRow(main, 3, "RecordListActivity");
		// Opening a record's detail and pressing its left title-bar button opens that writer's own
		// list. Settling and then tapping another row returns the test to the main list before
		// "look more" is tried.
		clickRow(list(records), 0);
		child(main, "NewsRecordDetailActivity")
				.findViewById(R.id.kaixin_title_bar_left_button).performClick();
		settle();
		clickRow(list(records), 1);

		row(list(records), 20).performClick();
		settle();
		assertEquals(serverRids("10002", "10003", "10004"), rids(list(records)));
	}
}
