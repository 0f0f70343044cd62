/*
 * Holder for one devicetypeinfo row; fields are fixed at construction except id, which DBRecord
 * sets from _id.
 */
package com.pelvivo.entity;

public class DeviceTypeinfo {
	private int id;
	private int select_id;
	private int type;
	private int userId;

	public DeviceTypeinfo(int select_id, int type, int userId) {
		this.select_id = select_id;
		this.type = type;
		this.userId = userId;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getSelect_id() {
		return select_id;
	}

	public int getType() {
		return type;
	}

	public int getUserId() {
		return userId;
	}
}
