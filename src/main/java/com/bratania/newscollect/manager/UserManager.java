/*
 * Keeps the local user record in TBL_USER of the "nc_db" database. Each method opens the writable
 * connection through openConn and closes it before returning. getCurrentUser reads whatever rows
 * exist, insertUser adds one row, updateUser changes a password by username, and deleteUser
 * empties the table.
 */
package com.bratania.newscollect.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bratania.newscollect.model.User;

public class UserManager {

	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "nc_db";
	private SQLiteDatabase db;
	DataBaseHelper dbHelper;
	private Context mContext;

	public UserManager(Context context) {
		mContext = context;
		dbHelper = new DataBaseHelper(mContext, DATABASE_NAME, null,
				DATABASE_VERSION);
	}

	public void closeConn() {
		if (db != null) {
			db.close();
		}
	}

	public void openConn() {
		db = dbHelper.getWritableDatabase();
	}

	/**
	 * 获得用户信息
	 * 
	 * @return user 用户信息
	 */
	public User getCurrentUser() {
		User currentUser = new User();
		// 打开数据库
		openConn();
		// Reads every row; with several rows the last one read wins, and an empty table yields a
		// User with nothing set.
		String sql = "SELECT _ID,SERVERID,USERNAME,password,ticket FROM TBL_USER ";
		Cursor c = db.rawQuery(sql, null);
		// 遍历游标
		while (c.moveToNext()) {
			int userid = c.getInt(c.getColumnIndex("_ID"));
			int serverid = c.getInt(c.getColumnIndex("SERVERID"));
			String username = c.getString(c
					.getColumnIndex("username"));
			String password = c.getString(c
					.getColumnIndex("password"));
			String ticket = c.getString(c
					.getColumnIndex("ticket"));
			currentUser.setUserID(userid);
			currentUser.setServerID(serverid);
			currentUser.setUsername(username);
			currentUser.setPassword(password);
			currentUser.setTicket(ticket);
		}

		// 关闭Cursor
		c.close();

		// 关闭数据库
		closeConn();

		return currentUser;
	}

	public int updateUser(User user) {
		openConn();
		ContentValues cv = new ContentValues();
		cv.put("password", user.getPassword());
		// Only the password changes; every row with a matching username is updated, and the number
		// of changed rows is returned.
		int res = db.update("TBL_USER", cv, "username=?",
				new String[] { user.getUsername() });
		closeConn();
		return res;
	}

	/**
	 * 添加用户信息
	 * 
	 * @param user
	 *            用户信息
	 * @return 插入行的ID
	 */
	public long insertUser(User user) {

		// 打开数据库
		openConn();
		ContentValues cv = new ContentValues();
		cv.put("SERVERID", user.getServerID());
		cv.put("USERNAME", user.getUsername());
		cv.put("PASSWORD", user.getPassword());
		cv.put("ticket", user.getTicket());

		// Returns the new row ID, or -1 when the insert fails.
		long res = db.insert("TBL_USER", null, cv);

		// 关闭数据库
		closeConn();

		return res;
	}

	/**
	 * 删除用户信息
	 * 
	 */
	public void deleteUser() {

		// 打开数据库
		openConn();

		// No WHERE clause, so every user row is removed.
		String sql = "delete from 'TBL_USER'";

		// 执行SQL语句
		db.execSQL(sql);

		// 关闭数据库
		db.close();
	}

}
