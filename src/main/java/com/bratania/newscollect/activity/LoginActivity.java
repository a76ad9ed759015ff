/*
 * Login screen that either skips straight to MainActivity, when the stored user already has a
 * ticket and positive server and user IDs, or collects a phone number and password and checks them
 * against the server. A login click runs validateForm, which copies the inputs into the username
 * and password fields. It then runs doLogin, whose background task calls checkUser with those
 * fields and whose result handler turns the returned code into a message or, on success, into
 * saveUser and MainActivity. validateUser and saveUser both publish the user under the
 * "currentUser" attribute of ApplicationContext, which MainActivity reads. Each instance is pushed
 * onto the ScreenManager stack in onCreate and popped in onDestroy.
 */
package com.bratania.newscollect.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratania.android.utils.HttpClientUtil;
import com.bratania.android.utils.LogUtil;
import com.bratania.mobilereporter.R;
import com.bratania.newscollect.common.ApplicationContext;
import com.bratania.newscollect.common.MessageBox;
import com.bratania.newscollect.common.ScreenManager;
import com.bratania.newscollect.manager.UserManager;
import com.bratania.newscollect.model.User;
import com.bratania.newscollect.util.MyDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class LoginActivity extends Activity {

	private Button btnEnroll; // 注册
	private Button btnLogin; // 登录

	private EditText editUsername; // 用户名填写
	private EditText editPassword; // 密码填写

	/**
	 * Built during field initialisation with this activity, before onCreate runs; it supplies the
	 * stored user in validateUser and persists the new one in saveUser.
	 */
	private UserManager userManager = new UserManager(this); // 用户数据访问

	/**
	 * Replaced by the stored user in validateUser during onCreate; saveUser fills this same object
	 * and hands it to both storage and ApplicationContext.
	 */
	User currentUser = new User();

	private String number;
	/**
	 * Set by validateForm on the main thread and read by checkUser in the background task, so
	 * validateForm must run before doLogin or checkUser would call trim on null.
	 */
	private String username; // 用户输入的用户名
	private String password; // 用户输入的密码

	/**
	 * Assigned in onCreate after the forget-password listener is attached but before any click can
	 * be handled, so the listeners see it set.
	 */
	private Context context;

	private LinearLayout linearTop;

	private TextView txt_forget;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		/** 销毁当前Activity时，将其移出堆栈 */
		ScreenManager.getInstance().popActivity(this);
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		/** 将当前创建的Activity加入到堆栈 */
		ScreenManager.getInstance().pushActivity(this);

		LogUtil.setTag(this.getPackageName());
		LogUtil.debug("Begin News Collect system");

		// 去除程序界面的标题
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The no-title feature is requested before this call and before setContentView, because
		// window features must be requested before content is added.
		super.onCreate(savedInstanceState);

		// 当前界面采用login_main.xml显示
		setContentView(R.layout.login_main);

		btnEnroll = (Button) findViewById(R.id.btnEnroll);

		btnLogin = (Button) findViewById(R.id.btnLogin);

		editUsername = (EditText) findViewById(R.id.editUsername);

		editPassword = (EditText) findViewById(R.id.editPassword);

		txt_forget = (TextView) findViewById(R.id.txt_forget);
		txt_forget.setText(Html.fromHtml("<u>忘记密码?</u>"));

		linearTop = (LinearLayout) findViewById(R.id.linearTop);
		int width = getWindowManager().getDefaultDisplay().getWidth();
		int height = getWindowManager().getDefaultDisplay().getHeight();

		// Only an exact 320 by 480 pixel display switches the top layout to full width with
		// wrapped height; any other size keeps the settings from the layout XML.
		if (width == 320 && height == 480) {
			linearTop.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}

		txt_forget.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MyDialog dialog = new MyDialog(context);
				dialog.show();
			}
		});

		context = this;

		// 登录事件监听器
		btnLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 验证登录表单数据
				if (validateForm()) {
					// 登陆验证服务器获取Ticket
					doLogin();
				}
			}
		});

		// 注册事件监听器
		btnEnroll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(context, EnrollUserActivity.class);
				startActivity(intent);
			}
		});

		// 在注册或登录成功的时候在登录界面进行判断，验证当前是否登录过
		if (validateUser()) {
			// validateUser returns true when no usable login is stored, so this branch keeps the
			// form; it looks up the same views again and attaches an identical login listener,
			// which replaces the one set above.
			btnLogin = (Button) findViewById(R.id.btnLogin); // 登陆事件按钮
			editUsername = (EditText) findViewById(R.id.editUsername); // 用户名输入框
			editPassword = (EditText) findViewById(R.id.editPassword); // 密码输入框

			// 登录事件监听器
			btnLogin.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// 验证登录表单数据
					if (validateForm()) {
						// 登陆验证服务器获取Ticket
						doLogin();
					}
				}
			});
		} else {
			// 已经登录过直接调转到主页面
			Intent intent = new Intent();
			// A stored ticket with positive IDs skips the form entirely, and finish removes this
			// screen from the back stack.
			intent.setClass(LoginActivity.this, MainActivity.class);
			startActivity(intent);
			finish();
		}

	}

	/**
	 * 验证登陆页面上表单数据
	 * 
	 * @return 验证结果
	 */
	public boolean validateForm() {
		boolean result = true;
		username = editUsername.getText().toString();
		password = editPassword.getText().toString();

		// Username is checked first, so when both fields are empty only the username message is
		// shown; values are not trimmed here, so input made only of spaces passes and is trimmed
		// later in checkUser.
		if (username == null || "".equals(username)) {
			MessageBox.show(LoginActivity.this, getResources().getString(
					R.string.usernameError), null);
			result = false;
		} else if (password == null || "".equals(password)) {
			MessageBox.show(LoginActivity.this, getResources().getString(
					R.string.passwordError), null);
			result = false;
		}
		return result;
	}

	/**
	 * 通过LoginInfo查询是否已经登录过
	 * 
	 * @return true-未登录， false-已登录
	 */
	public boolean validateUser() {
		// true means no usable login; it becomes false only when the stored user has a non-empty
		// ticket and server and user IDs above zero, and in that case the user is also published
		// as currentUser.
		boolean result = true;
		currentUser = userManager.getCurrentUser();

		// 已登录需要有Ticket以及有效的服务器ID和用户ID
		if (currentUser.getTicket() != null && !"".equals(currentUser.getTicket())
				&& currentUser != null && currentUser.getServerID() > 0
				&& currentUser.getUserID() > 0) {
			result = false;
			ApplicationContext.getInstance().setAttribute("currentUser",
					currentUser);
		}
		return result;
	}

	/**
	 * 通过网络验证登陆用户信息
	 * 
	 * @return 包含userID和ticket的结果，userID为负数时表示验证失败
	 */
	public HashMap<String, Object> checkUser() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		JSONObject jsonObj;
		String resultCode;
		// userID doubles as a status: the server's user ID on success, otherwise -200 wrong
		// password, -300 unknown account, -1 server or parsing failure, -2 input not a phone
		// number; ticket stays null on every failure.
		Integer userID = 0;
		String ticket = null;
		String result = null;

		String httpUrl = getResources().getString(R.string.newLoginOrEnroll);

		// 设置登陆请求的参数值
		HashMap<String, String> paramsMap = new HashMap<String, String>();
		// The username is sent as the phoneNumber parameter; both values are trimmed, so
		// surrounding spaces never reach the server.
		paramsMap.put("method", "appLogin");
		paramsMap.put("phoneNumber", username.trim());
		paramsMap.put("password", password.trim());

		// The format is checked locally first; for example "12345" fails the pattern, no request
		// is made and -2 is returned.
		if (jugeNumber(username.trim())) {
			try {
				/**
				 * 返回结果说明： 1 返回数字-200， 表示密码错误 2 返回数字-300，表示帐号不存在 3
				 * 返回数字-1，表示服务器连接错误、服务器崩溃或其他返回码 4 返回数字-2，表示页面帐号格式错误
				 * 5 登录成功时返回 userId 和 ticket。
				 */
				result = HttpClientUtil.getStringByPost(httpUrl, paramsMap);
				jsonObj = new JSONObject(result);
				resultCode = jsonObj.getString("resultCode");
				LogUtil.debug("Login Result ==" + resultCode);
				// Server codes arrive as strings: "100" means success and carries userId and
				// ticket (a userId of "57" gives userID 57), "200" and "300" are made negative so
				// they cannot be mistaken for a real ID, and any other code becomes -1.
				if ("200".equals(resultCode)) {
					userID = -200;
				} else if ("300".equals(resultCode)) {
					userID = -300;
				} else if ("100".equals(resultCode)) {
					userID = Integer.parseInt(jsonObj.getString("userId"));
					ticket = jsonObj.getString("ticket");
				} else {
					userID = -1;
				}

			} catch (Exception e) {
				// Network errors, non-JSON replies, missing keys and a non-numeric userId all end
				// up here and are reported as -1.
				e.printStackTrace();
				LogUtil.debug("Login Url:-----" + httpUrl);
				userID = -1;
			}
		} else {
			userID = -2;
		}
		// Both keys are always put, so the result handler can read userID without checking for
		// absence.
		map.put("userID", userID);
		map.put("ticket", ticket);

		return map;
	}

	/**
	 * 执行登录，并加载账号信息
	 */
	public void doLogin() {
		try {

			// 由于网络通过不能放在主线程内部执行，所以讲网络操作在子线程中完成
			@SuppressWarnings("unchecked")
			AsyncTask<Integer, Integer, HashMap<String, Object>> loginTask = new AsyncTask<Integer, Integer, HashMap<String, Object>>() {

				// Shown in onPreExecute on the main thread and dismissed first in onPostExecute,
				// so the spinner covers the whole request.
				private ProgressDialog dialog;
				private String ticket;

				@Override
				protected void onPreExecute() {
					dialog = ProgressDialog.show(LoginActivity.this, null,
							getResources().getString(R.string.loginString));
					super.onPreExecute();
				}

				@Override
				protected void onPostExecute(HashMap<String, Object> result) {
					dialog.dismiss();

					if (result != null) {
						// The codes are distinct values, so at most one of the following branches
						// runs; for example -300 clears both fields and puts focus back on the
						// username.
						int jugeResult = Integer.parseInt(result.get("userID")
								.toString());
						if (jugeResult == -1) {
							MessageBox.show(LoginActivity.this,
									getResources().getString(
											R.string.serverError), null);
						}

						if (jugeResult == -2) {
							MessageBox.show(LoginActivity.this,
									getResources().getString(
											R.string.accFormteError), null);
							editUsername.setText("");
							editUsername.requestFocus();
						}

						if (jugeResult == -200) {
							MessageBox.show(LoginActivity.this,
									getResources().getString(
											R.string.accountError), null);
							editPassword.setText("");
							editPassword.requestFocus();
						}

						if (jugeResult == -300) {
							MessageBox.show(LoginActivity.this, "用户名不存在！", null);
							editUsername.setText("");
							editPassword.setText("");
							editUsername.requestFocus();
						}

						// Any non-negative ID counts as success: the ticket is saved with it, then
						// MainActivity opens and this screen finishes.
						if (jugeResult >= 0) {
							saveUser(jugeResult,
									result.get("ticket").toString());
							Intent intent = new Intent();
							intent.setClass(LoginActivity.this,
									MainActivity.class);
							startActivity(intent);
							finish();
						}
					} else {
						MessageBox.show(context, "服务器连接错误！", null);
					}

					super.onPostExecute(result);
				}

				@Override
				protected HashMap<String, Object> doInBackground(
						Integer... params) {
					// 检查在服务器上是否存在
					HashMap<String, Object> checkFlag = checkUser();
					// The map is passed unchanged to onPostExecute, which runs back on the main
					// thread.
					return checkFlag;
				}
			};

			// 执行登陆验证
			loginTask.execute(0);

		} catch (Exception e) {
			// Only exceptions thrown while building or starting the task reach here; failures
			// during the request are already turned into -1 by checkUser.
			LogUtil.debug("Net Conntection Error!");
			// 弹出网络连接失败信息
			MessageBox.show(LoginActivity.this, getResources().getString(
					R.string.netError), null);
		}
	}

	/**
	 * 保存当前账户信息
	 * 
	 * @param serverid
	 *            服务器返回的用户ID
	 * @param ticket
	 *            登录凭证
	 */
	public void saveUser(Integer serverid, String ticket) {
		// The server's user ID is stored as the server ID, together with the inputs captured by
		// validateForm.
		currentUser.setServerID(serverid);
		currentUser.setPassword(password);
		currentUser.setUsername(username);
		currentUser.setTicket(ticket);

		userManager.insertUser(currentUser);

		// MainActivity reads this attribute in initCompent.
		ApplicationContext.getInstance()
				.setAttribute("currentUser", currentUser);
	}

	/**
	 * 判断输入字符的格式是否是手机格式
	 * 
	 * @param number
	 * @return 是否为手机号码
	 */
	private boolean jugeNumber(String number) {
		// Exactly 11 digits: a prefix of 130 to 139, 15 followed by 0, 1, 3, 4, 5, 6, 7, 8 or 9,
		// or 18 followed by 2, 6, 7, 8 or 9, then eight more digits; 13812345678 matches, but
		// 15212345678 and 1381234567 do not.
		String str = "^(13[0-9]|15[013546789]|18[26789])\\d{8}$";
		Pattern phones = Pattern.compile(str);
		Matcher matcher = phones.matcher(number);
		return matcher.matches();
	}

	/** 判断是否有WiFi或移动网络连接 **/
	private static boolean isNetworkConnected(Context mContext) {
		// true only when an active network exists and its type is Wi-Fi or mobile; no active
		// network or any other type yields false.
		boolean connected = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetInfo != null
				&& activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			connected = true;
		}

		if (activeNetInfo != null
				&& activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
			connected = true;
		}

		return connected;
	}

	/**
	 * 监听按键事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back ends the process through killProcess before the default handling finishes the
			// activity.
			killProcess(this);
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 结束程序的进行
	 */
	private void killProcess(Context mAct) {
		String packageName = mAct.getPackageName();
		try {
			String processId = "";
			Runtime r = Runtime.getRuntime();
			Process p;
			p = r.exec("ps");
			BufferedReader br = new BufferedReader(new InputStreamReader(p
					.getInputStream()));

			String inline;
			// The first line of ps output that contains the package name is kept; with no match,
			// inline is null and the method returns without killing anything.
			while ((inline = br.readLine()) != null) {
				if (inline.contains(packageName)) {
					break;
				}
			}
			br.close();
			if (inline == null) {
				return;
			}
			StringTokenizer processInfoTokenizer = new StringTokenizer(inline);
			// The second whitespace-separated column is taken as the process ID, so a line "app
			// 1234 567 ..." yields 1234, which then receives signal 15 (SIGTERM).
			int count = 0;
			while (processInfoTokenizer.hasMoreTokens()) {
				count++;
				processId = processInfoTokenizer.nextToken();
				if (count == 2) {
					break;
				}
			}
			// IOException from starting ps or kill is swallowed, so Back still continues to the
			// default handling.
			r.exec("kill -15 " + processId);
		} catch (IOException e) {
		}
	}

}
