package com.bratania.newscollect.model;

import java.io.Serializable;

/**
 * 登录用户(tbl_user): userID 是本地的 _ID, serverID 是服务器返回的用户ID
 */
public class User implements Serializable {

	private static final long serialVersionUID = 1L;

	private int userID;
	private int serverID;
	private String username;
	private String password;
	private String ticket;

	public int getUserID() {
		return userID;
	}

	public void setUserID(int userID) {
		this.userID = userID;
	}

	public int getServerID() {
		return serverID;
	}

	public void setServerID(int serverID) {
		this.serverID = serverID;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getTicket() {
		return ticket;
	}

	public void setTicket(String ticket) {
		this.ticket = ticket;
	}
}
