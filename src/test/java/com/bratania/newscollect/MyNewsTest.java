/*
 * Robolectric tests of MainActivity's "my news" tab, run against the AppRule's in-process server
 * and the Weibo timeline. Each test seeds news locally with stored, and on the server too with
 * uploaded. It opens the tab through myNews, then drives rows and the publish dialog with click,
 * row and publish. Results are read back from rule.server.news, from NewsManager's news for user
 * id 7, and from messages, toasts and the intents the activity started. myNews must run before
 * row, since it sets main; where timing matters, a test swaps the AsyncTask executor to hold the
 * upload, run it inline or run it on a thread.
 */
package com.bratania.newscollect;

import static com.bratania.newscollect.AppRule.app;
import static com.bratania.newscollect.AppRule.click;
import static com.bratania.newscollect.AppRule.file;
import static com.bratania.newscollect.AppRule.idle;
import static com.bratania.newscollect.AppRule.laidOut;
import static com.bratania.newscollect.AppRule.message;
import static com.bratania.newscollect.AppRule.start;
import static com.bratania.newscollect.AppRule.stored;
import static com.bratania.newscollect.AppRule.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.bratania.mobilereporter.R;
import com.bratania.newscollect.activity.DetailNewsActivity;
import com.bratania.newscollect.activity.MainActivity;
import com.bratania.newscollect.manager.NewsManager;
import com.bratania.newscollect.model.News;
import com.bratania.newscollect.model.SinaWeibo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import server.NewsroomServer;
import weibo4andriod.Weibo;

/** My news list, publishing, refreshing the states. */
@RunWith(RobolectricTestRunner.class)
public class MyNewsTest {

	/**
	 * The rule holds the server that uploaded seeds and that the app's uploads reach in these
	 * tests; assertions read its news map directly.
	 */
	@Rule
	public AppRule rule = new AppRule(true);

	/**
	 * Set by myNews, or directly in publishFromTheDetailScreenUploadsFromMyNews; row reads the
	 * list from this activity, so one of them must have run first.
	 */
	private MainActivity main;

	/** my news, as the "my news" tab shows it */
	private ListView myNews() throws Exception {
		// Each call starts a fresh MainActivity and replaces main, so row no longer reaches an
		// earlier activity's rows.
		main = start(new Intent(app(), MainActivity.class));
		click(main.getWindow().getDecorView(), R.id.btnMyNews);
		return laidOut(main, R.id.lvMyNews);
	}

	/**
	 * Looks the list up again on each call, so after a click that changes the rows the view
	 * returned is the current one; getChildAt indexes only the row views present.
	 */
	private View row(int position) {
		return ((ListView) laidOut(main, R.id.lvMyNews)).getChildAt(position);
	}

	/** a news uploaded before, with its state on the server */
	private News uploaded(String title, int status) {
		// lastNewsId is bumped first so that a later upload by the app gets the next id. In
		// refreshGetsEachStateFromTheServer this news takes id 1 and publish takes 2, so
		// news.get(1) there is this seeded news. The item belongs to user 7, the id whose local
		// news the tests read.
		NewsroomServer.NewsItem item = new NewsroomServer.NewsItem(++rule.server.lastNewsId, 7);
		item.status = status;
		rule.server.news.put(item.newsId, item);
		// The local copy gets 2 and the server id, the same values that
		// publishesCreatesSharesAndUploadsTheFiles reads back as getState and getServerID after a
		// real upload.
		return stored(title, 2, item.newsId);
	}

	/**
	 * Opens the row's upload dialog, checks the box of each id in shares and confirms; with no ids
	 * the boxes stay as the dialog opened them.
	 */
	private void publish(int position, int... shares) {
		click(row(position), R.id.btnUpload);
		View dialog = AppRule.dialog().getWindow().getDecorView();
		for (int share : shares) {
			((CheckBox) dialog.findViewById(share)).setChecked(true);
		}
		click(dialog, R.id.btn_choose_comite);
	}

