/*
 * Walks the sign-up flow: the form checks, the agreement screen, and the SMS code screen. A phone
 * number is then either registered and logged in, or found already registered and sent its
 * password. enroll() fills the form and returns the message it raises. codeScreen() reaches the
 * code screen and types in the code the local NewsroomServer recorded for PHONE. Later confirm
 * clicks open dialogs whose buttons complete login or lead back to LoginActivity.
 */
package com.bratania.newscollect;

import static com.bratania.newscollect.AppRule.PHONE;
import static com.bratania.newscollect.AppRule.app;
import static com.bratania.newscollect.AppRule.click;
import static com.bratania.newscollect.AppRule.message;
import static com.bratania.newscollect.AppRule.next;
import static com.bratania.newscollect.AppRule.start;
import static com.bratania.newscollect.AppRule.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.bratania.mobilereporter.R;
import com.bratania.newscollect.activity.EnrollUserActivity;
import com.bratania.newscollect.activity.InspectCodeActivity;
import com.bratania.newscollect.activity.LoginActivity;
import com.bratania.newscollect.activity.MainActivity;
import com.bratania.newscollect.manager.UserManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import server.NewsroomServer;

/** Sign up, the agreement, the SMS code. */
@RunWith(RobolectricTestRunner.class)
public class EnrollTest {

	@Rule
	public AppRule rule = new AppRule(true);

	private Activity enroll;

	/**
	 * Starts a fresh sign-up screen each call and keeps it in the enroll field, so next(enroll)
	 * can find what it started.
	 */
	private String enroll(String phone, String password, String again, boolean agree)
			throws Exception {
		enroll = start(new Intent(app(), EnrollUserActivity.class));
		View root = enroll.getWindow().getDecorView();
		type(root, R.id.edtName, phone);
		type(root, R.id.edtPassword, password);
		type(root, R.id.edtRePassword, again);
		((CheckBox) enroll.findViewById(R.id.cheXieYi)).setChecked(agree);
		click(root, R.id.btnComite);
		return message();
	}

	/** signs up to the SMS code screen, with the code that the server texted typed in */
	private InspectCodeActivity codeScreen() throws Exception {
		enroll(PHONE, "secret", "secret", true);
		InspectCodeActivity inspect = next(enroll);
		type(inspect.getWindow().getDecorView(), R.id.edt_inspectCode,
				rule.server.smsCodes.get(PHONE));
		return inspect;
	}

	@Test
	public void signUpWithTheTextedCodeLogsIn() throws Exception {
		InspectCodeActivity inspect = codeScreen();
		click(inspect.getWindow().getDecorView(), R.id.btn_inspectSure);
		// Confirming the code opens a dialog; its confirm button logs in and starts MainActivity.
		click(AppRule.dialog().getWindow().getDecorView(), R.id.btn_Queding);
		assertEquals(MainActivity.class.getName(),
				shadowOf(inspect).getNextStartedActivity().getComponent().getClassName());
		assertEquals("secret", rule.server.accounts.get(PHONE).password);
		assertEquals(PHONE, new UserManager(inspect).getCurrentUser().getUsername());
		// The password reaches the server account, but the plain text never appears in any
		// recorded request.
		assertFalse(rule.server.requests.toString().contains("secret"));
	}

	@Test
	public void loginRefusedAfterSignUpSaysWhy() throws Exception {
		InspectCodeActivity inspect = codeScreen();
		click(inspect.getWindow().getDecorView(), R.id.btn_inspectSure);
		// The password is changed on the server after the code is accepted but before the dialog's
		// login, so that login is refused.
		rule.server.accounts.get(PHONE).password = "changed";
		click(AppRule.dialog().getWindow().getDecorView(), R.id.btn_Queding);
		assertEquals("密码错误！", message());
		assertEquals(null, shadowOf(inspect).getNextStartedActivity());
	}

	@Test
	public void eachCheckOfTheFormGetsItsMessage() throws Exception {
		assertEquals("请完整填写注册信息！", enroll("", "secret", "secret", true));
		assertEquals("用户名称错误！", enroll("1381234", "secret", "secret", true));
		assertEquals("输入手机号码格式不正确！", enroll("12345678901", "secret", "secret", true));
		assertEquals("密码输入不一致！", enroll(PHONE, "secret", "other", true));
		assertEquals("请选择用户协议！", enroll(PHONE, "secret", "secret", false));
		// No form that fails a check gets as far as asking the server to text a code.
		assertEquals(null, rule.server.smsCodes.get(PHONE));
	}

	@Test
	public void agreementOpensAndGoesBack() throws Exception {
		enroll = start(new Intent(app(), EnrollUserActivity.class));
		click(enroll.getWindow().getDecorView(), R.id.txt_xieyi);
		Activity agreement = next(enroll);
		click(agreement.getWindow().getDecorView(), R.id.btn_backEnroll);
		assertTrue(agreement.isFinishing());
	}

	@Test
	public void wrongCodeIsRefused() throws Exception {
		InspectCodeActivity inspect = codeScreen();
		// A code that differs from the texted one is refused, and no account is created.
		type(inspect.getWindow().getDecorView(), R.id.edt_inspectCode, "000");
		click(inspect.getWindow().getDecorView(), R.id.btn_inspectSure);
		assertEquals("验证码错误！", message());
		assertEquals(null, rule.server.accounts.get(PHONE));
	}

	@Test
	public void registeredNumberGetsItsPasswordSentThenLogin() throws Exception {
		InspectCodeActivity inspect = codeScreen();
		// The account is added after the code was sent, so the confirm finds the number already
		// registered.
		rule.server.accounts.put(PHONE, new NewsroomServer.Account(3, "old"));
		click(inspect.getWindow().getDecorView(), R.id.btn_inspectSure);
		View dialog = AppRule.dialog().getWindow().getDecorView();
		// For a registered number, the dialog shows a number field that the user must fill in
		// before the password is sent.
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.lyt_number).getVisibility());
		type(dialog, R.id.edt_number, PHONE);
		click(dialog, R.id.btn_Queding);
		assertEquals("密码发送成功，请注意查收！", message());
		// Accepting the follow-up alert, then running idle(), leads back to LoginActivity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
				.performClick();
		AppRule.idle();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(inspect).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void cancelGoesBackToLogin() throws Exception {
		InspectCodeActivity inspect = codeScreen();
		click(inspect.getWindow().getDecorView(), R.id.btn_inspectCancell);
		assertEquals(LoginActivity.class.getName(),
				shadowOf(inspect).getNextStartedActivity().getComponent().getClassName());
		assertTrue(inspect.isFinishing());
	}
}
