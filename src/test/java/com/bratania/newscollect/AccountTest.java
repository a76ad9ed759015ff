package com.bratania.newscollect;

import static com.bratania.newscollect.AppRule.PHONE;
import static com.bratania.newscollect.AppRule.app;
import static com.bratania.newscollect.AppRule.click;
import static com.bratania.newscollect.AppRule.idle;
import static com.bratania.newscollect.AppRule.message;
import static com.bratania.newscollect.AppRule.start;
import static com.bratania.newscollect.AppRule.text;
import static com.bratania.newscollect.AppRule.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.bratania.mobilereporter.R;
import com.bratania.newscollect.activity.LoginActivity;
import com.bratania.newscollect.activity.ManagerAccountActivity;
import com.bratania.newscollect.manager.NewsManager;
import com.bratania.newscollect.manager.UserManager;
import com.bratania.newscollect.model.News;
import com.bratania.newscollect.model.SinaWeibo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import server.NewsroomServer;

/** My account: counts from the server, change password, Sina binding, log out. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Rule
	public AppRule rule = new AppRule(true);

	private Activity account() throws Exception {
		return start(new Intent(app(), ManagerAccountActivity.class));
	}

	private static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	@Test
	public void showsWaitingAndPassedCountsOfTheUser() throws Exception {
		rule.loggedIn();
		int[][] items = { { 7, 2 }, { 7, 2 }, { 7, 4 }, { 8, 2 } };
		for (int[] item : items) {
			NewsroomServer.NewsItem news = new NewsroomServer.NewsItem(++rule.server.lastNewsId, item[0]);
			news.status = item[1];
			rule.server.news.put(news.newsId, news);
		}
		View root = account().getWindow().getDecorView();
		assertEquals("2", text(root, R.id.txt_shangchuan));
		assertEquals("1", text(root, R.id.txt_tongguo));
	}

	private String change(View root, String old, String password, String again) {
		type(root, R.id.edt_oldPassWord, old);
		type(root, R.id.edt_newPassWord, password);
		type(root, R.id.edt_surePassWord, again);
		click(root, R.id.btn_comite);
		return message();
	}

	@Test
	public void changesThePasswordOnTheServerAndThePhone() throws Exception {
		rule.loggedIn();
		View root = account().getWindow().getDecorView();
		assertEquals("密码修改成功!", change(root, "secret", "newpass", "newpass"));
		assertEquals("newpass", rule.server.accounts.get(PHONE).password);
		assertEquals("newpass", new UserManager(app()).getCurrentUser().getPassword());
		assertFalse(rule.server.requests.toString().matches(".*(secret|newpass).*"));
	}

	@Test
	public void eachWrongPasswordInputGetsItsMessage() throws Exception {
		rule.loggedIn();
		View root = account().getWindow().getDecorView();
		assertEquals("请输入旧密码！", change(root, "", "a", "a"));
		assertEquals("请输入新密码！", change(root, "secret", "", "a"));
		assertEquals("新密码输入不一致！", change(root, "secret", "a", "b"));
		assertEquals("旧密码输入错误!", change(root, "wrong", "a", "a"));
		rule.server.accounts.clear();
		assertEquals("用户不存在!", change(root, "secret", "a", "a"));
		assertEquals("secret", new UserManager(app()).getCurrentUser().getPassword());
	}

	@Test
	public void bindsAndUnbindsSinaWeibo() throws Exception {
		rule.loggedIn();
		Activity account = account();
		((CheckBox) account.findViewById(R.id.chkSina)).setChecked(true);
		assertTrue(new SinaWeibo(app()).isBinded());
		assertTrue(((CheckBox) account().findViewById(R.id.chkSina)).isChecked());

		((CheckBox) account.findViewById(R.id.chkSina)).setChecked(false);
		assertEquals("确定取消绑定吗？", message());
		press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(new SinaWeibo(app()).isBinded());
		assertTrue(((CheckBox) account.findViewById(R.id.chkSina)).isChecked());
		((CheckBox) account.findViewById(R.id.chkSina)).setChecked(false);
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(new SinaWeibo(app()).isBinded());
	}

	@Test
	public void logOutDeletesTheLocalNewsAndUser() throws Exception {
		rule.loggedIn();
		News news = new News();
		news.setTitle("t");
		news.setCreaterID(7);
		NewsManager newsManager = new NewsManager(app());
		newsManager.insertNews(news);
		Activity account = account();
		click(account.getWindow().getDecorView(), R.id.btn_zhuxiao);
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(0, newsManager.getAllNewsByID(0).size());
		assertEquals(null, new UserManager(app()).getCurrentUser().getUsername());
		assertEquals(LoginActivity.class.getName(),
				shadowOf(account).getNextStartedActivity().getComponent().getClassName());
	}
}
