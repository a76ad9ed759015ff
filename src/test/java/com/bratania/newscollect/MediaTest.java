/*
 * Covers how media are attached to news, using files that file() creates on the test storage. It
 * checks picking photos from storage, photo capture, audio and video capture through DeviceMedia
 * content URIs, the per-kind media screen, and the delete screen with its select-all and
 * select-none buttons. Screens pass the news as a serializable "news" extra and keep chosen paths
 * in ApplicationContext.photoFilePath. Each test then reads the news back through NewsManager to
 * see what was stored.
 */
package com.bratania.newscollect;

import static com.bratania.newscollect.AppRule.app;
import static com.bratania.newscollect.AppRule.click;
import static com.bratania.newscollect.AppRule.file;
import static com.bratania.newscollect.AppRule.idle;
import static com.bratania.newscollect.AppRule.next;
import static com.bratania.newscollect.AppRule.start;
import static com.bratania.newscollect.AppRule.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;

import com.bratania.mobilereporter.R;
import com.bratania.newscollect.activity.ChooseResourcesActivity;
import com.bratania.newscollect.activity.DetailNewsActivity;
import com.bratania.newscollect.activity.MainActivity;
import com.bratania.newscollect.activity.MediaActivity;
import com.bratania.newscollect.activity.MediaDeleteActivity;
import com.bratania.newscollect.common.ApplicationContext;
import com.bratania.newscollect.manager.NewsManager;
import com.bratania.newscollect.model.News;

