/*
 * Drives the friend home screen from the logged-in main screen. The first test opens a friend's
 * row in the friends list and checks the name, a pixel of the logo and the info popup. It checks
 * the popup once with a filled profile and once after the server's profile for that user is
 * cleared. The second test opens the user's own home both from the desktop row and from menu item
 * 404 of the friends screen. openRow and openInfo are the steps both tests share.
 */
package com.alvoria.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.alvoria.AppTestCase;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeActivityTest extends AppTestCase {

	@Test
	public void aFriendsRowOpensTheirHomeWithLogoNameAndInfo() {
		MainActivity main = loginAs(ZHANG);
		Activity friends = openDesktopRow(main, 2, "FriendsActivity");
		// rows: 李娜, 王芳, 赵强
		HomeActivity home = openRow(main, friends, 1);
		assertEquals("王芳", text(home, R.id.home_name));
		ImageView logo = (ImageView) home.findViewById(R.id.home_logo);
		// The pixel is read from the bitmap the logo view actually holds, so a placeholder image
		// would give a different colour.
		assertEquals(0xff3bd86a, ((BitmapDrawable) logo.getDrawable()).getBitmap().getPixel(5, 5));

		PopupWindow info = openInfo(home);
		assertTrue(texts(info.getContentView()), texts(info.getContentView()).endsWith("基本资料\n性别\n女\n所在地\n北京\n"));
		// The popup's own button must dismiss it.
		info.getContentView().findViewById(R.id.home_info_button).performClick();
		assertFalse(info.isShowing());

		// a user who filled in no profile
		server.state.users.get("10004").info.clear();
		home = openRow(main, friends, 2);
		assertEquals("赵强", text(home, R.id.home_name));
		assertTrue(texts(openInfo(home).getContentView()).endsWith("暂无资料\n"));
	}

	@Test
	public void myHomeOpensFromTheDesktopRowAndFromTheFriendsMenu() {
		MainActivity main = loginAs(ZHANG);
		HomeActivity home = openDesktopRow(main, 1, "HomeActivity");
		assertEquals("10001", home.getIntent().getStringExtra("fuid"));
		assertEquals("张伟", text(home, R.id.home_name));

		Activity friends = openDesktopRow(main, 2, "FriendsActivity");
		// Choosing menu item 404 must close the friends screen and put the logged-in user's own
		// home (fuid 10001) in its place.
		shadowOf(friends).clickMenuItem(404);
		settle();
		assertNull(child(main, "FriendsActivity"));
		home = child(main, "HomeActivity");
		assertEquals("10001", home.getIntent().getStringExtra("fuid"));
		assertEquals("张伟", text(home, R.id.home_name));
	}

	private HomeActivity openRow(MainActivity main, Activity friends, int position) {
		clickRow((ListView) friends.findViewById(R.id.friends_list), position);
		// A friend's home is found under the tag FriendHomeActivity, while the own home uses
		// HomeActivity, though both are HomeActivity instances.
		return child(main, "FriendHomeActivity");
	}

	private PopupWindow openInfo(HomeActivity home) {
		home.findViewById(R.id.home_info_open).performClick();
		settle();
		return shadowOf(app).getLatestPopupWindow();
	}
}
