/*
 * Sends the app's plain HTTP traffic to a local BackendServer by setting the JVM proxy properties.
 * The tests check the version check when MainActivity starts, the APK download and install intent,
 * footprint sync once the server is reachable again, and the rank saved after a wheel's info is
 * read. Background work runs on plain threads: runAndJoin waits for those threads and collects
 * their crashes, and await polls a condition. Each test calls serve, so tearDown can always stop
 * the server. tearDown also puts the proxy properties back, clearing any that were unset.
 */
package com.pelvivo.service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.pelvivo.database.DBRecord;
import com.pelvivo.entity.DeviceInfo;
import com.pelvivo.entity.DeviceTypeinfo;
import com.pelvivo.entity.FootInfo;
import com.pelvivo.fastwheel.MainActivity;
import com.pelvivo.stubs.BackendServer;
import com.pelvivo.stubs.FakeWheel;
import com.pelvivo.view.MyDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/** App update, footprint sync and rank against the backend stand-in in stubs/backend. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {
	/**
	 * These bytes are what the server hands out as the new APK; the download test compares the
	 * saved file against them.
	 */
	private static final byte[] APK = "the new FastWheel apk".getBytes();
	private static final int USER = 7;
	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = context.getSharedPreferences("fastwheel", Context.MODE_PRIVATE);
	/**
	 * The proxy settings are captured when the instance is built, before a test changes them, so
	 * tearDown can restore them.
	 */
	private final String[] proxy = {System.getProperty("http.proxyHost"), System.getProperty("http.proxyPort")};
	private BackendServer server;

	@Before
	public void setUp() {
		prefs.edit().putInt("userId", USER).commit();
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
	}

	@After
	public void tearDown() {
		server.stop();
		restore("http.proxyHost", proxy[0]);
		restore("http.proxyPort", proxy[1]);
	}

	private static void restore(String key, String value) {
		if (value == null) {
			System.clearProperty(key);
		} else {
			System.setProperty(key, value);
		}
	}

	/** The backend with that version code, reached through the JVM's HTTP proxy setting. */
	private void serve(int versionCode) throws Exception {
		// getPort reports the port the server listens on, and that port is given to the proxy
		// settings.
		server = new BackendServer(0, versionCode, APK).start();
		proxyTo(server.getPort());
	}

	/**
	 * HttpURLConnection sends plain http requests to any host through http.proxyHost and
	 * http.proxyPort, so every backend call reaches this port.
	 */
	private static void proxyTo(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/** Runs r, lets the main looper run, then waits for the plain threads ("Thread-n") it started; none may crash. */
	private static void runAndJoin(Runnable r) throws InterruptedException {
		// Threads that exist before r runs are recorded, so only the threads r starts are joined.
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		List<Throwable> crashes = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		r.run();
		shadowOf(getMainLooper()).idle();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Only new threads with the default "Thread-n" name are joined, waiting up to 10 s for
			// each.
			if (!before.contains(t) && t.getName().startsWith("Thread-")) {
				t.join(10000);
			}
		}
		Thread.setDefaultUncaughtExceptionHandler(handler);
		// A second idle runs anything those threads posted back to the main looper.
		shadowOf(getMainLooper()).idle();
		// Comparing with an empty list prints the collected exceptions if any thread crashed.
		assertEquals(new ArrayList<Throwable>(), crashes);
	}

	/**
	 * Calls c up to 1000 times, 10 ms apart, and returns the first value that is neither null nor
	 * Boolean.FALSE, such as a shown dialog or a true match. The return after fail only satisfies
	 * the return type.
	 */
	private static <T> T await(Callable<T> c) throws Exception {
		for (int i = 0; i < 1000; i++) {
			T v = c.call();
			if (v != null && !Boolean.FALSE.equals(v)) {
				return v;
			}
			Thread.sleep(10);
		}
		fail("timed out");
		return null;
	}

	@Test
	public void sameVersionOffersNoUpdate() throws Exception {
		serve(1);
		runAndJoin(() -> Robolectric.buildActivity(MainActivity.class).setup());
		// Server version 1 leads the app to store 1 under nowCode, and no update dialog is shown.
		assertEquals(1, prefs.getInt("nowCode", 0));
		assertNull(ShadowDialog.getLatestDialog());
		// a version file that holds no number: no update offered, and the app goes on
		server.edition = "<html>busy</html>";
		runAndJoin(() -> Robolectric.buildActivity(MainActivity.class).setup());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void newerVersionDownloadsAndInstallsTheApk() throws Exception {
		serve(2);
		new File("/sdcard").mkdirs(); // a phone's storage root; here a plain directory (tests run as root)
		File apk = new File("/sdcard/FastWheel.apk");
		// The old file is deleted so that the content check reads only this run's download.
		apk.delete();
		Robolectric.setupService(MyBleService.class);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The version check finishes off the main thread, so polling waits for the dialog; the
		// cast of a missing dialog is null, which keeps the loop going.
		MyDialog dialog = await(() -> (MyDialog) ShadowDialog.getLatestDialog());
		dialog.getRighrButton().performClick();
		Intent download;
		do { // the first is MApplication's start of MyBleService
			download = shadowOf(main).getNextStartedService();
		} while (!download.getComponent().getClassName().equals(DownloadService.class.getName()));
		// The intent the app sent is handed to a DownloadService built here; the arguments are
		// flags 0 and start id 1.
		Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
		// The test waits for an ACTION_BLESERVICE broadcast before it reads the file.
		await(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> MyBleService.ACTION_BLESERVICE.equals(i.getAction())));
		shadowOf(getMainLooper()).idle();
		assertEquals(new String(APK), new String(Files.readAllBytes(apk.toPath())));
		Intent install;
		// Other started activities are skipped until the VIEW intent that installs the APK.
		do {
			install = shadowOf(main).getNextStartedActivity();
		} while (!Intent.ACTION_VIEW.equals(install.getAction()));
		assertEquals("file:///sdcard/FastWheel.apk", install.getDataString());
		assertEquals("application/vnd.android.package-archive", install.getType());
		apk.delete();
	}

	/** The footprint rows as "startTime:operateType", in insertion order. */
	private String rows() {
		// The rows come ordered by _id, each as "startTime:operateType", for example "100:1".
		android.database.Cursor c = context.openOrCreateDatabase("fastwheel.db", 0, null)
				.rawQuery("SELECT startTime, operateType FROM footinfo ORDER BY _id", null);
		List<String> rows = new ArrayList<String>();
		while (c.moveToNext()) {
			rows.add(c.getLong(0) + ":" + c.getInt(1));
		}
		c.close();
		return rows.toString();
	}

	@Test
	public void footprintSyncWaitsForTheServerThenUploadsAndDeletes() throws Exception {
		serve(1);
		List<JSONObject> stored = new ArrayList<JSONObject>();
		// The server already holds a footprint with startTime 200 for this user.
		stored.add(new JSONObject().put("startTime", 200L));
		server.footprints.put(String.valueOf(USER), stored);
		DBRecord db = new DBRecord(context).open();
		// Three local rows with operateType 1, 2 and 0. After sync, the 1 row must read 0 and be
		// on the server, the 2 row must be gone from both sides, and the 0 row must stay as it
		// was.
		db.insertFootTotalTInfos(new FootInfo(USER, "new", 100, 150, 500, "1,2;3,4", 1));
		db.insertFootTotalTInfos(new FootInfo(USER, "gone", 200, 250, 600, "", 2));
		db.insertFootTotalTInfos(new FootInfo(USER, "kept", 300, 350, 700, "", 0));
		db.close();
		// The port is bound and then released, so nothing listens on it and connections through it
		// are refused.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		proxyTo(closed.getLocalPort()); // the server is down
		Robolectric.setupService(MyBleService.class);
		runAndJoin(() -> context.sendBroadcast(new Intent(MyBleService.CONNECTIVITY_CHANGE_ACTION)));
		// With the server unreachable, the connectivity broadcast must leave every row as it was.
		assertEquals("[100:1, 200:2, 300:0]", rows());

		proxyTo(server.getPort()); // up again: the two-minute check sends both
		// Two minutes of looper time run the periodic check.
		runAndJoin(() -> shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(2)));
		assertEquals("[100:0, 300:0]", rows());
		assertEquals(1, stored.size());
		assertEquals("new", stored.get(0).getString("title"));
		// The upload must carry the title and the distance of the "new" row.
		assertEquals(500, stored.get(0).getInt("distance"));
	}

	@Test
	public void deviceInfoReadFetchesAndSavesTheRank() throws Exception {
		serve(1);
		// Two other users sit at 999999 and 1. With this user at the wheel's mileage, the test
		// expects rank 2 and the string "33%".
		server.distances.put("8", 999999);
		server.distances.put("9", 1);
		String mac = "AA:BB:CC:DD:EE:01";
		FakeWheel wheel = FakeWheel.attach(context, mac);
		wheel.hVersion = "EVA_H1.0";
		DBRecord db = new DBRecord(context).open();
		db.insertDeviceInfos(new DeviceInfo(0, USER, 0, wheel.serial, mac, "mine", ""));
		db.insertDeviceTypeInfo(new DeviceTypeinfo(0, 1, USER));
		db.close();
		Robolectric.setupService(MyBleService.class);
		context.sendBroadcast(new Intent(MyBleService.ACTION_RECONNECT_CHOICE).putExtra(MyBleService.CHOICE, 0));
		shadowOf(getMainLooper()).idle();
		assertTrue(wheel.connect());
		// The first two frames must be written and answered before the looper runs on.
		assertTrue(wheel.awaitFrames(2)); // program state and device info read and answered
		// Ten seconds of looper time, with the threads started joined, let the rank request finish
		// and its result be saved.
		runAndJoin(() -> shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10)));
		assertEquals(wheel.totalMileage, (int) server.distances.get(String.valueOf(USER)));
		assertEquals("2 33% " + wheel.totalMileage,
				prefs.getInt("rankNum", 0) + " " + prefs.getString("rankString", null) + " " + prefs.getInt("allWays", 0));
	}
}
