package com.bratania.newscollect;

import static com.bratania.newscollect.AppRule.click;
import static com.bratania.newscollect.AppRule.launch;
import static com.bratania.newscollect.AppRule.message;
import static com.bratania.newscollect.AppRule.type;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.bratania.mobilereporter.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Rule
	public AppRule rule = new AppRule(true);

	private String login(String phone, String password) throws Exception {
		Activity login = launch();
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
}
