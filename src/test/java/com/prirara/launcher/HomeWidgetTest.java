/*
 * Drives the launcher's home page under Robolectric to check how app widgets are added, placed,
 * removed and restored across restarts. Each test starts a pick by long-pressing the home area or
 * through the options menu, then answers the pick activity as the system would. shown() reads the
 * visible widget views and saved() reads the info.db rows, both as "id@top+height" strings, so
 * screen and storage can be compared directly. nextWidgetId must run before every gesture so the
 * pick intent carries a known id. setUp resets the app's singletons, starts the stub server and
 * registers two providers before launching a fresh activity.
 */
package com.prirara.launcher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;

import com.android.internal.appwidget.IAppWidgetService;
import com.obsatix.desktop.R;
import com.prirara.launcher.activity.OldLaucherActivity;
import com.prirara.launcher.adapter.FragmentAdapter;
import com.prirara.launcher.widget.WeatherTimeWidget;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * Pins the screen size so the pixel margins asserted below are reproducible.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class HomeWidgetTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final AppWidgetManager widgets = AppWidgetManager.getInstance(app);
	/**
	 * The launcher's own widget has no configure activity, so picking it shows the widget at once.
	 */
	private final AppWidgetProviderInfo own = provider(new ComponentName(app, WeatherTimeWidget.class), null);
	/**
	 * This provider has a configure activity, so picking it starts a setup step that must come
	 * back with RESULT_OK before the widget shows.
	 */
	private final AppWidgetProviderInfo clock = provider(new ComponentName("com.example.clock", "com.example.clock.Provider"),
			new ComponentName("com.example.clock", "com.example.clock.Setup"));
	/**
	 * Kept so restart() can take the same activity through pause, stop and destroy.
	 */
	private ActivityController<OldLaucherActivity> launcher;
	private Activity home;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		TestSupport.server();
		// Registered before the activity starts, because every test binds picked ids to one of
		// these two providers.
		shadowOf(widgets).addInstalledProvider(own);
		shadowOf(widgets).addInstalledProvider(clock);
		start();
	}

	@Test
	public void longPressAndMenuAddWidgetsStackedUntilTheShortcutRows() throws Exception {
		// The first widget lands at top 164 with height 82, and each later one stacks one 82-high
		// row lower: 164+82=246, then 246+82=328.
		IntentForResult pick = longPressHome(10);
		assertEquals(AppWidgetManager.ACTION_APPWIDGET_PICK, pick.intent.getAction());
		picked(pick, own);
		assertEquals("[10@164+82]", shown());

		// Same flow through the options menu, with the next allocated id set to 11.
		pick = chooseMenu("添加组件", 11);
		picked(pick, clock);
		// Because the clock provider has a configure activity, the launcher starts it with the
		// widget id instead of showing the widget, so the list stays unchanged until the result
		// arrives.
		IntentForResult setup = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(clock.configure, setup.intent.getComponent());
		assertEquals(11, setup.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertEquals("[10@164+82]", shown());
		shadowOf(home).receiveResult(setup.intent, Activity.RESULT_OK, idIntent(11));
		assertEquals("[10@164+82, 11@246+82]", shown());

		// Widget 12 still fits at 328; widget 13 is refused with a toast, and it is neither shown
		// nor stored.
		picked(longPressHome(12), own);
		picked(longPressHome(13), own);
		assertEquals("没有多余的空间", ShadowToast.getTextOfLatestToast());
		assertEquals("[10@164+82, 11@246+82, 12@328+82]", shown());
		assertEquals("[10@164+82, 11@246+82, 12@328+82]", saved());
	}

	@Test
	public void deletingAWidgetRemovesItsRowAndGivesItsHeightBack() throws Exception {
		picked(longPressHome(10), own);
		picked(longPressHome(11), own);
		View first = widgetView(10);
		// A long press on a widget opens a popup whose first item deletes it.
		first.performLongClick();
		chooseDelete();
		assertEquals(View.GONE, first.getVisibility());
		// Only widget 10's row leaves the database; widget 11 keeps its top of 246.
		assertEquals("[11@246+82]", saved());
		// After the delete, the saved rows expect the new widget 12 at a top of 246.
		picked(longPressHome(12), own);
		assertEquals("[11@246+82, 12@246+82]", saved());
	}

	@Test
	public void removedClockPanelStaysHiddenAfterRestart() throws Exception {
		// The clock panel sits above the widgets; once it is removed, the first widget is placed
		// at top 0 instead of 164.
		View panel = home.findViewById(R.id.homepage_layout);
		panel.performLongClick();
		chooseDelete();
		assertEquals(View.GONE, panel.getVisibility());
		picked(longPressHome(10), own);
		assertEquals("[10@0+82]", shown());
		// The removal is stored, so a new activity keeps the panel hidden and the widgets at top
		// 0.
		restart();
		assertEquals(View.GONE, home.findViewById(R.id.homepage_layout).getVisibility());
		assertEquals("[10@0+82]", shown());
		picked(longPressHome(11), own);
		assertEquals("[10@0+82, 11@82+82]", shown());
	}

	@Test
	public void savedWidgetsComeBackAtTheirPlacesAndNewOnesStackBelow() throws Exception {
		picked(longPressHome(10), own);
		// The clock widget needs its setup result with id 11 before it is placed and saved.
		picked(longPressHome(11), clock);
		shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				idIntent(11));
		// The new activity reloads both widgets at their saved tops, and a further pick stacks
		// below the lowest one.
		restart();
		assertEquals("[10@164+82, 11@246+82]", shown());
		picked(longPressHome(12), own);
		assertEquals("[10@164+82, 11@246+82, 12@328+82]", shown());
	}

	@Test
	public void cancelledPickFreesTheWidgetId() throws Exception {
		// Replaces the static service that AppWidgetHost calls with a proxy that records the
		// second argument of each deleteAppWidgetId call and returns null for every call; the
		// finally block clears it so it does not outlive this test.
		Field service = AppWidgetHost.class.getDeclaredField("sService");
		service.setAccessible(true);
		List<Object> freed = new ArrayList<Object>();
		service.set(null, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IAppWidgetService.class },
				(proxy, method, args) -> {
					if (method.getName().equals("deleteAppWidgetId")) {
						freed.add(args[1]);
					}
					return null;
				}));
		try {
			IntentForResult pick = longPressHome(20);
			// On a cancelled pick the launcher is expected to delete id 20 and add no widget view.
			shadowOf(home).receiveResult(pick.intent, Activity.RESULT_CANCELED, idIntent(20));
			assertEquals("[20]", freed.toString());
			assertEquals("[]", shown());
		} finally {
			service.set(null, null);
		}
	}

	/**
	 * Builds provider info by hand, with the label taken from the short class name.
	 */
	private static AppWidgetProviderInfo provider(ComponentName name, ComponentName configure) {
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = name;
		info.configure = configure;
		info.providerInfo = new ActivityInfo();
		info.providerInfo.packageName = name.getPackageName();
		info.providerInfo.name = name.getClassName();
		info.providerInfo.nonLocalizedLabel = name.getShortClassName();
		info.providerInfo.applicationInfo = new ApplicationInfo();
		info.providerInfo.applicationInfo.packageName = name.getPackageName();
		return info;
	}

	/**
	 * setup() runs create through resume; idling 500 ms of looper time then lets posted work
	 * finish before any assertion.
	 */
	private void start() {
		launcher = Robolectric.buildActivity(OldLaucherActivity.class).setup();
		home = launcher.get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private void restart() {
		launcher.pause().stop().destroy();
		start();
	}

	/**
	 * Takes the fragment at pager position 1, reads its private mAppWidgetHost by reflection and
	 * tells the shadow host which id to hand out next.
	 */
	private void nextWidgetId(int id) throws Exception {
		Object fragment = ((FragmentAdapter) ((ViewPager) home.findViewById(R.id.viewpager)).getAdapter()).getItem(1);
		Field host = fragment.getClass().getDeclaredField("mAppWidgetHost");
		host.setAccessible(true);
		shadowOf((AppWidgetHost) host.get(fragment)).setAppWidgetIdToAllocate(id);
	}

	/**
	 * Must set the id first, because the long press allocates it and puts it into the pick intent.
	 */
	private IntentForResult longPressHome(int id) throws Exception {
		nextWidgetId(id);
		home.findViewById(R.id.empty_cart_view).performLongClick();
		return shadowOf(home).getNextStartedActivityForResult();
	}

	/**
	 * Fires every item whose title matches; if none matches, no pick is started.
	 */
	private IntentForResult chooseMenu(String title, int id) throws Exception {
		nextWidgetId(id);
		home.openOptionsMenu();
		Menu menu = shadowOf(home).getOptionsMenu();
		for (int i = 0; i < menu.size(); i++) {
			if (title.equals(menu.getItem(i).getTitle().toString())) {
				home.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
			}
		}
		return shadowOf(home).getNextStartedActivityForResult();
	}

	/**
	 * Binds the id to the chosen provider before delivering RESULT_OK, so the id already has a
	 * provider when the launcher handles the result; a missing id extra gives -1.
	 */
	private void picked(IntentForResult pick, AppWidgetProviderInfo chosen) {
		int id = pick.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		shadowOf(widgets).bindAppWidgetId(id, chosen.provider);
		shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, idIntent(id));
	}

	private static Intent idIntent(int id) {
		return new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
	}

	/**
	 * Checks that the first popup item is the delete entry, then calls the popup's listener
	 * directly rather than clicking a visible popup.
	 */
	private static void chooseDelete() {
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		MenuItem item = popup.getMenu().getItem(0);
		assertEquals("删除", item.getTitle().toString());
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
	}

	/**
	 * Returns null when no child widget has that id.
	 */
	private View widgetView(int id) {
		ViewGroup root = (ViewGroup) home.findViewById(R.id.empty_cart_view);
		for (int i = 0; i < root.getChildCount(); i++) {
			View v = root.getChildAt(i);
			if (v instanceof AppWidgetHostView && ((AppWidgetHostView) v).getAppWidgetId() == id) {
				return v;
			}
		}
		return null;
	}

	/**
	 * Lists only visible AppWidgetHostView children in child order, so deleted views that are left
	 * GONE are skipped.
	 */
	private String shown() {
		List<String> out = new ArrayList<String>();
		ViewGroup root = (ViewGroup) home.findViewById(R.id.empty_cart_view);
		for (int i = 0; i < root.getChildCount(); i++) {
			View v = root.getChildAt(i);
			if (v instanceof AppWidgetHostView && v.getVisibility() == View.VISIBLE) {
				RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) v.getLayoutParams();
				out.add(((AppWidgetHostView) v).getAppWidgetId() + "@" + p.topMargin + "+" + p.height);
			}
		}
		return out.toString();
	}

	/**
	 * Opens info.db read-only, apart from the app's own helper; AppId, Margin1 and Margin2 map to
	 * id, top and height, and row order is whatever SQLite returns.
	 */
	private String saved() {
		List<String> out = new ArrayList<String>();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("info.db").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery("select AppId, Margin1, Margin2 from HomePageItemData where type = ?",
				new String[] { "Widget" });
		while (c.moveToNext()) {
			out.add(c.getInt(0) + "@" + c.getInt(1) + "+" + c.getInt(2));
		}
		c.close();
		db.close();
		return out.toString();
	}
}
