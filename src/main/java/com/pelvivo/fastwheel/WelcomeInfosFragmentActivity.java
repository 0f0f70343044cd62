/*
 * Welcome screen paging through two fragments created once in onCreate; the adapter serves them
 * from a fixed array, so there are always two pages.
 */
package com.pelvivo.fastwheel;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

public class WelcomeInfosFragmentActivity extends FragmentActivity {
	ViewPager viewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome_infos);
		final Fragment[] fragments = { new WelcomeAFragment(this), new WelcomeCFragment(this) };
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// Returns the same instance for each position, 0 or 1, rather than building a new
				// fragment.
				return fragments[position];
			}

			@Override
			public int getCount() {
				return fragments.length;
			}
		});
	}
}
