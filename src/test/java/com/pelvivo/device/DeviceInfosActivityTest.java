package com.pelvivo.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.pelvivo.fastwheel.R;
import com.pelvivo.service.MyBleService;
import com.pelvivo.view.DragView;
import com.pelvivo.view.MylineSeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Each test starts from WheelScreenTest's setup: the service is running and slot 0 holds the
 * FakeWheel, which stays unlinked until connect() or acceptLink().
 */
public class DeviceInfosActivityTest extends WheelScreenTest {

	/** Opened before the wheel is there: it connects, reads, takes the IES0 layout and shows the fault. */
	@Test
	public void dashboardShowsTheWheelsAnswersAndFault() {
		// Set before the screen opens so the first answers already carry fault 7, which must come
		// up as the error_7 dialog.
		wheel.fault = 7;
		wheel.coolingTemp = 355;
		// Opened before any link exists, so acceptLink() completes the screen's own connect
		// attempt.
		DeviceInfosActivity screen = open(DeviceInfosActivity.class).get();
		acceptLink();
		idle(1500);
		assertEquals("80%", text(screen, R.id.tv_battery));
		assertEquals("35°C", text(screen, R.id.tv_temperature));
		assertEquals("1.2", text(screen, R.id.tv_speed));
		assertEquals("1.5", text(screen, R.id.tv_nowways));
		assertEquals("125.0", text(screen, R.id.tv_allways));
		// radio_sensor is taken as the sign that the IES0 layout, chosen from device type 4, was
		// inflated.
		assertTrue(screen.findViewById(R.id.radio_sensor) != null);
		assertEquals(screen.getString(R.string.error_7), dialog());
	}

	/** Ride mode, speed mode and cruise from the picker, each re-sent until the wheel confirms; the light. */
	@Test
	public void settingsAreResentUntilTheWheelConfirms() {
		connect();
		DeviceInfosActivity screen = open(DeviceInfosActivity.class).get();
		idle(1000);
		// The first ride-mode frame is refused, so two or more frames prove the screen re-sends
		// until confirmed.
		wheel.refuseNext(0x08);
		screen.findViewById(R.id.radio_model).performClick(); // offers comfort / sport, sport preset
		assertEquals(View.VISIBLE, screen.findViewById(R.id.relate_all_two).getVisibility());
		idle(1500);
		assertTrue(sent(0x08) >= 2);
		assertEquals(1, wheel.rideMode);
		// Counts are taken once confirmed; equal counts after a further idle show that re-sending
		// stopped.
		int rides = sent(0x08);
		screen.findViewById(R.id.radio_speed).performClick();
		screen.findViewById(R.id.radio_top).performClick(); // child
		screen.findViewById(R.id.radio_cruise).performClick();
		idle(1000);
		screen.findViewById(R.id.radio_top).performClick(); // cruise on
		idle(1000);
		int speeds = sent(0x05), cruises = sent(0x18);
		idle(1000);
		assertEquals(0, wheel.speedMode);
		assertTrue(wheel.cruise);
		assertTrue(((CompoundButton) screen.findViewById(R.id.radio_cruise)).isChecked());
		assertEquals(rides, sent(0x08));
		assertEquals(speeds, sent(0x05));
		assertEquals(cruises, sent(0x18));
		screen.findViewById(R.id.relate_all_two).performClick();
		assertEquals(View.GONE, screen.findViewById(R.id.relate_all_two).getVisibility());

		screen.findViewById(R.id.radio_lock).performClick();
		idle(1000);
		int locks = sent(0x0F);
		idle(1000);
		assertTrue(wheel.lock);
		assertEquals(locks, sent(0x0F));
		wheel.settle(); // one-shot commands: sent only while no other command waits for its answer
		screen.findViewById(R.id.radio_looking).performClick();
		idle(300);
		// Exactly one frame: with no command pending it goes out once and is not repeated.
		assertEquals(1, sent(0x16)); // find car

		wheel.settle();
		screen.findViewById(R.id.radio_light).performClick(); // was on: off
		idle(500);
		assertEquals(0, wheel.brightness);
		screen.findViewById(R.id.radio_light).performClick(); // on: the brightness popup
		SeekBar bar = (SeekBar) screen.menuWindow.getContentView().findViewById(R.id.seekbar_light);
		// setProgress() alone does not call onStopTrackingTouch, where the brightness is sent, so
		// the listener is called by hand.
		bar.setProgress(70);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		idle(1000);
		assertEquals(70, wheel.brightness);
		assertTrue(((CompoundButton) screen.findViewById(R.id.radio_light)).isChecked());
	}

