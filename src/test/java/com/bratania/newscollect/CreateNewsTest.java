/*
 * Drives the app's main screen through Robolectric and checks what it starts, hides and closes.
 * Each test first stores a logged-in user via the shared AppRule, then opens MainActivity through
 * main(). The tests cover switching tabs, opening the account screen, leaving the app, and
 * creating a text news. For a text news, the place set with place() must end up in the stored
 * address and on the detail screen that opens next.
 */
package com.bratania.newscollect;

import static com.bratania.newscollect.AppRule.app;
import static com.bratania.newscollect.AppRule.click;
import static com.bratania.newscollect.AppRule.next;
import static com.bratania.newscollect.AppRule.place;
import static com.bratania.newscollect.AppRule.start;
import static com.bratania.newscollect.AppRule.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ViewFlipper;

import com.bratania.mobilereporter.R;
import com.bratania.newscollect.activity.DetailNewsActivity;
import com.bratania.newscollect.activity.MainActivity;
import com.bratania.newscollect.activity.ManagerAccountActivity;
import com.bratania.newscollect.manager.NewsManager;
import com.bratania.newscollect.model.Address;
import com.bratania.newscollect.model.News;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main screen and a text news at the current place. */
@RunWith(RobolectricTestRunner.class)
public class CreateNewsTest {

	@Rule
	public AppRule rule = new AppRule(true);

	/**
	 * Stores the logged-in user before starting MainActivity, so the screen opens for that
	 * account.
	 */
	private MainActivity main() throws Exception {
		rule.loggedIn();
		return start(new Intent(app(), MainActivity.class));
	}

	@Test
	public void tabsSwitchAndAccountAndExitWork() throws Exception {
		MainActivity main = main();
		View root = main.getWindow().getDecorView();
		ViewFlipper flipper = (ViewFlipper) main.findViewById(R.id.vflipper_news);
		// The my-news button flips the ViewFlipper to child 1 and hides the account bar; the
		// create button returns to child 0 and shows it again.
		click(root, R.id.btnMyNews);
		assertEquals(1, flipper.getDisplayedChild());
		assertEquals(View.GONE, main.findViewById(R.id.lyt_account).getVisibility());
		click(root, R.id.btnCreateNews);
		assertEquals(0, flipper.getDisplayedChild());
		assertEquals(View.VISIBLE, main.findViewById(R.id.lyt_account).getVisibility());
		// The account button only starts ManagerAccountActivity, so the test reads the next
		// started intent rather than a live activity.
		click(root, R.id.btn_mineAccount);
		assertEquals(ManagerAccountActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		click(root, R.id.btn_mainBack);
		assertTrue(main.isFinishing());
	}

	@Test
	public void backKeyClosesEveryScreen() throws Exception {
		MainActivity main = main();
		// A second screen is opened so the back key on main can be shown to finish it as well, not
		// just main itself.
		Activity detail = start(new Intent(app(), DetailNewsActivity.class)
				.putExtra("newsID", AppRule.stored("t", 3, 0).getNewsID()));
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN,
				KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
		assertTrue(detail.isFinishing());
	}

	@Test
	public void textNewsIsStoredAtTheCurrentPlaceAndShown() throws Exception {
		// The place is set before main starts, and the news created below must carry these
		// coordinates.
		place(39.9087, 116.3975);
		MainActivity main = main();
		click(main.getWindow().getDecorView(), R.id.btnNewContent);
		DetailNewsActivity detail = next(main);
		// The new news is found through the newsID extra of the detail screen; the default 0 would
		// then fail the address lookup checks.
		int newsID = detail.getIntent().getIntExtra("newsID", 0);
		Address address = new NewsManager(app()).getAddressByNewsID(newsID);
		assertEquals("北京市东城区天安门", address.getAddress());
		assertEquals(39.9087, address.getLat(), 1e-4);
		News news = new NewsManager(app()).getNewsByID(newsID);
		// A freshly created text news is stored with state -1.
		assertEquals(-1, news.getState());
		View root = detail.getWindow().getDecorView();
		assertEquals("暂无新闻", text(root, R.id.txtTitle));
		assertEquals("暂无内容", text(root, R.id.txtContent));
		assertEquals("北京市东城区天安门", text(root, R.id.txtAddress));
		// The shown time is the stored create time with its morning and afternoon markers removed.
		assertEquals(news.getCreateTime().replace("上午", "").replace("下午", ""),
				text(root, R.id.txtTime));
		// Moving to a second place and creating again shows that each new news reads the current
		// place, here latitude -33.8688.
		place(-33.8688, 151.2093);
		click(main.getWindow().getDecorView(), R.id.btnNewContent);
		newsID = next(main).getIntent().getIntExtra("newsID", 0);
		assertEquals(-33.8688, new NewsManager(app()).getAddressByNewsID(newsID).getLat(), 1e-4);
	}
}
