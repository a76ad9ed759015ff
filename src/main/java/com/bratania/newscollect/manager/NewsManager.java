/*
 * Reads and writes news records, their address, picture, audio and video rows, user rows and
 * server sync state in the local SQLite database "nc_db". Each public method opens the shared db
 * field through openConn, runs its statements and closes the handle before returning normally, so
 * a helper called from inside another method reopens and closes the connection on its own.
 * Composite reads such as getAllNewsByID load the news rows first, close the cursor, and then
 * attach each item's address and media lists through the per-table getters. insertNews chains
 * getLastNewsID and insertAddress, so the news row is stored before its address row.
 */
package com.bratania.newscollect.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.bratania.android.utils.LogUtil;
import com.bratania.newscollect.model.Address;
import com.bratania.newscollect.model.Audio;
import com.bratania.newscollect.model.News;
import com.bratania.newscollect.model.Photo;
import com.bratania.newscollect.model.User;
import com.bratania.newscollect.model.Video;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class NewsManager {

	DataBaseHelper dbHelper;
	private Context mContext;
	/**
	 * Reassigned by every openConn call and closed again by each method that opened it, so no
	 * connection stays open between public calls that finish normally.
	 */
	private SQLiteDatabase db;

	private static final String DATABASE_NAME = "nc_db";
	private static final String MEDIA_TYPE_PHOTOTABLE = "tbl_picture";
	private static final String MEDIA_TYPE_AUDIOTABLE = "tbl_audio";
	private static final String MEDIA_TYPE_VIDEOTABLE = "tbl_vIdeo";
	private static final int DATABASE_VERSION = 1;
	/**
	 * Media type codes read by deleteInformation: 0 selects pictures, 1 audio, 2 video.
	 */
	private static final int AUDIO_TYPE = 1;
	private static final int VIDEO_TYPE = 2;
	private static final int PHOTO_TYPE = 0;

	/**
	 * Builds the helper only; no connection exists until a method calls openConn, so db stays null
	 * until then.
	 */
	public NewsManager(Context context) {
		this.mContext = context;
		dbHelper = new DataBaseHelper(mContext, DATABASE_NAME, null,
				DATABASE_VERSION);
	}

	public void closeConn() {
		if (db != null) {
			db.close();
		}
	}

	/**
	 * Called first by every query method because db is null before the first call and closed after
	 * each use.
	 */
	public void openConn() {
		db = dbHelper.getWritableDatabase();
	}

	/**
	 * 通过用户ID获取新闻记录
	 * 
	 * @param userID
	 *            用户ID
	 * @return newsList
	 */
	public ArrayList<News> getAllNewsByID(int userID) {

		// Column order matters: the loop below reads _ID, TITLE, COMMENT, CREATETIME, STATE and
		// SERVERID by index 0 to 5.
		String selectNewsSql = " SELECT  _ID,TITLE,COMMENT,CREATETIME,STATE,SERVERID FROM TBL_NEWS   ";

		// A zero or negative userID adds no filter and returns every user's news; for example 3
		// appends WHERE CREATER=3.
		if (userID > 0) {
			selectNewsSql += "WHERE CREATER=" + userID;
		}

		// 按ID倒序排序
		selectNewsSql += " ORDER BY _ID DESC ";

		LogUtil.debug("SQL=" + selectNewsSql);

		ArrayList<News> newsLst = new ArrayList<News>();

		// 打开数据库
		openConn();

		Cursor cursor = db.rawQuery(selectNewsSql, null);

		for (int i = 0; i < cursor.getColumnCount(); i++) {
			Log.e("cursor" + i, cursor.getColumnName(i));
		}
		// 遍历游标
		News news = null;
		while (cursor.moveToNext()) {
			news = new News();
			news.setNewsID(cursor.getInt(0));
			news.setTitle(cursor.getString(1));
			news.setComment(cursor.getString(2));
			news.setCreateTime(cursor.getString(3));
			news.setState(cursor.getInt(4));
			Log.e("state atet ", "" + news.getState());
			news.setServerID(cursor.getInt(5));

			newsLst.add(news);
		}

		// 关闭Cursor
		cursor.close();
		// 关闭数据库
		db.close();
		// 根据新闻ID获取地址、图片、音频、视频: 每次查询都开关数据库, 所以在游标读完之后进行
		for (News item : newsLst) {
			// An item with no address row gets a blank Address, and an item with no media rows
			// gets empty lists.
			item.setAddress(getAddressByNewsID(item.getNewsID()));
			item.setPhotoLst(getPhotoListByNewsID(item.getNewsID()));
			item.setAudioLst(getAudioListByNewsID(item.getNewsID()));
			item.setVideoLst(getVideoListByNewsID(item.getNewsID()));
		}
		LogUtil.debug("NewsList Size =" + newsLst.size());
		return newsLst;

	}

	/**
	 * 通过新闻ID获取新闻
	 * 
	 * @param newsID
	 *            新闻ID
	 * @return news 新闻记录
	 */
	public News getNewsByID(int newsID) {

		// 打开数据库
		openConn();

		// SERVERID is not selected, so this method never sets the server ID on the result.
		String sql = "SELECT  _ID,TITLE,COMMENT,CREATETIME,STATE FROM TBL_NEWS ";

		// With newsID <= 0 there is no WHERE clause; the loop then copies each row in turn, so the
		// last row's fields remain while the ID is the passed value.
		if (newsID > 0) {
			sql += " WHERE _ID=" + newsID;
		}
		LogUtil.debug("SQL=" + sql);
		// Returned even when no row matches; then only the media lists and the address are filled
		// in.
		News news = new News();

		Cursor c = db.rawQuery(sql, null);
		// 遍历游标
		while (c.moveToNext()) {
			String title = c.getString(1);
			String comment = c.getString(2);
			String createtime = c.getString(3);
			int state = c.getInt(4);
			news.setNewsID(newsID);
			news.setTitle(title);
			news.setCreateTime(createtime);
			news.setComment(comment);
			news.setState(state);
		}
		news.setAudioLst(getAudioListByNewsID(newsID));
		news.setPhotoLst(getPhotoListByNewsID(newsID));
		news.setVideoLst(getVideoListByNewsID(newsID));
		news.setAddress(getAddressByNewsID(newsID));
		// 关闭Cursor
		c.close();
		// 关闭数据库
		db.close();

		return news;
	}

	/**
	 * 通过新闻ID删除新闻(级联删除)
	 * 
	 * @param newsID
	 *            新闻ID
	 */
	public void deleteNews(int newsID) {

		// 打开数据库
		openConn();

		// Deletes the news row first and then its picture, audio, video and address rows, each
		// matched by NEWS_ID.
		String newsSql = "DELETE FROM TBL_NEWS WHERE _ID=" + newsID;
		String photoSql = "DELETE FROM TBL_PICTURE WHERE NEWS_ID=" + newsID;
		String audioSql = "DELETE FROM TBL_AUDIO WHERE NEWS_ID=" + newsID;
		String videoSql = "DELETE FROM TBL_VIDEO WHERE NEWS_ID=" + newsID;
		String addressSql = "DELETE FROM TBL_ADDRESS WHERE NEWS_ID=" + newsID;

		// 删除NEWS_ID对应的新闻记录,图片,音乐,视频
		db.execSQL(newsSql);
		db.execSQL(photoSql);
		db.execSQL(audioSql);
		db.execSQL(videoSql);
		db.execSQL(addressSql);

		LogUtil.debug("SQL=" + newsSql);
		LogUtil.debug("SQL=" + photoSql);
		LogUtil.debug("SQL=" + audioSql);
		LogUtil.debug("SQL=" + videoSql);
		LogUtil.debug("SQL=" + addressSql);
		db.close();
	}

	/**
	 * 获取所有的用户
	 * 
	 * @return userLst
	 */
	public ArrayList<User> getAllUser() {
		// 打开数据库
		openConn();

		// Every row of tbl_user, reading only username and password.
		Cursor c = db.query("tbl_user", new String[] { "username", "password" },
				null, null, null, null, null);

		// 遍历游标
		ArrayList<User> userLst = new ArrayList<User>();
		User u = null;
		while (c.moveToNext()) {
			u = new User();
			String username = c.getString(0);
			String password = c.getString(1);
			u.setUsername(username);
			u.setPassword(password);
			userLst.add(u);
		}

		// 关闭Cursor
		c.close();
		// 关闭数据库
		db.close();

		return userLst;
	}

	/**
	 * 通过新闻ID获取视频
	 * 
	 * @param newsID
	 *            新闻ID
	 * @return videoList
	 */
	public ArrayList<Video> getVideoListByNewsID(int newsID) {

		// 打开数据库
		openConn();

		ArrayList<Video> videoLst = new ArrayList<Video>();

		// One Video per row, each linked to a new News object that carries only the news ID.
		String sql = "SELECT _ID,NAME,PATH FROM " + MEDIA_TYPE_VIDEOTABLE
				+ " WHERE NEWS_ID=" + newsID;
		LogUtil.debug("SQL=" + sql);
		Cursor cursor = db.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			Video video = new Video();
			video.setId(cursor.getInt(0));
			News mNews = new News();
			mNews.setNewsID(newsID);
			video.setmNews(mNews);
			video.setPath(cursor.getString(2));
			video.setVideoName(cursor.getString(1));

			videoLst.add(video);
		}

		// 关闭游标
		cursor.close();
		// 关闭数据库
		db.close();
		return videoLst;
	}

	/**
	 * 通过新闻ID获取图片
	 * 
	 * @param newsID
	 *            新闻ID
	 * @return photoLst
	 */
	public ArrayList<Photo> getPhotoListByNewsID(int newsID) {

		ArrayList<Photo> photoLst = new ArrayList<Photo>();

		// Same mapping as the video query, from TBL_PICTURE rows to Photo objects.
		String sql = "SELECT _ID,NAME,PATH FROM TBL_PICTURE"
				+ " WHERE NEWS_ID=" + newsID;
		LogUtil.debug("SQL=" + sql);
		// 打开数据库
		openConn();

		Cursor cursor = db.rawQuery(sql, null);

		while (cursor.moveToNext()) {
			Photo photo = new Photo();
			photo.setId(cursor.getInt(0));
			News mNews = new News();
			mNews.setNewsID(newsID);
			photo.setmNews(mNews);
			photo.setPath(cursor.getString(2));
			photo.setPhotoName(cursor.getString(1));

			photoLst.add(photo);

		}
		// 关闭游标
		cursor.close();
		// 关闭数据库
		db.close();
		return photoLst;
	}

	/**
	 * 通过新闻ID获取音乐
	 * 
	 * @param newsID
	 *            新闻ID
	 * @return audioList 音乐
	 */
	public ArrayList<Audio> getAudioListByNewsID(int newsID) {

		// 打开数据库
		openConn();
		ArrayList<Audio> audioLst = new ArrayList<Audio>();
		String sql = "SELECT _ID,NAME,PATH FROM TBL_AUDIO"
				+ " WHERE NEWS_ID=" + newsID;
		LogUtil.debug("SQL=" + sql);
		Cursor cursor = db.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			Audio audio = new Audio();
			audio.setId(cursor.getInt(0));
			News mNews = new News();
			mNews.setNewsID(newsID);
			audio.setNews(mNews);
			audio.setPath(cursor.getString(2));
			audio.setAudioName(cursor.getString(1));
			audioLst.add(audio);
		}
		// 关闭Cursor
		cursor.close();
		// 关闭数据库
		db.close();
		return audioLst;
	}

	/**
	 * 通过新闻ID获取新闻的地址
	 * 
	 * @param newsID
	 *            新闻ID
	 * @return Address 地址信息
	 */
	public Address getAddressByNewsID(int newsID) {

		// Stays blank when no address row exists; if several rows share the news ID, the last one
		// read wins.
		Address newsAddress = new Address();
		String sql = "SELECT _ID,NAME,LAT,LON FROM " + "TBL_ADDRESS"
				+ " WHERE NEWS_ID=" + newsID;

		// 打开数据库
		openConn();

		Cursor c = db.rawQuery(sql, null);

		while (c.moveToNext()) {
			newsAddress.setId(c.getInt(0));
			newsAddress.setAddress(c.getString(1));
			newsAddress.setLat(c.getDouble(2));
			newsAddress.setLon(c.getDouble(3));
		}
		// 关闭游标
		c.close();
		// 关闭数据库
		db.close();
		LogUtil.debug("SQL=" + sql);
		return newsAddress;

	}

	/**
	 * Updates at most one column chosen by news.getUpdateSign(): "comment" writes the comment,
	 * "title" writes the title. Returns the number of rows changed, or 0 when no tbl_news row has
	 * this ID.
	 */
	public int updateTbl_news(News news) {
		openConn();
		int result = 0;
		Cursor cursor = db.query(false, "tbl_news", null, "_ID=?",
				new String[] { news.getNewsID() + "" }, null, null, null, null);
		if (cursor.moveToNext()) {
			if (cursor.getCount() > 0) {
				ContentValues cv = new ContentValues();
				if ("comment".equals(news.getUpdateSign())) {
					cv.put("comment", news.getComment());
				}
				if ("title".equals(news.getUpdateSign())) {
					cv.put("title", news.getTitle());
				}
				result = db.update("tbl_news", cv, "_id=?",
						new String[] { news.getNewsID() + "" });
			}
		}
		cursor.close();
		db.close();
		return result;
	}

	/**
	 * Requires the news row to exist, then overwrites lat, lon and name on every tbl_address row
	 * with that news_id; lat and lon go in as the given strings. Returns rows changed, or 0 when
	 * the news row is missing.
	 */
	public int updateTbl_address(News news, String lat, String lon) {
		openConn();
		int result = 0;
		Cursor cursor = db.query(false, "tbl_news", null, "_ID=?",
				new String[] { news.getNewsID() + "" }, null, null, null, null);
		if (cursor.moveToNext()) {
			if (cursor.getCount() > 0) {
				ContentValues cv = new ContentValues();
				cv.put("lat", lat);
				cv.put("lon", lon);
				cv.put("name", news.getAddress().getAddress());
				result = db.update("tbl_address", cv, "news_id=?",
						new String[] { news.getNewsID() + "" });
			}
		}
		cursor.close();
		db.close();
		return result;
	}

	/**
	 * Reads columns by name rather than index, and takes the news ID from each row instead of from
	 * the argument.
	 */
	public ArrayList<Photo> selectPhoto(News news) {
		openConn();
		ArrayList<Photo> photoLst = new ArrayList<Photo>();

		Cursor cursor = db.query("tbl_picture", null, "news_ID=?",
				new String[] { String.valueOf(news.getNewsID()) }, null, null,
				null, null);
		while (cursor.moveToNext()) {
			Photo photoPath = new Photo();
			photoPath.setPhotoName(cursor.getString(cursor
					.getColumnIndex("name")));
			photoPath.setPath(cursor.getString(cursor.getColumnIndex("path")));
			int newsID = cursor.getInt(cursor.getColumnIndex("news_ID"));
			News mNews = new News();
			mNews.setNewsID(newsID);
			photoPath.setmNews(mNews);
			photoPath.setId(cursor.getInt(cursor.getColumnIndex("_ID")));
			photoLst.add(photoPath);
		}

		cursor.close();
		db.close();
		return photoLst;
	}

	public ArrayList<Audio> selectAudio(News news) {
		openConn();
		ArrayList<Audio> audio = new ArrayList<Audio>();
		Cursor cursor = db.query("tbl_audio", null, "news_ID=?",
				new String[] { String.valueOf(news.getNewsID()) }, null, null,
				null, null);
		while (cursor.moveToNext()) {
			Audio audioPath = new Audio();
			audioPath.setAudioName(cursor.getString(cursor
					.getColumnIndex("name")));
			audioPath.setPath(cursor.getString(cursor.getColumnIndex("path")));
			int newsID = cursor.getInt(cursor.getColumnIndex("news_ID"));
			News mNews = new News();
			mNews.setNewsID(newsID);
			audioPath.setNews(mNews);
			audioPath.setId(cursor.getInt(cursor.getColumnIndex("_ID")));
			audio.add(audioPath);
		}
		cursor.close();
		db.close();
		return audio;
	}

	public ArrayList<Video> selectVideo(News news) {

		openConn();
		ArrayList<Video> video = new ArrayList<Video>();
		Cursor cursor = db.query("tbl_vIdeo", null, "news_id=?",
				new String[] { String.valueOf(news.getNewsID()) }, null, null,
				null, null);
		while (cursor.moveToNext()) {
			Video videoPath = new Video();
			videoPath.setVideoName(cursor.getString(cursor
					.getColumnIndex("name")));
			videoPath.setPath(cursor.getString(cursor.getColumnIndex("path")));
			int mNewsID = cursor.getInt(cursor.getColumnIndex("news_id"));
			News mNews = new News();
			mNews.setNewsID(mNewsID);
			videoPath.setmNews(mNews);
			videoPath.setId(cursor.getInt(cursor.getColumnIndex("_ID")));
			video.add(videoPath);
		}
		cursor.close();
		db.close();
		return video;
	}

	/**
	 * Deletes, per entry in path, the rows of the chosen media table with that path and this news
	 * ID, and sums the counts; three paths each matching one row return 3.
	 */
	public int deleteInformation(News news, int type, String[] path) {
		int resultNumber = 0;
		openConn();
		int result;
		for (int i = 0; i < path.length; i++) {
			// A type code other than 0, 1 or 2 matches no case, so nothing is deleted for that
			// path.
			switch (type) {
			case PHOTO_TYPE:
				result = db.delete("tbl_picture", "path=? and news_ID=?",
						new String[] { path[i],
								String.valueOf(news.getNewsID()) });
				resultNumber += result;
				break;

			case AUDIO_TYPE:

				result = db.delete("tbl_audio", "path=? and news_ID=?",
						new String[] { path[i],
								String.valueOf(news.getNewsID()) });
				resultNumber += result;
				break;
			case VIDEO_TYPE:
				result = db.delete("tbl_vIdeo", "path=? and news_ID=?",
						new String[] { path[i],
								String.valueOf(news.getNewsID()) });
				resultNumber += result;
				break;
			}
		}
		db.close();
		return resultNumber;
	}

	/**
	 * 创建新新闻
	 * 
	 * @param news
	 *            新闻
	 * @return newsID
	 */
	public int insertNews(News news) {

		// 打开数据库
		openConn();
		// 真正添加新的 新闻信息
		ContentValues cv = new ContentValues();
		cv.put("title", news.getTitle());
		cv.put("comment", news.getComment());
		// The creation time is the current time formatted for the device locale, so the stored
		// text varies with locale.
		cv.put("createtime", new Date().toLocaleString());
		cv.put("creater", news.getCreaterID());
		cv.put("state", news.getState());
		cv.put("serverID", news.getServerID());

		db.insert("tbl_news", null, cv);

		// The new row's ID is taken as the largest _ID in tbl_news after the insert; getLastNewsID
		// closes db, so insertAddress below opens its own connection.
		int lastNewsID = getLastNewsID();
		news.setNewsID(lastNewsID);

		// insertAddress reads news.getAddress(), so the News must carry a non-null Address; by
		// this point the news row is already stored.
		insertAddress(news);
		int result = lastNewsID;
		db.close();
		return result;
	}

	public int updateNews(News news) {
		// 打开数据库
		openConn();
		// 更新服务器ID和状态
		ContentValues cv = new ContentValues();
		cv.put("serverID", news.getServerID());
		cv.put("state", news.getState());

		// Writes only serverID and state for the row with this _ID and returns the number of rows
		// changed.
		int result = db.update("tbl_news", cv, "_ID"
				+ "=?", new String[] { news.getNewsID() + "" });
		db.close();
		return result;
	}

	public void insertAddress(News news) {

		// 打开数据库
		openConn();

		int lastNewsID = news.getNewsID();

		// 添加地址
		ContentValues addressCv = new ContentValues();
		addressCv.put("news_id", news.getNewsID());
		addressCv.put("name", news.getAddress().getAddress());
		addressCv.put("lat", news.getAddress().getLat());
		addressCv.put("lon", news.getAddress().getLon());
		addressCv.put("news_id", lastNewsID);
		// Stores the address under the news ID that insertNews has just set on the News.
		db.insert("tbl_address", null, addressCv);
		// 关闭数据库
		db.close();

	}

	/**
	 * 未实现, 始终返回false
	 * 
	 * @param newsID
	 *            新闻ID
	 * @return false
	 */
	public boolean deleteNews(String newsID) {
		return false;

	}

	/**
	 * 获取最后一条新闻记录的ID
	 * 
	 * @return newsID
	 */
	public int getLastNewsID() {
		// 打开数据库
		openConn();

		// The new-row ID that insertNews uses comes from this aggregate over all news rows.
		String sql = "select max(_ID) from tbl_news ";
		LogUtil.debug("SQL=" + sql);
		int newsID = 0;
		Cursor c = db.rawQuery(sql, null);

		while (c.moveToNext()) {
			newsID = c.getInt(0);
		}

		// 关闭Cursor
		c.close();
		// 关闭数据库
		db.close();
		return newsID;
	}

	/**
	 * 获取最后一条地址的ID
	 * 
	 * @return addressID
	 */
	public int getLastAdddressID() {

		// 打开数据库
		openConn();

		String sql = "select max(_ID) from tbl_address ";
		LogUtil.debug("SQL=" + sql);
		int addressID = 0;
		Cursor c = db.rawQuery(sql, null);

		while (c.moveToNext()) {
			addressID = c.getInt(0);
		}

		// 关闭Cursor
		c.close();
		// 关闭数据库
		db.close();
		return addressID;
	}

	/**
	 * 添加图片
	 * 
	 * @return 最后一条图片的ID
	 */
	public int insertPhoto(Photo photo) {

		// 打开数据库
		openConn();
		ContentValues cv = new ContentValues();
		cv.put("news_ID", photo.getmNews().getNewsID());
		cv.put("path", photo.getPath());
		cv.put("name", photo.getPhotoName());
		db.insert("tbl_picture", null, cv);
		db.close();

		// db is already closed here, so getLastPhotoID reopens it through its isOpen check and
		// returns the largest picture _ID as the new row's ID.
		return getLastPhotoID();
	}

	public int getLastPhotoID() {

		// 打开数据库
		if (db == null || !db.isOpen()) {
			openConn();
		}

		String sql = "select max(_ID) from tbl_picture ";
		LogUtil.debug("SQL=" + sql);
		int photoID = 0;
		Cursor c = db.rawQuery(sql, null);

		while (c.moveToNext()) {
			photoID = c.getInt(0);
		}

		// 关闭Cursor
		c.close();

		// 关闭数据库
		db.close();
		return photoID;
	}

	public int insertAudio(Audio audio) {

		// 打开数据库
		openConn();
		ContentValues cv = new ContentValues();
		News mNews = audio.getNews();
		// When the audio has no News, news_ID is left out of the insert.
		if (mNews != null)
			cv.put("news_ID", mNews.getNewsID());
		cv.put("path", audio.getPath());
		cv.put("name", audio.getAudioName());
		db.insert("tbl_audio", null, cv);
		db.close();
		// Returns 0 whatever the insert did.
		return 0;
	}

	/**
	 * 添加视频
	 * 
	 * @param video
	 * @return 0
	 */
	public int insertVideo(Video video) {

		// 打开数据库
		openConn();
		ContentValues cv = new ContentValues();
		News mNews = video.getmNews();
		if (mNews != null)
			cv.put("news_ID", mNews.getNewsID());
		cv.put("path", video.getPath());
		cv.put("name", video.getVideoName());
		db.insert("tbl_video", null, cv);
		db.close();
		return 0;
	}

	/**
	 * For each map, parses "serverID" and "state" from toString() and sets that state on tbl_news
	 * rows matching serverID and creater; a missing key or non-numeric value throws.
	 */
	public boolean updateNewState(List<HashMap<String, Object>> list,
			int userServerID) {
		int updatedCount = 0;
		for (int i = 0; i < list.size(); i++) {
			HashMap<String, Object> map = list.get(i);
			int serverID = Integer.parseInt(map.get("serverID").toString());
			int state = Integer.parseInt(map.get("state").toString());
			ContentValues cv = new ContentValues();
			cv.put("state", state);
			Log.e("+++++++++", "" + state);
			// 打开数据库
			if (db == null) {
				dbHelper = new DataBaseHelper(mContext, DATABASE_NAME, null,
						DATABASE_VERSION);
				db = dbHelper.getWritableDatabase();
			}
			if (!db.isOpen()) {
				openConn();
			}
			int result = db.update("tbl_news", cv, "serverID=? and creater=?",
					new String[] { serverID + "", userServerID + "" });
			if (result > 0) {
				updatedCount += result;
			}
			// Closed on every pass, so the isOpen check above reopens it on the next pass.
			db.close();
		}
		boolean allUpdated = false;
		// True only when the total rows changed equals the map count; two maps where the second
		// matches nothing give 1 != 2, so false. An empty list gives 0 == 0, so true.
		if (updatedCount == list.size()) {
			allUpdated = true;
		}

		return allUpdated;
	}

}