	/** Remote control: start, the wheel agrees, the control screen sends joystick and slider, back stops it. */
	@Test
	public void remoteControlRunsUntilTheUserComesBack() {
		connect();
		ActivityController<DeviceInfosActivity> dashboard = open(DeviceInfosActivity.class);
		idle(600);
		dashboard.get().findViewById(R.id.radio_control).performClick();
		idle(500);
		Intent started = shadowOf(dashboard.get()).getNextStartedActivity();
		assertEquals(DeviceControlActivity.class.getName(), started.getComponent().getClassName());
		// Paused as it would be under the control screen.
		dashboard.pause();
		DeviceControlActivity control = Robolectric.buildActivity(DeviceControlActivity.class, started).setup().get();
		idle(300);
		DragView stick = control.dragview;
		MylineSeekBar slider = control.button;
		touch(stick, MotionEvent.ACTION_DOWN, stick.getWidth() / 2, stick.getHeight() / 2);
		// From the centre to the top-right corner; with the slider at half width the wheel gets
		// [100, 100, 50].
		touch(stick, MotionEvent.ACTION_MOVE, stick.getWidth(), 0); // full ahead, full right
		touch(slider, MotionEvent.ACTION_MOVE, slider.getWidth() / 2, 0);
		// 345 is shown split as "3" and "45".
		wheel.speed = 345;
		idle(2000);
		assertEquals("[100, 100, 50]", java.util.Arrays.toString(wheel.remote));
		assertEquals("3", text(control, R.id.tv_num));
		assertEquals("45", text(control, R.id.tv_num2));
		control.findViewById(R.id.title_back).performClick();
		idle(1000);
		assertTrue(control.isFinishing());
		// At least one stop frame on back and none after it, so the stop is not repeated once
		// answered.
		int stops = sent(0x12);
		assertTrue(stops >= 1);
		idle(1000);
		assertEquals(stops, sent(0x12));
	}

	/** Connected, each button opens its screen; the map needs Play services outside China. */
	@Test
	public void buttonsOpenTheirScreens() {
		connect();
		DeviceInfosActivity screen = open(DeviceInfosActivity.class).get();
		int[] buttons = {R.id.radio_level, R.id.radio_gas, R.id.radio_third, R.id.radio_sensor, R.id.deviceinfos_set,
				R.id.radio_wheel, R.id.radio_update};
		Class<?>[] screens = {DeviceLeveActivity.class, DeviceGasActivity.class, DeviceThird2Activity.class,
				SensorActivity.class, DetailActivity.class, DeviceColorActivity.class, DeviceFwUpdateActivity.class};
		for (int i = 0; i < buttons.length; i++) {
			screen.findViewById(buttons[i]).performClick();
			// getNextStartedActivity() removes the intent it returns, so each pass sees only its
			// own button's screen.
			Intent next = shadowOf(screen).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			// The slot index travels on to every screen as the "choice" extra.
			assertEquals(0, next.getIntExtra("choice", -1));
		}
		screen.findViewById(R.id.radio_positioning).performClick();
		// Play services are absent under Robolectric, so the map is refused with this dialog.
		assertEquals(screen.getString(R.string.no_google_service), dialog());
	}

	/** A wheel waiting for firmware opens the update screen; three 'C's in a row bring the update-failed dialog. */
	@Test
	public void firmwareStatesLeadToTheUpdate() {
		wheel.programState = 0xA2;
		connect();
		DeviceInfosActivity screen = open(DeviceInfosActivity.class).get();
		// Gives the service time to read the program state and the dashboard time to react.
		idle(3500);
		assertEquals(DeviceFwUpdateActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		wheel.mute = true;
		wheel.notifyC();
		wheel.notifyC();
		wheel.notifyC();
		idle(0);
		assertEquals(screen.getString(R.string.device_oad_fail_reset), dialog());
	}

	/** Each model's layout holds what the dashboard and its receiver use. */
	@Test
	public void everyModelHasItsLayout() {
		// versions and layouts pair by index; a model not listed falls back to the plain layout.
		String[] versions = {"EVA_H1", "RING_H1", "SHB_H1", "IES6_H1", "IES0_H1", "OTHER"};
		String[] layouts = {"_eva", "_eva", "_n1", "_f6", "_f0", ""};
		for (int i = 0; i < versions.length; i++) {
			slot.hVersion = versions[i];
			DeviceInfosActivity screen = open(DeviceInfosActivity.class).get();
			View root = ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
			// Each layout's root must carry the layout's own name as its tag for this check.
			assertEquals("activity_device_infos" + layouts[i], root.getTag());
			// A different level on each pass, so the text can only come from this pass's
			// broadcast.
			slot.battery = 60 + i;
			app.sendBroadcast(new Intent(MyBleService.ACTION_ReadDynamicInfo).putExtra(MyBleService.CHOICE, 0));
			idle(0);
			assertEquals((60 + i) + "%", text(screen, R.id.tv_battery));
		}
		// new firmware while the screen is up: it takes the layout of the wheel's new model
		DeviceInfosActivity screen = open(DeviceInfosActivity.class).get();
		// A version changed to another EVA model still maps to the _eva layout.
		slot.hVersion = "EVA_H2";
		app.sendBroadcast(new Intent(MyBleService.ACTION_OAD_GETFOM).putExtra(MyBleService.CHOICE, 0));
		idle(0);
		assertEquals("activity_device_infos_eva", ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0).getTag());
	}

