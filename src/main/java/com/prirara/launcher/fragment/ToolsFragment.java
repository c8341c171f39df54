/*
 * Runs a launcher quick-settings panel that toggles Wi-Fi, mobile data, the torch, airplane mode,
 * Bluetooth, auto-rotate, ringer mode and auto brightness, and launches the alarm app, the
 * calculator, system Settings or a call dialog. onCreateView inflates the grid, wires every button
 * to onClick, paints icons from the current system state and builds the receivers and observers
 * that onResume registers and onPause unregisters. onClick changes state through system managers,
 * Settings.System writes or reflection. Some icons are set on the spot, while Wi-Fi, data,
 * airplane and Bluetooth icons wait for the matching broadcast. Torch state lives in torchOff and
 * camera, shared by onClick and onDestroy.
 */
package com.prirara.launcher.fragment;

import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.prirara.launcher.bean.AppItem;
import com.prirara.launcher.util.Tools;
import com.obsatix.desktop.R;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * 快捷设置按钮Fragment
 * 
 */
public class ToolsFragment extends basefragment implements View.OnClickListener {
	/**
	 * Flipped by onClick only after every camera call has succeeded, so an exception leaves the
	 * old value; the catch block and onDestroy read it to decide whether the camera needs
	 * releasing.
	 */
	private boolean torchOff = true;
	/**
	 * Held open for as long as the torch is lit and released on the switch-off tap, or when the
	 * page is destroyed. While lit, no other app can open the camera.
	 */
	private Camera camera = null;
	/**
	 * Fetched on switch-on and reused on switch-off, so switching off relies on the same camera
	 * still being open.
	 */
	private Camera.Parameters parameters = null;
	private ImageView iv_wifi, iv_flow, iv_flashlight, iv_flightmode,
			iv_bluetooth, iv_calculator, iv_gps, iv_spin, iv_silentMode,
			iv_sveglia, iv_luminance, iv_service;
	private BluetoothAdapter mBluetoothAdapter;
	private ConnectivityManager mConnectivityManager;
	private WifiManager mWifiManager;
	private PowerManager mPowerManager;
	private AudioManager mAudioManager;
	private BrightObserver mBrightObserver;
	private RotationObserver mRotationObserver;
	private DevicePolicyManager manager;
	/**
	 * Fetched once in onCreateView; the alarm and calculator taps search it, so apps installed
	 * later are only seen once the view is rebuilt.
	 */
	private List<AppItem> list;
	private static final String BLUETOOTH_STATE_CHANGED = "android.bluetooth.adapter.action.STATE_CHANGED";
	private static final String BLUETOOTH_ACTION = "android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED";
	/**
	 * Same string as Intent.ACTION_AIRPLANE_MODE_CHANGED, so the broadcast that setAirplaneMode
	 * sends also reaches MyBroadcastReceiver and repaints the icon.
	 */
	private static final String AIRPLANEMODE = "android.intent.action.AIRPLANE_MODE";
	private static final String WIFI = "android.net.wifi.WIFI_STATE_CHANGED";
	/**
	 * Kept out of the shared filter; it has its own receiver and filter, registered next to the
	 * others.
	 */
	private static final String MOBILEDATA = "android.intent.action.ANY_DATA_STATE";
	private static final String RINGERMODE = "android.media.RINGER_MODE_CHANGED";
	private MyBroadcastReceiver receiver;
	private IntentFilter filter;
	private MobilDataReceiver mobilDataReceiver;
	private IntentFilter mobilDatafilter ;
	private DevicePolicyManager devicePolicyManager;
	/**
	 * Kept in a field so the anonymous button listeners can dismiss it; each service tap replaces
	 * it with a new dialog.
	 */
	private Dialog dialog;

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater
				.inflate(R.layout.tools_fragment, container, false);
		// Must be set before initBackground, which reads the ringer mode through it.
		mAudioManager = (AudioManager) getActivity().getSystemService(
				Context.AUDIO_SERVICE);
		initThisView(view);
		// Runs after initThisView because it paints the image views found there; it also creates
		// mWifiManager, which onClick and the Wi-Fi receiver branch use.
		initBackground();
		list = Tools.getAppInfo();
		// Receivers and filters are only built here; registration happens in onResume.
		receiver = new MyBroadcastReceiver();
		filter = new IntentFilter();
		filter.addAction(BLUETOOTH_STATE_CHANGED);
		filter.addAction(BLUETOOTH_ACTION);
		filter.addAction(AIRPLANEMODE);
		filter.addAction(WIFI);
		filter.addAction(RINGERMODE);
		mobilDataReceiver = new MobilDataReceiver();
		mobilDatafilter = new IntentFilter();
		mobilDatafilter.addAction(MOBILEDATA);
		// The observers' field initializers call getActivity(), so they are built while the
		// fragment is attached; a Handler made on the main thread delivers their onChange calls
		// there.
		mRotationObserver = new RotationObserver(new Handler());
		mPowerManager = (PowerManager) getActivity().getSystemService(
				Context.POWER_SERVICE);
		mBrightObserver = new BrightObserver(new Handler());
		return view;
	}

	private void initThisView(View view) {
		// All twelve buttons share this fragment as listener, and onClick dispatches on the view
		// id.
		view.findViewById(R.id.btn_wifi).setOnClickListener(this);
		view.findViewById(R.id.btn_flow).setOnClickListener(this);
		view.findViewById(R.id.btn_flashlight).setOnClickListener(this);
		view.findViewById(R.id.btn_flightmode).setOnClickListener(this);
		view.findViewById(R.id.btn_bluetooth).setOnClickListener(this);
		view.findViewById(R.id.btn_calculator).setOnClickListener(this);
		view.findViewById(R.id.btn_more).setOnClickListener(this);
		view.findViewById(R.id.btn_silentMode).setOnClickListener(this);
		view.findViewById(R.id.btn_sveglia).setOnClickListener(this);
		view.findViewById(R.id.btn_spin).setOnClickListener(this);
		view.findViewById(R.id.btn_luminance).setOnClickListener(this);
		view.findViewById(R.id.btn_service).setOnClickListener(this);

		// The image views carry the state icons and are separate from the clickable buttons; an
		// icon ending in _press marks the feature as on.
		iv_wifi = (ImageView) view.findViewById(R.id.iv_wifi);
		iv_flow = (ImageView) view.findViewById(R.id.iv_flow);
		iv_flashlight = (ImageView) view.findViewById(R.id.iv_flashlight);
		iv_flightmode = (ImageView) view.findViewById(R.id.iv_flightmode);
		iv_bluetooth = (ImageView) view.findViewById(R.id.iv_bluetooth);
		iv_calculator = (ImageView) view.findViewById(R.id.iv_calculator);
		iv_gps = (ImageView) view.findViewById(R.id.iv_gps);
		iv_silentMode = (ImageView) view.findViewById(R.id.iv_silentMode);
		iv_sveglia = (ImageView) view.findViewById(R.id.iv_sveglia);
		iv_spin = (ImageView) view.findViewById(R.id.iv_spin);
		iv_luminance = (ImageView) view.findViewById(R.id.iv_luminance);
		iv_service = (ImageView) view.findViewById(R.id.iv_service);

	}

	/**
	 * 初始化时设置背景色
	 */
	public void initBackground() {
		// Created here rather than in onCreateView, so this method must run before any click or
		// broadcast uses mWifiManager.
		mWifiManager = (WifiManager) getActivity().getSystemService(
				Context.WIFI_SERVICE);
		mConnectivityManager = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		Log.i("aa", "初始化:"+getMobileDataStatus(null));
		// 设置流量图标
		if (getMobileDataStatus(null)) {
			iv_flow.setImageResource(R.drawable.flow_icon_press);
		} else {
			iv_flow.setImageResource(R.drawable.flow_icon);
		}
		// 设置手电背景色
		if (torchOff) {
			iv_flashlight.setImageResource(R.drawable.flashlight_icon);
		} else {
			iv_flashlight.setImageResource(R.drawable.flashlight_icon_press);
		}
		// 设置飞行模式图标
		if (getAirplaneModeStatus()) {
			iv_flightmode.setImageResource(R.drawable.flightmode_icon_press);
		} else {
			iv_flightmode.setImageResource(R.drawable.flightmode_icon);
		}
		// 设置蓝牙图标
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter != null) {
			// The turning states leave the icon unchanged until a state broadcast arrives.
			switch (getBluetoothStatus()) {
			case BluetoothAdapter.STATE_OFF:
				iv_bluetooth.setImageResource(R.drawable.bluetooth_icon);
				break;
			case BluetoothAdapter.STATE_ON:
				iv_bluetooth.setImageResource(R.drawable.bluetooth_icon_press);
				break;
			}
		}
		// 设置旋转屏幕图标背景
		if (getRotationStatus(getActivity()) == 1) {
			iv_spin.setImageResource(R.drawable.spin_icon_press);
		} else {
			iv_spin.setImageResource(R.drawable.spin_icon);
		}
		// 设置静音图标背景色
		switch (getSilentStatus()) {
		case AudioManager.RINGER_MODE_SILENT:
			iv_silentMode.setImageResource(R.drawable.silentmode_icon_press);
			break;
		case AudioManager.RINGER_MODE_VIBRATE:
			iv_silentMode.setImageResource(R.drawable.vibration);
			break;
		case AudioManager.RINGER_MODE_NORMAL:
			iv_silentMode.setImageResource(R.drawable.silentmode_icon);
			break;
		}
		// luminance_auto marks automatic mode; a missing brightness-mode setting reads as manual.
		if (getBrightStatus()) {
			iv_luminance.setImageResource(R.drawable.luminance_auto);
		} else {
			iv_luminance.setImageResource(R.drawable.luminance_auto_icon);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_wifi:
			// The Wi-Fi icon is not set here; the WIFI_STATE_CHANGED broadcast repaints it.
			// Switching Wi-Fi on first switches mobile data off, so this panel never turns both
			// on.
			if (mWifiManager.isWifiEnabled()) {
				mWifiManager.setWifiEnabled(false);
			} else {
				if (getMobileDataStatus(null)) {

					setMobileDataStatus(false);
				} 
				mWifiManager.setWifiEnabled(true);
			}
			break;
		case R.id.btn_flow:
			Log.i("aa", "点击："+getMobileDataStatus(null));
			// The data icon is only repainted by MobilDataReceiver once the data state broadcast
			// arrives.
			if (getMobileDataStatus(null)) {
				setMobileDataStatus(false);
				} else {
					// The earlier Wi-Fi state is kept for the failure path. Example: Wi-Fi on,
					// data off, so Wi-Fi goes off; setDataEnabled then throws, the setter returns
					// false and Wi-Fi is switched back on.
					boolean wifi = mWifiManager.isWifiEnabled();
					if (wifi) {
						mWifiManager.setWifiEnabled(false);
					}
					// When data cannot be switched on, Wi-Fi comes back and the user is told.
					if (!setMobileDataStatus(true)) {
						mWifiManager.setWifiEnabled(wifi);
						Toast.makeText(getActivity(), "移动数据打开失败", Toast.LENGTH_LONG).show();
					}
					}
			break;
		case R.id.btn_flashlight:
			try {
				// 手电背景色设置
				if (torchOff) {
					// Camera.open() opens the first back-facing camera; preview starts before
					// torch mode is set. The icon and flag change only after all four calls
					// succeed.
					camera = Camera.open();
					camera.startPreview();
					parameters = camera.getParameters();
					parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
					camera.setParameters(parameters);

					iv_flashlight
							.setImageResource(R.drawable.flashlight_icon_press);
					torchOff = false;

				} else {
					// Uses the camera and parameters kept from switch-on; after release the camera
					// field still holds the released object.
					parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					camera.setParameters(parameters);
					camera.stopPreview();
					camera.release();
					iv_flashlight.setImageResource(R.drawable.flashlight_icon);
					torchOff = true;

				}

			} catch (Exception e) {
				// A camera opened by a switch-on that then failed is freed again.
				if (torchOff && camera != null) {
					camera.release();
					camera = null;
				}
				Toast.makeText(getActivity(), "手电筒打开失败", Toast.LENGTH_LONG)
						.show();
			}
			break;
		case R.id.btn_flightmode:
			// The icon is not set here; the broadcast sent by setAirplaneMode comes back to
			// MyBroadcastReceiver, which repaints it from the setting.
			if (getAirplaneModeStatus()) {
				setAirplaneMode(getActivity(), false);
			} else {
				setAirplaneMode(getActivity(), true);
			}
			break;
		case R.id.btn_bluetooth:
			// The icon follows later through the Bluetooth state broadcasts handled by
			// refreshButton.
			setBluetoothStatus();
			break;
		case R.id.btn_luminance:
			setBrightStatus();
			break;
		case R.id.btn_spin:// 屏幕旋转
			// The icon is set directly because RotationObserver has no onChange of its own, so the
			// change notification repaints nothing.
			if (getRotationStatus(getActivity()) == 1) {
				iv_spin.setImageResource(R.drawable.spin_icon);
				setRotationStatus(getActivity().getContentResolver(), 0);
				
			} else {
				setRotationStatus(getActivity().getContentResolver(), 1);
				iv_spin.setImageResource(R.drawable.spin_icon_press);
			}
			break;
		case R.id.btn_silentMode:
			setSilentMode();
			break;
		case R.id.btn_sveglia:// 闹钟
			boolean isOpen = false;
			// The first match wins. Stock package names are tried per item, then label rules for
			// labels of two characters or more: an exact match, a label ending in the
			// two-character keyword, then a label containing it.
			for (int i = 0; i < list.size(); i++) {
				AppItem item = list.get(i);
				// Package checks run inside each iteration, so an earlier list item matching only
				// by label wins over a later stock clock item: list order beats rule order.
				if ("com.android.deskclock".equals(item.getPacketName())) {
					Tools.startAppByPackageName(mContext,
							item.getPacketName());
					isOpen = true;
					break;
				}
				if ("com.android.alarmclock".equals(item.getPacketName())) {
					// Launches by the literal name; it equals the item's package name because the
					// check just passed.
					Tools.startAppByPackageName(mContext,
							"com.android.alarmclock");
					isOpen = true;
					break;
				}
				// The length check guards the substring on the last two characters below. Labels
				// shorter than two characters never match by name.
				if (item.getName().length() >= 2) {
					if ("时间".equals(item.getName())) {
						Tools.startAppByPackageName(mContext,
								item.getPacketName());
						isOpen = true;
						break;
					}
					if ("闹钟".equals(item.getName())) {
						Tools.startAppByPackageName(mContext,
								item.getPacketName());
						isOpen = true;
						break;
					}
					if ("时钟".equals(item.getName())) {
						Tools.startAppByPackageName(mContext,
								item.getPacketName());
						isOpen = true;
						break;
					}
					// Example: a label of four characters ending in the keyword, such as 我的闹钟,
					// gives substring(2) equal to 闹钟 and matches.
					if ("闹钟".equals(item.getName().substring(
							item.getName().length() - 2))) {
						Tools.startAppByPackageName(mContext,
								item.getPacketName());
						isOpen = true;
						break;
					}
					boolean isSame = false;
					// Catches labels with the keyword anywhere, such as 闹钟助手, which the ending
					// check missed.
					if (item.getName().indexOf("闹钟") != -1
							|| "闹钟".indexOf(item.getName()) != -1) {
						isSame = true;
					}
					if (isSame == true) {
						Tools.startAppByPackageName(mContext,
								item.getPacketName());
						isOpen = true;
						break;
					}
				}
			}
			// isOpen records only that a matching item was found; whether
			// Tools.startAppByPackageName actually started it is not checked.
			if (!isOpen) {
				Toast.makeText(mContext, "对不起，打开失败！", Toast.LENGTH_SHORT)
						.show();
			}
			break;
		case R.id.btn_calculator:
			// Reuses the isOpen variable declared in the alarm case, since switch cases share one
			// scope; it must be assigned here before use.
			isOpen = false;
			// As in the alarm loop, the first match wins, so one tap launches one app. The stock
			// package name is tried per item, then the label rules.
			for (int i = 0; i < list.size(); i++) {
				AppItem item = list.get(i);
				if ("com.android.calculator2".equals(item.getPacketName())) {
					Tools.startAppByPackageName(mContext,
							item.getPacketName());
					isOpen = true;
					break;
				}
				// The exact label match applies at any length, so a three-character label can only
				// match by this rule.
				if ("计算器".equals(item.getName())) {
					Tools.startAppByPackageName(mContext,
							item.getPacketName());
					isOpen = true;
					break;
				}
				// The stricter length test keeps substring(length - 3) in range. Example: 科学计算器
				// has length 5, substring(2) gives 计算器 and it matches.
				if (item.getName().length() > 3) {
					if ("计算器".equals(item.getName().substring(
							item.getName().length() - 3))) {
						Tools.startAppByPackageName(mContext,
								item.getPacketName());
						isOpen = true;
						break;
					}
					boolean isSame = false;
					if (item.getName().indexOf("计算器") != -1
							|| "计算器".indexOf(item.getName()) != -1) {
						isSame = true;
					}
					if (isSame == true) {
						Tools.startAppByPackageName(mContext,
								item.getPacketName());
						isOpen = true;
						break;
					}
				}
			}
			if (!isOpen) {
				Toast.makeText(mContext, "对不起，打开失败！", Toast.LENGTH_SHORT)
						.show();
			}
			break;
		case R.id.btn_more:
			// Opens the main system Settings screen.
			Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
			startActivity(intent);
			break;
		case R.id.btn_service:
			dialog = new Dialog(getActivity());
			dialog.setTitle("提示：");
			View view = LayoutInflater.from(getActivity()).inflate(
					R.layout.service, null);
			TextView tv = (TextView) view.findViewById(R.id.tv1);
			Button bt1 = (Button) view.findViewById(R.id.bt1);
			Button bt2 = (Button) view.findViewById(R.id.bt2);
			dialog.setContentView(view);
			// The shown text and the tel URI built in the call listener carry the same number and
			// must be kept in step.
			tv.setText("是否拨打客服电话：010-55550123");
			dialog.show();
			bt1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					// ACTION_CALL places the call without going through the dialer and needs the
					// CALL_PHONE permission.
					intent.setAction(Intent.ACTION_CALL);
					intent.setData(Uri.parse("tel:" + "010" + "55550123"));
					startActivity(intent);
					dialog.dismiss();
				}
			});
			bt2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();

				}
			});

			break;
		}
	}

	/**
	 * 得到蓝牙状态
	 */
	private int getBluetoothStatus() {
		// Dereferences mBluetoothAdapter, so callers must rule out null first; initBackground and
		// setBluetoothStatus do.
		return mBluetoothAdapter.getState();
	}

	/**
	 * 根据蓝牙状态刷新按钮图标
	 */
	private void refreshButton() {
		// Only the final states toast and repaint. Example: switching on sends TURNING_ON, which
		// changes nothing, then ON, which shows the toast and the pressed icon.
		switch (getBluetoothStatus()) {
		case BluetoothAdapter.STATE_OFF:
			Toast.makeText(getActivity(), "蓝牙已关闭", Toast.LENGTH_SHORT).show();
			iv_bluetooth.setImageResource(R.drawable.bluetooth_icon);
			break;
		case BluetoothAdapter.STATE_ON:
			Toast.makeText(getActivity(), "蓝牙已开启", Toast.LENGTH_SHORT).show();
			iv_bluetooth.setImageResource(R.drawable.bluetooth_icon_press);
			break;
		}
	}

	/**
	 * 蓝牙功能开关
	 */
	private void setBluetoothStatus() {
		if (mBluetoothAdapter != null) {
			// A tap during a transition reverses it: turning-on leads to disable and turning-off
			// to enable. Both calls only start the change, and the icon follows by broadcast.
			switch (getBluetoothStatus()) {
			case BluetoothAdapter.STATE_OFF:
				mBluetoothAdapter.enable();
				break;
			case BluetoothAdapter.STATE_TURNING_ON:
				mBluetoothAdapter.disable();
				break;
			case BluetoothAdapter.STATE_ON:
				mBluetoothAdapter.disable();
				break;
			case BluetoothAdapter.STATE_TURNING_OFF:
				mBluetoothAdapter.enable();
				break;
			}
		} else {
			Toast.makeText(getActivity(), "对不起，您的手机不支持蓝牙！",
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * 得到自动亮度状态
	 */
	private boolean getBrightStatus() {
		// Starts as false so a missing mode setting reads as manual.
		boolean auto = false;
		ContentResolver contentResolver = getActivity().getContentResolver();
		try {
			int val = Settings.System.getInt(contentResolver,
					Settings.System.SCREEN_BRIGHTNESS_MODE);
			if (val == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
				auto = true;
			} else
				auto = false;
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		return auto;
	}

	/**
	 * 设置自动亮度与手动调节亮度切换
	 */
	private void setBrightStatus() {
		// The icon is set directly because BrightObserver.onChange only calls super, so setting
		// changes never repaint it.
		if (getBrightStatus()) {
			stopAutoBrightness(getActivity().getContentResolver());
			iv_luminance.setImageResource(R.drawable.luminance_auto_icon);
		} else {
			startAutoBrightness(getActivity().getContentResolver());
			iv_luminance.setImageResource(R.drawable.luminance_auto);
		}
	}

	private class BrightObserver extends ContentObserver {
		/**
		 * This initializer runs when the observer is constructed, so getActivity() must be
		 * non-null then; the resolver is kept for both register and unregister.
		 */
		ContentResolver mResolver = getActivity().getContentResolver();

		public BrightObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);

		}

		public void startObserver() {
			// notifyForDescendants is false, so only these two exact URIs are watched; the single
			// unregister call removes both registrations.
			mResolver.registerContentObserver(Settings.System
					.getUriFor(Settings.System.SCREEN_BRIGHTNESS), false, this);
			mResolver.registerContentObserver(Settings.System
					.getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE), false,
					this);
		}

		public void stopObserver() {
			mResolver.unregisterContentObserver(this);
		}

	}

	/**
	 * 设置屏幕亮度
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void setLight(int light) {
		try {
			// Uses reflection to read PowerManager's private mService field and invoke
			// setBacklightBrightness(int) on it; each reflection failure is printed and otherwise
			// ignored.
			Field field = Class.forName(mPowerManager.getClass().getName())
					.getDeclaredField("mService");
			field.setAccessible(true);
			Object iPM = field.get(mPowerManager);
			Class iPMClass = Class.forName(iPM.getClass().getName());
			Method method = iPMClass.getDeclaredMethod(
					"setBacklightBrightness", Integer.TYPE);
			method.setAccessible(true);
			method.invoke(iPM, light);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} finally {
			switch (getSilentStatus()) {
			case AudioManager.RINGER_MODE_SILENT:
				iv_silentMode
						.setImageResource(R.drawable.silentmode_icon_press);
				break;
			case AudioManager.RINGER_MODE_VIBRATE:
				iv_silentMode.setImageResource(R.drawable.vibration);
				break;
			case AudioManager.RINGER_MODE_NORMAL:
				iv_silentMode.setImageResource(R.drawable.silentmode_icon);
				break;
			}

		}

	}

	/**
	 * 设置自动亮度模式
	 * 
	 * @param cr
	 */
	public void startAutoBrightness(ContentResolver cr) {
		Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
	}

	/**
	 * 设置手动亮度模式
	 * 
	 * @param cr
	 */
	public void stopAutoBrightness(ContentResolver cr) {
		Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
	}

	/***
	 * 设置屏幕的亮度
	 * 
	 * @param resolver
	 * @param value
	 */
	public void setScreenLightValue(ContentResolver resolver, int value) {
		// SCREEN_BRIGHTNESS takes 0 to 255; the value is written as given, without clamping.
		Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, value);
	}

	/**
	 * 返回飞行模式状态，true为开启，false为关闭
	 */
	private boolean getAirplaneModeStatus() {
		// Defaults to 0, so a missing setting reads as airplane mode off.
		return (Settings.System.getInt(getActivity().getContentResolver(),
				Settings.System.AIRPLANE_MODE_ON, 0) == 1);
	}

	/**
	 * 设置飞行模式，true为开启，false为关闭
	 */
	private void setAirplaneMode(Context context, boolean enabling) {
		try {
			// If this write throws SecurityException, the user gets a toast and the airplane-mode
			// settings screen instead. The receiver here ignores the state extra and re-reads the
			// setting.
			Settings.System.putInt(context.getContentResolver(),
					Settings.System.AIRPLANE_MODE_ON, enabling ? 1 : 0);
			Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
			intent.putExtra("state", enabling);
			context.sendBroadcast(intent);
		} catch (java.lang.SecurityException e) {
			Toast.makeText(getActivity(), "权限限制，无法直接开启飞行模式",
					Toast.LENGTH_LONG).show();
			Intent intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
			startActivity(intent);
		}

	}

	/**
	 * 得到屏幕旋转状态，0和1之间
	 */
	private int getRotationStatus(Context context) {
		// A missing setting leaves 0; callers compare with 1, so any value other than 1 counts as
		// off.
		int rotation = 0;
		try {
			rotation = Settings.System.getInt(context.getContentResolver(),
					Settings.System.ACCELEROMETER_ROTATION);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		return rotation;
	}

	/**
	 * 设置屏幕旋转
	 */
	private void setRotationStatus(ContentResolver resolver, int val) {
		Uri uri = Settings.System
				.getUriFor(Settings.System.ACCELEROMETER_ROTATION);
		Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION,
				val);
		// Notifies every observer of this URI, including RotationObserver, which takes no action
		// on it.
		resolver.notifyChange(uri, null);
	}

	/**
	 * 得到移动数据的状态
	 */
	private boolean getMobileDataStatus(Object[] arg) {
		boolean mobileDataEnabled = false; 
		try {
			ConnectivityManager cm = (ConnectivityManager) getActivity()
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			Class cmClass = cm.getClass();
			// Every caller passes null, so argClasses stays null, getMethod finds the no-argument
			// getMobileDataEnabled and invoke passes no arguments. A missing method or a null
			// result falls into the catch and gives false.
			Class[] argClasses = null;
			if (arg != null) {
				argClasses = new Class[1];
				argClasses[0] = arg.getClass();
			}
			Method method = cmClass.getMethod("getMobileDataEnabled",
					argClasses);

			Boolean isOpen = (Boolean) method.invoke(cm, arg);
			mobileDataEnabled = isOpen;
		} catch (Exception e) {
			System.out.println("得到移动数据状态出错");
		}
		return mobileDataEnabled;
	}

	/**
	 * 设置移动数据的状态
	 */
	private boolean setMobileDataStatus(boolean enabled) {

		try {
			// ConnectivityManager has no setMobileDataEnabled any more; TelephonyManager's
			// setDataEnabled is its form now, and getMobileDataEnabled reads that state.
			TelephonyManager tm = (TelephonyManager) getActivity()
					.getSystemService(Context.TELEPHONY_SERVICE);

			Class tmClass = tm.getClass();

			// Looks up setDataEnabled(boolean) on the runtime class. The method returns true only
			// when the invoke does not throw; a missing method or a permission failure inside it
			// gives false, which the data tap uses to restore Wi-Fi.
			Class[] argClasses = new Class[1];
			argClasses[0] = boolean.class;

			Method method = tmClass.getMethod("setDataEnabled",
					argClasses);

			method.invoke(tm, enabled);
			return true;

		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("移动数据设置错误: " + e.toString());
			return false;
		}
	}

	/**
	 * 移动数据状态广播接收器
	 * 
	 */
	private class MobilDataReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Re-reads the state by reflection instead of reading intent extras, so the icon
			// matches what initBackground would show.
			if (MOBILEDATA.equals(action)) {
				Log.i("aa", "接收到流量改变广播："+getMobileDataStatus(null));
				if (getMobileDataStatus(null)) {
					iv_flow.setImageResource(R.drawable.flow_icon_press);
				} else {
					iv_flow.setImageResource(R.drawable.flow_icon);
				}
			}
		}
	}

	/**
	 * wifi、飞行模式、铃声模式及蓝牙状态广播接收器
	 * 
	 */
	private class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Each action gets its own if, and an intent carries one action, so at most one branch
			// runs per broadcast.
			String action = intent.getAction();
			Log.i("aa", "action:"+action);
			// 判断它是否是wifi状态变化的Action
			if (WIFI.equals(action)) {
				Log.i("aa", "接收到wifi改变广播："+getMobileDataStatus(null));
				// isWifiEnabled is true only in the fully enabled state, so while Wi-Fi is still
				// enabling the plain icon shows.
				if (mWifiManager.isWifiEnabled()) {
					iv_wifi.setImageResource(R.drawable.wifi_icon_press);
				} else {
					iv_wifi.setImageResource(R.drawable.wifi_icon);
				}
			}
			if (AIRPLANEMODE.equals(action)) {
				if (getAirplaneModeStatus()) {
					iv_flightmode
							.setImageResource(R.drawable.flightmode_icon_press);
				} else {
					iv_flightmode.setImageResource(R.drawable.flightmode_icon);
				}
			}
			if (RINGERMODE.equals(action)) {
				switch (getSilentStatus()) {
				case AudioManager.RINGER_MODE_SILENT:
					iv_silentMode
							.setImageResource(R.drawable.silentmode_icon_press);
					break;
				case AudioManager.RINGER_MODE_VIBRATE:
					iv_silentMode.setImageResource(R.drawable.vibration);
					break;
				case AudioManager.RINGER_MODE_NORMAL:
					iv_silentMode.setImageResource(R.drawable.silentmode_icon);
					break;
				}
			}
			// A2DP connection changes also land here, so while the adapter is on each one shows
			// the Bluetooth-on toast again.
			if ((BLUETOOTH_STATE_CHANGED).equals(action)
					|| (BLUETOOTH_ACTION).equals(action)) {
				refreshButton();
			}
		}
	}

	/**
	 * 得到静音状态
	 */
	private int getSilentStatus() {
		// Returns one of the three RINGER_MODE constants, which every switch on it covers.
		return mAudioManager.getRingerMode();
	}

	/**
	 * 设置静音模式开关
	 */
	private void setSilentMode() {
		// Cycles normal to silent to vibrate to normal. The icon is set at once and set again when
		// the RINGER_MODE_CHANGED broadcast arrives.
		switch (getSilentStatus()) {
		case AudioManager.RINGER_MODE_SILENT:
			mAudioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
			iv_silentMode.setImageResource(R.drawable.vibration);
			break;
		case AudioManager.RINGER_MODE_VIBRATE:
			mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			iv_silentMode.setImageResource(R.drawable.silentmode_icon);
			break;
		case AudioManager.RINGER_MODE_NORMAL:
			mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
			iv_silentMode.setImageResource(R.drawable.silentmode_icon_press);
			break;
		}

	}

	private class RotationObserver extends ContentObserver {
		/**
		 * As in BrightObserver, this initializer needs the fragment attached when the observer is
		 * built.
		 */
		ContentResolver mResolver = getActivity().getContentResolver();

		public RotationObserver(Handler handler) {
			super(handler);
		}

		public void startObserver() {
			mResolver.registerContentObserver(Settings.System
					.getUriFor(Settings.System.ACCELEROMETER_ROTATION), false,
					this);
		}

		public void stopObserver() {
			mResolver.unregisterContentObserver(this);
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The camera is still open only while torchOff is false; releasing it here lets other apps
		// open it after the page is gone.
		if (!torchOff) {
			camera.release();
		}
	}

	@Override
	public void onResume() {
		// Registered on every resume and unregistered on pause, so the icons also catch up with
		// changes made while the fragment was hidden.
		getActivity().registerReceiver(receiver, filter);
		getActivity().registerReceiver(mobilDataReceiver, mobilDatafilter);
		// Each start here pairs with a stop in onPause; registering twice without stopping would
		// leave duplicate registrations.
		mRotationObserver.startObserver();
		mBrightObserver.startObserver();
		// Page tracking starts here and is closed by onPageEnd in onPause under the same page
		// name.
		MobclickAgent.onPageStart("MainScreen");
		Log.i("aa", "-----------------");
		super.onResume();

	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregistering a receiver that is not registered throws IllegalArgumentException, so this
		// must stay paired with the registration in onResume.
		getActivity().unregisterReceiver(receiver);
		getActivity().unregisterReceiver(mobilDataReceiver);
		mRotationObserver.stopObserver();
		mBrightObserver.stopObserver();
		MobclickAgent.onPageEnd("MainScreen");
	}

}
