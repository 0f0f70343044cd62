package com.pelvivo.device;

import static org.junit.Assert.assertEquals;

import com.pelvivo.fastwheel.R;

import org.junit.Test;

public class DeviceInfosActivityTest extends WheelScreenTest {

	@Test
	public void dashboardShowsTheWheelsAnswers() {
		wheel.fault = 7;
		wheel.coolingTemp = 355;
		long t0 = System.nanoTime();
		DeviceInfosActivity screen = open(DeviceInfosActivity.class).get();
		System.err.println("TIMING open " + (System.nanoTime() - t0) / 1000000);
		acceptLink();
		idle(1500);
		System.err.println("TIMING idle1500 " + (System.nanoTime() - t0) / 1000000);
		assertEquals("80%", text(screen, R.id.tv_battery));
		assertEquals("35°C", text(screen, R.id.tv_temperature));
		assertEquals("1.2", text(screen, R.id.tv_speed));
		assertEquals("1.5", text(screen, R.id.tv_nowways));
		assertEquals("125.0", text(screen, R.id.tv_allways));
		assertEquals(screen.getString(R.string.error_7), dialog());
	}
}
