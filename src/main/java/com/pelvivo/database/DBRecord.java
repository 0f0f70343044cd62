/*
 * Data access over the app's SQLite file: DatabaseHelper creates the five tables on first open,
 * open() fetches the writable database that every other method uses, and close() releases it
 * through the helper. Per table, query helpers turn cursor rows into entity objects in _id order,
 * and insert, update and delete calls return SQLite's new row id or affected-row count. open()
 * must come first, since db stays null until then. The user table starts with only _id and userId;
 * its name and image columns exist only after insertZiDuan has run.
 */
package com.pelvivo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelvivo.entity.DeviceInfo;
import com.pelvivo.entity.DeviceTypeSimpleInfo;
import com.pelvivo.entity.DeviceTypeinfo;
import com.pelvivo.entity.FootInfo;
import com.pelvivo.entity.UserAccountInfo;

import java.util.ArrayList;

public class DBRecord {
	private static final String DB_NAME = "fastwheel.db";
	/**
	 * Raising this calls onUpgrade, which is empty, so existing tables keep their old schema.
	 */
	private static final int DB_VERSION = 1;
	public static final String TABLE_DEVICE = "deviceinfo";
	public static final String TABLE_DEVICE_TYPE = "devicetypeinfo";
	public static final String TABLE_FOOT = "footinfo";
	// username and userImagePath are added later by insertZiDuan()
	public static final String TABLE_USER = "useraccountinfo";
	public static final String TABLE_DEVICE_SIMPLE = "devicesimpleinfo";

