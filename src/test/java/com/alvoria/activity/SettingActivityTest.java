/*
 * Checks that the settings screen, reached through the desktop's options button, saves changed
 * switches to the Setting singleton only when save is tapped. Back discards the changes. After the
 * singletons are forgotten and init runs again, the saved values are read back as they would be on
 * a new start of the app.
 */
package com.alvoria.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.alvoria.AppTestCase;
import com.alvoria.model.Setting;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SettingActivityTest extends AppTestCase {

	/** Opens the settings from the desktop's option button. */
	private SettingActivity openSettings(MainActivity main) {
		child(main, "KaixinDesktop").findViewById(R.id.desktop_options).performClick();
		// The settings entry is item 2 of the options list.
		chooseItem(2);
		return follow(SettingActivity.class);
	}

	@Test
	public void aSwitchChangedAndSavedIsWhatSettingReturnsAfterwards() throws Exception {
		MainActivity main = loginAs(ZHANG);
		SettingActivity settings = openSettings(main);
		CheckBox notification = (CheckBox) settings.findViewById(R.id.setting_login_notification);
		// The login notification switch starts checked, so one click turns it off.
		assertTrue(notification.isChecked());
		notification.performClick();
		settings.findViewById(R.id.setting_save).performClick();
		assertTrue(settings.isFinishing());
		assertEquals(settings.getString(R.string.setting_saved), ShadowToast.getTextOfLatestToast());
		assertFalse(Setting.getInstance().showLoginNotification());
		// The GPS switch was not touched, so it keeps its checked value.
		assertTrue(Setting.getInstance().gpsEnabled());

		// a switch changed but not saved stays as it was
		settings = openSettings(main);
		assertFalse(((CheckBox) settings.findViewById(R.id.setting_login_notification)).isChecked());
		((CheckBox) settings.findViewById(R.id.setting_gps)).performClick();
		// Back leaves without saving, so the GPS click has no effect on Setting.
		settings.onBackPressed();
		assertTrue(Setting.getInstance().gpsEnabled());

		// a new start of the app reads what was saved
		forgetSingletons();
		Setting.getInstance().init(app);
		assertFalse(Setting.getInstance().showLoginNotification());
		assertTrue(Setting.getInstance().gpsEnabled());
	}
}
