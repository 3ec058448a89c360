/*
 * Checks the gift screen, which is started directly by intent with the friend's fuid and fname. A
 * sent gift is stored on the stub server as a message of kind "gift"; the screen then shows a
 * toast, sets RESULT_OK and finishes. Refused gifts show a dialog and keep the screen open. The
 * test also confirms that a destroyed screen removes its content observer on the user URI.
 */
package com.alvoria.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.alvoria.AppTestCase;
import com.alvoria.stub.State;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class SendGiftActivityTest extends AppTestCase {
	/**
	 * The controller is kept so the test can destroy the screen and check what it leaves
	 * registered.
	 */
	private ActivityController<SendGiftActivity> screen;

	@Test
	public void aGiftWithANoteReachesTheFriendAndTheScreenSaysSo() {
		loginAs(ZHANG);
		SendGiftActivity gift = openGiftScreen();
		assertEquals("送礼物给李娜", text(gift, R.id.kaixin_title_bar_center_text));
		type(gift, R.id.recipocalgift_activity_etcontent, "生日快乐，天天开心！");
		gift.findViewById(R.id.sendGift).performClick();
		settle();
		State.Message sent = server.state.messages.get(server.state.messages.size() - 1);
		// The newest message is flattened to "from>to kind content" so that sender, receiver, kind
		// and note are checked in one assertion.
		assertEquals("10001>10002 gift 生日快乐，天天开心！", sent.from + ">" + sent.to + " " + sent.kind + " " + sent.content);
		assertEquals("礼物已送出", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(gift).getResultCode());
		assertTrue(gift.isFinishing());
	}

	@Test
	public void aRefusedGiftShowsItsMessageAndTheScreenStays() {
		loginAs(ZHANG);
		// Three gifts from 10001 to 10003 already stored are enough for the server to refuse
		// another gift from 10001.
		for (int i = 0; i < 3; i++) {
			message("10001", "10003", null).kind = "gift";
		}
		Uri user = Uri.parse("content://com.alvoria.provider/user");
		// Observers on the user URI are counted before the screen opens, so the count after
		// destroy shows the screen removed its own.
		int watching = shadowOf(app.getContentResolver()).getContentObservers(user).size();
		SendGiftActivity gift = openGiftScreen();
		gift.findViewById(R.id.sendGift).performClick();
		settle();
		assertEquals("今天送出的礼物太多了，明天再送吧", dialogMessage());
		// The refused gift is not stored, so the count stays at the 3 added above.
		assertEquals(3, gifts());
		assertFalse(gift.isFinishing());

		// any other refusal (here: no longer friends) has the general message
		server.state.users.get("10001").friends.remove("10002");
		gift.findViewById(R.id.sendGift).performClick();
		settle();
		assertEquals("送礼物失败，请稍后再试", dialogMessage());
		assertFalse(gift.isFinishing());

		// the title bar's close button closes the screen, which then no longer watches the user
		gift.findViewById(R.id.kaixin_title_bar_right_button).performClick();
		assertTrue(gift.isFinishing());
		// Destroying the controller runs onDestroy, where the observer must be removed.
		screen.destroy();
		assertEquals(watching, shadowOf(app.getContentResolver()).getContentObservers(user).size());
	}

	/** Nothing in the app starts the gift screen: it is started by intent, as the manifest declares it. */
	private SendGiftActivity openGiftScreen() {
		Intent intent = new Intent(app, SendGiftActivity.class).putExtra("fuid", "10002").putExtra("fname", "李娜");
		// setup runs the create, start and resume steps, so the screen is ready to use before
		// settle.
		screen = Robolectric.buildActivity(SendGiftActivity.class, intent).setup();
		settle();
		return screen.get();
	}

	private int gifts() {
		int n = 0;
		for (State.Message m : server.state.messages) {
			n += "gift".equals(m.kind) ? 1 : 0;
		}
		return n;
	}
}
