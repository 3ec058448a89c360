/*
 * Drives the news feed end to end under Robolectric against the stub server. Each test seeds
 * server.state, logs in as ZHANG through open(), then clicks tabs, rows, long-press menu entries
 * and the refresh button. It checks the adapter's NewsInfo items, the rows' texts, the toasts and
 * the activities started. open() must run first in every test because it sets main, news and feed,
 * and settle() follows each action whose answer comes from the server, before the feed is read.
 * Items added to server.state after open() appear only after a refresh.
 */
package com.alvoria.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvoria.AppTestCase;
import com.alvoria.item.NewsInfo;
import com.alvoria.stub.State;
import com.alvoria.stub.StubServer;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class NewsActivityTest extends AppTestCase {

	/**
	 * Set by open() and read by the helpers; null until open() runs.
	 */
	private MainActivity main;
	private NewsActivity news;
	/**
	 * The main screen's feed list; its adapter holds NewsInfo items, plus a trailing more row when
	 * a further page exists.
	 */
	private ListView feed;

	@Test
	public void afterLoginTheFeedShowsTheCirclesItemsNewestFirst() {
		// Added last, so it must come out as row 0, and its one like from 10003 must show as 赞(1).
		State.Item diary = server.state.addItem("2", "10002", "李娜的日记", "今天去了颐和园");
		diary.ups.add("10003");
		open();
		assertTrue(feed.getCount() >= 10);
		// Starts at the largest long so the first row's ctime always passes; each later ctime must
		// then be strictly smaller.
		long last = Long.MAX_VALUE;
		for (int i = 0; i < 10; i++) {
			long ctime = Long.parseLong(item(i).mCtime);
			assertTrue(ctime < last);
			last = ctime;
		}
		assertEquals(diary.id, item(0).mNewsId);
		String row = texts(row(feed, 0));
		assertTrue(row, row.contains("李娜") && row.contains("今天去了颐和园") && row.contains("赞(1)"));
		assertEquals(server.state.users.get("10002").logo, item(0).mFlogo);
		android.graphics.drawable.Drawable logo = ((ImageView) row(feed, 0).findViewById(R.id.newsitem_logo)).getDrawable();
		// A drawable made from any resource other than the default head icon shows that the
		// author's logo was loaded into the row.
		assertTrue(shadowOf(logo).getCreatedFromResId() != R.drawable.smaller_head_icon);
		// Index 1 of the circle's item list is the place the feed's row 1 must match, since index
		// 0 is the diary just added.
		State.Item newest = server.state.itemsBy(null, server.state.circle(server.state.users.get("10001"))).get(1);
		assertEquals(newest.id, item(1).mNewsId);
		// Every user in the state must author at least one row, so the feed spans the whole
		// circle, the logged-in user included.
		java.util.Set<String> authors = new java.util.HashSet<String>();
		for (int i = 0; i < feed.getCount(); i++) {
			authors.add(item(i).mFuid);
		}
		assertTrue(authors.toString(), authors.containsAll(server.state.users.keySet()));
	}

	/**
	 * Tab 1 holds only kind 1088, tab 2 only 1018, tab 3 the stars, and tab 0 every kind.
	 */
	@Test
	public void theTabsFilterByKindAndRefreshFetchesAgain() {
		open();
		clickTab(news, R.id.news_tabhost, 1);
		assertTrue(feed.getCount() > 0);
		for (int i = 0; i < feed.getCount(); i++) {
			assertEquals("1088", item(i).mNtype);
		}
		clickTab(news, R.id.news_tabhost, 2);
		// Added while tab 2 shows: the list must not change until refresh, and the diary, being of
		// another kind, stays out of this tab even after it.
		State.Item record = server.state.addItem("1018", "10003", "刚刚写的记录", "刚刚写的记录");
		server.state.addItem("2", "10003", "刚刚写的日记", "内容");
		assertFalse(record.id.equals(item(0).mNewsId));
		news.findViewById(R.id.news_refresh_button).performClick();
		settle();
		assertEquals(record.id, item(0).mNewsId);
		for (int i = 0; i < feed.getCount(); i++) {
			assertEquals("1018", item(i).mNtype);
		}
		clickTab(news, R.id.news_tabhost, 3);
		// The star tab has no rows here, so the list is hidden and the empty text shows in its
		// place.
		assertEquals(View.GONE, feed.getVisibility());
		assertEquals(news.getString(R.string.news_nostar), emptyText());
		clickTab(news, R.id.news_tabhost, 0);
		news.findViewById(R.id.news_refresh_button).performClick();
		settle();
		// The diary was added after the record, so on the all-kinds tab it is row 0 and the record
		// is row 1.
		assertEquals("2", item(0).mNtype);
		assertEquals(record.id, item(1).mNewsId);
	}

	@Test
	public void aRefreshTheServerRefusesIsSaidSo() {
		open();
		// A one-element array, so the route's lambda sees the test's later switch to false.
		boolean[] refuse = { true };
		server.route("/kxapi/home/index_kx.php", req -> refuse[0] ? StubServer.fail(0, "服务器忙")
				: StubServer.ok("total", 0, "news", new ArrayList<Object>()));
		int rows = feed.getCount();
		news.findViewById(R.id.news_refresh_button).performClick();
		settle();
		assertEquals(news.getString(R.string.news_refresh_failed), ShadowToast.getTextOfLatestToast());
		// A failed refresh keeps the rows already shown.
		assertEquals(rows, feed.getCount());
		clickTab(news, R.id.news_tabhost, 3);
		// The failure also fills the empty text of a tab that has no rows.
		assertEquals(news.getString(R.string.news_refresh_failed), emptyText());
		refuse[0] = false;
		news.findViewById(R.id.news_refresh_button).performClick();
		settle();
		// The route now answers ok with no news, so the star tab shows its own empty text again.
		assertEquals(news.getString(R.string.news_nostar), emptyText());
	}

	@Test
	public void viewMoreAppendsTheNextPage() {
		// 45 more records make the circle span more than three pages of 20.
		addItems("1018", "10004", 45, "记录");
		// The full count, read before open(), is what the feed must hold once every page is in.
		int total = server.state.itemsBy(null, server.state.circle(server.state.users.get("10001"))).size();
		open();
		// 20 items plus the more row at position 20, a NewsInfo with an empty mFuid.
		assertEquals(21, feed.getCount());
		assertEquals("", item(20).mFuid);
		assertEquals(news.getString(R.string.news_view_more), texts(row(feed, 20)).trim());
		clickRow(feed, 20);
		// The click replaces the more row with the next 20 items and a new more row: 40 + 1 = 41,
		// and row 20 now holds page two's first item.
		assertEquals(41, feed.getCount());
		assertEquals("记录25", item(20).mIntro);
		// the star tab's empty list does not end the paging of the others
		clickTab(news, R.id.news_tabhost, 3);
		clickTab(news, R.id.news_tabhost, 0);
		// Coming back to tab 0 brings one more page: 60 + 1 = 61.
		assertEquals(61, feed.getCount());
		clickRow(feed, 60);
		// The last page ends the paging, so no more row is left and the count equals the total.
		assertEquals(total, feed.getCount());
	}

	@Test
	public void aRowOpensItsDetail() {
		State.Item diary = server.state.addItem("2", "10002", "李娜的日记", "今天去了颐和园");
		open();
		clickRow(feed, 0);
		Activity detail = child(main, "NewsDiaryDetailActivity");
		assertEquals(diary.id, detail.getIntent().getStringExtra("id"));

		// The first record row opens the record detail with that item's id.
		clickRow(feed, indexOf("1018"));
		detail = child(main, "NewsRecordDetailActivity");
		assertEquals(item(indexOf("1018")).mNewsId, detail.getIntent().getStringExtra("id"));

		clickTab(news, R.id.news_tabhost, 1);
		clickRow(feed, 0);
		detail = child(main, "NewsRepostDetailActivity");
		// A repost row's detail gets the id of its first repost entry, not mNewsId.
		assertEquals(item(0).mRepostList.get(0).id, detail.getIntent().getStringExtra("id"));

		clickTab(news, R.id.news_tabhost, 0);
		NewsInfo photo = item(indexOf("1"));
		clickRow(feed, indexOf("1"));
		ViewPhotoActivity viewer = follow(ViewPhotoActivity.class);
		// A photo row opens the viewer on the album of its first photo.
		assertEquals(photo.mPhotoList.get(0).albumId, viewer.getIntent().getStringExtra("albumId"));

		// Back on tab 0, row 0 is the diary by 10002, and a click on its logo opens that author's
		// home page.
		row(feed, 0).findViewById(R.id.newsitem_logo).performClick();
		settle();
		assertEquals("10002", child(main, "FriendHomeActivity").getIntent().getStringExtra("fuid"));
	}

	@Test
	public void aLikeIsCountedOnTheServerAndShownInTheRowOnce() {
		// Added before the diary, so after open() the diary is row 0 and this item is row 1.
		State.Item liked = server.state.addItem("2", "10003", "王芳的日记", "看了一场电影");
		State.Item diary = server.state.addItem("2", "10002", "李娜的日记", "今天去了颐和园");
		open();
		longPressRow(feed, 0, "赞");
		assertTrue(diary.ups.contains("10001"));
		assertEquals(news.getString(R.string.up_success), ShadowToast.getTextOfLatestToast());
		assertTrue(texts(row(feed, 0)), texts(row(feed, 0)).contains("已赞(1)"));
		// A second like on the same row gives has_uped and adds nothing on the server.
		longPressRow(feed, 0, "赞");
		assertEquals(news.getString(R.string.has_uped), ShadowToast.getTextOfLatestToast());
		assertEquals(1, diary.ups.size());

		// The like is put on the server only, so the row still shows none and the app's request is
		// refused.
		liked.ups.add("10001");
		longPressRow(feed, 1, "赞");
		assertEquals(news.getString(R.string.require_fail_for_has_liked), ShadowToast.getTextOfLatestToast());
		// The leading space matches the unliked label and not 已赞.
		assertTrue(texts(row(feed, 1)), texts(row(feed, 1)).contains(" 赞(0)"));
	}

	@Test
	public void aCommentThroughTheInputScreenIsOnTheServerAndCounted() {
		State.Item record = server.state.addItem("1018", "10002", "李娜的新记录", "李娜的新记录");
		open();
		longPressRow(feed, 0, "添加评论");
		InputActivity input = publishInInputScreen("说得好");
		assertEquals(1, record.comments.size());
		assertEquals("说得好", record.comments.get(0).content);
		// Hands the input screen's result back to the feed, which then counts the comment in the
		// row.
		returnResult(news, input);
		assertTrue(texts(row(feed, 0)), texts(row(feed, 0)).contains("评论(1)"));
	}

	@Test
	public void theLongPressMenusDoWhatTheySay() {
		State.Item record = server.state.addItem("1018", "10002", "李娜的新记录", "李娜的新记录");
		open();
		longPressRow(feed, 0, "李娜的首页");
		assertEquals("10002", child(main, "FriendHomeActivity").getIntent().getStringExtra("fuid"));
		longPressRow(feed, 0, "查看评论");
		assertEquals(record.id, child(main, "ObjCommentActivity").getIntent().getStringExtra("id"));
		longPressRow(feed, 0, "转发该记录");
		// The forward is the item the server added last.
		State.Item forwarded = server.state.items.get(server.state.items.size() - 1);
		assertEquals("10001", forwarded.uid);
		assertEquals(record.id, forwarded.extra.get("source"));
		assertEquals(news.getString(R.string.repost_succeed), ShadowToast.getTextOfLatestToast());

		// The first row that carries record images; its mRecordImages[1] must be passed as the
		// large extra.
		int withPicture = indexOfPicture();
		longPressRow(feed, withPicture, "查看记录照片");
		Intent preview = shadowOf(app).getNextStartedActivity();
		assertEquals(PreviewUploadPhotoActivity.class.getName(), preview.getComponent().getClassName());
		assertEquals(item(withPicture).mRecordImages[1], preview.getStringExtra("large"));

		clickTab(news, R.id.news_tabhost, 1);
		longPressRow(feed, 0, "查看转帖");
		assertEquals(item(0).mFuid, child(main, "RepostListHomeActivity").getIntent().getStringExtra("fuid"));
	}

	@Test
	public void aDiaryWithAPasswordIsNotOpened() {
		State.Item diary = server.state.addItem("2", "10002", "带密码的日记", "");
		// With privacy 2 the diary counts as password-locked, so both a click and 查看日记 only toast.
		diary.privacy = "2";
		open();
		clickRow(feed, 0);
		assertEquals(news.getString(R.string.diary_psw_alert), ShadowToast.getTextOfLatestToast());
		// Cleared so that the next assertion proves the long press toasts on its own.
		ShadowToast.reset();
		longPressRow(feed, 0, "查看日记");
		assertEquals(news.getString(R.string.diary_psw_alert), ShadowToast.getTextOfLatestToast());
		assertNull(child(main, "NewsDiaryDetailActivity"));
		// A public diary, fetched by the refresh, becomes row 0 and does open.
		State.Item shown = server.state.addItem("2", "10002", "公开的日记", "内容");
		news.findViewById(R.id.news_refresh_button).performClick();
		settle();
		longPressRow(feed, 0, "查看日记");
		Intent opened = child(main, "NewsDiaryDetailActivity").getIntent();
		assertEquals(shown.id, opened.getStringExtra("id"));
		// as a click on the row does: the diary list that the detail opens shows her friends-only diaries
		assertEquals("1", opened.getStringExtra("ismyfriend"));
	}

	@Test
	public void aPhotoOfALockedAlbumAsksForThePassword() {
		// The first photo item across all users, locked by privacy 2.
		State.Item photo = server.state.itemsBy("1", server.state.users.keySet()).get(0);
		photo.privacy = "2";
		open();
		int row = indexOf("1");
		clickRow(feed, row);
		assertEquals(news.getString(R.string.news_album_pwd_hint), ShadowToast.getTextOfLatestToast());
		// A click on a locked photo row only toasts the hint and starts nothing.
		assertNull(shadowOf(app).getNextStartedActivity());
		longPressRow(feed, row, "查看照片");
		// The long press asks for the password; confirming with the field empty gives the
		// albumview_pwd message and still opens nothing.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(news.getString(R.string.albumview_pwd), dialogMessage());
		assertNull(shadowOf(app).getNextStartedActivity());
		longPressRow(feed, row, "查看照片");
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText("1234");
		// With 1234 typed, confirming opens the viewer on the photo's album.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		ViewPhotoActivity viewer = follow(ViewPhotoActivity.class);
		assertEquals(photo.extra.get("albumid"), viewer.getIntent().getStringExtra("albumId"));
	}

	/**
	 * Logs in as ZHANG, keeps the main, news and feed views, then settles the first load.
	 */
	private void open() {
		main = loginAs(ZHANG);
		news = child(main, "NewsActivity");
		feed = feed(main);
		settle();
	}

	/**
	 * Returns the empty text only while it is visible, else an empty string, so a hidden note
	 * never matches an expected text.
	 */
	private String emptyText() {
		TextView empty = (TextView) news.findViewById(R.id.news_empty_textview);
		return empty.getVisibility() == View.VISIBLE ? empty.getText().toString() : "";
	}

	private NewsInfo item(int position) {
		return (NewsInfo) feed.getAdapter().getItem(position);
	}

	/**
	 * Position of the first row of kind ntype, or -1 when none shows.
	 */
	private int indexOf(String ntype) {
		for (int i = 0; i < feed.getCount(); i++) {
			if (ntype.equals(item(i).mNtype)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Position of the first row with record images, or -1 when none has them.
	 */
	private int indexOfPicture() {
		for (int i = 0; i < feed.getCount(); i++) {
			if (item(i).mRecordImages != null) {
				return i;
			}
		}
		return -1;
	}
}
