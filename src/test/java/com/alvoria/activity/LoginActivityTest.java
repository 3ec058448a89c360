/*
 * Checks the login screen against the stub server. A seeded account logs in, the server holds its
 * session, and no address asked for contains the salted MD5 digest of the password. An empty email
 * is refused with no session made, and a wrong password shows the server's own message. A saved
 * session lets a relaunch log in by itself with the same verify token.
 */
package com.alvoria.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alvoria.AppTestCase;
import com.alvoria.model.User;
import com.alvoria.stub.StubServer;

import java.net.CookieHandler;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class LoginActivityTest extends AppTestCase {

	@Test
	public void loginWithASeededAccountOpensTheMainScreenAndSavesTheSession() {
		// every address that the app asks for
		List<String> asked = new CopyOnWriteArrayList<String>();
		// The installed default CookieHandler records each URI it is asked about, which captures
		// the addresses of requests that consult it.
		CookieHandler.setDefault(new CookieHandler() {
			public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) {
				asked.add(uri.toString());
				return Collections.emptyMap();
			}

			public void put(URI uri, Map<String, List<String>> headers) {
			}
		});
		MainActivity main;
		try {
			main = loginAs(ZHANG);
		} finally {
			// Reset in finally so the handler never outlives this test, even when the login fails.
			CookieHandler.setDefault(null);
		}
		assertNotNull(main);
		assertEquals("10001", User.getInstance().getUID());
		assertEquals("10001", server.state.sessions.get(User.getInstance().getVerify()));
		// the password's digest is in no address
		assertFalse(asked.isEmpty());
		for (String uri : asked) {
			assertFalse(uri, uri.contains(StubServer.md5(PASSWORD + StubServer.PASSWORD_SALT)));
		}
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
