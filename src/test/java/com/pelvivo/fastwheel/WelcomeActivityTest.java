/*
 * Tests where the splash leads. On first use it goes to the first-use pages after migrating the
 * user table. With no user stored it goes to login. With a known user whose table is already
 * migrated it goes to MainActivity. It also checks the logo and pictures in English and under the
 * "zh" qualifier. Each case goes through splash(), which checks the logo, runs the animation out
 * and requires the splash to be finishing.
 */
package com.pelvivo.fastwheel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ImageView;

import com.pelvivo.database.DBRecord;
import com.pelvivo.userlogin.LoginActivity;
import com.pelvivo.util.MySharedPreferences;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
	private final Context app = RuntimeEnvironment.getApplication();

	/** Starts the splash, lets the logo animation end and returns the screen it opens. */
	private Intent splash(int logo) {
		Activity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// The logo is compared by resource id, which depends on the locale: bg_welcome_logo_en by
		// default and bg_welcome_logo under "zh".
		assertEquals(logo, shadowOf(((ImageView) activity.findViewById(R.id.my)).getDrawable()).getCreatedFromResId());
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(activity.isFinishing());
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void firstUseMigratesUserTableAndOpensFirstUsePages() {
		// Opening and closing DBRecord creates the database with its tables, so the raw insert
		// into the user table below finds the table.
		new DBRecord(app).open().close();
		SQLiteDatabase db = app.openOrCreateDatabase("fastwheel.db", 0, null);
		// The row sets only userId. After the splash, username and userImagePath must both read as
		// empty strings, which shows the migration filled them.
		db.execSQL("INSERT INTO " + DBRecord.TABLE_USER + " (userId) VALUES (7)");
		db.close();

		Intent next = splash(R.drawable.bg_welcome_logo_en);

		assertEquals(WelcomeInfosFragmentActivity.class.getName(), next.getComponent().getClassName());
		MySharedPreferences preferences = MySharedPreferences.getInstance(app);
		assertFalse(preferences.getIsFirstUse());
		assertTrue(preferences.getHasUserInfoInsertZiduan());
		// After the splash, the "k" preference must equal the display density exactly, as the
		// delta of 0 requires.
		assertEquals(app.getResources().getDisplayMetrics().density, app.getSharedPreferences("fastwheel", 0).getFloat("k", 0), 0);
		db = app.openOrCreateDatabase("fastwheel.db", 0, null);
		Cursor c = db.rawQuery("SELECT username, userImagePath FROM " + DBRecord.TABLE_USER, null);
		assertTrue(c.moveToFirst());
		assertEquals("", c.getString(0));
		assertEquals("", c.getString(1));
		c.close();
		db.close();
	}

	@Test
	@Config(qualifiers = "zh")
	public void noUserGoesToLoginWithChineseLogo() {
		// First use is already done and no userId is stored, so the splash must route to login.
		MySharedPreferences.getInstance(app).saveIsFirstUse(false);
		assertEquals(LoginActivity.class.getName(), splash(R.drawable.bg_welcome_logo).getComponent().getClassName());
	}

	@Test
	public void knownUserGoesToMainOnceMigrated() {
		MySharedPreferences.getInstance(app).saveIsFirstUse(false);
		// The migration flag and a stored userId together send the splash straight to
		// MainActivity.
		MySharedPreferences.getInstance(app).saveHasUserInfoInsertZiduan(true);
		app.getSharedPreferences("fastwheel", 0).edit().putInt("userId", 3).commit();
		assertEquals(MainActivity.class.getName(), splash(R.drawable.bg_welcome_logo_en).getComponent().getClassName());
	}

	private void firstUsePages(int first, int second) {
		ActivityController<WelcomeInfosFragmentActivity> pages = Robolectric.buildActivity(WelcomeInfosFragmentActivity.class).setup();
		// The pages must still show their pictures after the activity is rebuilt from saved state.
		pages.recreate(); // a rotation: the pages come back from the saved state
		Activity activity = pages.get();
		shadowOf(getMainLooper()).idle();
		assertEquals(first, shadowOf(((ImageView) activity.findViewById(R.id.image_w_a)).getDrawable()).getCreatedFromResId());
		assertEquals(second, shadowOf(((ImageView) activity.findViewById(R.id.image_w_c)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void firstUsePagesShowTheirPicturesInEnglishAndChinese() {
		firstUsePages(R.drawable.image_pic1_en, R.drawable.image_pic3_en);
		// The qualifier applies to activities built after this point, so the second call must show
		// the Chinese pictures.
		RuntimeEnvironment.setQualifiers("zh");
		firstUsePages(R.drawable.image_pic1, R.drawable.image_pic3);
	}
}
