package com.bratania.newscollect.model;

import java.io.Serializable;

/**
 * 新闻的视频(tbl_vIdeo)
 */
public class Video implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private News mNews;
	private String videoName;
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

	public String getVideoName() {
		return videoName;
	}

	public void setVideoName(String videoName) {
		this.videoName = videoName;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
