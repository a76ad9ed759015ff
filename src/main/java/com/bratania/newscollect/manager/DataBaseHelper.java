/*
 * Defines the SQLite schema for locally stored users and news items, the address, audio, picture
 * and video records tied to each item, and a table of weibo tokens. SQLiteOpenHelper runs onCreate
 * only when the database file is first created. onUpgrade does nothing, so raising the version
 * number leaves existing tables as they are.
 */
package com.bratania.newscollect.manager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBaseHelper extends SQLiteOpenHelper {

	public DataBaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}



	public SQLiteDatabase sqliteDB;

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		String userSql = " create table tbl_user ( _ID INTEGER    primary key"
			       +" autoincrement ,SERVERID varchar(20),username  VARCHAR(50),"
				   +"password VARCHAR(50),ticket  VARCHAR(50) )\t";
		
		String newsSql = " create table tbl_news ( _ID  INTEGER    primary key "
				+"autoincrement ,creater  INTEGER   references tbl_user (_ID),";
		// A news row inserted without a serverID gets -1.
		newsSql += "serverID INTEGER DEFAULT -1,title  VARCHAR(120),"
				   +"comment  VARCHAR(1024), createtime  DATE,state  INTEGER)";

		String addressSql = "create table tbl_address ( _ID INTEGER "
			   	    +"primary key      autoincrement ,news_id INTEGER   references tbl_news (_ID),";
		addressSql += "name VARCHAR(100),lat   DOUBLE PRECISION,"
				   +"lon   DOUBLE PRECISION)";

		String audioSql = "create table tbl_audio (_ID INTEGER primary"
				+" key autoincrement ,news_ID INTEGER  references tbl_news (_ID),";
		audioSql += "name VARCHAR(50),path VARCHAR(100))";

		String photoSql = "create table tbl_picture ( _ID INTEGER "
				+"primary key autoincrement ,news_ID INTEGER references tbl_news(_ID) , ";
		photoSql += "name   VARCHAR(50),path       VARCHAR(100))";

		String vIdeoSql = "create table tbl_vIdeo (_ID    INTEGER    "
				+"primary key autoincrement ,news_id     INTEGER  references tbl_news (_ID),";
		vIdeoSql += "name    VARCHAR(50),path                 VARCHAR(100))";
		
		String weiboSql = "create table tbl_weibo( _ID INTEGER  primary key  autoincrement, token varchar(50), token_secret varchar(50), weibo_type INTEGER, weibo_user_id varchar(64))";

		// 建表
		db.execSQL(userSql);
		// The video table is created before tbl_news; SQLite accepts a REFERENCES clause naming a
		// table that does not exist yet, so this order does not fail.
		db.execSQL(vIdeoSql);
		db.execSQL(newsSql);
		db.execSQL(addressSql);
		db.execSQL(audioSql);
		db.execSQL(photoSql);
		db.execSQL(weiboSql);
		

	}

	/**
	 * Left empty, so schema changes made in onCreate reach only new databases, since existing ones
	 * never run onCreate again.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
