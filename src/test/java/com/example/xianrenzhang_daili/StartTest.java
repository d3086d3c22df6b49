/*
 * Checks the launch path and tab switching. With a token saved in the xianrenzhang_daili prefs,
 * the launcher starts MainActivity at once, and that window holds four fragments in fixed
 * containers. Clicking each tab must leave only the matching fragment shown and the other three
 * hidden.
 */
package com.example.xianrenzhang_daili;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: the launcher with a saved token opens the main window, whose tabs show one fragment each. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void savedTokenOpensMainWindowWhoseTabsShowOneFragmentEach() {
		// Written before the launcher is built, since its setup reads the token and starts the
		// next screen.
		RuntimeEnvironment.getApplication().getSharedPreferences("xianrenzhang_daili", Context.MODE_PRIVATE)
				.edit().putString("token", "saved").commit();
		login launcher = Robolectric.buildActivity(login.class).setup().get();
		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		// tabs, places and kinds are parallel arrays; t4 sits third, paired with fragment4 and the
		// search fragment.
		int[] tabs = { R.id.t1, R.id.t2, R.id.t4, R.id.t3 };
		int[] places = { R.id.fragment1, R.id.fragment2, R.id.fragment4, R.id.fragment3 };
		Class<?>[] kinds = { fragment1.class, fragment2.class, souquanwnag.class, fragment3.class };
		for (int tab = 0; tab < tabs.length; tab++) {
			main.findViewById(tabs[tab]).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			for (int i = 0; i < places.length; i++) {
				Fragment shown = main.getSupportFragmentManager().findFragmentById(places[i]);
				assertTrue(kinds[i].isInstance(shown));
				// Fragment i is hidden exactly when i differs from the index of the tab clicked.
				assertEquals("tab " + tab + ", fragment " + i, i != tab, shown.isHidden());
			}
		}
	}
}
