/*
 * Holder for a devicesimpleinfo row's type and name; DBRecord sets id afterwards.
 */
package com.pelvivo.entity;

public class DeviceTypeSimpleInfo {
	private int id;
	private int type;
	private String name;

	public DeviceTypeSimpleInfo(int type, String name) {
		this.type = type;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public String getName() {
		return name;
	}
}
