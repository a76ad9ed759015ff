package com.bratania.newscollect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.bratania.newscollect.common.ApplicationContext;
import com.bratania.newscollect.common.ScreenManager;
import com.bratania.newscollect.manager.UserManager;
import com.bratania.newscollect.model.User;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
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
		ApplicationContext.setAttribute("currentUser", null);
		ApplicationContext.setAttribute("currentNews", null);
		ApplicationContext.jugeActivity = false;
		ApplicationContext.photoFilePath.clear();
		ApplicationContext.audioFilePath.clear();
		ApplicationContext.videoFilePath.clear();
		if (withServer) {
			server = new NewsroomServer(NewsroomServer.PORT);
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
