/*
 * Tests MyBleService as MApplication starts it. setUp declares BLE support and switches the
 * adapter off; a test seeds slots in DBRecord with store, then start builds the service from the
 * intent the application queued. Tests act by broadcasting intents and idling the paused main
 * looper, then check app.swDevicesList, per-slot MySharedPreferences, DBRecord rows and the
 * broadcasts the service sent. FakeWheel answers on the app's writing thread, so helpers wait for
 * a count of answered frames before idling. Order matters: store before start, and attach a wheel
 * before the broadcast that makes the service connect to it.
 */
package com.pelvivo.service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.kl.ble.SWDevice;
import com.pelvivo.database.DBRecord;
import com.pelvivo.device.DeviceActivity;
import com.pelvivo.entity.DeviceInfo;
import com.pelvivo.entity.DeviceTypeinfo;
import com.pelvivo.fastwheel.MApplication;
import com.pelvivo.fastwheel.MainActivity;
import com.pelvivo.manager.SwDeviceNew;
import com.pelvivo.stubs.FakeWheel;
import com.pelvivo.util.MySharedPreferences;
import com.pelvivo.util.MyStatics;
import com.pelvivo.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** MyBleService as the app starts it (MApplication.onCreate), with its slots kept in DBRecord and wheels played by FakeWheel. */
@RunWith(RobolectricTestRunner.class)
public class MyBleServiceTest {
	/**
	 * MAC0 and MAC1 are stored by some tests; MAC9 is never stored, so it plays a wheel the
	 * database does not know.
	 */
	static final String MAC0 = "AA:BB:CC:DD:EE:01", MAC1 = "AA:BB:CC:DD:EE:02", MAC9 = "AA:BB:CC:DD:EE:09";
	MApplication app;
	BluetoothAdapter adapter;
	/**
	 * Set only by start; the notification test reads its foreground state through the shadow.
	 */
	MyBleService service;

	@Before
	public void setUp() {
		// The cast relies on Robolectric creating the application class the manifest names, whose
		// onCreate has already queued the service start.
		app = (MApplication) RuntimeEnvironment.getApplication();
		// Lets code that asks the package manager for Bluetooth LE support find it.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		// Starts with Bluetooth off, so startRebuildsSlotsFromDatabase can show that start
		// switches it on.
		shadowOf(adapter).setEnabled(false);
	}

	/**
	 * A null mac skips the device row and a type of 0 or less skips the type row. For example,
	 * store(1, 4, null, null, null) gives slot 1 a type and no wheel. The fixed 5000 is what
	 * startRebuildsSlotsFromDatabase later reads back as totalLegend.
	 */
	void store(int slot, int type, String mac, String name, String image) {
		DBRecord db = new DBRecord(app);
		db.open();
		if (mac != null) db.insertDeviceInfos(new DeviceInfo(slot, 0, 5000, "OLD", mac, name, image));
		if (type > 0) db.insertDeviceTypeInfo(new DeviceTypeinfo(slot, type, 0));
		db.close();
	}

	/**
	 * Opens a fresh DBRecord for each read and closes it, so the result shows what the service has
	 * committed by then.
	 */
	List<DeviceInfo> rows(int slot) {
		DBRecord db = new DBRecord(app);
		db.open();
		List<DeviceInfo> list = db.getDeviceTagInfo(0, slot);
		db.close();
		return list;
	}

	/**
	 * getNextStartedService removes the queued intent, so a second call in the same test gets null
	 * and fails. The final idle runs the work that create posted to the main looper.
	 */
	void start() {
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(MyBleService.class.getName(), started.getComponent().getClassName());
		service = Robolectric.buildService(MyBleService.class, started).create().get();
		idle();
	}

	/**
	 * Valid for 0 to 5 once start has run, because the service always builds six slots.
	 */
	SwDeviceNew slot(int i) {
		return app.swDevicesList.get(i);
	}

	MySharedPreferences prefs(int slot) {
		return MySharedPreferences.getInstance(app, slot);
	}

	/**
	 * Runs only tasks already due. Delayed work, such as the 30 s reconnect, needs idleFor to move
	 * the clock.
	 */
	void idle() {
		shadowOf(getMainLooper()).idle();
	}

	/**
	 * Receivers run on the main looper, so idling right after sending makes the service's reaction
	 * visible to the next assertion.
	 */
	void send(Intent intent) {
		app.sendBroadcast(intent);
		idle();
	}

