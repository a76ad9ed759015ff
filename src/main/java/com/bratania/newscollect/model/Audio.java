package com.bratania.newscollect.model;

import java.io.Serializable;

/**
 * 新闻的音频(tbl_audio)
 */
public class Audio implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private News news;
	private String audioName;
	private String path;

	public void setId(int id) {
		this.id = id;
	}

	public News getNews() {
		return news;
	}

	public void setNews(News news) {
		this.news = news;
	}

	public String getAudioName() {
		return audioName;
	}

	public void setAudioName(String audioName) {
		this.audioName = audioName;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
