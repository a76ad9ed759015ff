/*
 * Checks the login screen against a local NewsroomServer: the form messages, a successful login
 * that stores the user, start-up with a stored user, the back key, and the forgotten-password
 * dialog. login() launches the app, fills the form and returns the message shown. Later stages
 * stop the server, or serve an error body from a plain HttpServer on the same port, to check that
 * both faults give the same connection error.
 */
package com.bratania.newscollect;

import static com.bratania.newscollect.AppRule.PHONE;
import static com.bratania.newscollect.AppRule.click;
import static com.bratania.newscollect.AppRule.launch;
import static com.bratania.newscollect.AppRule.message;
import static com.bratania.newscollect.AppRule.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.bratania.mobilereporter.R;
import com.bratania.newscollect.activity.MainActivity;
import com.bratania.newscollect.manager.UserManager;
import com.bratania.newscollect.model.User;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.NewsroomServer;

/** Log in, start with a stored user, forgotten password. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Rule
	public AppRule rule = new AppRule(true);

	private Activity login;

	/**
	 * Each call launches a new login screen and keeps it in the login field for the
	 * started-activity checks.
	 */
	private String login(String phone, String password) throws Exception {
		login = launch();
		View root = login.getWindow().getDecorView();
		type(root, R.id.editUsername, phone);
		type(root, R.id.editPassword, password);
		click(root, R.id.btnLogin);
		return message();
	}

	@Test
	public void emptyPhoneNumberIsRefused() throws Exception {
		assertEquals("请输入手机号码！", login("", "secret"));
	}

	@Test
	public void registeredUserLogsInAndIsStored() throws Exception {
		// The server account gets id 5, which must come back as the stored user's server id.
		rule.server.accounts.put(PHONE, new NewsroomServer.Account(5, "secret"));
		login(PHONE, "secret");
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(login.isFinishing());
		User stored = new UserManager(login).getCurrentUser();
		assertEquals(5, stored.getServerID());
		assertEquals(rule.server.accounts.get(PHONE).ticket, stored.getTicket());
		// The ticket comes from the server, and the password text never appears in any recorded
		// request.
		assertFalse(rule.server.requests.toString().contains("secret"));
	}

	@Test
	public void eachWrongInputGetsItsMessage() throws Exception {
		rule.server.accounts.put(PHONE, new NewsroomServer.Account(5, "secret"));
		assertEquals("请输入密码！", login(PHONE, ""));
		assertEquals("手机号码格式不正确！", login("12345", "secret"));
		assertEquals("密码错误！", login(PHONE, "wrong"));
		assertEquals("用户名不存在！", login("13900000000", "secret"));
		// With the server stopped, a correct login fails with the connection message and starts
		// nothing.
		rule.server.stop();
		assertEquals("服务器连接错误！", login(PHONE, "secret"));
		assertEquals(null, shadowOf(login).getNextStartedActivity());
		HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1",
				NewsroomServer.PORT), 0);
		// Answers every request with HTTP 200 and resultCode "500"; the app must treat that as the
		// same connection error.
		other.createContext("/", exchange -> {
			byte[] body = "{\"resultCode\":\"500\"}".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		other.start();
		try {
			assertEquals("服务器连接错误！", login(PHONE, "secret"));
			assertEquals(null, shadowOf(login).getNextStartedActivity());
		} finally {
			// Frees the port in all cases, even when an assert fails.
			other.stop(0);
		}
	}

	@Test
	public void backKeyLeavesTheLoginScreen() throws Exception {
		login = launch();
		// Both key-down and key-up are sent; closing is only checked after the pair.
		login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(login.isFinishing());
	}

	@Test
	public void storedUserStartsStraightIntoMain() throws Exception {
		rule.loggedIn();
		// With a user already stored, launching skips the login form, starts MainActivity and
		// finishes the start screen.
		Activity start = launch();
		assertEquals(MainActivity.class.getName(),
				shadowOf(start).getNextStartedActivity().getComponent().getClassName());
		assertTrue(start.isFinishing());
	}

	@Test
	public void forgottenPasswordIsSentToARegisteredPhone() throws Exception {
		rule.server.accounts.put(PHONE, new NewsroomServer.Account(5, "secret"));
		login = launch();
		click(login.getWindow().getDecorView(), R.id.txt_forget);
		Dialog dialog = AppRule.dialog();
		// An unregistered number gets its own message; the registered PHONE then gets the password
		// sent.
		type(dialog.getWindow().getDecorView(), R.id.edit_login_number, "13900000000");
		click(dialog.getWindow().getDecorView(), R.id.btn_send);
		assertEquals("该手机号尚未注册！", message());
		type(dialog.getWindow().getDecorView(), R.id.edit_login_number, PHONE);
		click(dialog.getWindow().getDecorView(), R.id.btn_send);
		assertEquals("密码发送成功，请注意查收！", message());
	}
}
