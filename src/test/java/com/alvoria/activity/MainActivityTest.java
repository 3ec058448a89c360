/*
 * Tests how MainActivity manages its panes through its LocalActivityManager. Opening a feed row
 * puts a detail screen in the right pane. BACK first closes that pane, then asks for a second
 * press, and only the next press finishes the main screen. A middle screen that finishes hands its
 * pane back to the news screen.
 */
package com.alvoria.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.alvoria.AppTestCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestCase {

	private static ViewGroup pane(MainActivity main, int id) {
		return (ViewGroup) main.findViewById(id);
	}

	@Test
	public void backClosesTheRightPaneFirstThenExitsOnTheSecondPress() {
		MainActivity main = loginAs(ZHANG);
		LocalActivityManager lam = main.getLocalActivityManager();
		// Feed row 0 opens a record detail, whose decor view must become the right pane's first
		// child.
		clickRow(feed(main), 0);
		Activity detail = lam.getActivity("NewsRecordDetailActivity");
		assertSame(detail.getWindow().getDecorView(), pane(main, R.id.main_layout_right).getChildAt(0));

		// the desktop hands BACK up to its group (on a device getParent() is the group; Robolectric needs telling)
		Activity desktop = lam.getActivity("KaixinDesktop");
		shadowOf(desktop).setParent(main);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		desktop.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertNull(lam.getActivity("NewsRecordDetailActivity"));
		// The first BACK only empties the right pane and leaves the main screen running.
		assertEquals(0, pane(main, R.id.main_layout_right).getChildCount());
		assertFalse(main.isFinishing());

		desktop.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		// The second press only shows the press-again toast; the third finishes the main screen.
		assertEquals(main.getString(R.string.press_back_again_to_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		desktop.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(main.isFinishing());
	}

	@Test
	public void aMiddleScreenThatClosesGivesItsPaneBackToTheNews() {
		MainActivity main = loginAs(ZHANG);
		LocalActivityManager lam = main.getLocalActivityManager();
		// what a child's finish() does on a device (Robolectric's finish() skips the group)
		main.finishFromChild(openDesktopRow(main, 2, "FriendsActivity"));
		settle();
		assertNull(lam.getActivity("FriendsActivity"));
		Activity news = lam.getActivity("NewsActivity");
		// The news screen is back as the middle pane's view.
		assertSame(news.getWindow().getDecorView(), pane(main, R.id.main_layout_middle).getChildAt(0));
		assertFalse(main.isFinishing());
	}
}
