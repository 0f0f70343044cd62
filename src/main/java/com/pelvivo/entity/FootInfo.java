/*
 * Holder for one footinfo row: a titled record with start and end times, a distance, a location
 * string and a sync marker. Every field but id comes from the constructor and has no setter.
 */
package com.pelvivo.entity;

public class FootInfo {
	private int id;
	private int userId;
	private String title;
	/**
	 * Stored as INTEGER and read back with getLong, so full 64-bit values survive.
	 */
	private long startTime;
	private long endTime;
	private int totalDistance;
	private String latLngString;
	// 1 = to upload, 2 = to delete on the server, 0 = in step
	private int operateType;

	public FootInfo(int userId, String title, long startTime, long endTime, int totalDistance, String latLngString, int operateType) {
		this.userId = userId;
		this.title = title;
		this.startTime = startTime;
		this.endTime = endTime;
		this.totalDistance = totalDistance;
		this.latLngString = latLngString;
		this.operateType = operateType;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getUserId() {
		return userId;
	}

	public String getTitle() {
		return title;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public int getTotalDistance() {
		return totalDistance;
	}

	public String getLatLngString() {
		return latLngString;
	}

	public int getOperateType() {
		return operateType;
	}
}
