/*
 * Mutable holder for a useraccountinfo row; DBRecord fills it through setters, including columns
 * added by insertZiDuan.
 */
package com.pelvivo.entity;

public class UserAccountInfo {
	private int id;
	private String username;
	private String userImagePath;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getUserImagePath() {
		return userImagePath;
	}

	public void setUserImagePath(String userImagePath) {
		this.userImagePath = userImagePath;
	}
}
