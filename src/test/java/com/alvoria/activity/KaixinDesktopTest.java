/*
 * Tests the desktop that the main screen shows after login: its name, logo, row labels and label
 * colours, and that each row opens its screen as the only view of the middle pane. It also checks
 * that the option button and the menu key both lead to settings, exit and logout. Exit keeps the
 * saved login, so a relaunch goes straight to the main screen. Logout ends the server session,
 * stops RefreshNewMessageService and clears the saved user. The last test clears all sessions and
 * runs the notice service, so a lost session sends the user back to the login screen.
 */
package com.alvoria.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvoria.AppTestCase;
import com.alvoria.model.User;
import com.alvoria.service.RefreshNewMessageService;
import com.alvoria.stub.StubServer;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

public class KaixinDesktopTest extends AppTestCase {

	private static View middle(MainActivity main) {
		// The middle pane's first child is the decor view of the screen open there.
		return ((ViewGroup) main.findViewById(R.id.main_layout_middle)).getChildAt(0);
	}

	/** Taps the desktop's option button and the dialog's item. */
	private void option(MainActivity main, int which) {
		child(main, "KaixinDesktop").findViewById(R.id.desktop_options).performClick();
		// In the dialog, index 0 exits, 1 logs out and 2 opens settings, as the test below uses
		// them.
		chooseItem(which);
	}

	/** Presses the menu key and picks the index-th item of the desktop's menu. */
	private void menu(MainActivity main, int index) {
		KaixinDesktop desktop = child(main, "KaixinDesktop");
		RoboMenu menu = new RoboMenu(desktop);
		assertTrue(desktop.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu));
		// Exactly three items: settings, exit and logout, in that order, as the test below picks
		// them.
		assertEquals(3, menu.size());
		desktop.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(index));
		settle();
	}

	@Test
	public void afterLoginTheDesktopShowsTheUsersNameLogoRowsAndTheNews() {
		MainActivity main = loginAs(ZHANG);
		KaixinDesktop desktop = child(main, "KaixinDesktop");
		assertEquals("张伟", text(desktop, R.id.kaixin_desktop_homename_label));
		assertEquals(View.GONE, desktop.findViewById(R.id.name_loading_bar).getVisibility());
		ImageView logo = (ImageView) desktop.findViewById(R.id.smaller_head);
		// A logo still created from the placeholder resource would mean the user's own picture was
		// never set.
		assertNotEquals(R.drawable.smaller_head_icon, shadowOf(logo.getDrawable()).getCreatedFromResId());
		assertEquals("新鲜事\n我的主页\n好友\n记录\n好友照片\n转帖\n写记录\n",
				texts(desktop.findViewById(R.id.kaixin_desktop_list_view)));
		// the open row's label is white, the others dark
		ListView rows = (ListView) desktop.findViewById(R.id.kaixin_desktop_list_view);
		assertEquals(0xffffffff, ((TextView) row(rows, 0).findViewById(R.id.kaixin_desktop_item_label)).getCurrentTextColor());
		assertEquals(0xff333333, ((TextView) row(rows, 1).findViewById(R.id.kaixin_desktop_item_label)).getCurrentTextColor());
		Activity news = child(main, "NewsActivity");
		assertTrue(news instanceof NewsActivity);
		assertSame(news.getWindow().getDecorView(), middle(main));
		// no debug text is shown to the user
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void eachRowOpensItsScreenInTheMiddlePane() {
		MainActivity main = loginAs(ZHANG);
		// Eight steps over seven rows: i % 7 sends the eighth step back to row 0, so the news
		// screen is opened again after the last row.
		Class<?>[] screens = { NewsActivity.class, HomeActivity.class, FriendsActivity.class, RecordListActivity.class,
				PhotoActivity.class, SharedPostActivity.class, WriteRecordActivity.class, NewsActivity.class };
		String previous = null;
		for (int i = 0; i < screens.length; i++) {
			String tag = screens[i].getSimpleName();
			Activity screen = openDesktopRow(main, i % 7, tag);
			assertEquals(screens[i], screen.getClass());
			assertSame(screen.getWindow().getDecorView(), middle(main));
			// Each new screen must replace the previous one in the local activity manager, not
			// stay beside it.
			if (previous != null && !previous.equals(tag)) {
				assertNull(previous + " stays open", child(main, previous));
			}
			previous = tag;
		}
	}

	@Test
	public void theOptionButtonOpensSettingsExitsAndLogsOut() throws Exception {
		MainActivity main = loginAs(ZHANG);
		option(main, 2);
		follow(SettingActivity.class);

		option(main, 0);
		assertTrue(main.isFinishing());
		assertTrue(User.getInstance().isLogin());
		// Exit finishes the main screen and clears the desktop singleton, but the user stays
		// logged in.
		assertNull(KaixinDesktop.getInstance());

		// an exit keeps the user: the next start logs in by itself
		forgetSingletons();
		// After the singletons are forgotten, the relaunch can only reach MainActivity through the
		// saved login.
		launch();
		main = follow(MainActivity.class);
		String verify = User.getInstance().getVerify();
		shadowOf(app).clearStartedServices();
		option(main, 1);
		// The session of the old verify token must be gone from the server.
		assertFalse(server.state.sessions.containsKey(verify));
		assertFalse(User.getInstance().isLogin());
		assertEquals(RefreshNewMessageService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(main.isFinishing());
		LoginActivity login = follow(LoginActivity.class);
		assertEquals("", text(login, R.id.login_notice));

		// the next user never sees the last one's name, even when her own does not come
		server.route("/friend/getuserinfos.php", req -> StubServer.fail(0, "服务器忙"));
		logIn(login, LI, PASSWORD);
		main = follow(MainActivity.class);
		assertEquals("", text(child(main, "KaixinDesktop"), R.id.kaixin_desktop_homename_label));
	}

	@Test
	public void theMenuKeysItemsOpenSettingsExitAndLogOut() throws Exception {
		MainActivity main = loginAs(ZHANG);
		menu(main, 0);
		follow(SettingActivity.class);

		menu(main, 1);
		assertTrue(main.isFinishing());

		forgetSingletons();
		launch();
		main = follow(MainActivity.class);
		menu(main, 2);
		// A logout from the menu must leave no session at all on the server.
		assertTrue(server.state.sessions.isEmpty());
		assertFalse(User.getInstance().isLogin());
		follow(LoginActivity.class);

		// the saved user is gone: the next start asks for a login
		forgetSingletons();
		launch();
		follow(LoginActivity.class);
	}

	@Test
	public void aLostSessionLogsOutAndOpensTheLoginScreenWithAction10000() {
		MainActivity main = loginAs(ZHANG);
		// Clearing every session makes the server reject the notice service's next request.
		server.state.sessions.clear();
		runNoticeService();
		assertFalse(User.getInstance().isLogin());
		assertTrue(main.isFinishing());
		LoginActivity login = follow(LoginActivity.class);
		// The login screen learns the reason from action 10000 and shows the password-changed
		// notice.
		assertEquals(10000, login.getIntent().getIntExtra("action", 0));
		assertEquals(login.getString(R.string.login_password_changed), text(login, R.id.login_notice));
	}
}
