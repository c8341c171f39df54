/*
 * Drives the launcher's tools page under Robolectric: each test builds OldLaucherActivity, shows
 * fragment 0, taps its buttons by view id and then checks two things. It checks the system state
 * the button should change (Wi-Fi, mobile data, camera flash mode, Settings.System values,
 * Bluetooth, ringer mode, started intents, dialogs, toasts) and the resource name of the matching
 * icon. setUp fills the shared service fields before every test, while activity and controller
 * exist only after start(), so start must run before icon or tap. Some tests swap in the nested
 * shadows through @Config to force the failure paths.
 */
package com.prirara.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirara.launcher.activity.OldLaucherActivity;
import com.obsatix.desktop.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ToolsPageTest {
	private Application app;
	/**
	 * Kept so a test can drive later lifecycle steps (pause, resume, destroy) on the same activity
	 * that start() built.
	 */
	private ActivityController<OldLaucherActivity> controller;
	private OldLaucherActivity<?> activity;
	private WifiManager wifi;
	private ConnectivityManager cm;
	private AudioManager audio;
	private ContentResolver cr;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		TestSupport.server();
		app = RuntimeEnvironment.getApplication();
		wifi = app.getSystemService(WifiManager.class);
		cm = app.getSystemService(ConnectivityManager.class);
		audio = app.getSystemService(AudioManager.class);
		cr = app.getContentResolver();
		// A phone with a SIM: the default data subscription has a TelephonyManager.
		TelephonyManager tm = app.getSystemService(TelephonyManager.class);
		// Registers tm itself as the manager for the default data subscription, so code that asks
		// for a per-subscription TelephonyManager reaches this same shadowed instance.
		shadowOf(tm).setTelephonyManagerForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId(), tm);
	}

	private void start() throws Exception {
		// setup() carries the activity through create, start, resume and visible;
		// ChangeFragement(0, false) then shows page 0, whose buttons every test taps.
		controller = Robolectric.buildActivity(OldLaucherActivity.class).setup();
		activity = controller.get();
		activity.ChangeFragement(0, false);
		TestSupport.waitFor(() -> true);
	}

	private String icon(int id) {
		ImageView view = (ImageView) activity.findViewById(id);
		// Maps the drawable back to the entry name of the resource it was created from, so tests
		// compare names such as wifi_icon_press instead of generated ids.
		return app.getResources().getResourceEntryName(shadowOf(view.getDrawable()).getCreatedFromResId());
	}

	private void tap(int id) throws Exception {
		activity.findViewById(id).performClick();
		TestSupport.waitFor(() -> true);
	}

	private void send(String action) throws Exception {
		// The broadcast carries no extras, so a receiver can only pass the icon checks that follow
		// if it reads the current state from the system service, not from the intent.
		app.sendBroadcast(new Intent(action));
		TestSupport.waitFor(() -> true);
	}

	private Intent started() {
		// Pops one intent from the application's queue of started activities and returns null once
		// the queue is empty, so assertNull(started()) proves nothing more was launched.
		return shadowOf(app).getNextStartedActivity();
	}

	private int setting(String name) {
		// Returns -1 when the key was never written, so an unset value cannot be mistaken for 0.
		return Settings.System.getInt(cr, name, -1);
	}

	@Test
	public void radiosSwitchAndIconsFollowStateBroadcasts() throws Exception {
		BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
		// Bluetooth is forced off before the page starts, so the first Bluetooth tap below has to
		// turn it on.
		shadowOf(bt).setState(BluetoothAdapter.STATE_OFF);
		start();
		assertTrue(wifi.isWifiEnabled());
		// Each radio check sends the state broadcast before reading the icon, so the receiver path
		// is what gets tested.
		send(WifiManager.WIFI_STATE_CHANGED_ACTION);
		assertEquals("wifi_icon_press", icon(R.id.iv_wifi));
		tap(R.id.btn_wifi);
		assertFalse(wifi.isWifiEnabled());
		send(WifiManager.WIFI_STATE_CHANGED_ACTION);
		assertEquals("wifi_icon", icon(R.id.iv_wifi));

		tap(R.id.btn_flow);
		assertTrue(cm.getMobileDataEnabled());
		send("android.intent.action.ANY_DATA_STATE");
		assertEquals("flow_icon_press", icon(R.id.iv_flow));
		tap(R.id.btn_flow);
		assertFalse(cm.getMobileDataEnabled());
		send("android.intent.action.ANY_DATA_STATE");
		assertEquals("flow_icon", icon(R.id.iv_flow));

		// No broadcast is sent for the flashlight, so its icon must change on the tap itself; the
		// torch state is read back from the camera's flash mode.
		tap(R.id.btn_flashlight);
		assertEquals("flashlight_icon_press", icon(R.id.iv_flashlight));
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, Camera.open(0).getParameters().getFlashMode());
		tap(R.id.btn_flashlight);
		assertEquals("flashlight_icon", icon(R.id.iv_flashlight));
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, Camera.open(0).getParameters().getFlashMode());

		// Airplane mode is read back as 1 or 0 from Settings.System, and again the icon is checked
		// with no broadcast in between.
		tap(R.id.btn_flightmode);
		assertEquals(1, setting(Settings.System.AIRPLANE_MODE_ON));
		assertEquals("flightmode_icon_press", icon(R.id.iv_flightmode));
		tap(R.id.btn_flightmode);
		assertEquals(0, setting(Settings.System.AIRPLANE_MODE_ON));
		assertEquals("flightmode_icon", icon(R.id.iv_flightmode));

		tap(R.id.btn_bluetooth);
		assertTrue(bt.isEnabled());
		send(BluetoothAdapter.ACTION_STATE_CHANGED);
		assertEquals("bluetooth_icon_press", icon(R.id.iv_bluetooth));
		// Only the enabling tap checks for a toast, the text 蓝牙已开启.
		assertEquals("蓝牙已开启", ShadowToast.getTextOfLatestToast());
		tap(R.id.btn_bluetooth);
		assertFalse(bt.isEnabled());
		send(BluetoothAdapter.ACTION_STATE_CHANGED);
		assertEquals("bluetooth_icon", icon(R.id.iv_bluetooth));
	}

	@Test
	public void settingsButtonsWriteTheSettingAndIcon() throws Exception {
		// Rotation is stored before start, so the icon shown at start must come from the stored
		// value.
		Settings.System.putInt(cr, Settings.System.ACCELEROMETER_ROTATION, 1);
		start();
		assertEquals("spin_icon_press", icon(R.id.iv_spin));
		tap(R.id.btn_spin);
		assertEquals(0, setting(Settings.System.ACCELEROMETER_ROTATION));
		assertEquals("spin_icon", icon(R.id.iv_spin));
		tap(R.id.btn_spin);
		assertEquals(1, setting(Settings.System.ACCELEROMETER_ROTATION));
		assertEquals("spin_icon_press", icon(R.id.iv_spin));

		// This test does not write SCREEN_BRIGHTNESS_MODE before start, and the page then shows
		// luminance_auto_icon. Trace: tap one stores SCREEN_BRIGHTNESS_MODE_AUTOMATIC (1) and
		// shows luminance_auto; tap two stores SCREEN_BRIGHTNESS_MODE_MANUAL (0) and shows
		// luminance_auto_icon again.
		assertEquals("luminance_auto_icon", icon(R.id.iv_luminance));
		tap(R.id.btn_luminance);
		assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, setting(Settings.System.SCREEN_BRIGHTNESS_MODE));
		assertEquals("luminance_auto", icon(R.id.iv_luminance));
		tap(R.id.btn_luminance);
		assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, setting(Settings.System.SCREEN_BRIGHTNESS_MODE));
		assertEquals("luminance_auto_icon", icon(R.id.iv_luminance));

		tap(R.id.btn_more);
		assertEquals(Settings.ACTION_SETTINGS, started().getAction());
	}

	@Test
	public void calculatorAndAlarmLaunchTheStockApps() throws Exception {
		// Both packages are installed through TestSupport under the names the page must pick; the
		// final assertNull shows the two taps started exactly two activities.
		TestSupport.installApp("com.android.calculator2", "Calculator");
		TestSupport.installApp("com.android.deskclock", "Clock");
		start();
		tap(R.id.btn_calculator);
		assertEquals("com.android.calculator2", started().getComponent().getPackageName());
		tap(R.id.btn_sveglia);
		assertEquals("com.android.deskclock", started().getComponent().getPackageName());
		assertNull(started());
	}

	@Test
	public void serviceDialogCallsOrCancels() throws Exception {
		start();
		tap(R.id.btn_service);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(((TextView) dialog.findViewById(R.id.tv1)).getText().toString().startsWith("是否拨打客服电话"));
		// bt2 closes the dialog and starts nothing; bt1, on the second dialog, starts ACTION_CALL
		// with the tel: URI and also closes it.
		dialog.findViewById(R.id.bt2).performClick();
		assertFalse(dialog.isShowing());
		assertNull(started());

		tap(R.id.btn_service);
		// The latest dialog is fetched again because the first one was dismissed and a new tap
		// must show a dialog anew.
		dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.bt1).performClick();
		Intent call = started();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:01055550123", call.getDataString());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void wifiAndMobileDataExcludeEachOther() throws Exception {
		start();
		// Wi-Fi is on at start, so enabling data must switch it off, and enabling Wi-Fi afterwards
		// must switch data off again.
		tap(R.id.btn_flow);
		assertTrue(cm.getMobileDataEnabled());
		assertFalse(wifi.isWifiEnabled());
		tap(R.id.btn_wifi);
		assertTrue(wifi.isWifiEnabled());
		assertFalse(cm.getMobileDataEnabled());
	}

	@Test
	public void ringerCyclesNormalSilentVibrate() throws Exception {
		start();
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		assertEquals("silentmode_icon", icon(R.id.iv_silentMode));
		// Expected order after each tap, starting from RINGER_MODE_NORMAL: silent, vibrate, then
		// normal again, with the icon name at the same index in icons.
		int[] modes = { AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_NORMAL };
		String[] icons = { "silentmode_icon_press", "vibration", "silentmode_icon" };
		for (int i = 0; i < modes.length; i++) {
			tap(R.id.btn_silentMode);
			assertEquals(modes[i], audio.getRingerMode());
			assertEquals(icons[i], icon(R.id.iv_silentMode));
		}
		// A mode change made outside the page, followed by RINGER_MODE_CHANGED_ACTION, must also
		// update the icon.
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		send(AudioManager.RINGER_MODE_CHANGED_ACTION);
		assertEquals("vibration", icon(R.id.iv_silentMode));
	}

	@Test
	public void calculatorAndAlarmMatchAppsByLabel() throws Exception {
		// The check below accepts any package starting with org.example.calc, so either label
		// containing 计算器 may win, while org.example.count, labelled only 计算, must not be chosen.
		TestSupport.installApp("org.example.count", "计算");
		TestSupport.installApp("org.example.clock", "闹钟");
		TestSupport.installApp("org.example.calc", "科学计算器");
		TestSupport.installApp("org.example.calc.more", "多功能计算器");
		start();
		tap(R.id.btn_sveglia);
		assertEquals("org.example.clock", started().getComponent().getPackageName());
		assertNull(started());
		tap(R.id.btn_calculator);
		String opened = started().getComponent().getPackageName();
		assertTrue(opened, opened.startsWith("org.example.calc"));
		assertNull(started());
	}

	@Test
	@Config(shadows = { BusyCamera.class, ReadOnlySettings.class, NoDataSetter.class })
	public void failuresToastOrOpenTheSystemScreen() throws Exception {
		// Makes BluetoothAdapter.getDefaultAdapter() return null for this test, which the page
		// answers with the 不支持蓝牙 toast.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		start();
		// NoDataSetter makes enabling data throw; the page toasts and, as the next line checks,
		// leaves Wi-Fi on, so Wi-Fi is dropped only once data is really on.
		tap(R.id.btn_flow);
		assertEquals("移动数据打开失败", ShadowToast.getTextOfLatestToast());
		assertTrue(wifi.isWifiEnabled());
		// BusyCamera makes Camera.open() throw, so the torch fails with a toast and the icon stays
		// off.
		tap(R.id.btn_flashlight);
		assertEquals("手电筒打开失败", ShadowToast.getTextOfLatestToast());
		assertEquals("flashlight_icon", icon(R.id.iv_flashlight));
		// ReadOnlySettings refuses the airplane key, and the page falls back to opening the
		// airplane mode settings screen.
		tap(R.id.btn_flightmode);
		assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, started().getAction());
		tap(R.id.btn_bluetooth);
		assertEquals("对不起，您的手机不支持蓝牙！", ShadowToast.getTextOfLatestToast());
		// This test installs no apps, so both buttons must fail with the same toast.
		for (int button : new int[] { R.id.btn_calculator, R.id.btn_sveglia }) {
			// Cleared before each tap so the toast read afterwards cannot be the one left by the
			// previous button.
			ShadowToast.reset();
			tap(button);
			assertEquals("对不起，打开失败！", ShadowToast.getTextOfLatestToast());
		}
		// The airplane settings intent was already popped, so no other activity may have been
		// started.
		assertNull(started());
	}

	@Implements(Camera.class)
	public static class BusyCamera extends ShadowCamera {
		/**
		 * Only the no-argument open() is replaced; it throws the RuntimeException the platform
		 * uses when it cannot connect to the camera.
		 */
		@Implementation
		protected static Camera open() {
			throw new RuntimeException("Fail to connect to camera service");
		}
	}

	@Test
	@Config(shadows = TrackedCamera.class)
	public void pageFreesTheTorchCameraAndKeepsOneRegistrationOfItsReceivers() throws Exception {
		// With noTorch set, every parameter change throws; the page must toast and still release
		// the camera it opened.
		TrackedCamera.noTorch = true;
		start();
		tap(R.id.btn_flashlight);
		assertEquals("手电筒打开失败", ShadowToast.getTextOfLatestToast());
		// last is recorded in startPreview, so it names the camera that was previewed during this
		// tap.
		assertTrue(TrackedCamera.last.isReleased());
		TrackedCamera.noTorch = false;
		tap(R.id.btn_flashlight);
		assertEquals("flashlight_icon_press", icon(R.id.iv_flashlight));
		// Equal receiver counts around pause and resume show that resuming does not register the
		// page's receivers a second time.
		int receivers = shadowOf(app).getRegisteredReceivers().size();
		controller.pause().resume();
		assertEquals(receivers, shadowOf(app).getRegisteredReceivers().size());
		// The lit torch keeps its camera through pause and resume and releases it only when the
		// activity is destroyed.
		assertFalse(TrackedCamera.last.isReleased());
		controller.pause().stop().destroy();
		assertTrue(TrackedCamera.last.isReleased());
	}

	@Implements(Camera.class)
	public static class TrackedCamera extends ShadowCamera {
		/**
		 * Static so the test can reach the shadow behind the page's camera and switch failures on
		 * before a tap; the test resets noTorch itself before the second tap.
		 */
		static TrackedCamera last;
		static boolean noTorch;

		@Implementation
		protected void startPreview() {
			last = this;
			super.startPreview();
		}

		@Implementation
		protected void setParameters(Camera.Parameters parameters) {
			// Throws for any parameter set while noTorch is on, not only for the flash mode.
			if (noTorch) {
				throw new RuntimeException("no torch mode");
			}
			super.setParameters(parameters);
		}
	}

	@Implements(TelephonyManager.class)
	public static class NoDataSetter extends ShadowTelephonyManager {
		@Implementation
		public void setDataEnabled(boolean enable) {
			// Throws the SecurityException the platform gives apps without MODIFY_PHONE_STATE, so
			// the data toggle always fails under this shadow.
			throw new SecurityException("MODIFY_PHONE_STATE");
		}
	}

	@Implements(Settings.System.class)
	public static class ReadOnlySettings extends ShadowSettings.ShadowSystem {
		@Implementation
		protected static boolean putInt(ContentResolver resolver, String name, int value) {
			// Only the airplane key is refused; any other int is stored as its decimal string
			// through putString, which Settings.System.getInt parses back, so rotation and
			// brightness writes still work.
			if (Settings.System.AIRPLANE_MODE_ON.equals(name)) {
				throw new SecurityException("WRITE_SETTINGS");
			}
			return putString(resolver, name, Integer.toString(value));
		}
	}
}
