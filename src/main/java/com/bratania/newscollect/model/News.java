package com.bratania.newscollect.model;

import android.content.Context;

import com.bratania.mobilereporter.R;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 新闻(tbl_news)。serverID 为0表示只存在于手机上; state 为新闻状态:
 * -1 草稿, 0 未提交, 2 等待审核, 3 退回修改, 4 审核通过
 */
public class News implements Serializable {

	private static final long serialVersionUID = 1L;

	private int newsID;
	private int serverID;
	private int createrID;
	private String title;
	private String comment;
	private String createTime;
	private int state = -1;
	private String updateSign;
	private Address address = new Address();
	private ArrayList<Photo> photoLst = new ArrayList<Photo>();
	private ArrayList<Audio> audioLst = new ArrayList<Audio>();
	private ArrayList<Video> videoLst = new ArrayList<Video>();

	/**
	 * 新闻状态的显示文字
	 */
	public static String getNewsState(Context context, int state) {
		switch (state) {
		case -1:
			return context.getString(R.string.news_State_CaoGao);
		case 0:
			return context.getString(R.string.news_State_Draft);
		case 2:
			return context.getString(R.string.news_State_Syn);
		case 3:
			return context.getString(R.string.news_State_Edit);
		case 4:
			return context.getString(R.string.news_State_Yes);
		default:
			return context.getString(R.string.news_State_No_Number);
		}
	}

	public int getNewsID() {
		return newsID;
	}

	public void setNewsID(int newsID) {
		this.newsID = newsID;
	}

	public int getServerID() {
		return serverID;
	}

	public void setServerID(int serverID) {
		this.serverID = serverID;
	}

	public int getCreaterID() {
		return createrID;
	}

	public void setCreaterID(int createrID) {
		this.createrID = createrID;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getUpdateSign() {
		return updateSign;
	}

	public void setUpdateSign(String updateSign) {
		this.updateSign = updateSign;
	}

	public Address getAddress() {
		return address;
	}

	public void setAddress(Address address) {
		this.address = address;
	}

	public ArrayList<Photo> getPhotoLst() {
		return photoLst;
	}

	public void setPhotoLst(ArrayList<Photo> photoLst) {
		this.photoLst = photoLst;
	}

	public ArrayList<Audio> getAudioLst() {
		return audioLst;
	}

	public void setAudioLst(ArrayList<Audio> audioLst) {
		this.audioLst = audioLst;
	}

	public ArrayList<Video> getVideoLst() {
		return videoLst;
	}

	public void setVideoLst(ArrayList<Video> videoLst) {
		this.videoLst = videoLst;
	}
}
