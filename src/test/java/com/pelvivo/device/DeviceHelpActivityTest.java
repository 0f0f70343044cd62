package com.pelvivo.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.pelvivo.fastwheel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceHelpActivityTest {

	@Test
	public void backEndsTheSearchToo_continueOnlyCloses() {
		Activity help = Robolectric.setupActivity(DeviceHelpActivity.class);
		help.findViewById(R.id.device_help_back).performClick();
		assertTrue(help.isFinishing());
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
		assertEquals(SearchActivity.SEARCH_FINISH,
				shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());

		help = Robolectric.setupActivity(DeviceHelpActivity.class);
		help.findViewById(R.id.btn_device_continue).performClick();
		assertTrue(help.isFinishing());
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
	}
}
