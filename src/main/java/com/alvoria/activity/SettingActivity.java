/*
 * Edits two boolean settings held by the Setting singleton: the checkboxes start from its current
 * values and are written back only when Save is pressed.
 */
package com.alvoria.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import com.alvoria.model.Setting;

/**
 * 设置：网络连接变化时是否显示在线/离线通知，发记录和照片时是否定位
 */
public class SettingActivity extends KXActivity {

	private CheckBox mLoginNotificationCheckBox;
	private CheckBox mGpsCheckBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_activity);

		mLoginNotificationCheckBox = (CheckBox) findViewById(R.id.setting_login_notification);
		mGpsCheckBox = (CheckBox) findViewById(R.id.setting_gps);
		mLoginNotificationCheckBox.setChecked(Setting.getInstance().showLoginNotification());
		mGpsCheckBox.setChecked(Setting.getInstance().gpsEnabled());

		Button saveButton = (Button) findViewById(R.id.setting_save);
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Leaving without Save keeps the stored values; Save writes both, shows a toast
				// and closes the screen.
				Setting.getInstance().setShowLoginNotification(mLoginNotificationCheckBox.isChecked());
				Setting.getInstance().setGpsEnabled(mGpsCheckBox.isChecked());
				Toast.makeText(SettingActivity.this, R.string.setting_saved, Toast.LENGTH_SHORT).show();
				finish();
			}
		});
	}
}