	/**
	 * Returns every broadcast of that action sent so far, in order. Counts only grow during a
	 * test, so tests compare a count before and after a step.
	 */
	List<Intent> sent(String action) {
		List<Intent> list = new ArrayList<Intent>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(i.getAction())) list.add(i);
		}
		return list;
	}

	/**
	 * Fails, naming the action, when nothing of that action has been sent.
	 */
	Intent last(String action) {
		List<Intent> list = sent(action);
		assertFalse(action, list.isEmpty());
		return list.get(list.size() - 1);
	}

	// the slot reconnects (as the dashboard asks), the wheel accepts, and the service's first reads are answered
	FakeWheel connect(int slot, String mac, String hVersion, int frames) {
		// Must come before the reconnect broadcast so that the wheel sees the connectGatt it
		// causes.
		FakeWheel wheel = FakeWheel.attach(app, mac);
		wheel.hVersion = hVersion;
		send(new Intent(MyBleService.ACTION_RECONNECT_CHOICE).putExtra(MyBleService.CHOICE, slot));
		assertTrue(wheel.connect());
		// frames is the number of writes the caller expects the service to make right after
		// connecting: 3 for an IES0 wheel in a slot of its type, and 2 elsewhere.
		assertTrue(wheel.awaitFrames(frames));
		idle();
		return wheel;
	}

	/**
	 * The Runnable must write at least one frame. Otherwise awaitFrames gives up after 10 s and
	 * the assertion fails.
	 */
	void call(FakeWheel wheel, Runnable r) {
		int n = wheel.written().size();
		r.run();
		assertTrue(wheel.awaitFrames(n + 1));
		idle();
	}

	@Test
	public void startRebuildsSlotsFromDatabase() throws Exception {
		store(0, 1, MAC0, "Mine", "photo0.jpg");
		store(1, 0, MAC1, "Second", "");
		start();
		// There are always six slots, however many the database holds.
		assertEquals(6, app.swDevicesList.size());
		SwDeviceNew s0 = slot(0), s1 = slot(1), s2 = slot(2);
		assertEquals("Mine", s0.alias);
		assertEquals("photo0.jpg", s0.imageName);
		assertTrue(new File(s0.imagePath).exists());
		assertEquals("photo0.jpg", new File(s0.imagePath).getName());
		assertEquals(1, s0.getDeviceType());
		assertEquals(5000, s0.totalLegend);
		assertEquals(MAC0, s0.getBluetoothDevice().getAddress());
		// 5 is the status of a stored wheel that is not connected; 0 marks an empty slot.
		assertEquals(5, s0.getDeviceStatus());
		assertEquals(MAC0, prefs(0).getBluetoohAddress());
		assertEquals("Second", s1.alias);
		// An empty stored image name falls back to Utils.Default_imageName, with no path.
		assertEquals(Utils.Default_imageName, s1.imageName);
		assertEquals("", s1.imagePath);
		assertEquals(5, s1.getDeviceStatus());
		// a slot with no stored wheel stays empty
		assertNull(s2.getBluetoothDevice());
		assertEquals(0, s2.getDeviceStatus());
		assertEquals("", prefs(2).getBluetoohAddress());
		// One refresh is sent per stored slot, in slot order, so the second one carries slot 1.
		List<Intent> refresh = sent(DeviceActivity.ACTION_RefreshImage);
		assertEquals(2, refresh.size());
		assertEquals(1, refresh.get(1).getIntExtra(MyBleService.CHOICE, -1));
		// The adapter was switched off in setUp, so the service has enabled it.
		assertTrue(adapter.isEnabled());
		assertTrue(MyStatics.bluetoothEnabled);
		for (String action : new String[]{MyBleService.ACTION_BLESERVICE, MyBleService.ACTION_RECONNECT_CHOICE,
				MyBleService.ACTION_TOPCUT, BluetoothAdapter.ACTION_STATE_CHANGED, "ACTION_WOCAOVALUE"}) {
			assertFalse(action, shadowOf(app).getReceiversForIntent(new Intent(action)).isEmpty());
		}
		// only senders holding the app's own signature permission reach the service (not other apps)
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
			if (w.broadcastReceiver instanceof MyBleService.Receive) assertEquals(MyBleService.PERMISSION_SERVICE_ACTIONS, w.broadcastPermission);
		}
	}

	/**
	 * Each connectGatt adds an entry to the shadow's gatt list, so its size counts connection
	 * attempts.
	 */
	@Test
	public void reconnectRetriesEvery30sUntilCancelled() {
		store(0, 1, MAC0, "Mine", "");
		start();
		FakeWheel wheel = FakeWheel.attach(app, MAC0);
		List<?> gatts = shadowOf(wheel.device).getBluetoothGatts();
		send(new Intent(MyBleService.ACTION_RECONNECT_CHOICE).putExtra(MyBleService.CHOICE, 0));
		assertEquals(1, gatts.size());
		// 31 s passes the 30 s retry delay: one more attempt, giving 2.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertEquals(2, gatts.size());
		// CHOICE 2 with select 0 cancels the retries, so 61 s later there is still no new attempt.
		send(new Intent(MyBleService.ACTION_BLESERVICE).putExtra(MyBleService.CHOICE, 2).putExtra("select", 0));
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals(2, gatts.size());
		// CHOICE 1 connects at once (3), and retries resume 30 s later (4).
		send(new Intent(MyBleService.ACTION_BLESERVICE).putExtra(MyBleService.CHOICE, 1).putExtra("select", 0));
		assertEquals(3, gatts.size());
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertEquals(4, gatts.size());
	}

	// a different wheel in a known slot: its old record and alias go, the new wheel is read and recorded
	@Test
	public void connectedWheelIsSavedAndRead() {
		store(0, 4, MAC0, "Mine", "");
		start();
		// Points slot 0 at MAC9, so the reconnect reaches the new wheel and not the stored MAC0.
		slot(0).setBluetoothDevice(adapter.getRemoteDevice(MAC9));
		connect(0, MAC9, "IES0_H1.0", 3);
		assertEquals(MAC9, prefs(0).getBluetoohAddress());
		// 2 is the status of a connected slot, as the service sets it.
		assertEquals(2, slot(0).getDeviceStatus());
		assertEquals(0, last(MyBleService.ACTION_CONNECTED).getIntExtra(MyBleService.CHOICE, -1));
		List<Intent> all = shadowOf(app).getBroadcastIntents();
		// Each index is taken from the full broadcast list, so comparing them checks the order in
		// which the service sent the four actions.
		int connected = all.indexOf(last(MyBleService.ACTION_CONNECTED)), state = all.indexOf(last(MyBleService.ACTION_OAD_GETFOM)),
				info = all.indexOf(last(MyBleService.ACTION_ReadDeviceInfo)), sensor = all.indexOf(last(MyBleService.ACTION_ReadSensorValueSuccess));
		assertTrue(connected < state && state < info && info < sensor);
		assertEquals("My wheel", slot(0).alias);
		List<DeviceInfo> rows = rows(0);
		assertEquals(1, rows.size());
		assertEquals(MAC9, rows.get(0).getMac());
		assertEquals("FW16A0001", rows.get(0).getSn());
		assertEquals("My wheel", rows.get(0).getDeviceName());
		// The wheel's total mileage, 123456, also lands in the preferences that are not tied to a
		// slot.
		assertEquals(123456, MySharedPreferences.getInstance(app).getAllWays());
	}

	// a wheel whose type has its own slot moves there with record and picture; a new type goes to a free slot
	@Test
	public void deviceInfoMovesWheelToItsTypesSlot() throws Exception {
		// Slot 0 holds a type 1 slot and a picture; slot 1 holds type 4 and no wheel. An IES0
		// wheel connected at slot 0 belongs to slot 1.
		store(0, 1, MAC0, "Mine", "photo0.jpg");
		store(1, 4, null, null, null);
		start();
		// Writes three bytes into the picture, so the moved copy can be checked by its length.
		FileOutputStream out = new FileOutputStream(slot(0).imagePath);
		out.write(new byte[]{1, 2, 3});
		out.close();
		FakeWheel wheel = connect(0, MAC0, "IES0_H1.0", 2);
		assertEquals(0, last(MyBleService.ACTION_UPDATEDEVICE).getIntExtra(MyBleService.OLDDEVICE_UPDATE, -1));
		assertEquals(1, last(MyBleService.ACTION_UPDATEDEVICE).getIntExtra(MyBleService.NEWDEVICE_UPDATE, -1));
		assertNull(slot(0).getBluetoothDevice());
		assertEquals("", prefs(0).getBluetoohAddress());
		assertEquals(MAC0, prefs(1).getBluetoohAddress());
		assertEquals(wheel.device, slot(1).getBluetoothDevice());
		assertEquals("Mine", slot(1).alias);
		assertEquals("FW16A0001", slot(1)._id);
		// A second gatt shows that the wheel was connected again from slot 1.
		assertEquals(2, shadowOf(wheel.device).getBluetoothGatts().size());
		File picture = new File(slot(1).imagePath);
		assertEquals(slot(1).imageName, picture.getName());
		assertEquals(3, picture.length());
		// Slot 0's record is removed, not left behind.
		assertTrue(rows(0).isEmpty());
		assertEquals(MAC0, rows(1).get(0).getMac());
		assertEquals("Mine", rows(1).get(0).getDeviceName());
		assertEquals(slot(1).imageName, rows(1).get(0).getImageName());

		// an SHB wheel put in the now empty slot 0: no slot has its type, so it takes the first free one (2)
		Thread.sleep(400); // the first link's setting thread ends (its last step would be slot 0's sensor read)
		slot(0).setBluetoothDevice(adapter.getRemoteDevice(MAC9));
		connect(0, MAC9, "SHB_1", 2);
		// Type 3 is recorded for the SHB wheel, both in the slot and in the type table.
		assertEquals(3, slot(2).getDeviceType());
		assertEquals(MAC9, slot(2).getBluetoothDevice().getAddress());
		assertEquals(MAC9, prefs(2).getBluetoohAddress());
		assertEquals(MAC9, rows(2).get(0).getMac());
		DBRecord db = new DBRecord(app);
		db.open();
		assertEquals(3, db.getDeviceTypeinfos(0, 2).get(0).getType());
		db.close();

		// an IES6 wheel whose type is kept in slot 4: it moves there and connects there
		Thread.sleep(400);
		// Sets the type on the slot only, not in the database, so that the IES6 wheel finds slot
		// 4.
		slot(4).setDeviceType(5);
		slot(0).setBluetoothDevice(adapter.getRemoteDevice(MAC1));
		FakeWheel ies6 = connect(0, MAC1, "IES6_H1", 2);
		assertEquals(MAC1, prefs(4).getBluetoohAddress());
		assertEquals(MAC1, rows(4).get(0).getMac());
		// Counts frames before the second link, so that the reads made at slot 4 are counted
		// alone.
		int n = ies6.written().size();
		assertTrue(ies6.connect());
		idle();
		assertEquals(2, slot(4).getDeviceStatus());
		assertEquals(4, last(MyBleService.ACTION_CONNECTED).getIntExtra(MyBleService.CHOICE, -1));
		assertTrue(ies6.awaitFrames(n + 2)); // and it is read there
	}

	@Test
	public void dynamicInfoBroadcastAndDistancesSaved() {
		store(0, 4, MAC0, "Mine", "");
		start();
		final FakeWheel wheel = connect(0, MAC0, "IES0_H1.0", 3);
		// the first device info read keeps the wheel's total in its slot and its record
		assertEquals(123456, prefs(0).getAllWays());
		assertEquals(123456, rows(0).get(0).getAllways());
		assertEquals("FW16A0001", rows(0).get(0).getSn());
		call(wheel, new Runnable() { public void run() { slot(0).readDynamicInfo(); } });
		assertEquals(0, last(MyBleService.ACTION_ReadDynamicInfo).getIntExtra(MyBleService.CHOICE, -1));
		// The trip mileage, 1500, becomes NowWays and is added to the total: 123456 + 1500 =
		// 124956.
		assertEquals(1500, prefs(0).getNowWays());
		assertEquals(123456 + 1500, prefs(0).getAllWays());
		// the next device info read keeps that total in the record
		call(wheel, new Runnable() { public void run() { slot(0).readDeviceInfo(); } });
		assertEquals(123456 + 1500, rows(0).get(0).getAllways());
		assertEquals("FW16A0001", rows(0).get(0).getSn());
	}

	@Test
	public void otherCallbacksBecomeBroadcasts() {
		store(0, 1, MAC0, "Mine", "");
		start();
		final FakeWheel wheel = connect(0, MAC0, "EVA_1", 2);
		final SwDeviceNew d = slot(0);
		// Each row holds the expected action, a command for the wheel to refuse (0 means none),
		// and the call that makes the service send it.
		Object[][] cases = {
				{MyBleService.ACTION_BRIGHT_SUCCESS, 0, (Runnable) () -> d.setBrightness(30)},
				{MyBleService.ACTION_COLOR_LIGHT, 0, (Runnable) () -> d.setLightColorWithRGB(255, 0, 0)},
				{MyBleService.ACTION_COLOR_MODE, 0, (Runnable) () -> d.setLightMode(2)},
				{MyBleService.ACTION_RIDE_SUCCESS, 0, (Runnable) () -> d.setRideMode(SWDevice.RideMode.values()[0])},
				{MyBleService.ACTION_RIDE_SU, 0, (Runnable) () -> d.setCruiseMode(SWDevice.RideCruise.values()[0])},
				{MyBleService.ACTION_LEVE_OK, 0, (Runnable) () -> d.sendAjustingStart()},
				{MyBleService.ACTION_LEVE_CANCE, 0x31, (Runnable) () -> d.sendAjustingStart()},
				{MyBleService.ACTION_GAS_OK, 0, (Runnable) () -> d.sendGasStart()},
				{MyBleService.ACTION_GAS_CANCE, 0x18, (Runnable) () -> d.sendGasStart()},
				{MyBleService.ACTION_PowerCarSuccess, 0, (Runnable) () -> d.powerCar(false)},
				{MyBleService.ACTION_LockCarSuccess, 0, (Runnable) () -> d.lockCar(true)},
				{MyBleService.ACTION_CONTROL_RESULT, 0, (Runnable) () -> d.startRemoteControl()},
				{MyBleService.ACTION_CONTROL_RESULT, 0x10, (Runnable) () -> d.startRemoteControl()},
				{MyBleService.ACTION_CONTROL_STOP_RESULT, 0, (Runnable) () -> d.stopRemoteControl()},
				{MyBleService.ACTION_AutoSensitivitySuccess, 0, (Runnable) () -> d.sendAutoSensitivity(true)},
				{MyBleService.ACTION_AutoHardnessSuccess, 0, (Runnable) () -> d.sendAutoHardness(true)},
				{MyBleService.ACTION_AutoZeroSuccess, 0, (Runnable) () -> d.sendAutoZero(true)},
				{MyBleService.ACTION_AutoZeroFailed, 0x16, (Runnable) () -> d.sendAutoZero(true)},
				{MyBleService.ACTION_SetSensitivitySuccess, 0, (Runnable) () -> d.setSensitivity(7)},
				{MyBleService.ACTION_SetHardnessSuccess, 0, (Runnable) () -> d.setHardness(8)},
				{MyBleService.ACTION_SetZeroSuccess, 0, (Runnable) () -> d.setZero(2)},
				{MyBleService.ACTION_ReadSensorValueSuccess, 0, (Runnable) () -> d.readSensor_2()},
				{MyBleService.ACTION_OAD_Rejected, 0xA5, (Runnable) () -> d.startOAD(new byte[200], null)},
		};
		for (Object[] c : cases) {
			String action = (String) c[0];
			int before = sent(action).size();
			// A refused command is answered with state 0. So the same call yields the other
			// action: sendAjustingStart gives LEVE_CANCE instead of LEVE_OK when 0x31 is refused.
			if ((Integer) c[1] != 0) wheel.refuseNext((Integer) c[1]);
			call(wheel, (Runnable) c[2]);
			// Exactly one broadcast of that action is added per call.
			assertEquals(action, before + 1, sent(action).size());
		}
		assertFalse(last(MyBleService.ACTION_PowerCarSuccess).getBooleanExtra("value", true));
		assertTrue(last(MyBleService.ACTION_LockCarSuccess).getBooleanExtra("value", false));
		List<Intent> control = sent(MyBleService.ACTION_CONTROL_RESULT);
		// Remote control is accepted first (status 1), then refused through 0x10 (status 0).
		assertEquals(1, control.get(0).getIntExtra(MyBleService.CONTROL_STATUS, -1));
		assertEquals(0, control.get(1).getIntExtra(MyBleService.CONTROL_STATUS, -1));
		assertEquals(7, last(MyBleService.ACTION_SetSensitivitySuccess).getIntExtra("value", -1));
		assertEquals(0, last(MyBleService.ACTION_RIDE_SUCCESS).getIntExtra(MyBleService.CHOICE, -1));

		// three lone 'C's within 4 s
		for (int i = 0; i < 3; i++) wheel.notifyC();
		idle();
		assertEquals(0, last(MyBleService.ACTION_GET_C).getIntExtra(MyBleService.CHOICE, -1));

		// OAD progress: the wheel takes a 200-byte image in two blocks
		d.stopOAD();
		int n = wheel.written().size();
		d.startOAD(new byte[200], null);
		assertTrue(wheel.awaitFrames(n + 2));
		// 17 s covers SWDevice's 16 s OAD delay on the main looper, and settle then waits until
		// the blocks and EOT are done.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(17));
		wheel.settle();
		idle();
		List<Integer> progress = new ArrayList<Integer>();
		for (Intent i : sent(MyBleService.ACTION_OAD_PROGRESS)) progress.add(i.getIntExtra(MyBleService.PROGRESS, -1));
		// 200 bytes go in two 128-byte blocks: 0 before the first, 50 after one and 100 after
		// both.
		assertEquals(Arrays.asList(0, 50, 100), progress);
		// The received image is cut to the 200 bytes that block 0 announced.
		assertEquals(200, wheel.images.get(0).length);
	}

	@Test
	public void threeCsOver4sAreNoAlert() throws Exception {
		store(0, 1, MAC0, "Mine", "");
		start();
		FakeWheel wheel = connect(0, MAC0, "EVA_1", 2);
		// The gaps add up to 4.2 s between the first and third 'C', beyond the 4 s window, so no
		// GET_C is sent.
		for (int i = 0; i < 3; i++) {
			if (i > 0) {
				// the service times the 'C's with System.currentTimeMillis: let both clocks pass
				shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2100));
				Thread.sleep(2100);
			}
			wheel.notifyC();
		}
		idle();
		assertTrue(sent(MyBleService.ACTION_GET_C).isEmpty());
	}

	@Test
	public void disconnectAndBluetoothOffOn() {
		store(0, 1, MAC0, "Mine", "");
		start();
		FakeWheel wheel = connect(0, MAC0, "EVA_1", 2);
		wheel.disconnect();
		idle();
		// A dropped link returns the slot to status 5, the stored but not connected state.
		assertEquals(5, slot(0).getDeviceStatus());
		assertEquals(0, last(MyBleService.ACTION_DISCONNECTED).getIntExtra(MyBleService.CHOICE, -1));

		shadowOf(adapter).setEnabled(false);
		send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
		assertFalse(MyStatics.bluetoothEnabled);
		// Bluetooth off clears the slot's device and battery (-1), and the refresh carries
		// connectFlag 0.
		assertNull(slot(0).getBluetoothDevice());
		assertEquals(5, slot(0).getDeviceStatus());
		assertEquals(-1, slot(0).battery);
		assertEquals(0, last(DeviceActivity.ACTION_RefreshImage).getIntExtra("connectFlag", -1));

		shadowOf(adapter).setEnabled(true);
		send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
		assertTrue(MyStatics.bluetoothEnabled);
		// Bluetooth on gives slot 0 back its wheel with status 1; slot 1, which had none, stays
		// empty.
		assertEquals(wheel.device, slot(0).getBluetoothDevice());
		assertEquals(1, slot(0).getDeviceStatus());
		assertNull(slot(1).getBluetoothDevice());
		assertEquals(0, last(DeviceActivity.ACTION_RefreshImage).getIntExtra(MyBleService.CHOICE, -1));
	}

	@Test
	public void notificationFollowsTopIconAndTopCut() {
		// topIcon must be set before start, so that the service starts in the foreground.
		app.getSharedPreferences("fastwheel", 0).edit().putBoolean("topIcon", true).commit();
		start();
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		assertFalse(shadowOf(service).isForegroundStopped());
		// cuttop false stops the foreground notification, and true brings it back with id 1.
		send(new Intent(MyBleService.ACTION_TOPCUT).putExtra("cuttop", false));
		assertTrue(shadowOf(service).isForegroundStopped());
		send(new Intent(MyBleService.ACTION_TOPCUT).putExtra("cuttop", true));
		assertFalse(shadowOf(service).isForegroundStopped());
		assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
	}

	@Test
	public void sensorToastAndLostLocationAlert() {
		start();
		// Clears activities started earlier, so that the null check sees only what CHOICE 15
		// starts.
		shadowOf(app).clearNextStartedActivities();
		send(new Intent("ACTION_WOCAOVALUE").putExtra("WOCAOVALUE", "12,34"));
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("12,34"));
		// in the foreground nothing is brought forward
		send(new Intent(MyBleService.ACTION_BLESERVICE).putExtra(MyBleService.CHOICE, 15));
		assertNull(shadowOf(app).getNextStartedActivity());
		// Reports the app's own process as in the background, so that CHOICE 15 brings
		// MainActivity forward as a new task and broadcasts the LOST alert.
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
		send(new Intent(MyBleService.ACTION_BLESERVICE).putExtra(MyBleService.CHOICE, 15));
		Intent main = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertEquals("LOST", last("com.smartkee.MAINACTIVITY").getStringExtra("KEY"));
	}
}
