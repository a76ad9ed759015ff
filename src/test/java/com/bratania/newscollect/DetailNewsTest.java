/*
 * Exercises the news detail screen, its edit flow and its map screen against a local
 * NewsroomServer held by AppRule. News rows are written with stored() and then opened, either by a
 * newsID extra or by the "currentNews" attribute in ApplicationContext. The tests cover how media
 * counts, sizes and durations are formatted, and how the back action treats a draft that was never
 * edited: locally, on the server, and when the server is down. They also cover the checks on title
 * and content edits, and how a place picked or dragged on the map is saved back into the news
 * address.
 */
package com.bratania.newscollect;

import static com.bratania.newscollect.AppRule.app;
import static com.bratania.newscollect.AppRule.click;
import static com.bratania.newscollect.AppRule.file;
import static com.bratania.newscollect.AppRule.idle;
import static com.bratania.newscollect.AppRule.message;
import static com.bratania.newscollect.AppRule.next;
import static com.bratania.newscollect.AppRule.place;
import static com.bratania.newscollect.AppRule.start;
import static com.bratania.newscollect.AppRule.stored;
import static com.bratania.newscollect.AppRule.text;
import static com.bratania.newscollect.AppRule.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.autonavi.mapapi.MapView;
import com.bratania.mobilereporter.R;
import com.bratania.newscollect.activity.DetailNewsActivity;
import com.bratania.newscollect.activity.DetailNewsPostion;
import com.bratania.newscollect.common.ApplicationContext;
import com.bratania.newscollect.manager.NewsManager;
import com.bratania.newscollect.model.Address;
import com.bratania.newscollect.model.Audio;
import com.bratania.newscollect.model.News;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import server.NewsroomServer;

/** The detail screen, editing, the map. */
@RunWith(RobolectricTestRunner.class)
public class DetailNewsTest {

	@Rule
	public AppRule rule = new AppRule(true);

	/**
	 * Opens the detail screen by id, the path used when a news exists in the database.
	 */
	private static DetailNewsActivity detail(int newsID) throws Exception {
		return start(new Intent(app(), DetailNewsActivity.class).putExtra("newsID", newsID));
	}

