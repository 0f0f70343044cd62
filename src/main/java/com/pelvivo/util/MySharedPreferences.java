/*
 * Caches one wrapper per preferences file name and exposes typed getters and setters over fixed
 * keys. Both public getInstance calls go through the synchronized lookup, which creates the
 * wrapper on first use and then rebinds its SharedPreferences from the passed context, so callers
 * using the same name share one object. Every setter commits its write before returning.
 */
package com.pelvivo.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

// getInstance(Context) is the app-wide file, getInstance(Context, slot) one file per device slot
public class MySharedPreferences {
	/**
	 * A slot number is appended for per-slot files, e.g. slot 3 opens the file fastwheel3.
	 */
	private static final String NAME = "fastwheel";
	private static HashMap<String, MySharedPreferences> instances = new HashMap<String, MySharedPreferences>();
	private SharedPreferences sp;

	private MySharedPreferences() {
	}

	public static MySharedPreferences getInstance(Context context) {
		return getInstance(context, NAME);
	}

	public static MySharedPreferences getInstance(Context context, int slot) {
		return getInstance(context, NAME + slot);
	}

	private static synchronized MySharedPreferences getInstance(Context context, String name) {
		MySharedPreferences instance = instances.get(name);
		if (instance == null) {
			instance = new MySharedPreferences();
			instances.put(name, instance);
		}
		// Runs on every call, not only on creation, so the shared instance reads through the
		// latest context given.
		instance.sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		return instance;
	}

	private void putInt(String key, int value) {
		// commit writes to disk before returning and blocks the calling thread meanwhile, so a
		// saved value is durable once the call ends.
		sp.edit().putInt(key, value).commit();
	}

	private void putString(String key, String value) {
		sp.edit().putString(key, value).commit();
	}

	private void putBoolean(String key, boolean value) {
		sp.edit().putBoolean(key, value).commit();
	}

	/**
	 * Defaults: 0 for ints, empty string for text, false for flags except isFirstUse, which reads
	 * true until saveIsFirstUse(false).
	 */
	public int getUserId() {
		return sp.getInt("userId", 0);
	}

	public String getAlais() {
		return sp.getString("alais", "");
	}

	public String getUserImageUrl() {
		return sp.getString("userImageUrl", "");
	}

	public String getHeadImageName() {
		return sp.getString("headImageName", "");
	}

	public void saveNowCode(int code) {
		putInt("nowCode", code);
	}

	public void saveAPKUrl(String url) {
		putString("apkUrl", url);
	}

	public String getAPKUrl() {
		return sp.getString("apkUrl", "");
	}

	public boolean getIsFirstUse() {
		return sp.getBoolean("isFirstUse", true);
	}

	public void saveIsFirstUse(boolean b) {
		putBoolean("isFirstUse", b);
	}

	public boolean getHasUserInfoInsertZiduan() {
		return sp.getBoolean("HasUserInfoInsertZiduan", false);
	}

	public void saveHasUserInfoInsertZiduan(boolean b) {
		putBoolean("HasUserInfoInsertZiduan", b);
	}

	/**
	 * Writes a float directly rather than through the private helpers, as saveLastSystemTime does
	 * for a long, with the same commit.
	 */
	public void saveK(float k) {
		sp.edit().putFloat("k", k).commit();
	}

	public boolean getTopIcon() {
		return sp.getBoolean("topIcon", false);
	}

	public String getBluetoohAddress() {
		return sp.getString("bluetoothAddress", "");
	}

	public void saveBluetoohAddress(String address) {
		putString("bluetoothAddress", address);
	}

	public int getAllWays() {
		return sp.getInt("allWays", 0);
	}

	public void saveAllWays(int ways) {
		putInt("allWays", ways);
	}

	public int getNowWays() {
		return sp.getInt("nowWays", 0);
	}

	public void saveNowWays(int ways) {
		putInt("nowWays", ways);
	}

	public void saveIsStable(boolean b) {
		putBoolean("isStable", b);
	}

	public void saveLastSystemTime(long time) {
		sp.edit().putLong("lastSystemTime", time).commit();
	}

	public void saveRankNum(int num) {
		putInt("rankNum", num);
	}

	public void saverankString(String rank) {
		putString("rankString", rank);
	}

	public void saveThirdOpen(boolean b) {
		putBoolean("thirdOpen", b);
	}

	public boolean getModelComfort() {
		return sp.getBoolean("modelComfort", false);
	}

	public void saveModelComfort(boolean b) {
		putBoolean("modelComfort", b);
	}

	public boolean getModelChild() {
		return sp.getBoolean("modelChild", false);
	}

	public void saveModelChild(boolean b) {
		putBoolean("modelChild", b);
	}

	public boolean getModelOpen() {
		return sp.getBoolean("modelOpen", false);
	}

	public void saveModelOpen(boolean b) {
		putBoolean("modelOpen", b);
	}

	/**
	 * Stored under the key batteryValue; saveBrightnessValue writes that same key.
	 */
	public int getBrightnessValue() {
		return sp.getInt("batteryValue", 0);
	}

	public void saveBrightnessValue(int value) {
		putInt("batteryValue", value);
	}
}