	/** Reads of a connected wheel: its infos until the version is known, then one dynamic-info chain however often infos come. */
	@Test
	public void readsStopWhenAnsweredAndDoNotMultiply() {
		connect();
		// Cleared so that only the version read from the wheel can fill it.
		slot.hVersion = "";
		open(DeviceInfosActivity.class);
		idle(2000);
		assertEquals(wheel.hVersion, slot.hVersion);
		int infos = reads(20);
		idle(3000);
		assertEquals(infos, reads(20));
		// Four infos within 400 ms must not start four dynamic-info chains.
		for (int i = 0; i < 4; i++) {
			app.sendBroadcast(new Intent(MyBleService.ACTION_ReadDeviceInfo).putExtra(MyBleService.CHOICE, 0));
			idle(100);
		}
		idle(500);
		int dynamic = reads(13);
		long start = SystemClock.uptimeMillis();
		idle(2000);
		// One chain reads once every 500 ms: over 2000 ms that allows at most 2000 / 500 + 1 = 5
		// new reads.
		assertTrue(reads(13) - dynamic <= (SystemClock.uptimeMillis() - start) / 500 + 1); // one read each 500 ms
	}

	/** How many reads of that many fields the wheel has received (20: device info, 13: dynamic info). */
	private int reads(int fields) {
		int n = 0;
		for (byte[] f : wheel.written()) {
			// Byte 4 holds the field count; frames of five bytes or fewer are skipped.
			if (f.length > 5 && f[0] == (byte) 0xAA && f[3] == (byte) 0xF0 && f[4] == fields) {
				n++;
			}
		}
		return n;
	}

	/** With the wheel away: connecting…, its timeout dialog and retry, screens refused, then the wheel comes. */
	@Test
	public void wheelAwayIsWaitedForAndRefusesScreens() {
		DeviceInfosActivity screen = open(DeviceInfosActivity.class).get();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.deviceinfos_refreshing).getVisibility());
		screen.findViewById(R.id.radio_level).performClick();
		assertEquals(screen.getString(R.string.device_leve_not_connected), dialog());
		ShadowDialog.getLatestDialog().findViewById(R.id.left_button).performClick();
		// The connect attempt times out within 10 s and leaves the retry dialog.
		idle(10000);
		assertEquals(View.GONE, screen.findViewById(R.id.deviceinfos_refreshing).getVisibility());
		assertEquals("retry", dialog());
		ShadowDialog.getLatestDialog().findViewById(R.id.left_button).performClick(); // retry
		assertEquals(View.VISIBLE, screen.findViewById(R.id.deviceinfos_refreshing).getVisibility());
		wheel.mute = true; // it comes but answers nothing: the info-fail dialog
		idle(0);
		assertTrue(wheel.connect());
		idle(0);
		assertEquals(View.GONE, screen.findViewById(R.id.deviceinfos_refreshing).getVisibility());
		// Without info answers for 6.5 s, the info-fail dialog comes up.
		idle(6500);
		assertEquals("info fail", dialog());
		wheel.disconnect(); // gone again: reconnect tried, then "not connected"
		// Leaves time for the reconnect attempt to fail first.
		idle(5500);
		assertEquals(screen.getString(R.string.device_no_connect), dialog());
		ShadowDialog.getLatestDialog().findViewById(R.id.left_button).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.deviceinfos_refreshing).getVisibility());
		// Refused screens and failed links leave the dashboard open.
		assertFalse(screen.isFinishing());
	}

	private static void touch(View view, int action, float x, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}
}
