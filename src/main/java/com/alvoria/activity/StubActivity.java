/*
 * Handles a tap on a notification. A live MainActivity is brought forward with CLEAR_TOP and
 * SINGLE_TOP, which drops activities above it and reuses it; otherwise the app starts from
 * StartActivity.
 */
package com.alvoria.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * 点击在线/离线通知时打开：应用在运行时把主界面调到前面，否则从启动界面开始；然后关闭自己
 */
public class StubActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainActivity main = MainActivity.getInstance();
		Intent intent;
		if (main != null && !main.isFinishing()) {
			intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		} else {
			intent = new Intent(this, StartActivity.class);
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}
}
