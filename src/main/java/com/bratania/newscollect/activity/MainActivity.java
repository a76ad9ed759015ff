/*
 * Main screen shown after login, switching a ViewFlipper between a create-news page (child 0, with
 * the account layout visible) and a my-news page (child 1, a MyNewsView initialised on first use).
 * btnState records which page is showing, and each tab button acts only when it would change the
 * page, swapping both buttons' background images. The logged-in user comes from the "currentUser"
 * attribute of ApplicationContext and is passed on to the account screen. Like LoginActivity, each
 * instance is pushed onto the ScreenManager stack in onCreate and popped in onDestroy.
 */
package com.bratania.newscollect.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.bratania.mobilereporter.R;
import com.bratania.newscollect.common.ApplicationContext;
import com.bratania.newscollect.common.ScreenManager;
import com.bratania.newscollect.model.User;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

public class MainActivity extends Activity {

	private RelativeLayout lyt_account; // 登录后的账户信息布局
	private ViewFlipper vflipperNews; // 显示视图切换

	private MyNewsView myNewsView; // 我的新闻视图
	private Button btnMyNews; // 我的新闻按钮
	private Button btnCreateNews; // 创建新闻按钮
	private Button btn_mineAccount; // 我的帐户按钮
	private Button btn_mainBack; // 退出程序按钮

	private User currentUser = new User();

	/**
	 * true while the create-news page is showing and false on my-news; it starts true to match
	 * child 0.
	 */
	private boolean btnState = true;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		/** 销毁当前Activity时，将其移出堆栈 */
		ScreenManager.getInstance().popActivity(this);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		/** 将当前创建的Activity加入到堆栈 */
		ScreenManager.getInstance().pushActivity(this);

		// 去除程序界面的标题
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		// 在setContentView之前调用requestWindowFeature
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		// 设置主屏幕布局
		setContentView(R.layout.main);
		// Once the content is set, the indeterminate progress indicator is switched off.
		getWindow().setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS,
				Window.PROGRESS_VISIBILITY_OFF);

		initCompent();
	}

	/**
	 * 初始化组件信息
	 */
	public void initCompent() {
		// Placed there by LoginActivity in validateUser or saveUser; sent to
		// ManagerAccountActivity as the "user" extra.
		currentUser = (User) ApplicationContext.getAttribute("currentUser");

		lyt_account = (RelativeLayout) findViewById(R.id.lyt_account);

		vflipperNews = (ViewFlipper) findViewById(R.id.vflipper_news);

		// The layout must put a MyNewsView at index 1 of the flipper, otherwise this cast throws
		// ClassCastException.
		myNewsView = (MyNewsView) vflipperNews.getChildAt(1);

		btnMyNews = (Button) findViewById(R.id.btnMyNews); // 我的新闻按钮

		// 返回主界面
		btn_mainBack = (Button) findViewById(R.id.btn_mainBack);
		btn_mainBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MainActivity.this.finish();
			}
		});

		btnCreateNews = (Button) findViewById(R.id.btnCreateNews); // 创建新闻按钮

		// 进入我的账户界面
		btn_mineAccount = (Button) findViewById(R.id.btn_mineAccount);
		btn_mineAccount.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("user", currentUser);
				intent.setClass(MainActivity.this, ManagerAccountActivity.class);
				startActivity(intent);
			}
		});

		// 发布新闻按钮事件
		btnCreateNews.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!btnState) {
					lyt_account.setVisibility(View.VISIBLE);
					vflipperNews.setDisplayedChild(0);
					btnCreateNews
							.setBackgroundResource(R.drawable.main_lab_create2);
					btnMyNews
							.setBackgroundResource(R.drawable.main_lab_mynews1);
					btnState = true;
				}
			}
		});

		// 我的新闻按钮事件
		btnMyNews.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (btnState) {
					initeNewList();
				}
			}
		});

		// A true "juge" extra opens the my-news page straight away; when the extra is absent the
		// default false keeps create-news.
		if (getIntent().getBooleanExtra("juge", false)) {
			initeNewList();
		}
	}

	private void initeNewList() {
		lyt_account.setVisibility(View.GONE);
		// isHasInitMyNews guards initComponent, so repeated switches to my-news reuse the view
		// that was already built.
		if (!myNewsView.isHasInitMyNews()) {
			myNewsView.initComponent();
		}
		vflipperNews.setDisplayedChild(1);
		btnCreateNews.setBackgroundResource(R.drawable.main_lab_create1);
		btnMyNews.setBackgroundResource(R.drawable.main_lab_mynews2);
		btnState = false;
	}

	/**
	 * 监听按键事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back asks ScreenManager to pop all tracked activities, and the default key handling
			// still runs afterwards.
			ScreenManager.getInstance().popAllActivity();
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
			// The first line of ps output that contains the package name is kept, and its second
			// column is sent signal 15 (SIGTERM); an IOException is ignored.
			while ((inline = br.readLine()) != null) {
				if (inline.contains(packageName)) {
					break;
				}
			}
			br.close();
			StringTokenizer processInfoTokenizer = new StringTokenizer(inline);
			int count = 0;
			while (processInfoTokenizer.hasMoreTokens()) {
				count++;
				processId = processInfoTokenizer.nextToken();
				if (count == 2) {
					break;
				}
			}
			r.exec("kill -15 " + processId);
		} catch (IOException e) {
		}
	}

}