import java.io.File;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Attach, capture, browse and delete media. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

	@Rule
	public AppRule rule = new AppRule(true);

	private static GridView grid(Activity activity, int id) {
		return AppRule.laidOut(activity, id);
	}

	/**
	 * Reads the check box of the row view at the given position, so the grid must already hold
	 * child views.
	 */
	private static CheckBox box(GridView grid, int position) {
		return (CheckBox) grid.getChildAt(position).findViewById(R.id.chkBox);
	}

	@Test
	public void choosesPhotosFromTheSdCardAndStoresThem() throws Exception {
		rule.loggedIn();
		// Two jpg files under DCIM and one mp3 under Music are created; only the two photos should
		// be listed.
		file("DCIM/a.jpg", 10);
		file("DCIM/b.jpg", 10);
		file("Music/c.mp3", 10);
		MainActivity main = start(new Intent(app(), MainActivity.class));
		click(main.getWindow().getDecorView(), R.id.btnChoosePhoto);
		ChooseResourcesActivity choose = next(main);
		GridView grid = grid(choose, R.id.grdPhoto);
		assertEquals(2, grid.getCount());
		assertEquals("共2项", text(choose.getWindow().getDecorView(), R.id.btnNumber));
		box(grid, 0).performClick();
		// Checking a box adds its path to photoFilePath, and the back button's text changes from a
		// close label to a done label.
		String chosen = ApplicationContext.photoFilePath.get(0);
		assertEquals("完     成", text(choose.getWindow().getDecorView(), R.id.btnBack));
		click(choose.getWindow().getDecorView(), R.id.btnBack);

		// Finishing the choice stores the photo under a news and opens a screen showing that news
		// with its one photo.
		ChooseResourcesActivity view = next(choose);
		News news = (News) view.getIntent().getSerializableExtra("news");
		assertEquals(chosen, new NewsManager(app()).getPhotoListByNewsID(news.getNewsID())
				.get(0).getPath());
		assertEquals(1, grid(view, R.id.grdPhoto).getCount());
		assertEquals("共1项", text(view.getWindow().getDecorView(), R.id.btnNumber));
	}

	/**
	 * Clicks a button of the latest alert, then runs idle() so whatever it starts has happened.
	 */
	private static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	@Test
	public void capturedPhotosAreSavedUnderOneNewsThenEdited() throws Exception {
		rule.loggedIn();
		MediaActivity media = start(new Intent(app(), MediaActivity.class)
				.putExtra("mediaType", "photo"));
		// Each pass answers the camera with a 4 × 4 bitmap. The positive button on the first pass
		// leads to a second capture request; the negative button on the second pass ends capture.
		for (int i = 0; i < 2; i++) {
			Intent capture = shadowOf(media).getNextStartedActivityForResult().intent;
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
			shadowOf(media).receiveResult(capture, Activity.RESULT_OK, new Intent()
					.putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
			idle();
			press(i == 0 ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
		}
		ArrayList<News> all = new NewsManager(app()).getAllNewsByID(7);
		assertEquals(1, all.size());
		assertEquals(2, all.get(0).getPhotoLst().size());
		// Both photos land in one news, whose address text is empty.
		assertEquals("", all.get(0).getAddress().getAddress());
		File saved = new File(all.get(0).getPhotoLst().get(0).getPath());
		assertTrue(saved.length() > 0);
		// The bitmap is written to a non-empty file under newscollect/media/, and the detail
		// screen is then started for that news.
		assertTrue(saved.getPath().contains("newscollect/media/"));
		Intent edit = shadowOf(media).getNextStartedActivity();
		assertEquals(DetailNewsActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(all.get(0).getNewsID(), edit.getIntExtra("newsID", 0));
	}

	@Test
	public void recordingAndVideoFromTheMediaScreenAreCopiedAndStored() throws Exception {
		rule.loggedIn();
		// Registers DeviceMedia under the device.media authority, so the recorder result URIs
		// below can be resolved to file paths.
		Robolectric.setupContentProvider(DeviceMedia.class, "device.media");
		MediaActivity none = start(new Intent(app(), MediaActivity.class)
				.putExtra("mediaType", "audio"));
		// A result with no data URI and no news id closes the media screen.
		shadowOf(none).receiveResult(shadowOf(none).getNextStartedActivityForResult().intent,
				Activity.RESULT_OK, new Intent());
		assertTrue(none.isFinishing());
		News news = AppRule.stored("t", -1, 0);
		// Each row holds the media type, the source file, and the extension expected on the stored
		// copy.
		String[][] kinds = { { "audio", "Sounds/r.amr", ".amr" }, { "video", "DCIM/v.3gp", ".3gp" } };
		for (String[] kind : kinds) {
			MediaActivity media = start(new Intent(app(), MediaActivity.class)
					.putExtra("mediaType", kind[0]).putExtra("newsid", news.getNewsID())
					.putExtra("forwardFlag", 1));
			Intent record = shadowOf(media).getNextStartedActivityForResult().intent;
			// The result points at a 300-byte file through DeviceMedia; with forwardFlag 1, the
			// negative button leads to ChooseResourcesActivity.
			shadowOf(media).receiveResult(record, Activity.RESULT_OK,
					new Intent().setData(DeviceMedia.uri(file(kind[1], 300))));
			idle();
			press(DialogInterface.BUTTON_NEGATIVE);
			Intent edit = shadowOf(media).getNextStartedActivity();
			assertEquals(ChooseResourcesActivity.class.getName(), edit.getComponent().getClassName());
		}
		News stored = new NewsManager(app()).getNewsByID(news.getNewsID());
		assertEquals(1, stored.getAudioLst().size());
		assertEquals(1, stored.getVideoLst().size());
		assertTrue(stored.getAudioLst().get(0).getPath().endsWith(".amr"));
		// The stored video has the same 300 bytes as the source, so the file is copied, not just
		// referenced.
		assertEquals(300, new File(stored.getVideoLst().get(0).getPath()).length());
	}

	private ChooseResourcesActivity mediaScreen(News news) throws Exception {
		// Opens the media screen in browse mode: type 0, doFlag "1" and checkBoxFlag false.
		ApplicationContext.setAttribute("type", 0);
		return start(new Intent(app(), ChooseResourcesActivity.class).putExtra("doFlag", "1")
				.putExtra("checkBoxFlag", false).putExtra("news", news));
	}

	@Test
	public void mediaScreenShowsEachKindAndOpensAFile() throws Exception {
		rule.loggedIn();
		String photo = file("DCIM/a.jpg", 10);
		News news = AppRule.stored("t", -1, 0, photo, file("DCIM/b.jpg", 10));
		ChooseResourcesActivity screen = mediaScreen(news);
		View root = screen.getWindow().getDecorView();
		GridView grid = grid(screen, R.id.grdPhoto);
		assertEquals("共2项", text(root, R.id.btnNumber));
		View image = grid.getChildAt(0).findViewById(R.id.imgView);
		for (int i = 0; i < 2; i++) {
			image.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
					SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 5, 0));
		}
		Intent viewer = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("image/*", viewer.getType());
		assertTrue(viewer.getData().getPath().endsWith(photo));
		// Switching to audio shows 0 items. The make button then starts capture with mediaType
		// "audio" and this news id.
		click(root, R.id.btnVoice);
		assertEquals("共0项", text(root, R.id.btnNumber));
		click(root, R.id.btnMakeResource);
		Intent make = shadowOf(screen).getNextStartedActivity();
		assertEquals("audio", make.getStringExtra("mediaType"));
		assertEquals(news.getNewsID(), make.getIntExtra("newsid", 0));

		// A new screen is opened before each of the remaining buttons, so each button is checked
		// on its own screen.
		screen = mediaScreen(news);
		click(screen.getWindow().getDecorView(), R.id.btnGetResource);
		Intent get = shadowOf(screen).getNextStartedActivity();
		assertEquals("0", get.getStringExtra("doFlag"));
		assertTrue(get.getBooleanExtra("checkBoxFlag", false));
		screen = mediaScreen(news);
		click(screen.getWindow().getDecorView(), R.id.btnEditResouce);
		Intent edit = shadowOf(screen).getNextStartedActivity();
		assertEquals(MediaDeleteActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(0, edit.getIntExtra("mediaType", -1));
	}

	@Test
	public void deletesTheSelectedFilesOfTheNews() throws Exception {
		rule.loggedIn();
		News news = AppRule.stored("t", -1, 0, file("a.jpg", 1), file("b.jpg", 1), file("c.jpg", 1));
		MediaDeleteActivity delete = start(new Intent(app(), MediaDeleteActivity.class)
				.putExtra("mediaType", 0).putExtra("news", news));
		View root = delete.getWindow().getDecorView();
		assertEquals("共3项", text(root, R.id.txtFileNumber));
		// Select all checks every one of the three rows.
		click(root, R.id.btnSelectAll);
		GridView grid = grid(delete, R.id.mediaGridView);
		for (int i = 0; i < 3; i++) {
			assertTrue(box(grid, i).isChecked());
		}
		// Binding rows 0 and 2 again leaves photoFilePath at 3 entries, so re-binding a row adds
		// no duplicates.
		grid.getAdapter().getView(0, null, grid);
		grid.getAdapter().getView(2, null, grid);
		assertEquals(3, ApplicationContext.photoFilePath.size());
		click(root, R.id.btnSelectUnall);
		grid = grid(delete, R.id.mediaGridView);
		assertEquals(false, box(grid, 0).isChecked());
		// A single box is checked by hand and must still be checked after the adapter redraws.
		box(grid, 1).performClick();
		((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
		assertTrue(box(grid(delete, R.id.mediaGridView), 1).isChecked());
		// Deleting the one checked photo leaves 2, both on screen and in the database.
		click(root, R.id.btnDelete);
		assertEquals("共2项", text(root, R.id.txtFileNumber));
		assertEquals(2, new NewsManager(app()).getPhotoListByNewsID(news.getNewsID()).size());
		click(root, R.id.btn_delBack);
		// Back passes the news on with its photo list already reduced to 2.
		News back = (News) shadowOf(delete).getNextStartedActivity().getSerializableExtra("news");
		assertEquals(2, back.getPhotoLst().size());
	}
}