	@Test
	public void listsMyNewsWithStatesAndActsOnThem() throws Exception {
		rule.loggedIn();
		// A local state of -1 shows as 草稿 (draft), and the uploaded news with server status 2
		// shows as 等待审核 (waiting for review).
		stored("草稿新闻", -1, 0);
		uploaded("已上传", 2);
		ListView list = myNews();
		assertEquals(2, list.getCount());
		// The uploaded news, though seeded second, is expected in the first row.
		assertEquals("已上传", text(row(0), R.id.newsTitle));
		assertEquals("等待审核", text(row(0), R.id.newsType));
		assertEquals("草稿", text(row(1), R.id.newsType));
		assertEquals("北京市东城区天安门", text(row(1), R.id.address));

		// Clicking a row opens its edit bar.
		row(1).performClick();
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.lyotEdit).getVisibility());
		// A news waiting for review refuses to open for changes and shows a message, while the
		// draft opens DetailNewsActivity.
		click(row(0), R.id.btnshowView);
		assertEquals("新闻正在等待审核,请勿修改!", message());
		click(row(1), R.id.btnshowView);
		assertEquals(DetailNewsActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// Deleting the draft asks first, and the confirming button is the negative one; idle lets
		// the delete work and its message finish before the checks.
		click(row(1), R.id.btnDelete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE)
				.performClick();
		idle();
		assertEquals("删除成功！", message());
		// One news is left, both in the local store and in the list.
		assertEquals(1, new NewsManager(app()).getAllNewsByID(7).size());
		assertEquals(1, ((ListView) laidOut(main, R.id.lvMyNews)).getCount());
		// The back button finishes the activity.
		click(main.getWindow().getDecorView(), R.id.btn_my_back);
		assertTrue(main.isFinishing());
	}

	@Test
	public void publishesCreatesSharesAndUploadsTheFiles() throws Exception {
		rule.loggedIn();
		// Binding Sina beforehand keeps the Sina box from asking to bind, which
		// choosingSinaUnboundAsksThenBinds shows it does otherwise.
		new SinaWeibo(app()).requestToken();
		// Cleared so that index 0 holds this test's post.
		Weibo.TIMELINE.clear();
		// The draft carries one 2000-byte file named a.jpg.
		stored("报道", -1, 0, file("a.jpg", 2000));
		myNews();
		// che_choose is the Sina share, which posts to the Weibo timeline; che_chooseTengxun is
		// the Tencent one, which starts a view intent for v.t.qq.com.
		publish(0, R.id.che_choose, R.id.che_chooseTengxun);

		// The server held no news before, so the upload's item has id 1.
		NewsroomServer.NewsItem item = rule.server.news.get(1);
		assertEquals(7, item.userId);
		assertEquals(2, item.status);
		assertEquals("报道", item.fields.get("title"));
		assertEquals(2000, item.files.get("a.jpg").length);
		assertTrue(Weibo.TIMELINE.get(0).contains("报道"));
		// The post ends with the server's id of the news, 1 here.
		assertTrue(Weibo.TIMELINE.get(0).endsWith("contentId=1"));
		Intent tencent = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, tencent.getAction());
		assertEquals("v.t.qq.com", tencent.getData().getHost());
		assertEquals("上传新闻成功", ShadowToast.getTextOfLatestToast());
		assertEquals("等待审核", text(row(0), R.id.newsType));
		// Locally the news now has state 2 and server id 1.
		News local = new NewsManager(app()).getAllNewsByID(7).get(0);
		assertEquals(2, local.getState());
		assertEquals(1, local.getServerID());

		// A second upload of a news waiting for review is refused.
		click(row(0), R.id.btnUpload);
		assertEquals("新闻正在等待审核,请勿修改!", message());
	}

	@Test
	public void sharesOnlyWhatIsCheckedWhenConfirmed() throws Exception {
		rule.loggedIn();
		new SinaWeibo(app()).requestToken();
		Weibo.TIMELINE.clear();
		stored("报道", -1, 0);
		myNews();
		click(row(0), R.id.btnUpload);
		View dialog = AppRule.dialog().getWindow().getDecorView();
		((CheckBox) dialog.findViewById(R.id.che_choose)).setChecked(true);
		((CheckBox) dialog.findViewById(R.id.che_chooseTengxun)).setChecked(true);
		// Cancel must drop these checks. In the reopened dialog only Sina is touched, checked and
		// then unchecked, so nothing is shared, yet the upload still reaches the server with
		// status 2.
		click(dialog, R.id.btn_choose_cancell);
		click(row(0), R.id.btnUpload);
		dialog = AppRule.dialog().getWindow().getDecorView();
		((CheckBox) dialog.findViewById(R.id.che_choose)).setChecked(true);
		((CheckBox) dialog.findViewById(R.id.che_choose)).setChecked(false);
		click(dialog, R.id.btn_choose_comite);
		// No Sina post and no Tencent intent follow.
		assertEquals(2, rule.server.news.get(1).status);
		assertTrue(Weibo.TIMELINE.isEmpty());
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void failedSinaShareIsToldAndTheUploadGoesOn() throws Exception {
		rule.loggedIn();
		new SinaWeibo(app()).requestToken();
		// The title is 150 copies of one character; in this test it is what makes the Sina share
		// fail.
		stored(new String(new char[150]).replace('\0', '长'), -1, 0);
		myNews();
		// The AsyncTasks run on a real background thread here. shutdown and awaitTermination wait
		// up to 10 seconds for them to end, and idle then runs what they posted to the main
		// looper, such as the toast.
		ExecutorService background = Executors.newSingleThreadExecutor();
		ShadowPausedAsyncTask.overrideExecutor(background);
		publish(0, R.id.che_choose);
		background.shutdown();
		assertTrue(background.awaitTermination(10, TimeUnit.SECONDS));
		idle();
		// The failure is only reported: the upload still ends with status 2, and the row shows
		// waiting for review.
		assertTrue(ShadowToast.showedToast("新浪微博分享失败"));
		assertEquals(2, rule.server.news.get(1).status);
		assertEquals("等待审核", text(row(0), R.id.newsType));
	}

	@Test
	public void listsMoreNewsThanOneCursorWindowHolds() throws Exception {
		rule.loggedIn();
		// Each of the four news gets a one-million-character comment; the list must still count
		// all 4, though together they exceed what one cursor window holds.
		String comment = new String(new char[1000000]).replace('\0', 'x');
		NewsManager newsManager = new NewsManager(app());
		for (int i = 0; i < 4; i++) {
			News news = stored("报道" + i, -1, 0);
			news.setComment(comment);
			news.setUpdateSign("comment");
			newsManager.updateTbl_news(news);
		}
		assertEquals(4, myNews().getCount());
	}

	@Test
	public void choosingSinaUnboundAsksThenBinds() throws Exception {
		rule.loggedIn();
		stored("报道", -1, 0);
		myNews();
		click(row(0), R.id.btnUpload);
		View dialog = AppRule.dialog().getWindow().getDecorView();
		((CheckBox) dialog.findViewById(R.id.che_choose)).setChecked(true);
		// Checking Sina while it is not bound first asks 确认绑定新浪微博账号？ (confirm binding the Sina
		// account).
		assertEquals("确认绑定新浪微博账号？", message());
		// The negative button confirms. After idle, Sina is bound, the box stays checked, and the
		// confirmed upload posts to the timeline.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE)
				.performClick();
		idle();
		assertTrue(new SinaWeibo(app()).isBinded());
		assertTrue(((CheckBox) dialog.findViewById(R.id.che_choose)).isChecked());
		Weibo.TIMELINE.clear();
		click(dialog, R.id.btn_choose_comite);
		assertTrue(Weibo.TIMELINE.get(0).contains("报道"));
	}

	@Test
	public void stopAndServerDownLeaveTheNewsUnpublished() throws Exception {
		rule.loggedIn();
		stored("报道", -1, 0);
		myNews();
		List<Runnable> queued = new ArrayList<Runnable>();
		// queued::add keeps each AsyncTask unrun, so the upload is caught in progress.
		ShadowPausedAsyncTask.overrideExecutor(queued::add);
		publish(0);
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.lyotPrograss).getVisibility());
		// Stop hides the progress bar and brings back the edit bar.
		click(row(0), R.id.btn_stop);
		assertEquals(View.GONE, row(0).findViewById(R.id.lyotPrograss).getVisibility());
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.lyotEdit).getVisibility());
		// Running the held task after the stop must not reach the server.
		queued.get(0).run();
		idle();
		assertTrue(rule.server.news.isEmpty());

		// From here each AsyncTask runs inline on submit. With the server stopped the upload
		// fails, shows 上传新闻失败！, and the local state stays -1.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		rule.server.stop();
		publish(0);
		assertEquals("上传新闻失败！", message());
		assertEquals(-1, new NewsManager(app()).getAllNewsByID(7).get(0).getState());
	}

	@Test
	public void publishFromTheDetailScreenUploadsFromMyNews() throws Exception {
		rule.loggedIn();
		News news = stored("报道", -1, 0);
		stored("其他", -1, 0);
		Activity detail = start(new Intent(app(), DetailNewsActivity.class)
				.putExtra("newsID", news.getNewsID()));
		// Publishing from the detail screen confirms in the same dialog but hands the upload to a
		// MainActivity started with juge set to true.
		click(detail.getWindow().getDecorView(), R.id.btn_broad);
		click(AppRule.dialog().getWindow().getDecorView(), R.id.btn_choose_comite);
		Intent mainIntent = shadowOf(detail).getNextStartedActivity();
		assertTrue(mainIntent.getBooleanExtra("juge", false));
		// Starting that intent does the upload. The other draft, 其他, comes first in the list and
		// the published one second.
		main = start(mainIntent);
		laidOut(main, R.id.lvMyNews);
		assertEquals(2, rule.server.news.get(1).status);
		assertEquals("其他", text(row(0), R.id.newsTitle));
		assertEquals("报道", text(row(1), R.id.newsTitle));
		assertEquals("等待审核", text(row(1), R.id.newsType));
	}

	@Test
	public void refreshGetsEachStateFromTheServer() throws Exception {
		rule.loggedIn();
		stored("草稿新闻", -1, 0);
		stored("报道", -1, 0);
		uploaded("已上传", 2);
		myNews();
		// publish(1) uploads 报道, since 草稿新闻 is the news left at -1, and it takes server id 2. Id 1
		// is the seeded uploaded news, which the next line passes by setting status 4, shown as
		// 审核通过.
		publish(1);
		rule.server.news.get(1).status = 4;
		// Refresh asks the server for each state; the local store then holds 4, 2 and -1, in the
		// order getAllNewsByID returns them.
		click(main.getWindow().getDecorView(), R.id.btn_newstate);
		assertEquals("审核通过", text(row(0), R.id.newsType));
		assertEquals("草稿新闻", text(row(1), R.id.newsTitle));
		assertEquals("草稿", text(row(1), R.id.newsType));
		assertEquals("等待审核", text(row(2), R.id.newsType));
		List<Integer> states = new ArrayList<Integer>();
		for (News news : new NewsManager(app()).getAllNewsByID(7)) {
			states.add(news.getState());
		}
		assertEquals("[4, 2, -1]", states.toString());
		// With the server stopped, a refresh keeps the states already shown.
		rule.server.stop();
		click(main.getWindow().getDecorView(), R.id.btn_newstate);
		assertEquals("审核通过", text(row(0), R.id.newsType));
		assertEquals("草稿", text(row(1), R.id.newsType));
		assertEquals("等待审核", text(row(2), R.id.newsType));
	}
}
