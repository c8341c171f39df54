/*
 * Starts the launcher once and checks its first screen. There are five pages, position 1 is shown
 * first, a time is shown, and the home controls exist. Visiting each page in turn ends on position
 * 4 and creates the entertainment list.
 */
package com.prirara.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.prirara.launcher.activity.OldLaucherActivity;
import com.obsatix.desktop.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherStartTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		TestSupport.server();
	}

	@Test
	public void startsOnHomeWithFivePages() throws Exception {
		OldLaucherActivity<?> activity = Robolectric.buildActivity(OldLaucherActivity.class).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
		assertEquals(5, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		TextView time = (TextView) activity.findViewById(R.id.homepage_layout_one_tv1);
		// Matches H:MM or HH:MM, for example 9:05 or 21:30.
		assertTrue(time.getText().toString().matches("\\d{1,2}:\\d{2}"));
		assertNotNull(activity.findViewById(R.id.btn_wifi));
		assertNotNull(activity.findViewById(R.id.life_lv));
		for (int page = 0; page < 5; page++) {
			// The waitFor call whose condition is always true only idles the main looper once,
			// letting the page switch settle.
			activity.ChangeFragement(page, false);
			TestSupport.waitFor(() -> true);
		}
		assertNotNull(activity.findViewById(R.id.entertainment_lv));
		assertEquals(4, pager.getCurrentItem());
		// The greedy ".*:" strips everything up to the last colon, so "pkg:layout/main_homepage"
		// becomes "layout/main_homepage".
		assertEquals("layout/main_homepage",
				RuntimeEnvironment.getApplication().getResources().getResourceName(R.layout.main_homepage)
						.replaceFirst(".*:", ""));
	}
}
