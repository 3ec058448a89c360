package com.alvoria.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alvoria.AppTestCase;
import com.alvoria.model.User;

import org.junit.Test;

public class LoginActivityTest extends AppTestCase {

	@Test
	public void loginWithASeededAccountOpensTheMainScreenAndSavesTheSession() {
		MainActivity main = loginAs(ZHANG);
		assertNotNull(main);
		assertEquals("10001", User.getInstance().getUID());
		assertEquals("10001", server.state.sessions.get(User.getInstance().getVerify()));
	}

	@Test
	public void anEmptyEmailIsRefusedBeforeAnyRequestAndAWrongPasswordShowsTheServersMessage() {
		launch();
		LoginActivity login = follow(LoginActivity.class);
		logIn(login, "", PASSWORD);
		assertEquals(login.getString(R.string.login_empty_email), text(login, R.id.login_notice));
		assertTrue(server.state.sessions.isEmpty());

		logIn(login, ZHANG, "wrong");
		assertEquals("帐号或密码错误", text(login, R.id.login_notice));
		assertTrue(server.state.sessions.isEmpty());
	}

	@Test
	public void afterALoginANewStartLogsInByItself() throws Exception {
		loginAs(ZHANG);
		String verify = User.getInstance().getVerify();
		forgetSingletons();
		launch();
		follow(MainActivity.class);
		assertEquals(verify, User.getInstance().getVerify());
	}
}
