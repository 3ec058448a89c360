/*
 * Checks the notice posted when connectivity changes: its text and icon offline and online, that
 * nothing is posted with the login notification setting off, and where its content intent leads
 * while the app runs and after it has exited. connectivityChange broadcasts the change and returns
 * whatever notice then sits under ID_ONLINE_NOTIFICATION, or null.
 */
package com.alvoria.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.alvoria.AppTestCase;
import com.alvoria.activity.MainActivity;
import com.alvoria.activity.R;
import com.alvoria.activity.StartActivity;
import com.alvoria.activity.StubActivity;
import com.alvoria.model.KaixinConst;
import com.alvoria.model.Setting;

import org.junit.Test;

public class ConnectionStateListenerTest extends AppTestCase {

	private Notification connectivityChange(boolean lost) {
		// EXTRA_NO_CONNECTIVITY true means the connection was lost, which yields the offline
		// notice.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, lost));
		settle();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(KaixinConst.ID_ONLINE_NOTIFICATION);
	}

	@Test
	public void aConnectivityChangePostsTheNoticeThatBringsTheAppBack() throws Exception {
		MainActivity main = loginAs(ZHANG);
		Notification offline = connectivityChange(true);
		assertEquals("离线(张伟)", shadowOf(offline).getContentText());
		assertEquals(R.drawable.offline_icon, offline.icon);
		Notification online = connectivityChange(false);
		assertEquals("在线(张伟)", shadowOf(online).getContentText());
		assertEquals(R.drawable.icon, online.icon);

		// with the login notification off nothing is posted
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		Setting.getInstance().setShowLoginNotification(false);
		assertNull(connectivityChange(true));

		// tapping the notice brings the running main screen forward
		online.contentIntent.send();
		follow(StubActivity.class);
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// CLEAR_TOP brings the running main screen forward instead of stacking a second one.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// once the app has exited it starts it again
		main.exit();
		online.contentIntent.send();
		follow(StubActivity.class);
		assertEquals(StartActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
