package com.bratania.newscollect.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bratania.newscollect.manager.DataBaseHelper;

import weibo4andriod.AccessToken;
import weibo4andriod.Weibo;
import weibo4andriod.WeiboException;

/**
 * 新浪微博绑定, 授权保存在 tbl_weibo 中
 */
public class SinaWeibo {

	private static final String WEIBO_TYPE_SINA = "1";

	private DataBaseHelper dbHelper;

	public SinaWeibo(Context context) {
		dbHelper = new DataBaseHelper(context, "nc_db", null, 1);
	}

	public boolean isBinded() {
		return getToken() != null;
	}

	/**
	 * 登录新浪微博取得授权并保存
	 */
	public void requestToken() throws WeiboException {
		AccessToken accessToken = new Weibo().getOAuthAccessToken();
		ContentValues cv = new ContentValues();
		cv.put("token", accessToken.getToken());
		cv.put("token_secret", accessToken.getTokenSecret());
		cv.put("weibo_type", WEIBO_TYPE_SINA);
		cv.put("weibo_user_id", accessToken.getUserId());
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.insert("tbl_weibo", null, cv);
		db.close();
	}

	public void unBind() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete("tbl_weibo", "weibo_type=?", new String[] { WEIBO_TYPE_SINA });
		db.close();
	}

	/**
	 * 用保存的授权发布一条微博
	 */
	public void updateStatus(String status) throws WeiboException {
		String[] token = getToken();
		Weibo weibo = new Weibo();
		weibo.setToken(token[0], token[1]);
		weibo.updateStatus(status);
	}

	private String[] getToken() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor c = db.query("tbl_weibo", new String[] { "token", "token_secret" },
				"weibo_type=?", new String[] { WEIBO_TYPE_SINA }, null, null, null);
		String[] token = null;
		if (c.moveToNext()) {
			token = new String[] { c.getString(0), c.getString(1) };
		}
		c.close();
		db.close();
		return token;
	}
}