	private DatabaseHelper helper;
	private SQLiteDatabase db;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE_DEVICE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, select_id INTEGER, userId INTEGER,"
					+ " allways INTEGER, sn TEXT, mac TEXT, deviceName TEXT, imageName TEXT)");
			db.execSQL("CREATE TABLE " + TABLE_DEVICE_TYPE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, select_id INTEGER, type INTEGER, userId INTEGER)");
			db.execSQL("CREATE TABLE " + TABLE_FOOT + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, userId INTEGER, title TEXT, startTime INTEGER,"
					+ " endTime INTEGER, totalDistance INTEGER, latLngString TEXT, operateType INTEGER)");
			db.execSQL("CREATE TABLE " + TABLE_USER + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, userId INTEGER)");
			db.execSQL("CREATE TABLE " + TABLE_DEVICE_SIMPLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, name TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public DBRecord(Context context) {
		helper = new DatabaseHelper(context);
	}

	public DBRecord open() {
		// getWritableDatabase creates the file and runs onCreate on first use; it throws
		// SQLiteException if the database cannot be opened.
		db = helper.getWritableDatabase();
		return this;
	}

	public void close() {
		// Closing the helper closes db as well; open() must be called again before further use.
		helper.close();
	}

	/////////////// device infos ///////////////
	private ArrayList<DeviceInfo> queryDeviceInfos(String where, String[] args) {
		ArrayList<DeviceInfo> list = new ArrayList<DeviceInfo>();
		// Null columns selects all; ordering by _id gives insertion order, since AUTOINCREMENT ids
		// only grow.
		Cursor c = db.query(TABLE_DEVICE, null, where, args, null, null, "_id");
		while (c.moveToNext()) {
			DeviceInfo info = new DeviceInfo(c.getInt(c.getColumnIndex("select_id")), c.getInt(c.getColumnIndex("userId")),
					c.getInt(c.getColumnIndex("allways")), c.getString(c.getColumnIndex("sn")), c.getString(c.getColumnIndex("mac")),
					c.getString(c.getColumnIndex("deviceName")), c.getString(c.getColumnIndex("imageName")));
			// _id is not a constructor argument, so it is set afterwards;
			// delectDeviceInfos(DeviceInfo) relies on it.
			info.setId(c.getInt(c.getColumnIndex("_id")));
			list.add(info);
		}
		c.close();
		return list;
	}

	public ArrayList<DeviceInfo> getAllDeviceColumns(int userId) {
		// Int arguments become strings for selectionArgs, e.g. userId 7 binds as "7".
		return queryDeviceInfos("userId=?", new String[]{"" + userId});
	}

	public ArrayList<DeviceInfo> getDeviceTagInfo(int userId, int select_id) {
		return queryDeviceInfos("userId=? AND select_id=?", new String[]{"" + userId, "" + select_id});
	}

	public ArrayList<DeviceInfo> getDeviceNewname(int userId, String mac) {
		return queryDeviceInfos("userId=? AND mac=?", new String[]{"" + userId, mac});
	}

	public long insertDeviceInfos(DeviceInfo info) {
		ContentValues values = new ContentValues();
		values.put("select_id", info.getSelect_id());
		values.put("userId", info.getUserId());
		values.put("allways", info.getAllways());
		values.put("sn", info.getSn());
		values.put("mac", info.getMac());
		values.put("deviceName", info.getDeviceName());
		values.put("imageName", info.getImageName());
		// Returns the new row id, or -1 if the insert fails; the id is not written back into info.
		return db.insert(TABLE_DEVICE, null, values);
	}

	public int updateDeviceAllways(int id, int allways, String sn) {
		ContentValues values = new ContentValues();
		values.put("allways", allways);
		values.put("sn", sn);
		// Returns the number of rows changed, 0 when no row has that _id.
		return db.update(TABLE_DEVICE, values, "_id=?", new String[]{"" + id});
	}

	public int delectDeviceInfos(int userId, int select_id) {
		// Removes every row of this user with this select_id, so duplicates go together; returns
		// the count.
		return db.delete(TABLE_DEVICE, "userId=? AND select_id=?", new String[]{"" + userId, "" + select_id});
	}

	public int delectDeviceInfos(DeviceInfo info) {
		// Needs an id from a queried row; a never-stored DeviceInfo has id 0, which no
		// AUTOINCREMENT row uses, so nothing is deleted.
		return db.delete(TABLE_DEVICE, "_id=?", new String[]{"" + info.getId()});
	}

	/////////////// device type infos ///////////////
	private ArrayList<DeviceTypeinfo> queryDeviceTypeinfos(String where, String[] args) {
		ArrayList<DeviceTypeinfo> list = new ArrayList<DeviceTypeinfo>();
		Cursor c = db.query(TABLE_DEVICE_TYPE, null, where, args, null, null, "_id");
		while (c.moveToNext()) {
			DeviceTypeinfo info = new DeviceTypeinfo(c.getInt(c.getColumnIndex("select_id")), c.getInt(c.getColumnIndex("type")),
					c.getInt(c.getColumnIndex("userId")));
			info.setId(c.getInt(c.getColumnIndex("_id")));
			list.add(info);
		}
		c.close();
		return list;
	}

	public ArrayList<DeviceTypeinfo> getAllDeviceTypeinfos(int userId) {
		return queryDeviceTypeinfos("userId=?", new String[]{"" + userId});
	}

	public ArrayList<DeviceTypeinfo> getDeviceTypeinfos(int userId, int select_id) {
		// Several rows may match; all are returned.
		return queryDeviceTypeinfos("userId=? AND select_id=?", new String[]{"" + userId, "" + select_id});
	}

	public long insertDeviceTypeInfo(DeviceTypeinfo info) {
		ContentValues values = new ContentValues();
		values.put("select_id", info.getSelect_id());
		values.put("type", info.getType());
		values.put("userId", info.getUserId());
		return db.insert(TABLE_DEVICE_TYPE, null, values);
	}

	public int updateDeviceTypeInfo(int id, int type) {
		ContentValues values = new ContentValues();
		values.put("type", type);
		// Only type changes; select_id and userId stay as they were.
		return db.update(TABLE_DEVICE_TYPE, values, "_id=?", new String[]{"" + id});
	}

	/////////////// foot infos ///////////////
	public long insertFootTotalTInfos(FootInfo info) {
		ContentValues values = new ContentValues();
		values.put("userId", info.getUserId());
		values.put("title", info.getTitle());
		// INTEGER columns hold 64-bit values and getFootInfosByNeedUpdate reads them back with
		// getLong, so long times survive.
		values.put("startTime", info.getStartTime());
		values.put("endTime", info.getEndTime());
		values.put("totalDistance", info.getTotalDistance());
		values.put("latLngString", info.getLatLngString());
		values.put("operateType", info.getOperateType());
		return db.insert(TABLE_FOOT, null, values);
	}

	// rows still to be sent to the server: operateType 1 (upload) or 2 (delete)
	public ArrayList<FootInfo> getFootInfosByNeedUpdate(int userId) {
		ArrayList<FootInfo> list = new ArrayList<FootInfo>();
		// operateType!=0 is part of the clause itself, so only userId is bound.
		Cursor c = db.query(TABLE_FOOT, null, "userId=? AND operateType!=0", new String[]{"" + userId}, null, null, "_id");
		while (c.moveToNext()) {
			FootInfo info = new FootInfo(c.getInt(c.getColumnIndex("userId")), c.getString(c.getColumnIndex("title")),
					c.getLong(c.getColumnIndex("startTime")), c.getLong(c.getColumnIndex("endTime")),
					c.getInt(c.getColumnIndex("totalDistance")), c.getString(c.getColumnIndex("latLngString")),
					c.getInt(c.getColumnIndex("operateType")));
			info.setId(c.getInt(c.getColumnIndex("_id")));
			list.add(info);
		}
		c.close();
		return list;
	}

	public int updateFootTotalInfosById(int id, int operateType) {
		ContentValues values = new ContentValues();
		values.put("operateType", operateType);
		// Setting operateType to 0 drops the row from getFootInfosByNeedUpdate without deleting
		// it.
		return db.update(TABLE_FOOT, values, "_id=?", new String[]{"" + id});
	}

	public int delectFootTotalInfosById(int id) {
		return db.delete(TABLE_FOOT, "_id=?", new String[]{"" + id});
	}

	/////////////// user account infos ///////////////
	public void insertZiDuan() {
		// SQLite rejects adding a column whose name already exists, so this must run only once per
		// database file.
		db.execSQL("ALTER TABLE " + TABLE_USER + " ADD COLUMN username TEXT");
		db.execSQL("ALTER TABLE " + TABLE_USER + " ADD COLUMN userImagePath TEXT");
	}

	public ArrayList<UserAccountInfo> getAllUserAccountInfo() {
		ArrayList<UserAccountInfo> list = new ArrayList<UserAccountInfo>();
		// Reads username and userImagePath, so insertZiDuan must have run; rows are not filtered
		// by userId.
		Cursor c = db.query(TABLE_USER, null, null, null, null, null, "_id");
		while (c.moveToNext()) {
			UserAccountInfo info = new UserAccountInfo();
			info.setId(c.getInt(c.getColumnIndex("_id")));
			info.setUsername(c.getString(c.getColumnIndex("username")));
			info.setUserImagePath(c.getString(c.getColumnIndex("userImagePath")));
			list.add(info);
		}
		c.close();
		return list;
	}

	public int updateUserAccountInfo(UserAccountInfo info) {
		ContentValues values = new ContentValues();
		values.put("username", info.getUsername());
		values.put("userImagePath", info.getUserImagePath());
		// Matches on _id, not userId; returns the number of rows changed.
		return db.update(TABLE_USER, values, "_id=?", new String[]{"" + info.getId()});
	}

	/////////////// device simple infos ///////////////
	public ArrayList<DeviceTypeSimpleInfo> getDeviceTypeSimpleInfos() {
		ArrayList<DeviceTypeSimpleInfo> list = new ArrayList<DeviceTypeSimpleInfo>();
		Cursor c = db.query(TABLE_DEVICE_SIMPLE, null, null, null, null, null, "_id");
		while (c.moveToNext()) {
			DeviceTypeSimpleInfo info = new DeviceTypeSimpleInfo(c.getInt(c.getColumnIndex("type")), c.getString(c.getColumnIndex("name")));
			info.setId(c.getInt(c.getColumnIndex("_id")));
			list.add(info);
		}
		c.close();
		return list;
	}

	public int deleteDeviceSimpleInfo() {
		// Empties the table, so a following round of insertDeviceSimpleInfo calls rebuilds the
		// list without duplicates.
		return db.delete(TABLE_DEVICE_SIMPLE, null, null);
	}

	public long insertDeviceSimpleInfo(DeviceTypeSimpleInfo info) {
		ContentValues values = new ContentValues();
		values.put("type", info.getType());
		values.put("name", info.getName());
		return db.insert(TABLE_DEVICE_SIMPLE, null, values);
	}
}
