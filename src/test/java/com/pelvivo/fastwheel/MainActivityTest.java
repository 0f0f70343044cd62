/*
 * Runs MainActivity with the RealTabShadows, so the real TabHost starts its tab activities. The
 * tests check the bottom bar, the update broadcast, the back key and the exit broadcast. Each test
 * begins with a stored user id and alias. The static isOAD flag is reset after each test, because
 * statics outlive a single test and one test sets it.
 */
package com.pelvivo.fastwheel;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvivo.device.DeviceFwUpdateActivity;
import com.pelvivo.service.MyBleService;
import com.pelvivo.util.MyStatics;

import java.security.Permission;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabShadows.RealTabHost.class, RealTabShadows.RealTabSpec.class, RealTabShadows.RealTabActivity.class,
		RealTabShadows.RealActivityGroup.class, RealTabShadows.NoSdkSandboxActivities.class})
public class MainActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private MainActivity activity;

	@Before
	public void start() {
		// The preferences are written before setup, so MainActivity can load them into MyStatics;
		// the first test checks this.
		app.getSharedPreferences("fastwheel", 0).edit().putInt("userId", 9).putString("alais", "rider").commit();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Activities started during setup, such as tab contents, are dropped, so later
		// getNextStartedActivity calls see only what a test itself triggers.
		shadowOf(app).clearNextStartedActivities();
	}

	@After
	public void clearOad() {
		DeviceFwUpdateActivity.isOAD = false;
	}

	// Checks one tab state. It compares the current tab tag and the upload button's visibility.
	// Only the label named by blueText may use item_blue; the other two must use item_white. Each
	// of the three icons is compared by the resource it was loaded from. For "device", devicetxt
	// is blue and videotxt and usertxt are white.
	private void assertTab(String tag, int upload, int blueText, int videoIcon, int deviceIcon, int userIcon) {
		assertEquals(tag, activity.tabHost.getCurrentTabTag());
		assertEquals(upload, activity.findViewById(R.id.btn_upload).getVisibility());
		int blue = app.getResources().getColor(R.color.item_blue);
		int[] texts = {R.id.videotxt, R.id.devicetxt, R.id.usertxt};
		for (int id : texts) {
			assertEquals(id == blueText ? blue : app.getResources().getColor(R.color.item_white), ((TextView) activity.findViewById(id)).getCurrentTextColor());
		}
		int[][] icons = {{R.id.videoview, videoIcon}, {R.id.devicevideo, deviceIcon}, {R.id.userview, userIcon}};
		for (int[] icon : icons) {
			assertEquals(icon[1], shadowOf(((ImageView) activity.findViewById(icon[0])).getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void bottomButtonsSwitchTabsColoursAndIcons() {
		assertEquals(9, MyStatics.userId);
		assertEquals("rider", MyStatics.Alais);
		assertTab("Home", View.VISIBLE, R.id.videotxt, R.drawable.icon_video_press, R.drawable.icon_device_nomal, R.drawable.icon_my_nomal);
		activity.findViewById(R.id.btn_device).performClick();
		assertTab("device", View.INVISIBLE, R.id.devicetxt, R.drawable.icon_video_nomal, R.drawable.icon_device_press, R.drawable.icon_my_nomal);
		activity.findViewById(R.id.btn_user).performClick();
		assertTab("user", View.INVISIBLE, R.id.usertxt, R.drawable.icon_video_nomal, R.drawable.icon_device_nomal, R.drawable.icon_my_press);
		// Ending back on the video tab shows that leaving a tab restores its normal icon.
		activity.findViewById(R.id.btn_video).performClick();
		assertTab("Home", View.VISIBLE, R.id.videotxt, R.drawable.icon_video_press, R.drawable.icon_device_nomal, R.drawable.icon_my_nomal);
	}

	@Test
	public void updateBroadcastReturnsToHome() {
		// The test leaves the Home tab first, so a return to Home can only come from the
		// broadcast.
		activity.findViewById(R.id.btn_user).performClick();
		app.sendBroadcast(new Intent(MainActivity.UPDATEMAN));
		// The receiver runs on the main looper, so the looper must be idled before the tab is
		// checked.
		shadowOf(getMainLooper()).idle();
		assertEquals("Home", activity.tabHost.getCurrentTabTag());
	}

	@Test
	public void backBroadcastsToAllUnlessUpdatingAndGoesHome() {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(MainActivity.BROATCASTALL, shadowOf(app).getBroadcastIntents().get(0).getAction());
		assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

		shadowOf(app).clearBroadcastIntents();
		// While a firmware update runs, back must skip the BROATCASTALL broadcast but still go to
		// the home screen.
		DeviceFwUpdateActivity.isOAD = true;
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
		assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	@SuppressWarnings("removal")
	public void exitBroadcastStopsServiceAndEnds() {
		SecurityManager before = System.getSecurityManager();
		// This SecurityManager turns System.exit into a SecurityException that carries the status,
		// so the test JVM keeps running and the status can be asserted. checkPermission is left
		// empty so that every other check passes, including putting back the previous manager.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			app.sendBroadcast(new Intent(MainActivity.EXIT));
			shadowOf(getMainLooper()).idle();
			// fail raises an AssertionError, not a SecurityException, so it is not caught and
			// fails the test if exit was never reached.
			fail("the app did not exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(before);
		}
		// These checks run after the exit was intercepted, so the finish, the service stop and the
		// broadcast must all happen before System.exit.
		assertTrue(activity.isFinishing());
		assertEquals(MyBleService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> MainActivity.BROATCASTALL.equals(i.getAction())));
	}
}
