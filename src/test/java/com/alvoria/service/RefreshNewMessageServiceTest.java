/*
 * Drives the notice-polling service: runNoticeService asks once for new notice counts, and
 * aMinuteLater advances the main looper sixty seconds so the next poll can run. The desktop's
 * first row is compared by identity to tell whether the desktop rebuilt its rows.
 */
package com.alvoria.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.alvoria.AppTestCase;
import com.alvoria.activity.MainActivity;
import com.alvoria.activity.R;
import com.alvoria.model.MessageCenterModel;

import java.time.Duration;

import org.junit.Test;

public class RefreshNewMessageServiceTest extends AppTestCase {

	private void aMinuteLater() {
		// Runs whatever the main looper has due within sixty seconds; the test relies on this
		// including the next poll.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		settle();
	}

	@Test
	public void noticesCountedByTheServerReachTheModelAndTheDesktop() {
		MainActivity main = loginAs(ZHANG);
		ListView rows = child(main, "KaixinDesktop").findViewById(R.id.kaixin_desktop_list_view);
		Object row = rows.getItemAtPosition(0);
		runNoticeService();
		// the seed holds one unread message to 张伟
		assertEquals(1, MessageCenterModel.getInstance().getNoticeCnt(1));
		// the desktop's handler got 333 and rebuilt its rows
		assertNotSame(row, rows.getItemAtPosition(0));
		row = rows.getItemAtPosition(0);

		// A new unread message from 10002 to 10001 raises the type-1 count from 1 to 2 at the next
		// poll.
		message("10002", "10001", "在吗？");
		aMinuteLater();
		assertEquals(2, MessageCenterModel.getInstance().getNoticeCnt(1));
		assertNotSame(row, rows.getItemAtPosition(0));
		row = rows.getItemAtPosition(0);

		// unchanged counts tell nobody
		aMinuteLater();
		// Same object: an unchanged count left the rows as they were.
		assertSame(row, rows.getItemAtPosition(0));
	}
}
