/*
 * Tests the message centre: six tabs, each filled from the server's list for the logged-in user,
 * and the unread badge on the first tab that RefreshNewMessageService feeds. It also covers
 * replying from the inbox, newest-first order, each list's empty text and the text for a list the
 * server refuses. openCentre builds the centre directly and keeps the controller, so a test can
 * destroy it later. The test can then check that the centre's handler has left both models'
 * handler lists. The helpers read tabs, badges and rows from the child activity that the centre's
 * LocalActivityManager currently shows.
 */
package com.alvoria.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.alvoria.AppTestCase;
import com.alvoria.model.MessageCenterModel;
import com.alvoria.service.RefreshNewMessageService;
import com.alvoria.stub.State;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * The two shadows below stand in for Robolectric's own for TabHost and TabSpec in this class only.
 */
@Config(shadows = { MessageCenterActivityTest.RealTabHost.class, MessageCenterActivityTest.RealTabSpec.class })
public class MessageCenterActivityTest extends AppTestCase {

	/** Robolectric's legacy ShadowTabHost keeps the tabs to itself (no indicators, no tab screens):
	 * with these two shadows the real TabHost runs. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Test
	public void theCentreShowsSixTabsWithTheServersListsAndTheUnreadCount() {
		loginAs(ZHANG);
		// One comment received on the user's record and one made on another user's record, so the
		// received-comments and my-replies tabs each get a row.
		comment(server.state.addItem("1018", "10001", "", "今天天气不错").comments, "10002", "是啊，出去走走");
		comment(server.state.addItem("1018", "10002", "", "周末去爬山").comments, "10001", "算我一个");
		RefreshNewMessageService counts = runNoticeService();
		MessageCenterActivity centre = openCentre();
		TabWidget tabs = tabs(centre);
		// Removing "1\n" drops the badge's text from the joined tab labels.
		assertEquals("短消息\n系统消息\n收到的评论\n我的回复\n收到的留言\n发出的留言\n", texts(tabs).replace("1\n", ""));
		assertEquals("1", badge(tabs, 0));
		// A list over 300 pixels high shows the tab bar does not take the whole screen.
		assertTrue("the tabs leave room for the list", list(centre).getHeight() > 300);
		for (int i = 1; i < 6; i++) {
			assertNull(badge(tabs, i));
		}
		String[] shown = { "李娜\n你好！这个周末有空一起去爬山吗？\n", "系统消息\n欢迎来到Alvoria！在这里和好友分享你的生活。\n",
				"李娜\n今天天气不错\n是啊，出去走走\n", "李娜\n周末去爬山\n算我一个\n", "李娜\n好久不见，最近好吗？\n", "王芳\n生日快乐！\n" };
		for (int i = 0; i < 6; i++) {
			tabs.getChildTabViewAt(i).performClick();
			settle();
			assertEquals(shown[i], rows(centre));
		}

		// new messages while the centre is open: the model's next count shows on the tab
		message("10003", "10001", "明天见");
		message("10004", "10001", "收到请回复");
		// Calling onStartCommand directly runs the count refresh again; the badge must now read 2
		// for the two new messages.
		counts.onStartCommand(null, 0, 2);
		settle();
		assertEquals("2", badge(tabs, 0));

		// a closed centre is no longer told of notices
		Handler handler = ReflectionHelpers.getField(centre, "handler");
		// Destroying the centre must unregister its handler from MessageCenterModel and
		// MessageHandlerHolder, whose lists are read by reflection.
		centreController.pause().stop().destroy();
		assertFalse(((List<?>) ReflectionHelpers.getField(MessageCenterModel.getInstance(), "mHandlers")).contains(handler));
		assertFalse(((List<?>) ReflectionHelpers.getField(MessageHandlerHolder.getInstance(), "mHandlers")).contains(handler));
	}

	@Test
	public void aReplyFromTheInboxReachesTheSendersInboxAndMySentBox() {
		loginAs(ZHANG);
		MessageCenterActivity centre = openCentre();
		ListView list = list(centre);
		clickRow(list, 0);
		publishInInputScreen("好啊，周六早上见");
		// The reply is the last message stored on the server.
		State.Message reply = server.state.messages.get(server.state.messages.size() - 1);
		assertEquals("10001>10002 msg 好啊，周六早上见", reply.from + ">" + reply.to + " " + reply.kind + " " + reply.content);

		centre.getLocalActivityManager().getCurrentActivity().findViewById(R.id.message_list_sendbox_button).performClick();
		settle();
		assertEquals("李娜\n好啊，周六早上见\n", rows(centre));
		// a row of the sent box is no message to reply to
		clickRow(list, 0);
		// No activity may start from a sent-box row.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void theNewestComesFirstAndAnEmptyOrFailedListSaysSo() {
		loginAs("zhaoqiang@alvoria.test");
		message("10002", "10004", "第一条");
		message("10003", "10004", "第二条");
		MessageCenterActivity centre = openCentre();
		// Newest first: the second message is listed above the first.
		assertEquals("王芳\n第二条\n李娜\n第一条\n", rows(centre));
		centre.getLocalActivityManager().getCurrentActivity().findViewById(R.id.message_list_sendbox_button).performClick();
		settle();
		// One expected empty text per tab; null for the second tab means its empty view stays
		// hidden.
		String[] empty = { "发件箱里没有消息", null, "还没有人评论你的内容", "你还没有发表过评论和回复", "还没有人给你留言", "你还没有给别人留言" };
		for (int i = 0; i < 6; i++) {
			tabs(centre).getChildTabViewAt(i).performClick();
			settle();
			TextView none = (TextView) centre.getLocalActivityManager().getCurrentActivity().findViewById(R.id.message_list_empty);
			assertEquals(empty[i], none.getVisibility() == View.VISIBLE ? none.getText().toString() : null);
		}

		// a list that the server refuses (the session is gone) says that it failed
		server.state.sessions.clear();
		tabs(centre).getChildTabViewAt(0).performClick();
		centre.getLocalActivityManager().getCurrentActivity().findViewById(R.id.message_list_inbox_button).performClick();
		settle();
		assertEquals("加载失败，请稍后再试\n", texts(centre.getLocalActivityManager().getCurrentActivity().findViewById(R.id.message_list_empty)));
	}

	// Kept so a test can drive the centre on to destroy after opening it.
	private ActivityController<MessageCenterActivity> centreController;

	/** Nothing in the app starts the message centre: it is started by intent, as the manifest declares it. */
	private MessageCenterActivity openCentre() {
		centreController = Robolectric.buildActivity(MessageCenterActivity.class, new Intent(app, MessageCenterActivity.class));
		MessageCenterActivity centre = centreController.setup().get();
		settle();
		return centre;
	}

	private static TabWidget tabs(MessageCenterActivity centre) {
		return ((TabHost) centre.findViewById(R.id.message_center_navigation_tabhost)).getTabWidget();
	}

	private static String badge(TabWidget tabs, int tab) {
		TextView label = (TextView) tabs.getChildTabViewAt(tab).findViewById(R.id.messageLabel);
		// Null when the badge is hidden, so callers can assert that a tab shows no count.
		return label.getVisibility() == View.VISIBLE ? label.getText().toString() : null;
	}

	private static ListView list(MessageCenterActivity centre) {
		return (ListView) centre.getLocalActivityManager().getCurrentActivity().findViewById(R.id.message_list_view);
	}

	/** The texts of the current tab's rows, in order, without their times. */
	private static String rows(MessageCenterActivity centre) {
		// Each date-and-time line (four-digit year, then month, day, hour and minute) is removed
		// with its newline, so expected texts do not depend on when messages were made.
		return rowTexts(list(centre)).replaceAll("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d\n", "");
	}
}
