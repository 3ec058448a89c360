/*
 * Opens, as ZHANG, the repost detail from the desktop's shared-posts row and checks the page in
 * its WebView, tags, votes and opinions, comments, likes and reposting. open() keeps the
 * SharedPostActivity in shared so that a test can switch its tabs later, and VIDEO, VOTE and LINK
 * are row positions in that list. Reposting goes back to the link's first share, which link()
 * finds, while the row at LINK is a later repost by 10003.
 */
package com.alvoria.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvoria.AppTestCase;
import com.alvoria.stub.State;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class NewsRepostDetailActivityTest extends AppTestCase {
	/** Rows of the friends' shared posts: 赵强's video with neither tags nor votes, his repost of the vote, 王芳's repost of the link with tags. */
	private static final int VIDEO = 0, VOTE = 1, LINK = 3;

	/**
	 * Set by open() or directly by a test, and read when a test switches the shared-posts tabs.
	 */
	private SharedPostActivity shared;

	/** 张伟 opens the desktop's shared posts and the friends' repost in that row. */
	private NewsRepostDetailActivity open(int row) {
		MainActivity main = loginAs(ZHANG);
		shared = openDesktopRow(main, 5, "SharedPostActivity");
		clickRow((ListView) shared.findViewById(R.id.shared_post_list), row);
		return child(main, "NewsRepostDetailActivity");
	}

	/** The first share of the link, which holds its tags, votes and opinions. */
	private State.Item link() {
		return server.state.itemsBy("1088", Collections.singleton("10002")).get(0);
	}

	@Test
	public void showsItsTitleContentTagsAndComments() {
		// Index 1 of 10003's 1088 items is the repost shown at row LINK.
		State.Item repost = server.state.itemsBy("1088", Collections.singleton("10003")).get(1);
		comment(repost.comments, "10004", "周末一起骑车");

		NewsRepostDetailActivity detail = open(LINK);
		WebView web = (WebView) detail.findViewById(R.id.news_content_detail_content);
		String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(page, page.contains("值得一读：城市骑行指南") && page.contains(repost.content));
		// The detail has resumed its WebView and not paused it.
		assertTrue(shadowOf(web).wasOnResumeCalled() && !shadowOf(web).wasOnPauseCalled());
		// All three tags, one per line, in list order.
		assertEquals("旅行\n运动\n城市\n", texts(detail.findViewById(R.id.news_content_repost_vote_tag_list)));
		String comments = rowTexts((ListView) detail.findViewById(R.id.repostlist));
		assertTrue(comments, comments.contains("赵强") && comments.contains("周末一起骑车"));
	}

	@Test
	public void aRepostDeletedBeforeItOpensSaysSoAndShowsNoComment() {
		MainActivity main = loginAs(ZHANG);
		shared = openDesktopRow(main, 5, "SharedPostActivity");
		server.state.items.remove(server.state.itemsBy("1088", Collections.singleton("10003")).get(1)); // 王芳 deletes her repost
		clickRow((ListView) shared.findViewById(R.id.shared_post_list), LINK);
		NewsRepostDetailActivity detail = child(main, "NewsRepostDetailActivity");
		assertEquals(detail.getString(R.string.repost_error), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, detail.findViewById(R.id.news_content_detail_progress_item).getVisibility());
		ListView list = (ListView) detail.findViewById(R.id.repostlist);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(detail.getString(R.string.objcomment_empty) + "\n", rowTexts(list));
	}

	@Test
	public void aRepostIsInMyRepostsAfterAndASecondAsksFirst() {
		NewsRepostDetailActivity detail = open(LINK);
		detail.findViewById(R.id.TV_forward).performClick();
		settle();
		assertEquals(detail.getString(R.string.repost_succeed), ShadowToast.getTextOfLatestToast());
		List<State.Item> mine = server.state.itemsBy("1088", Collections.singleton("10001"));
		assertEquals(1, mine.size());
		// The new repost refers to the link's first share, not to the repost by 10003 that was
		// opened.
		assertEquals(link().id, mine.get(0).extra.get("surpid"));

		clickTab(shared, R.id.shared_post_tabhost, 2);
		// Tab 2 of the shared posts then lists the user's repost by its title.
		assertTrue(texts(shared.findViewById(R.id.shared_post_list)).contains("值得一读：城市骑行指南"));

		detail.findViewById(R.id.TV_forward).performClick();
		// No settle comes before the notice is checked.
		assertEquals(detail.getString(R.string.repost_repeat_notice), dialogMessage());
	}

	@Test
	public void aVoteChangesTheCountsAndASecondIsRefused() {
		NewsRepostDetailActivity detail = open(VOTE);
		ViewGroup answers = (ViewGroup) detail.findViewById(R.id.news_content_repost_vote_anwser_list);
		// Each answer is followed by its count and percentage; before this vote, 1 vote reads as
		// 50%.
		assertEquals("爬山\n1(50%)\n看电影\n0(0%)\n在家休息\n0(0%)\n", texts(answers));
		assertEquals(View.GONE, detail.findViewById(R.id.input_new_tag).getVisibility());
		answers.getChildAt(2).performClick(); // 看电影 (a divider between the rows)
		settle();
		State.Item vote = server.state.itemsBy("1088", Collections.singleton("10003")).get(0);
		// 10001's choice is stored in the votes map as 2, the answer just clicked.
		assertEquals(2, ((Map<?, ?>) vote.extra.get("votes")).get("10001"));
		// After the vote the percentages are over a total one larger: 1 of 3 reads as 33%.
		assertEquals("爬山\n1(33%)\n看电影\n1(33%)\n在家休息\n0(0%)\n", texts(answers));
		// The user's opinion line quotes the chosen answer.
		assertTrue(texts(detail.findViewById(R.id.news_content_repost_vote_result_list)).startsWith("张伟的观点： \"看电影\""));

		answers.getChildAt(0).performClick();
		settle();
		assertEquals("你已经投过票了", ShadowToast.getTextOfLatestToast());
		// The second vote is refused and the stored choice stays 2.
		assertEquals(2, ((Map<?, ?>) vote.extra.get("votes")).get("10001"));
	}

	@Test
	public void aFirstTagWrittenOnTheInputScreenIsOnTheServerAndShown() {
		NewsRepostDetailActivity detail = open(VIDEO);
		// The video has no tags, so the new-tag button shows.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.input_new_tag).getVisibility());
		detail.findViewById(R.id.input_new_tag).performClick();
		InputActivity input = publishInInputScreen("萌宠");
		State.Item video = server.state.itemsBy("1088", Collections.singleton("10004")).get(0);
		// The tag is stored as the first entry of the item's tags list.
		assertEquals("萌宠", ((List<Map<?, ?>>) video.extra.get("tags")).get(0).get("name"));
		returnResult(detail, input);
		assertEquals("萌宠\n", texts(detail.findViewById(R.id.news_content_repost_vote_tag_list)));
		View tag = ((ViewGroup) ((ViewGroup) detail.findViewById(R.id.news_content_repost_vote_tag_list)).getChildAt(0)).getChildAt(0);
		assertEquals(0xffe75555, ((ColorDrawable) tag.getBackground()).getColor()); // a tagged repost's first tag colour
		assertTrue(texts(detail.findViewById(R.id.news_content_repost_vote_result_list)).startsWith("张伟的观点： \"萌宠\""));
	}

	@Test
	public void afterATagIsChosenTheDownKeySelectsTheFirstTagShown() {
		NewsRepostDetailActivity detail = open(LINK);
		ViewGroup tags = (ViewGroup) detail.findViewById(R.id.news_content_repost_vote_tag_list);
		((ViewGroup) tags.getChildAt(0)).getChildAt(1).performClick(); // 运动
		settle();
		assertTrue(texts(detail.findViewById(R.id.news_content_repost_vote_result_list)).startsWith("张伟的观点： \"运动\""));
		shadowOf(detail).setCurrentFocus(detail.findViewById(R.id.repostlist)); // the focus on the comment list
		detail.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
		// The first tag of the first row, 旅行, takes the selection, not the tag that was chosen.
		View first = ((ViewGroup) tags.getChildAt(0)).getChildAt(0);
		assertEquals("旅行", ((TextView) first).getText().toString());
		assertEquals(Color.WHITE, ((ColorDrawable) first.getBackground()).getColor()); // a selected tag's colours
	}

	@Test
	public void aLikeIsOnTheServerAndShown() {
		State.Item repost = server.state.itemsBy("1088", Collections.singleton("10003")).get(1);
		repost.ups.addAll(Arrays.asList("10002", "10004"));
		NewsRepostDetailActivity detail = open(LINK);
		// Two likers are named, joined by 和.
		assertEquals("李娜和赵强觉得很赞", text(detail, R.id.objcomment_liketext));
		detail.findViewById(R.id.TV_like).performClick();
		settle();
		// The new like is appended after the earlier ones.
		assertEquals(Arrays.asList("10002", "10004", "10001"), Arrays.asList(repost.ups.toArray()));
		// With three likers the line names 我 and the first earlier liker, then the total: 等3人.
		assertEquals("我和李娜等3人觉得很赞", text(detail, R.id.objcomment_liketext));
	}
}
