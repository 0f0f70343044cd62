/*
 * Starts the activity named by the manifest's launcher intent. It prints that screen's view tree,
 * lets three seconds of looper time pass, and prints the activity started next. It asserts
 * nothing, so it fails only if startup throws.
 */
package com.pelvivo.fastwheel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test: the README's start command. Starts the manifest's launcher activity under Robolectric, prints
 * what its screen shows, lets the splash run out and prints where the app goes next.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The class comes from the launch intent's component, so a change of launcher in the
		// manifest needs no change here.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		System.out.println("\n== " + launcher.getSimpleName() + " shows:");
		print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
		// Three seconds of looper time run the splash's delayed work, which decides the next
		// screen.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent next = shadowOf(activity).getNextStartedActivity();
		System.out.println("== then opens: " + (next == null ? "nothing" : next.getComponent().getShortClassName()) + "\n");
	}

	/**
	 * Prints one line for each view: indent, class name, id entry name, text and image resource.
	 * It then recurses with two more spaces for each level; a child of the content view gets four
	 * spaces.
	 */
	private static void print(View view, String indent) {
		StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
		// Views without an id are skipped here, because looking up the entry name of View.NO_ID
		// (-1) would throw.
		if (view.getId() > 0) {
			line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
		}
		if (view instanceof TextView) {
			line.append(" \"").append(((TextView) view).getText()).append('"');
		}
		if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
			// A drawable not loaded from a resource reports 0, and "?" is printed for it.
			int res = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
			line.append(" image=").append(res > 0 ? view.getResources().getResourceEntryName(res) : "?");
		}
		System.out.println(line);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