	/**
	 * Sends a back key-down to the activity, then runs idle() before the caller asserts on the
	 * result.
	 */
	private static void back(Activity activity) {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	@Test
	public void showsTheNewsWithItsMediaCountsSizesAndTimes() throws Exception {
		rule.loggedIn();
		place(39.9087, 116.3975);
		// The photo file is 524288 bytes, which the size line below formats as 524288 / 1048576 =
		// 0.50 M.
		News news = stored("报道", -1, 0, file("a.jpg", 524288));
		Audio audio = new Audio();
		audio.setNews(news);
		audio.setPath(file("r.amr", 10));
		new NewsManager(app()).insertAudio(audio);
		// The shadow retriever reports 65000 ms for this path, which the screen shows as 00:01:05
		// (one minute and five seconds).
		ShadowMediaMetadataRetriever.addMetadata(audio.getPath(),
				MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
		View root = detail(news.getNewsID()).getWindow().getDecorView();
		assertEquals("报道", text(root, R.id.txtTitle));
		assertEquals("content of 报道", text(root, R.id.txtContent));
		assertEquals("北京市东城区天安门", text(root, R.id.txtAddress));
		assertEquals("图片(1)", text(root, R.id.txtPhoto));
		assertEquals("大小: 0.50M", text(root, R.id.txtPhotoNumber));
		assertEquals("音频(1)", text(root, R.id.txtVoice));
		assertEquals("00:01:05", text(root, R.id.txtVoiceTime));
		assertEquals("视频(0)", text(root, R.id.txtAudio));
	}

	@Test
	public void backDeletesAnUntouchedDraftOnlyOnThePhone() throws Exception {
		rule.loggedIn();
		NewsManager newsManager = new NewsManager(app());
		// A draft whose title and content are still the screen's default texts counts as untouched
		// and is deleted on back; the kept news has a real title.
		News draft = stored("暂无新闻", -1, 0);
		draft.setComment("暂无内容");
		draft.setUpdateSign("comment");
		newsManager.updateTbl_news(draft);
		News kept = stored("报道", -1, 0);
		// Each listed news is handed over through "currentNews" instead of an id, then the screen
		// is closed with back.
		for (News listed : newsManager.getAllNewsByID(7)) {
			ApplicationContext.setAttribute("currentNews", listed);
			back(start(new Intent(app(), DetailNewsActivity.class)));
		}
		// The deleted draft reads back with a null title, the kept one is intact, and no news
		// reached the server because neither had a server id.
		assertNull(newsManager.getNewsByID(draft.getNewsID()).getTitle());
		assertEquals("报道", newsManager.getNewsByID(kept.getNewsID()).getTitle());
		assertTrue(rule.server.news.isEmpty());
	}

	@Test
	public void backDeletesAnUploadedUntouchedDraftOnTheServer() throws Exception {
		rule.loggedIn();
		// Runs the same flow twice, first with the server up and then with it stopped.
		for (boolean serverUp : new boolean[] { true, false }) {
			// Registers the draft on the server first and stores it locally under the same server
			// id, so back must delete it remotely.
			NewsroomServer.NewsItem item = new NewsroomServer.NewsItem(++rule.server.lastNewsId, 7);
			rule.server.news.put(item.newsId, item);
			News draft = stored("暂无新闻", -1, item.newsId);
			draft.setComment("暂无内容");
			ApplicationContext.setAttribute("currentNews", draft);
			if (!serverUp) {
				rule.server.stop();
			}
			Activity detail = start(new Intent(app(), DetailNewsActivity.class));
			click(detail.getWindow().getDecorView(), R.id.btn_back);
			// With the server down, the screen stays open, shows the failure message, and the
			// server entry is left in place.
			assertEquals(serverUp, detail.isFinishing());
			assertEquals(serverUp ? null : "删除失败！", message());
			assertEquals(serverUp, !rule.server.news.containsKey(item.newsId));
		}
	}

	@Test
	public void missingNewsOrPlaceDoesNotStopTheScreens() throws Exception {
		rule.loggedIn();
		// Neither a newsID extra nor "currentNews" is given here, yet the screen must still open
		// and close on back.
		Activity detail = start(new Intent(app(), DetailNewsActivity.class));
		back(detail);
		assertTrue(detail.isFinishing());
		// Without a current news, the map screen finishes at once.
		assertTrue(start(new Intent(app(), DetailNewsPostion.class)).isFinishing());
		News news = stored("报道", -1, 0);
		// With a null address, the detail screen falls back to its no-place text.
		news.setAddress(null);
		ApplicationContext.setAttribute("currentNews", news);
		detail = start(new Intent(app(), DetailNewsActivity.class));
		assertEquals("暂无地点", text(detail.getWindow().getDecorView(), R.id.txtAddress));
	}

	@Test
	public void editsTitleAndContentWithTheirChecks() throws Exception {
		rule.loggedIn();
		News news = stored("报道", -1, 0);
		// Each row holds the field name, the empty-text message, the too-long message, the length
		// limit, and the accepted value.
		String[][] edits = { { "title", "新闻标题不能为空!", "新闻标题应在1-100之间!", "100", "新标题" },
				{ "content", "新闻内容不能为空!", "新闻标题应在1-1024之间!", "1000", "新内容" } };
		for (String[] edit : edits) {
			DetailNewsActivity detail = detail(news.getNewsID());
			click(detail.getWindow().getDecorView(),
					edit[0].equals("title") ? R.id.txtTitle : R.id.txtContent);
			Activity editor = next(detail);
			View root = editor.getWindow().getDecorView();
			type(root, R.id.edtText, "");
			click(root, R.id.btnCommit);
			assertEquals(edit[1], message());
			// Builds a string one character over the limit, for example 101 x characters for the
			// title's 100.
			type(root, R.id.edtText, new String(new char[Integer.parseInt(edit[3]) + 1])
					.replace('\0', 'x'));
			click(root, R.id.btnCommit);
			assertEquals(edit[2], message());
			type(root, R.id.edtText, edit[4]);
			click(root, R.id.btnCommit);
			// A valid commit opens a fresh detail screen that already shows the new value; the
			// loop then repeats for content.
			View shown = next(editor).getWindow().getDecorView();
			assertEquals(edit[4], text(shown, edit[0].equals("title") ? R.id.txtTitle
					: R.id.txtContent));
		}
		News saved = new NewsManager(app()).getNewsByID(news.getNewsID());
		assertEquals("新标题", saved.getTitle());
		assertEquals("新内容", saved.getComment());
	}

	@Test
	public void placesTheNewsOnTheMap() throws Exception {
		rule.loggedIn();
		News news = stored("报道", -1, 0);
		// The map screen reads the news from "currentNews", using the listed row so that its
		// address is loaded.
		ApplicationContext.setAttribute("currentNews",
				new NewsManager(app()).getAllNewsByID(7).get(0));
		DetailNewsPostion map = start(new Intent(app(), DetailNewsPostion.class));
		MapView mapView = (MapView) map.findViewById(R.id.mvMap);
		// The center is in micro-degrees: 39.9087 × 1,000,000 = 39908700.
		assertEquals(39908700, mapView.getMapCenter().getLatitudeE6());
		RoboMenu menu = new RoboMenu(map);
		map.onCreateOptionsMenu(menu);

		((RoboMenuItem) menu.findItem(0)).click();
		assertEquals(View.VISIBLE, map.findViewById(R.id.lytChange).getVisibility());
		type(map.getWindow().getDecorView(), R.id.edtText, "上海");
		click(map.getWindow().getDecorView(), R.id.btnQuery);
		AlertDialog matches = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = (ListView) matches.findViewById(R.id.locationMap);
		// A query lists its matches in a dialog; picking position 1 recenters the map on that
		// match at 31239700, which is 31.2397 degrees.
		assertEquals("上海市黄浦区外滩", list.getAdapter().getItem(0));
		list.performItemClick(null, 1, 1);
		assertEquals(31239700, mapView.getMapCenter().getLatitudeE6());

		((RoboMenuItem) menu.findItem(1)).click();
		assertEquals("上海市浦东新区陆家嘴", text(map.getWindow().getDecorView(), R.id.txtText));

		// Drags from the map center by 100 px right and 45 px down, measured in screen
		// coordinates.
		int[] at = new int[2];
		mapView.getLocationOnScreen(at);
		float x = at[0] + mapView.getWidth() / 2f + 100;
		float y = at[1] + mapView.getHeight() / 2f + 45;
		mapView.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
				SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
		back(map);
		Address address = new NewsManager(app()).getAddressByNewsID(news.getNewsID());
		assertEquals(31.2397, address.getLat(), 1e-5);
		// Only the longitude is expected to move: 100 px × 360 / (256 << 15) = 100 × 360 / 8388608
		// ≈ 0.00429 degrees added to 121.4998.
		assertEquals(121.4998 + 100 * 360.0 / (256 << 15), address.getLon(), 1e-5);
		assertEquals("上海市浦东新区陆家嘴", address.getAddress());
		// After back, the detail screen that opens shows the saved address.
		assertEquals("上海市浦东新区陆家嘴", text(next(map).getWindow().getDecorView(), R.id.txtAddress));
	}
}
