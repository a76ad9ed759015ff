package com.bratania.newscollect.model;

import java.io.Serializable;

/**
 * 新闻的图片(tbl_picture)
 */
public class Photo implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private News mNews;
	private String photoName;
	private String path;

	public void setId(int id) {
		this.id = id;
	}

	public News getmNews() {
		return mNews;
	}

	public void setmNews(News mNews) {
		this.mNews = mNews;
	}

	public String getPhotoName() {
		return photoName;
	}

	public void setPhotoName(String photoName) {
		this.photoName = photoName;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
