/*
 * Exercises the comment and reply input screen against the stub server. Covered are comments from
 * record, diary and repost detail screens, replies under a thread, and faces from the inline panel
 * and the separate picker. Also covered are @-mentions picked from a filtered friend list, the
 * length limits and a comment the server refuses. Each test opens a detail screen and follows the
 * InputActivity it starts, then types with typeKeys and taps the title bar's right button to
 * publish. It then hands the input's result back with returnResult before reading the detail's
 * list, and the comment helper runs that whole round.
 */
package com.alvoria.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.alvoria.AppTestCase;
import com.alvoria.stub.State;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class InputActivityTest extends AppTestCase {

	@Test
	public void aCommentFromARecordADiaryOrARepostIsOnTheServerAndAtTheTopOfItsList() {
		MainActivity main = loginAs(ZHANG);
		Activity record = openFeedRow(main, "李娜的第一条记录", "NewsRecordDetailActivity");
		record.findViewById(R.id.objcomment_commenttxt).performClick();
		InputActivity input = follow(InputActivity.class);
		// Publishing with nothing typed must show the empty-comment dialog, keep the screen open
		// and leave the record's comments untouched.
		input.findViewById(R.id.kaixin_title_bar_right_button).performClick();
		settle();
		assertEquals(input.getString(R.string.input_comment_empty), dialogMessage());
		assertFalse(input.isFinishing());
		assertTrue(item("10002", "李娜的第一条记录").comments.isEmpty());
		// The type argument must match the key under which the stub stores this kind of item, or
		// the lookup inside comment finds the wrong list.
		comment(record, input, R.id.recordlist, "1018", "写得真好");

		Activity diary = openFeedRow(main, "第一次做蛋糕", "NewsDiaryDetailActivity");
		diary.findViewById(R.id.objcomment_commenttxt).performClick();
		comment(diary, follow(InputActivity.class), R.id.diarylist, "2", "蛋糕看着就好吃");

		Activity repost = openFeedRow(main, "城市骑行指南", "NewsRepostDetailActivity");
		// A repost's comment input opens from the input_new_comment view, not from
		// objcomment_commenttxt as for a record or diary.
		repost.findViewById(R.id.input_new_comment).performClick();
		comment(repost, follow(InputActivity.class), R.id.repostlist, "1088", "周末就去骑");
	}

	@Test
	public void aReplyIsOnTheServerUnderItsThread() {
		// The thread is seeded before login, so it is already in the detail list when the screen
		// opens.
		State.Comment thread = comment(item("10001", "张伟的第一条记录").comments, "10002", "沙发");
		MainActivity main = loginAs(ZHANG);
		Activity record = openFeedRow(main, "张伟的第一条记录", "NewsRecordDetailActivity");
		ListView list = (ListView) record.findViewById(R.id.recordlist);
		row(list, 1).findViewById(R.id.objcomment_BtnReplay).performClick();
		InputActivity input = publishInInputScreen("谢谢捧场");
		// The reply must be stored under the seeded thread by the logged-in user 10001, not as a
		// new top-level comment.
		assertEquals(1, thread.replies.size());
		assertEquals("10001", thread.replies.get(0).uid);
		assertEquals("谢谢捧场", thread.replies.get(0).content);
		returnResult(record, input);
		// After the result returns, the list is rebuilt: thread first, its reply next, and the
		// reply button still shown on the row after them.
		assertTrue(texts(row(list, 0)).contains("沙发"));
		assertTrue(texts(row(list, 1)).contains("谢谢捧场"));
		assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.objcomment_BtnReplay).getVisibility());
	}

	@Test
	public void theFacePanelAndTheFacePickerInsertAFaceThatShowsAsItsImage() {
		MainActivity main = loginAs(ZHANG);
		InputActivity input = commentOnLisRecord(main);
		input.findViewById(R.id.input_add_smiley).performClick();
		assertEquals(View.VISIBLE, input.findViewById(R.id.weibo_icon_relalaylout).getVisibility());
		GridView faces = (GridView) input.findViewById(R.id.input_face_gridview);
		// The inline panel holds 8 faces and the picker 12; panel index 1 and picker index 11 give
		// the face texts checked below.
		assertEquals(8, faces.getAdapter().getCount());
		faces.performItemClick(faces.getAdapter().getView(1, null, faces), 1, 1);
		// Picking a face closes the panel again.
		assertEquals(View.GONE, input.findViewById(R.id.weibo_icon_relalaylout).getVisibility());
		assertShowsFace(text(input), "(#大笑)");

		// The write-record screen's face dialog starts InputFaceActivity, whose choice comes back
		// through returnResult.
		WriteRecordActivity write = openDesktopRow(main, 6, "WriteRecordActivity");
		write.showFaceListDialog();
		InputFaceActivity picker = follow(InputFaceActivity.class);
		GridView grid = (GridView) picker.findViewById(R.id.input_face_activity_gridview);
		assertEquals(12, grid.getAdapter().getCount());
		grid.performItemClick(grid.getAdapter().getView(11, null, grid), 11, 11);
		returnResult(write, picker);
		assertShowsFace((EditText) write.findViewById(R.id.write_weibo_content_view), "(#爱心)");
	}

	@Test
	public void typingAtOffersTheFriendsByPinyinOrNameAndThePostedTextLinksThem() {
		MainActivity main = loginAs(ZHANG);
		InputActivity input = commentOnLisRecord(main);
		ListView friends = (ListView) input.findViewById(R.id.input_person_list);
		// Typing '@' shows all three friends; the following "li" narrows the list by pinyin to
		// one, and later "王" narrows it by name.
		typeKeys(input, "你好@");
		settle();
		assertEquals(View.VISIBLE, friends.getVisibility());
		assertEquals(3, friends.getAdapter().getCount());
		typeKeys(input, "li");
		assertEquals(1, friends.getAdapter().getCount());
		assertEquals("李娜\n", texts(row(friends, 0)));
		friends.performItemClick(null, 0, 0);
		assertEquals(View.GONE, friends.getVisibility());
		// The chosen friend is written as @uid(#name#) plus a space, shown as one image span;
		// publishing must send only @uid, as the server text below shows.
		assertEquals("你好@10002(#李娜#) ", text(input).getText().toString());
		assertEquals(1, text(input).getText().getSpans(0, text(input).length(), ImageSpan.class).length);
		typeKeys(input, "和@王");
		assertEquals(1, friends.getAdapter().getCount());
		friends.performItemClick(null, 0, 0);

		input.findViewById(R.id.kaixin_title_bar_right_button).performClick();
		settle();
		assertEquals("你好@10002 和@10003 ", item("10002", "李娜的第一条记录").comments.get(0).content);
		Activity record = child(main, "NewsRecordDetailActivity");
		returnResult(record, input);
		// The detail list shows names again in place of the uids.
		assertTrue(texts(row((ListView) record.findViewById(R.id.recordlist), 0)).contains("你好@李娜 和@王芳"));
	}

	@Test
	public void aFaceOrANameThatTheLengthLimitWouldCutIsNotInserted() {
		MainActivity main = loginAs(ZHANG);
		InputActivity input = commentOnLisRecord(main);
		StringBuilder text = new StringBuilder();
		// 598 characters leave too little room for a face text, so the face is refused and the
		// length stays 598; the typed '@' brings it to 599, and the mention that would follow is
		// refused too.
		for (int i = 0; i < 598; i++) {
			text.append('好');
		}
		text(input).setText(text);
		text(input).setSelection(598);
		input.findViewById(R.id.input_add_smiley).performClick();
		GridView faces = (GridView) input.findViewById(R.id.input_face_gridview);
		faces.performItemClick(faces.getAdapter().getView(0, null, faces), 0, 0);
		assertEquals(598, text(input).length());
		typeKeys(input, "@");
		settle();
		((ListView) input.findViewById(R.id.input_person_list)).performItemClick(null, 0, 0);
		assertEquals(599, text(input).length());

		// a repost's tag holds 16 characters
		openFeedRow(main, "城市骑行指南", "NewsRepostDetailActivity").findViewById(R.id.input_new_tag).performClick();
		InputActivity tag = follow(InputActivity.class);
		// The tag's limit leaves no room for a mention after this text, so the text stays as
		// typed.
		typeKeys(tag, "周末骑行活动@");
		settle();
		((ListView) tag.findViewById(R.id.input_person_list)).performItemClick(null, 0, 0);
		assertEquals("周末骑行活动@", text(tag).getText().toString());

		// a status opened after them holds its own 280
		InputActivity status = Robolectric.buildActivity(InputActivity.class, new Intent(app, InputActivity.class)).setup().get();
		text(status).setText(text);
		assertEquals(280, text(status).length());
	}

	@Test
	public void aRefusedCommentIsToldAndLeavesTheListAsItWas() {
		MainActivity main = loginAs(ZHANG);
		InputActivity input = commentOnLisRecord(main);
		// Removing the item from the server's state before publishing makes the server refuse the
		// comment.
		server.state.items.remove(item("10002", "李娜的第一条记录"));
		typeKeys(input, "还在吗");
		input.findViewById(R.id.kaixin_title_bar_right_button).performClick();
		settle();
		assertEquals(input.getString(R.string.input_comment_failed), ShadowToast.getTextOfLatestToast());
		Activity record = child(main, "NewsRecordDetailActivity");
		returnResult(record, input);
		// The detail list still holds only its empty-comments row.
		assertEquals(input.getString(R.string.objcomment_empty) + "\n", texts(row((ListView) record.findViewById(R.id.recordlist), 0)));
	}

	/** Opens the input screen for a comment on Li's first record, from its detail screen. */
	private InputActivity commentOnLisRecord(MainActivity main) {
		openFeedRow(main, "李娜的第一条记录", "NewsRecordDetailActivity").findViewById(R.id.objcomment_commenttxt).performClick();
		return follow(InputActivity.class);
	}

	/** Types text into the input screen and publishes it: the comment is on the server, once, the newest
	 * of the detail's item, and first in the detail's list. */
	private void comment(Activity detail, InputActivity input, int listId, String type, String text) {
		typeKeys(input, text);
		input.findViewById(R.id.kaixin_title_bar_right_button).performClick();
		settle();
		// Counting matches across every item catches a comment posted twice or posted to another
		// item.
		int found = 0;
		for (State.Item it : server.state.items) {
			for (State.Comment c : it.comments) {
				found += c.content.equals(text) ? 1 : 0;
			}
		}
		assertEquals(1, found);
		List<State.Comment> comments = server.state.item(type, detail.getIntent().getStringExtra("id")).comments;
		// The server appends the newest comment at the end of its list, while the detail shows it
		// first.
		State.Comment posted = comments.get(comments.size() - 1);
		assertEquals("10001 " + text, posted.uid + " " + posted.content);
		assertEquals(input.getString(R.string.input_comment_suc), ShadowToast.getTextOfLatestToast());
		returnResult(detail, input);
		String first = texts(row((ListView) detail.findViewById(listId), 0));
		// The first row must start with the "me" label, so the poster is shown as the current
		// user.
		assertTrue(first, first.startsWith(input.getString(R.string.me) + "\n") && first.contains(text));
	}

	/** Types as a keyboard does: each character at the cursor. */
	private static void typeKeys(InputActivity input, String keys) {
		EditText et = text(input);
		for (char c : keys.toCharArray()) {
			// Replacing the current selection in the Editable, instead of setting the whole text,
			// fires the text watchers as typing does and leaves the cursor after each character.
			et.getText().replace(et.getSelectionStart(), et.getSelectionEnd(), String.valueOf(c));
		}
	}

	private static EditText text(InputActivity input) {
		return (EditText) input.findViewById(R.id.input_activity_etcontent);
	}

	/**
	 * Passes only when the face text is present and exactly one ImageSpan spans it from start to
	 * end; only its first occurrence is checked.
	 */
	private static void assertShowsFace(EditText et, String face) {
		assertTrue(et.getText().toString(), et.getText().toString().contains(face));
		int at = et.getText().toString().indexOf(face);
		ImageSpan[] spans = et.getText().getSpans(at, at + face.length(), ImageSpan.class);
		assertEquals(1, spans.length);
		assertEquals(at, et.getText().getSpanStart(spans[0]));
		assertEquals(at + face.length(), et.getText().getSpanEnd(spans[0]));
	}
}
