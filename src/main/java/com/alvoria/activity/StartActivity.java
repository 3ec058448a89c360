/*
 * Decides where the app opens. Settings are initialised and saved user data is loaded. A logged-in
 * user is then logged in again on a background thread through LoginActivity.login, and the result
 * picks MainActivity or LoginActivity. Every path ends in turnTo, which starts the target and
 * finishes this activity so it does not stay behind it.
 */
package com.alvoria.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.alvoria.engine.LoginEngine;
import com.alvoria.model.Setting;
import com.alvoria.model.User;

/**
 * 启动界面：有保存的uid和verify时自动登录并进入主界面，否则进入登录界面
 */
public class StartActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start_activity);
		Setting.getInstance().init(this);
		User.getInstance().loadDataIfEmpty(getApplicationContext());
		if (User.getInstance().isLogin()) {
			new AutoLoginTask().execute();
		} else {
			turnTo(LoginActivity.class);
		}
	}

	private void turnTo(Class<?> cls) {
		startActivity(new Intent(this, cls));
		finish();
	}

	private class AutoLoginTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			return LoginActivity.login(getApplicationContext(), true);
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result == LoginEngine.LOGIN_SUC) {
				// User data is saved only for LOGIN_SUC; any other result code sends the user to
				// the login screen instead.
				User.getInstance().saveUserData(getApplicationContext());
				turnTo(MainActivity.class);
			} else {
				turnTo(LoginActivity.class);
			}
		}
	}
}
