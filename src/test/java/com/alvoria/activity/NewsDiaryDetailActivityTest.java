/*
 * Opens, as ZHANG from the feed, the diary detail of the diary by 10002 titled 第一次做蛋糕. It checks
 * the page rendered into the WebView, the like line, the comment list, likes and replies against
 * server.state. Comments and likes are seeded before openLisDiary() so the first load shows them,
 * and lisDiary() looks the item up again on each call, so it reflects what the server holds now.
 */
package com.alvoria.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ListView;

import com.alvoria.AppTestCase;
import com.alvoria.stub.State;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class NewsDiaryDetailActivityTest extends AppTestCase {

	/** 张伟 opens 李娜's diary from the news feed. */
	private NewsDiaryDetailActivity openLisDiary() {
		return openFeedRow(loginAs(ZHANG), "第一次做蛋糕", "NewsDiaryDetailActivity");
	}

	private State.Item lisDiary() {
		return item("10002", "第一次做蛋糕");
	}

	@Test
	public void showsTheDiaryWithItsTimeLikesAndComments() {
		State.Item diary = lisDiary();
		comment(diary.comments, "10003", "看起来真好吃");
		diary.ups.add("10004");

		NewsDiaryDetailActivity detail = openLisDiary();
		WebView web = (WebView) detail.findViewById(R.id.news_content_detail_content);
		// The HTML the screen passed to loadDataWithBaseURL, which must hold the title, the
		// content and the formatted ctime.
		String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(page, page.contains("第一次做蛋糕") && page.contains(diary.content)
				&& page.contains(State.strTime(diary.ctime)));
		// the writer's HTML runs no script or plugin and reads no file
		WebSettings settings = web.getSettings();
		assertFalse(settings.getJavaScriptEnabled() || settings.getPluginsEnabled()
				|| settings.getPluginState() != WebSettings.PluginState.OFF || settings.getAllowFileAccess());
		// The like line names the single liker, 10004.
		assertEquals("赵强觉得很赞", text(detail, R.id.objcomment_liketext));
		String comments = rowTexts((ListView) detail.findViewById(R.id.diarylist));
		assertTrue(comments, comments.contains("王芳") && comments.contains("看起来真好吃"));
	}

	@Test
	public void aDiaryDeletedBeforeItOpensSaysSoAndShowsNoComment() {
		MainActivity main = loginAs(ZHANG);
		// Removed after login, so the feed row still exists while the detail finds no diary.
		server.state.items.remove(lisDiary());
		NewsDiaryDetailActivity detail = openFeedRow(main, "第一次做蛋糕", "NewsDiaryDetailActivity");
		assertEquals(detail.getString(R.string.diary_error), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, detail.findViewById(R.id.news_content_detail_progress_item).getVisibility());
		ListView list = (ListView) detail.findViewById(R.id.diarylist);
		assertEquals(View.VISIBLE, list.getVisibility());
		// Exactly one row, the empty-comments note; each row's texts end with a newline.
		assertEquals(detail.getString(R.string.objcomment_empty) + "\n", rowTexts(list));
	}

	@Test
	public void aLikeIsOnTheServerAndShownAndASecondIsRefused() {
		NewsDiaryDetailActivity detail = openLisDiary();
		detail.findViewById(R.id.TV_like).performClick();
		settle();
		// Only the logged-in user's like is stored.
		assertEquals(Arrays.asList("10001"), Arrays.asList(lisDiary().ups.toArray()));
		// The user's own like reads as 我 rather than as a name.
		assertEquals("我觉得很赞", text(detail, R.id.objcomment_liketext));
		assertEquals(detail.getString(R.string.make_like_success), ShadowToast.getTextOfLatestToast());

		detail.findViewById(R.id.TV_like).performClick();
		settle();
		// The repeat is refused with a dialog, and the server keeps one like.
		assertEquals(detail.getString(R.string.setlike_repeat_notice), dialogMessage());
		assertEquals(1, lisDiary().ups.size());
	}

	@Test
	public void aReplyToACommentIsOnTheServerUnderItsThread() {
		State.Comment c = comment(lisDiary().comments, "10003", "看起来真好吃");
		NewsDiaryDetailActivity detail = openLisDiary();
		ListView list = (ListView) detail.findViewById(R.id.diarylist);
		// the rows: the comment, then its thread's reply button
		row(list, 1).findViewById(R.id.objcomment_BtnReplay).performClick();
		InputActivity input = publishInInputScreen("下次教我做");
		// The reply is stored in the comment's replies, not as a new top-level comment.
		assertEquals("下次教我做", c.replies.get(0).content);
		returnResult(detail, input);
		assertTrue(rowTexts(list).contains("下次教我做"));
	}
}
