package com.bratania.newscollect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.bratania.newscollect.common.ApplicationContext;
import com.bratania.newscollect.common.ScreenManager;
import com.bratania.newscollect.manager.NewsManager;
import com.bratania.newscollect.manager.UserManager;
import com.bratania.newscollect.model.News;
import com.bratania.newscollect.model.Photo;
import com.bratania.newscollect.model.User;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import server.NewsroomServer;

/**
 * Starts the server replacement for each test (unless told not to), runs AsyncTasks at once and
 * resets the app's process-wide state.
 */
public class AppRule extends ExternalResource {

	public static final String PHONE = "13812345678";

	public NewsroomServer server;
	private final boolean withServer;

	public AppRule(boolean withServer) {
		this.withServer = withServer;
	}

	@Override
	protected void before() throws Throwable {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ApplicationContext.setAttribute("currentUser", null);
		ApplicationContext.setAttribute("currentNews", null);
		ApplicationContext.jugeActivity = false;
		delete(new File(ApplicationContext.sdcardPath));
		ApplicationContext.photoFilePath.clear();
		ApplicationContext.audioFilePath.clear();
		ApplicationContext.videoFilePath.clear();
		if (withServer) {
			server = new NewsroomServer(NewsroomServer.PORT);
		}
	}

	/** an empty SD card: the app keeps its path for the whole run */
	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
				child.delete();
			}
		}
	}

	@Override
	protected void after() {
		ScreenManager.getInstance().popAllActivity();
		if (server != null) {
			server.stop();
		}
	}

	/** an account on the server, logged in on the phone */
	public User loggedIn() {
		server.accounts.put(PHONE, new NewsroomServer.Account(7, "secret"));
		server.accounts.get(PHONE).ticket = "t-7";
		User user = new User();
		user.setServerID(7);
		user.setUsername(PHONE);
		user.setPassword("secret");
		user.setTicket("t-7");
		new UserManager(app()).insertUser(user);
		user = new UserManager(app()).getCurrentUser();
		ApplicationContext.setAttribute("currentUser", user);
		return user;
	}

	/** the phone's last known position */
	public static void place(double lat, double lon) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	/** a file of the given size on the SD card */
	public static String file(String name, int size) throws Exception {
		File file = new File(ApplicationContext.sdcardPath + name);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[size]);
		out.close();
		return file.getAbsolutePath();
	}

	/** a news stored on the phone with photos at the given paths */
	public static News stored(String title, int state, int serverID, String... photos) {
		News news = new News();
		news.setTitle(title);
		news.setComment("content of " + title);
		news.setState(state);
		news.setServerID(serverID);
		news.setCreaterID(7);
		news.getAddress().setAddress("北京市东城区天安门");
		news.getAddress().setLat(39.9087);
		news.getAddress().setLon(116.3975);
		NewsManager newsManager = new NewsManager(app());
		news.setNewsID(newsManager.insertNews(news));
		for (String path : photos) {
			Photo photo = new Photo();
			photo.setmNews(news);
			photo.setPath(path);
			photo.setPhotoName(new File(path).getName());
			newsManager.insertPhoto(photo);
			news.getPhotoLst().add(photo);
		}
		return news;
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** the launcher activity that the manifest names, as Android starts it */
	public static Activity launch() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app().getPackageName());
		ResolveInfo info = app().getPackageManager().resolveActivity(main, 0);
		main.setClassName(app(), info.activityInfo.name);
		return start(main);
	}

	/** starts the activity that an intent names, visible */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T start(Intent intent) throws Exception {
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		return controller.setup().get();
	}

	/** starts the activity that the given one asked for last */
	public static <T extends Activity> T next(Activity from) throws Exception {
		return start(shadowOf(from).getNextStartedActivity());
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** a view of the activity, laid out with its list's rows */
	@SuppressWarnings("unchecked")
	public static <T extends View> T laidOut(Activity activity, int id) {
		idle();
		View view = activity.findViewById(id);
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
		return (T) view;
	}

	public static void click(View root, int id) {
		root.findViewById(id).performClick();
		idle();
	}

	public static void type(View root, int id, String text) {
		((TextView) root.findViewById(id)).setText(text);
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** the message of the alert shown last */
	public static String message() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	public static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}
}
