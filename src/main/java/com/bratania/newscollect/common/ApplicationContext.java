/*
 * Holds app-wide state in static fields and builds server URLs from string resources. Callers read
 * and write the media path lists, the news-creation fields and a shared key-value map directly,
 * and nothing here resets them, so values last for the life of the process. Each URL method
 * appends an action resource to the base from getApplicationUrl, except getLoginOrEnrollUrl.
 * getCurrentTime asks the server for its time and falls back to the device clock.
 */
package com.bratania.newscollect.common;

import android.content.Context;
import android.os.Environment;

import com.bratania.android.utils.HttpClientUtil;
import com.bratania.mobilereporter.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class ApplicationContext {
	
	public static final String CURRENT_TIME = "";

	public static final String CURRENT_NEWS = "currentNews";

	public static final String MEDIA_TYPE_AUDIO = "audio";

	public static final String MEDIA_TYPE_VIDEO = "video";

	public static final String MEDIA_TYPE_PHOTO = "photo";

	/**
	 * Evaluated once when the class loads, with a slash appended so file names can be concatenated
	 * directly.
	 */
	public static final String sdcardPath = Environment
			.getExternalStorageDirectory() + "/";

	/**
	 * getInstance returns this one object, but every field and method here is static, so the state
	 * is shared whether or not the instance is used.
	 */
	private static ApplicationContext instance = new ApplicationContext();

	/**
	 * Backing map for setAttribute and getAttribute; an unknown key reads as null, and setting an
	 * existing key replaces its value.
	 */
	private static HashMap<Object, Object> attrs = new HashMap<Object, Object>();

	public static int newsCreatePosition;

	// 录音文件的路径
	public static ArrayList<String> audioFilePath = new ArrayList<String>();

	// 照片文件的路径
	public static ArrayList<String> photoFilePath = new ArrayList<String>();

	// 视频文件的路径
	public static ArrayList<String> videoFilePath = new ArrayList<String>();

	public static String createNewsTime = "";

	// 判断何种类型的活动
	public static boolean jugeActivity = false;
	/**
	 * Numeric media codes are photo 0, audio 1 and video 2, which is not their declaration order.
	 */
	public static final int AUDIO_TYPE = 1;
	public static final int PHOTO_TYPE = 0;
	public static final int VIDEO_TYPE = 2;

	// 微博活动类型
	public static final int WEIBO_DETAIL = 0;
	public static final int WEIBO_MAINLIST = 1;

	public static ApplicationContext getInstance() {
		return instance;
	}

	public static void setAttribute(Object key, Object value) {

		attrs.put(key, value);
	}

	public static Object getAttribute(Object key) {

		return attrs.get(key);
	}

	// 得到远程服务器的url
	public static String getApplicationUrl(Context context) {
		return context.getResources().getString(R.string.newsCollectUrl);
	}

	// 登陆
	public static String getLoginUrl(Context context) {
		return getApplicationUrl(context)
				+ context.getResources().getString(R.string.loginAction);
	}

	// 创建新闻
	public static String getCreateNewsUrl(Context context) {
		return getApplicationUrl(context)
				+ context.getResources().getString(R.string.addNewsAction);
	}

	// 封装 创建用户更新用户并登陆url
	public static String getLoginOrEnrollUrl(Context context) {
		// Unlike the other URL builders, the base comes from the newLoginOrEnroll resource rather
		// than getApplicationUrl, followed by the same newsAction path that getNewsStateUrl uses.
		return context.getResources().getString(R.string.newLoginOrEnroll)
				+ context.getResources().getString(R.string.newsAction);

	}
    
	// 返回服务器的时间的url
	public static String getCurrentTimeUrl(Context context) {
		
		return getApplicationUrl(context)
				+ context.getResources().getString(R.string.currentTimeAction);
	}

	// 返回服务器的当前时间，失败时返回本地时间
	public static String getCurrentTime(Context context) {

		String time = "";
		// Any exception from the GET, not only a network failure, yields the device's
		// locale-formatted time, so the caller cannot tell which source the string came from.
		try {
			time = HttpClientUtil.getStringByGet(getCurrentTimeUrl(context),
					null);
		} catch (Exception e) {
			time = new Date().toLocaleString();
		}
		return time;

	}
    
	// 返回本地时间
	public static String getLocalCurrentTime(Context context){
		Date date = new Date();
		String time = date.toLocaleString();
		return time;
	}
	
	
	// 返回删除新闻的url
	public static String getDeleNewsUrl(Context context) {
		return getApplicationUrl(context)
				+ context.getResources().getString(R.string.deleNewsAction);
	}

	// 返回新闻状态的url
	public static String getNewsStateUrl(Context context) {
		return getApplicationUrl(context)
				+ context.getResources().getString(R.string.newsAction);
	}
   
	// 返回更新新闻的url
	public static String getUpdateNewsUrl(Context context) {
		return getApplicationUrl(context)
		+ context.getResources().getString(R.string.updateNewsAction);
    }
}
