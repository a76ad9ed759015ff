package com.bratania.newscollect.common;

import android.app.Activity;

import java.util.Stack;

/**
 * 页面堆栈: 每个页面创建时压入, 销毁时移出, 退出程序时全部关闭
 */
public class ScreenManager {

	private static ScreenManager instance = new ScreenManager();

	private Stack<Activity> activityStack = new Stack<Activity>();

	public static ScreenManager getInstance() {
		return instance;
	}

	public void pushActivity(Activity activity) {
		activityStack.push(activity);
	}

	public void popActivity(Activity activity) {
		activityStack.remove(activity);
	}

	public void popAllActivity() {
		while (!activityStack.isEmpty()) {
			activityStack.pop().finish();
		}
	}
}
