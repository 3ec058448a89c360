/*
 * Collects an email and password, stores them on the User singleton and runs LoginEngine on a
 * background task. On success the user data is saved, MainActivity opens and this screen closes;
 * on failure the engine's message appears in the notice line. The static login method is shared
 * with the automatic login path and maps a session exception to a plain failure.
 */
package com.alvoria.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alvoria.engine.LoginEngine;
import com.alvoria.engine.SecurityErrorException;
import com.alvoria.model.Setting;
import com.alvoria.model.User;

/**
 * 登录界面：邮箱和密码
 */
public class LoginActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "LoginActivity";
	/**
	 * 密码被修改后回到登录界面时，extra "action" 的值
	 */
	public static final int ACTION_PASSWORD_CHANGED = 10000;

	private EditText mEmail;
	private EditText mPassword;
	private Button mBtnLogin;
	private TextView mNotice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);
		// This screen extends Activity rather than KXActivity, so it initialises Setting itself.
		Setting.getInstance().init(this);
		User.getInstance().loadDataIfEmpty(getApplicationContext());

		mEmail = (EditText) findViewById(R.id.login_email);
		mPassword = (EditText) findViewById(R.id.login_password);
		mBtnLogin = (Button) findViewById(R.id.login_button);
		mNotice = (TextView) findViewById(R.id.login_notice);
		// Prefills the email with the saved ID loaded just above.
		mEmail.setText(User.getInstance().getID());
		mBtnLogin.setOnClickListener(this);
		// Shows a notice when the screen is opened with the password-changed action.
		if (getIntent().getIntExtra("action", 0) == ACTION_PASSWORD_CHANGED) {
			showNotice(getString(R.string.login_password_changed));
		}
	}

	private void showNotice(String text) {
		mNotice.setText(text);
		mNotice.setVisibility(View.VISIBLE);
	}

	public void onClick(View v) {
		// The email is trimmed but the password is taken as typed, so spaces in it are kept.
		String email = mEmail.getText().toString().trim();
		String password = mPassword.getText().toString();
		if (TextUtils.isEmpty(email)) {
			showNotice(getString(R.string.login_empty_email));
			return;
		}
		if (TextUtils.isEmpty(password)) {
			showNotice(getString(R.string.login_empty_password));
			return;
		}
		// The task takes no arguments; the credentials are set on User before it starts.
		User.getInstance().setID(email);
		User.getInstance().setPassword(password);
		// Disabled until onPostExecute, so a second tap cannot start another login.
		mBtnLogin.setEnabled(false);
		showNotice(getString(R.string.login_processing));
		new LoginTask().execute();
	}

	/**
	 * 登录（StartActivity的自动登录也用它）；会话错误算作登录失败
	 */
	static int login(Context context, boolean bIsAutoLogin) {
		try {
			return LoginEngine.getInstance().doLogin(context, bIsAutoLogin);
		} catch (SecurityErrorException e) {
			if (Setting.getInstance().isDebug()) {
				Log.e(TAG, "doLogin", e);
			}
			return LoginEngine.LOGIN_FAILED;
		}
	}

	private class LoginTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			return login(getApplicationContext(), false);
		}

		@Override
		protected void onPostExecute(Integer result) {
			mBtnLogin.setEnabled(true);
			if (result == LoginEngine.LOGIN_SUC) {
				User.getInstance().saveUserData(getApplicationContext());
				startActivity(new Intent(LoginActivity.this, MainActivity.class));
				finish();
			} else {
				showNotice(LoginEngine.getInstance().getErrMsg());
			}
		}
	}
}
