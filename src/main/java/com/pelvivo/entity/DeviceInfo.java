/*
 * Plain holder for one deviceinfo row: DBRecord builds it from a cursor, then sets id from _id, so
 * an object built before insertion has id 0.
 */
package com.pelvivo.entity;

public class DeviceInfo {
	/**
	 * Row _id; only setId changes it, and every other field is fixed at construction.
	 */
	private int id;
	private int select_id;
	private int userId;
	private int allways;
	private String sn;
	private String mac;
	private String deviceName;
	private String imageName;

	public DeviceInfo(int select_id, int userId, int allways, String sn, String mac, String deviceName, String imageName) {
		this.select_id = select_id;
		this.userId = userId;
		this.allways = allways;
		this.sn = sn;
		this.mac = mac;
		this.deviceName = deviceName;
		this.imageName = imageName;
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

	public int getUserId() {
		return userId;
	}

	public int getAllways() {
		return allways;
	}

	public String getSn() {
		return sn;
	}

	public String getMac() {
		return mac;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getImageName() {
		return imageName;
	}
}
