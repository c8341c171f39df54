/*
 * Runs the launcher's home page: a clock and weather panel at the top, app-widget host views
 * stacked downward below it, and up to eight app shortcuts on a four-column, two-row grid anchored
 * to the bottom. onCreateView opens the shared database, restores saved widgets and shortcuts, and
 * refreshes the weather. Widget additions go through the system picker and onActivityResult.
 * Shortcut drags are started here but rendered by the hosting OldLaucherActivity, which calls back
 * into addAppItemView with the drop point. Layout state such as mtopMargin, mItemHeight and
 * mAppItemList must stay in step with the HomePageItemData rows, because the grid searches compare
 * saved margins for exact equality.
 */
package com.prirara.launcher.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.DbUtils.DbUpgradeListener;
import com.lidroid.xutils.exception.DbException;
import com.prirara.launcher.activity.OldLaucherActivity;
import com.prirara.launcher.activity.WeatherCityActivity;
import com.prirara.launcher.bean.AppItem;
import com.prirara.launcher.bean.HomePageItemData;
import com.prirara.launcher.db.Weather;
import com.prirara.launcher.util.HttpTools;
import com.prirara.launcher.util.SPWriteAndread;
import com.prirara.launcher.util.Tools;
import com.prirara.launcher.util.VibratorUtil;
import com.prirara.launcher.view.DragGrid;
import com.prirara.launcher.widget.LauncherAppWidgetHost;
import com.obsatix.desktop.R;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class HomePageFragment extends Fragment implements OnLongClickListener {

	/**
	 * Static so the static showWeather, showTime and RefreshWeather can reach the database and
	 * views; each onCreateView overwrites them with the newest instance's values.
	 */
	private static Context context;
	/**
	 * Created in initDb; every static weather method and all row reads and writes assume initDb
	 * has run first.
	 */
	private static DbUtils dbUtils;
	private static TextView layout_one_tv1 ,layout_one_tv2;
	private static ImageView layout_two_iv;
	private static TextView layout_two_tv;// 天气、时间等控件
	private LinearLayout wget_wt, layout;
	private String citySet;// 天气
	static final String Tag = "Home";
	private LocationManagerProxy mLocationManagerProxy;
	private Thread myThread;
	private boolean flag = true;
	private RelativeLayout root;
	/**
	 * Appended as the ak query parameter of the weather request built in RefreshWeather.
	 */
	private static String apiKey = "YOUR_BAIDU_AK";// 百度天气api

	public static int number1 = 60;
	public static int number2 = 60;

	int isfree = -1;
	/**
	 * Handler bound at class load; RefreshWeather posts its fetch-and-display Runnable to it.
	 */
	private static Handler handler = new Handler();
	/**
	 * Cached left margin for the next new shortcut; 0 means not yet computed, so getLeftMargin
	 * asks the activity. updateMargin rewrites it after each grid change.
	 */
	private static int mLeftMargin = 0;
	/**
	 * Next view id and saved AppId for a new shortcut; initAppItem raises it to the largest loaded
	 * id plus one, and addAppItemView increments it after each add.
	 */
	private static int mMaxViewId = 0xFFFF;
	// 第一个应用距离左边距
	private static int mButtomMargin = 0;
	// 下边距
	private static int mDragViewId = 0;
	// 要拖动的View 的ID，如果它被删除，则要重新添加回来

	private LauncherAppWidgetHost mAppWidgetHost;
	/**
	 * Used to look up provider info when a host view is created for a widget id.
	 */
	private AppWidgetManager mAppWidgetManager;
	/**
	 * In-memory copy of the Widget rows, kept so deleteWidgetById can find the height to give back
	 * to mtopMargin.
	 */
	private List<HomePageItemData> mWidgetList = new ArrayList<HomePageItemData>();
	/**
	 * Shortcuts on the grid. For these items Margin1 is the left margin and Margin2 the bottom
	 * margin, both in px, and the grid searches match them exactly.
	 */
	private List<HomePageItemData> mAppItemList = new ArrayList<HomePageItemData>();
	private final static String EXTRA_CUSTOM_WIDGET = "custom_widget";
	private final static int APPWIDGET_HOST_ID = 256;
	private final static int REQUEST_PICK_APPWIDGET = 0;
	private final static int REQUEST_CREATE_APPWIDGET = 1;
	private final static int ADD_WIDGET_ID = Menu.FIRST + 6;
	private final static int ONE_ID = Menu.FIRST + 7;
	/**
	 * The city picker answers Activity.RESULT_OK; a picker left without an answer gives
	 * RESULT_CANCELED and no data, which onActivityResult passes over.
	 */
	private int RESULT_OK = Activity.RESULT_OK;// onActivityResult需要
	/**
	 * Raw screen coordinates of the last touch, recorded by TouchListener; the long-click handler
	 * uses them as the drag start point.
	 */
	private int lastX, lastY;
	private int screenHeight;// 手机屏幕高度（像素）
	private int screenWidth;// 手机屏幕宽度（像素）
	private int totheight;
	Vibrator mVibrator = null;

	// 延迟修正widget的上边距
	private Handler topMarginHandler = new Handler() {

		// Message 1 comes from initTimeWedgetHeightAndWidth after a 500 ms delay, by which time
		// the window's visible frame is known. The frame's top (status bar height) is added so
		// widget top margins clear it. For example, 328 + 72 gives 400.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// 处理widget显示问题
				Rect localRect = new Rect();
				getActivity().getWindow().getDecorView()
						.getWindowVisibleDisplayFrame(localRect);
				mtopMargin = mtopMargin + localRect.top;
				Log.i("test", "mtopMargin=" + mtopMargin + ",localRect.top="
						+ localRect.top);
				break;
			}

		}
	};
	
	private PopupMenu mPopupMenu = null;
	/**
	 * One menu is reused until dismissPopupMenu clears it, so its anchor is the first view passed
	 * after a dismiss.
	 */
	private PopupMenu getPopupMenu(View v){
		if(mPopupMenu == null){
			mPopupMenu = new PopupMenu(getActivity(), v);
		}
		return mPopupMenu;
	}
	
	/**
	 * Nulls the cache so the next long press builds a new menu. Otherwise a second "删除" item would
	 * be added to the old menu, anchored to the old view.
	 */
	public void dismissPopupMenu(){
		if(mPopupMenu != null){
			mPopupMenu.dismiss();
		}
		mPopupMenu = null;
	}

	/**
	 * The order matters here. context is set before any static helper runs. initDb comes before
	 * the seed save, initWidget, initAppItem and RefreshWeather, which all touch dbUtils. The text
	 * views are bound before showTime and RefreshWeather write to them.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main_homepage, container, false);
		context = getActivity();
		// mItemHeight starts as the raw 82 and becomes px here. initAppItem and addAppItemView
		// later replace it with a measured icon height.
		mItemHeight = Tools.dip2px(getActivity(), DEFAULT_ITEM_HEIGHT);
		mAppWidgetManager = AppWidgetManager.getInstance(getActivity());
		mAppWidgetHost = new LauncherAppWidgetHost(getActivity(),
				APPWIDGET_HOST_ID);
		mAppWidgetHost.startListening();
		root = (RelativeLayout) view.findViewById(R.id.empty_cart_view);
		wget_wt = (LinearLayout) view.findViewById(R.id.homepage_layout);
		SharedPreferences wt = getActivity().getSharedPreferences("widget",
				Activity.MODE_PRIVATE);
		final SharedPreferences.Editor localEditor = wt.edit();
		// The "isTime" flag in the "widget" prefs records whether the clock panel was removed; it
		// defaults to shown.
		if (!wt.getBoolean("isTime", true)) {
			wget_wt.setVisibility(View.GONE);
		}else{
			// Long press on the clock panel offers deletion. Deleting hides it, saves isTime=false
			// and resets mtopMargin to the visible-frame top, so new widgets start just under the
			// status bar.
			wget_wt.setOnLongClickListener(new OnLongClickListener() {

				@TargetApi(Build.VERSION_CODES.HONEYCOMB)
				@Override
				public boolean onLongClick(final View v) {
					dismissPopupMenu();
					getPopupMenu(v).getMenu().add(0, 1, 0, "删除");
					getPopupMenu(v).setOnMenuItemClickListener(new OnMenuItemClickListener() {

						@Override
						public boolean onMenuItemClick(MenuItem item) {
							switch (item.getItemId()) {
							case 1:
								dismissPopupMenu();
								v.setVisibility(View.GONE);
								localEditor.putBoolean("isTime", false);
								localEditor.commit();
								// 处理widget显示问题
								Rect localRect = new Rect();
								getActivity().getWindow().getDecorView()
										.getWindowVisibleDisplayFrame(localRect);
								mtopMargin = localRect.top;
								break;
							default:
								break;
							}
							return false;
						}
					});
					getPopupMenu(v).show();
					return false;
				}
			});
		}
		// Touches on the empty background also feed TouchListener, so lastX/lastY and drag release
		// are tracked even when the finger leaves the dragged icon.
		root.setOnTouchListener(new TouchListener(mAppItemList));
		int width = MeasureSpec.makeMeasureSpec(0,
				MeasureSpec.UNSPECIFIED);
		int height = MeasureSpec.makeMeasureSpec(0,
				MeasureSpec.UNSPECIFIED);
		// Measured with no constraints; the measured height is only logged.
		root.measure(width, height);
		height = root.getMeasuredHeight();
		Log.i("xxx", "gao:" + height);
		// Long press on empty space opens the widget picker through onLongClick.
		root.setOnLongClickListener(this);

		DisplayMetrics dm = getResources().getDisplayMetrics();// 获取手机的DisplayMetrics对象
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		initDb();
		mVibrator = (Vibrator) getActivity().getSystemService(Service.VIBRATOR_SERVICE);

		layout_one_tv1 = (TextView) view.findViewById(R.id.homepage_layout_one_tv1);
		layout_two_iv = (ImageView) view.findViewById(R.id.homepage_layout_two_iv);// 天气图片
		layout_one_tv2 = (TextView) view.findViewById(R.id.homepage_layout_one_tv2);
		layout_two_tv = (TextView) view.findViewById(R.id.homepage_layout_two_tv);
		layout = (LinearLayout) view.findViewById(R.id.homepage_layout_two);
		// 点击修改天气地址
		layout.setOnClickListener(new MyOnClickListener());

		// 判断程序是否是第一次运行
		if (!getActivity().getSharedPreferences("homePage", Activity.MODE_PRIVATE).contains("number")) {
			SPWriteAndread.writeSharedPreferences("homePage", "number", "1",
					getActivity());
		}
		// 读取number的值，看是否为第一次运行程序
		if ("1".equals(SPWriteAndread.readSharedPreferences("homePage", "number",
				getActivity()))) {
			SPWriteAndread.writeSharedPreferences("homePage", "number", "2",
					getActivity());
			SPWriteAndread.writeSharedPreferences("homePage", "city", "北京",
					getActivity());// 默认值“北京”市
			// Seeds the weather row with id 1. showWeather and the update in RefreshWeather both
			// address that id, and showWeather reads fields from the row without checking for
			// null.
			Weather weatherInfo = new Weather(1, "晴", "15℃");
			try {
				Log.i("aa", "第一次安装。");
				dbUtils.save(weatherInfo);
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
		// 有网络时开始定位
		if ("2".equals(SPWriteAndread.readSharedPreferences("homePage", "number", getActivity()))
				&& HttpTools.isNetWorkConn(getActivity())) {
			Log.i("aa", "开始定位。");
			init();// 初始化定位
			SPWriteAndread.writeSharedPreferences("homePage", "number", "3", getActivity());
		}
		showTime();
		// initTimeWedgetHeightAndWidth sets the starting mtopMargin below the clock, but only when
		// no saved widget was restored. initWidget already moves mtopMargin past the restored
		// widgets.
		if(!initWidget()){
			initTimeWedgetHeightAndWidth();
		}

		initAppItem();
		RefreshWeather();
		return view;
	}

	// 显示日期等控件
	public static void showTime() {
		// Time fields are computed for GMT+8 whatever the device zone is.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
		mMonth = String.valueOf(calendar.get(Calendar.MONTH) + 1);
		mDay = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
		mWay = String.valueOf(calendar.get(Calendar.DAY_OF_WEEK));
		mHour = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
		mMinuts = String.valueOf(calendar.get(Calendar.MINUTE));

		// 转换为中文的星期
		if ("1".equals(mWay)) {
			mWay = "天";
		} else if ("2".equals(mWay)) {
			mWay = "一";
		} else if ("3".equals(mWay)) {
			mWay = "二";
		} else if ("4".equals(mWay)) {
			mWay = "三";
		} else if ("5".equals(mWay)) {
			mWay = "四";
		} else if ("6".equals(mWay)) {
			mWay = "五";
		} else if ("7".equals(mWay)) {
			mWay = "六";
		}
		// Static and null-guarded so it can be called before onCreateView has bound the views.
		// Only minutes are zero-padded, so 9:05 shows as "9:05" and 14:30 as "14:30".
		if (layout_one_tv1 != null) {// 页面刚打开的时候调用在它还没创建出来的情况
			if (calendar.get(Calendar.MINUTE) < 10) {
				Log.i("aa", "layout_one_tv1=" + layout_one_tv1 + "mHour="
						+ mHour + "mMinuts=" + mMinuts);
				layout_one_tv1.setText(mHour + ":" + "0" + mMinuts);
			} else {
				Log.i("aa", "layout_one_tv1=" + layout_one_tv1 + "mHour="
						+ mHour + "mMinuts=" + mMinuts);
				layout_one_tv1.setText(mHour + ":" + mMinuts);
			}
		}
		if (layout_one_tv2 != null) {
			layout_one_tv2.setText(mMonth + "月" + mDay + "日   周" + mWay);
		}
	}

	private static String mDay, mWay, mHour, mMinuts, mMonth;

	// 查询数据库中的天气，并显示
	public static void showWeather() {
		// Reads the single cached row (id 1) written at first run or by RefreshWeather's update.
		// It sets the temperature text and picks an icon by exact match on the condition string.
		Weather weatherRecord = null;
		try {
			weatherRecord = dbUtils.findById(Weather.class, 1);
		} catch (DbException e) {
			e.printStackTrace();
		}
		String temperature = weatherRecord.getTemperature();
		String weather = weatherRecord.getWeather();
		Log.i("num", "天气：" + weather + ",温度：" + temperature);
		layout_two_tv.setText(weatherRecord.getTemperature());
		Log.i("nn", "天气---------------：" + weatherRecord.getTemperature());
		// 根据天气情况展示图片
		if ("晴".equals(weather)) {
			layout_two_iv.setImageResource(R.drawable.weather_qing);
		} else if ("多云".equals(weather)) {
			layout_two_iv.setImageResource(R.drawable.weather_duoyun);
		} else if ("阴".equals(weather)) {
			layout_two_iv.setImageResource(R.drawable.weather_yin);
		} else if ("阵雨".equals(weather)) {
			layout_two_iv.setImageResource(R.drawable.weather_zhenyu);
		} else if ("雷阵雨".equals(weather)) {
			layout_two_iv.setImageResource(R.drawable.weather_leizhenyu);
		} else if ("雷阵雨伴有冰雹".equals(weather)) {
			layout_two_iv.setImageResource(R.drawable.weather_bingbao);
		} else if ("雨夹雪".equals(weather)) {
			layout_two_iv.setImageResource(R.drawable.weather_yujiaxue);
		} else if ("小雨".equals(weather)) {
			layout_two_iv.setImageResource(R.drawable.weather_xiaoyu);
		} else if ("中雨".equals(weather)) {
			layout_two_iv.setImageResource(R.drawable.weather_zhongyu);
		} else if ("大雨".equals(weather)) {
			layout_two_iv.setImageResource(R.drawable.weather_dayu);
		} else if ("暴雨".equals(weather)) {
			layout_two_iv.setImageResource(R.drawable.weather_baoyu);
		} else if ("大暴雨".equals(weather)) {
			layout_two_iv.setImageResource(R.drawable.weather_dabaoyu);
		} else if ("特大暴雨".equals(weather)) {
			layout_two_iv.setImageResource(R.drawable.weather_tedabaoyu);
		} else if ("阵雪".equals(weather)) {
			layout_two_iv.setImageResource(R.drawable.weather_zhongxue);
		} else if ("小雪".equals(weather)) {
			layout_two_iv.setImageResource(R.drawable.weather_xiaoxue);
		} else if ("中雪".equals(weather)) {
			layout_two_iv.setImageResource(R.drawable.weather_zhongxue);
		} else if ("大雪".equals(weather)) {
			layout_two_iv.setImageResource(R.drawable.weather_daxue);
		} else if ("暴雪".equals(weather)) {
			layout_two_iv.setImageResource(R.drawable.weather_baoxue);
		} else if ("雾".equals(weather)) {
			layout_two_iv.setImageResource(R.drawable.weather_wu);
		} else if ("冻雨".equals(weather)) {
			layout_two_iv.setImageResource(R.drawable.weather_dongyu);
		} else if ("沙尘暴".equals(weather)) {
			layout_two_iv.setImageResource(R.drawable.weather_shachebao);
		} else if ("小雨转中雨".equals(weather)) {
			layout_two_iv.setImageResource(R.drawable.weather_zhongyu);
		} else if ("中雨转大雨".equals(weather)) {
			layout_two_iv.setImageResource(R.drawable.weather_dayu);
		} else if ("大雨转暴雨".equals(weather)) {
			layout_two_iv.setImageResource(R.drawable.weather_baoyu);
		} else if ("暴雨转大暴雨".equals(weather)) {
			layout_two_iv.setImageResource(R.drawable.weather_dabaoyu);
		} else if ("大暴雨转特大暴雨".equals(weather)) {
			layout_two_iv.setImageResource(R.drawable.weather_dabaoyu);
		} else if ("小雪转中雪".equals(weather)) {
			layout_two_iv.setImageResource(R.drawable.weather_zhongxue);
		} else if ("中雪转大雪".equals(weather)) {
			layout_two_iv.setImageResource(R.drawable.weather_daxue);
		} else if ("大雪转暴雪".equals(weather)) {
			layout_two_iv.setImageResource(R.drawable.weather_baoxue);
		} else if ("浮尘".equals(weather)) {
			layout_two_iv.setImageResource(R.drawable.weather_fuchen);
		} else if ("扬沙".equals(weather)) {
			layout_two_iv.setImageResource(R.drawable.weather_yangsha);
		} else if ("强沙尘暴".equals(weather)) {
			layout_two_iv.setImageResource(R.drawable.weather_qiangshachenbao);
		} else if ("霾".equals(weather)) {
			layout_two_iv.setImageResource(R.drawable.weather_wumai);
		} else if ("多云转晴".equals(weather)) {
			layout_two_iv.setImageResource(R.drawable.weather_qing);
		} else if ("阵雨转多云".equals(weather)) {
			layout_two_iv.setImageResource(R.drawable.weather_duoyun);
		} else {
			layout_two_iv.setImageResource(R.drawable.weather_qing);
		}
	}

	// 天气显示修改类
	class MyOnClickListener implements OnClickListener {

		/**
		 * Opens the city picker with request code 2; onActivityResult reads its "city" extra.
		 */
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(),
					WeatherCityActivity.class);
			HomePageFragment.this.startActivityForResult(intent, 2);
		}
	}

	// 高德网络定位
	private void init() {
		// GPS is turned off, so only network ("lbs") positioning is asked for; 15.0F is the
		// distance argument and -1L the time argument of requestLocationData.
		mLocationManagerProxy = LocationManagerProxy.getInstance(getActivity());
		mLocationManagerProxy.setGpsEnable(false);
		mLocationManagerProxy.requestLocationData("lbs", -1L, 15.0F, new MyAMapLocationListener());
	}

	// 某个地区天气定位
	class MyAMapLocationListener implements AMapLocationListener {

		public void onLocationChanged(AMapLocation aLocation) {
			// On success, a non-empty city name replaces the stored city. num3 is set to 300, the
			// value RefreshWeather checks before it does a network fetch instead of showing the
			// cache.
			if (aLocation != null
					&& aLocation.getAMapException().getErrorCode() == 0) {
				String currentCity = aLocation.getCity();
				Log.i("aa", "定位：" + currentCity);
				if(!"".equals(currentCity)){
					SPWriteAndread.writeSharedPreferences("homePage", "city",
							currentCity, getActivity());
				}
				OldLaucherActivity.num3 = 300;
			} else {
				// A null location has no error code to log.
				Log.e("AmapErr", "Location ERR:"
						+ (aLocation == null ? null : aLocation.getAMapException().getErrorCode()));
			}

		}

		public void onProviderDisabled(String provider) {

		}

		public void onProviderEnabled(String provider) {

		}

		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

		public void onLocationChanged(Location location) {

		}
	}

	// 刷新天气
	public static void RefreshWeather() {
		Log.i("num", "刷新天气。");
		if (!(OldLaucherActivity.num3 >= 300 && HttpTools.isNetWorkConn(context))) {
			showWeather();
		} else {
			// The request runs on its own thread; the panel is redrawn on the main thread.
			new Thread(new Runnable() {

				String path;
				String urlcity = null;

				public void run() {
					String city = SPWriteAndread
							.readSharedPreferences("homePage", "city", context);
					// The city is URL-encoded so Chinese names such as "北京" become percent-escaped
					// UTF-8. If no city is stored, urlcity stays null and is concatenated as the
					// text "null".
					if (city != null) {
						try {
							urlcity = URLEncoder.encode(city, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
					path = "http://api.map.baidu.com/telematics/v2/weather?location="
							+ urlcity + "&output=json&ak=" + apiKey;
					String json = HttpTools.getHttpResult(path);
					// With no response the old row stays, and showWeather still redraws from it.
					if (json != null) {
						parse(json);// 解析json串
					}
					handler.post(new Runnable() {
						public void run() {
							showWeather();
						}
					});
					OldLaucherActivity.num3 = 0;
				}

				// Reads results[0].weather and results[0].temperature. If a key is missing, that
				// value stays null and is written over row 1's column. An error answer or malformed
				// JSON leaves the stored weather as it is.
				public void parse(String json) {
					String weather = null, temperature = null;
					StringBuffer buffer = new StringBuffer();
					buffer.append(json);
					if (buffer != null) {
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(buffer.toString());
							JSONArray jsonArray = jsonObject
									.getJSONArray("results");
							jsonObject = jsonArray.getJSONObject(0);
							if (jsonObject.has("weather")) {
								weather = jsonObject.getString("weather");
							}
							if (jsonObject.has("temperature")) {
								temperature = jsonObject
										.getString("temperature");
							}
						} catch (JSONException e) {
							e.printStackTrace();
							return;
						}
					}
					Weather weatherInfo = new Weather(1, weather, temperature);
					try {
						// Only the weather and temperature columns of row id 1 are written; the
						// row must already exist, which the seed save ensures.
						dbUtils.update(weatherInfo, "weather", "temperature");
					} catch (DbException e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	// 修改天气后返回得到的数据接收
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 2 is the city picker. A non-empty city is saved, num3 is forced to 300 so the
		// following RefreshWeather call actually fetches, and the panel is refreshed.
		if (resultCode == RESULT_OK && requestCode == 2) {
			if (requestCode == 2) {
				// 接收从WeatherCityActivity中返回回来的值。
				String city = data.getStringExtra("city");
				if (!"".equals(city)) {
					SPWriteAndread.writeSharedPreferences("homePage", "city",
							city, getActivity());
					OldLaucherActivity.num3 = 300;
					RefreshWeather();
				}
			}
		} else if(resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUEST_PICK_APPWIDGET:
				addAppWidget(data);
				break;
			case REQUEST_CREATE_APPWIDGET:
				completeAddAppWidget(data);
				break;
			}
		} else if (requestCode == REQUEST_PICK_APPWIDGET
				&& resultCode == Activity.RESULT_CANCELED && data != null) {
			int appWidgetId = data.getIntExtra(
					AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
			if (appWidgetId != -1) {
				mAppWidgetHost.deleteAppWidgetId(appWidgetId);
			}
		}
	}

	private void addAppWidget(Intent data) {
		int appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				-1);
		String customWidget = data.getStringExtra(EXTRA_CUSTOM_WIDGET);
		// A "search_widget" extra means a custom entry rather than a real widget, so its allocated
		// id is released and nothing is added.
		if ("search_widget".equals(customWidget)) {
			mAppWidgetHost.deleteAppWidgetId(appWidgetId);
		} else {
			AppWidgetProviderInfo appWidget = mAppWidgetManager
					.getAppWidgetInfo(appWidgetId);
			if (appWidget.configure != null) {
				Intent intent = new Intent(
						AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
				intent.setComponent(appWidget.configure);
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
						appWidgetId);
				startActivityForResult(intent,
						REQUEST_CREATE_APPWIDGET);
			} else {
				// A provider with no configure activity skips that step: this method calls
				// onActivityResult itself with Activity.RESULT_OK so completeAddAppWidget runs at
				// once.
				onActivityResult(REQUEST_CREATE_APPWIDGET, Activity.RESULT_OK,
						data);
			}
		}
	}

	/**
	 * Builds the host view for the picked id and snaps its height to one or two default rows. It
	 * stacks the view at mtopMargin when it fits and saves a Widget row where Margin1 is the top
	 * and Margin2 the height.
	 */
	private void completeAddAppWidget(Intent data) {
		int height, width;
		int appWidgetId = data.getExtras().getInt(
				AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		AppWidgetProviderInfo appWidgetInfo = mAppWidgetManager
				.getAppWidgetInfo(appWidgetId);
		View view = mAppWidgetHost.createView(getActivity(), appWidgetId,
				appWidgetInfo);
		int w = MeasureSpec.makeMeasureSpec(0,
				MeasureSpec.UNSPECIFIED);
		int h = MeasureSpec.makeMeasureSpec(0,
				MeasureSpec.UNSPECIFIED);
		view.measure(w, h);
		height = view.getMeasuredHeight();
		width = view.getMeasuredWidth();
		// With density 2, one row is 164 px. A view that measures 120 gets 164, and one that
		// measures 300 gets 328 (two rows). Anything taller than one row is still capped at two.
		if (Tools.dip2px(getActivity(), DEFAULT_ITEM_HEIGHT) > height) {
			height = Tools.dip2px(getActivity(), DEFAULT_ITEM_HEIGHT);
		}else{
			height = Tools.dip2px(getActivity(), DEFAULT_ITEM_HEIGHT*2);
		}
		Log.i("xxx", "高:" + height + "宽：" + width);
		RelativeLayout.LayoutParams widgetParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, height);
		widgetParams.topMargin = mtopMargin;
		Log.i("test", "mtopMargin="+mtopMargin+",height="+height);
		Log.i("test", "screenHeight="+screenHeight+",getButtomTipHeight()="+getButtomTipHeight()+",mItemHeight*2="+mItemHeight*2);
		// The stack must end above the bottom tip area, the two shortcut rows and 15 px of slack.
		// Example: screenHeight 1920, tip 150, mItemHeight 200 gives a limit of 1355, so a 328 px
		// widget fits only while mtopMargin is at most 1027.
		if (mtopMargin + height > screenHeight - getButtomTipHeight() - mItemHeight*2 - 15) {
			Toast.makeText(getActivity(), "没有多余的空间", Toast.LENGTH_LONG).show();
		} else {
			// mtopMargin moves down by the widget height so the next widget stacks below this one;
			// deleteWidgetById subtracts it again.
			mtopMargin += height;
			root.addView(view, widgetParams);

			// 添加点击提示窗口事件
			setWidgetListener(view, appWidgetId);
			SaveWidgetToDB(appWidgetId, widgetParams.topMargin, height);
		}
	}

	// 拖放进来的
	public void DragAddAppWidget(int x, int y, int appWidgetId) {

		int[] pos = findWidgetBestPosition(x, y);
		if (pos[0] == -1 && pos[1] == -1) {
			// 判断是否已经删除该Item
			if (removeAppItemToDB(appWidgetId)) {
				Toast.makeText(getActivity(), "删除成功", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(getActivity(), "删除失败", Toast.LENGTH_LONG).show();
			}
		} else {

			int height, width;
			AppWidgetProviderInfo appWidgetInfo = mAppWidgetManager
					.getAppWidgetInfo(appWidgetId);
			View view = mAppWidgetHost.createView(getActivity(), appWidgetId,
					appWidgetInfo);
			int w = MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED);
			int h = MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED);
			view.measure(w, h);
			height = view.getMeasuredHeight();
			width = view.getMeasuredWidth();
			Log.i("xxx", "高:" + height + "宽：" + width);
			RelativeLayout.LayoutParams widgetParams = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, height);
			widgetParams.topMargin = mtopMargin;

			if (mtopMargin + height > screenHeight - getButtomTipHeight()
					- mItemHeight*2) {
				Toast.makeText(getActivity(), "没有多余的空间", Toast.LENGTH_LONG)
						.show();
			} else {
				mtopMargin += height;
				root.addView(view, widgetParams);

				// 添加点击提示窗口事件
				setWidgetListener(view, appWidgetId);
				UpdateAppItemToDB(appWidgetId, widgetParams.topMargin, height,
						null, null);
			}
		}

	}

	// 根据id获取widget视图及其宽高
	private Object[] getWidgetById(int appWidgetId) {
		// Returns {host view, measured width, measured height}, measured with no size limits, for
		// callers that need a widget's natural size.
		Object[] result = new Object[3];
		AppWidgetProviderInfo appWidgetInfo = mAppWidgetManager
				.getAppWidgetInfo(appWidgetId);
		View view = mAppWidgetHost.createView(getActivity(), appWidgetId,
				appWidgetInfo);
		int w = MeasureSpec.makeMeasureSpec(0,
				MeasureSpec.UNSPECIFIED);
		int h = MeasureSpec.makeMeasureSpec(0,
				MeasureSpec.UNSPECIFIED);
		view.measure(w, h);
		result[0] = view;
		result[1] = view.getMeasuredWidth();
		result[2] = view.getMeasuredHeight();
		return result;
	}

	/**
	 * Rebuilds Widget rows (AppId, top in Margin1, height in Margin2) straight from the table with
	 * a cursor.
	 */
	private List<HomePageItemData> getWidgetListFromDB() {
		List<HomePageItemData> list = new ArrayList<HomePageItemData>();
		try {
			Cursor cursor = dbUtils
					.execQuery("select * from HomePageItemData where type = 'Widget'");
			while (cursor.moveToNext()) {
				HomePageItemData widgetdata = new HomePageItemData();
				int appId = cursor.getInt(cursor.getColumnIndex("AppId"));
				int margin1 = cursor.getInt(cursor.getColumnIndex("Margin1"));
				int margin2 = cursor.getInt(cursor.getColumnIndex("Margin2"));

				widgetdata.setAppId(appId);
				widgetdata.setMargin1(margin1);
				widgetdata.setMargin2(margin2);

				list.add(widgetdata);
			}
			cursor.close();
		} catch (DbException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Same cursor read for APPItem rows, also carrying name and package; Margin1/Margin2 here are
	 * left and bottom margins.
	 */
	public List<HomePageItemData> getAppItemListFromDB() {
		List<HomePageItemData> list = new ArrayList<HomePageItemData>();
		try {
			Cursor cursor = dbUtils
					.execQuery("select * from HomePageItemData where type = 'APPItem'");
			while (cursor.moveToNext()) {
				HomePageItemData widgetdata = new HomePageItemData();
				int appId = cursor.getInt(cursor.getColumnIndex("AppId"));
				int margin1 = cursor.getInt(cursor.getColumnIndex("Margin1"));
				int margin2 = cursor.getInt(cursor.getColumnIndex("Margin2"));
				String name = cursor.getString(cursor.getColumnIndex("name"));
				String packagename = cursor.getString(cursor
						.getColumnIndex("PackageName"));

				widgetdata.setAppId(appId);
				widgetdata.setMargin1(margin1);
				widgetdata.setMargin2(margin2);
				widgetdata.setName(name);
				widgetdata.setPackageName(packagename);

				list.add(widgetdata);
			}
			cursor.close();
		} catch (DbException e) {
			e.printStackTrace();
		}
		return list;
	}

	// 保存ITEM
	private void SaveWidgetToDB(int appid, int margin1, int margin2) {
		HomePageItemData widgetData = new HomePageItemData();
		widgetData.setAppId(appid);
		widgetData.setType(HomePageItemData.TYPE_WIDGET);
		widgetData.setMargin1(margin1);
		widgetData.setMargin2(margin2);
		try {
			dbUtils.save(widgetData);
		} catch (DbException e) {
			e.printStackTrace();
		}

		HomePageItemData widgetdata = new HomePageItemData();
		widgetdata.setAppId(appid);
		widgetdata.setMargin1(margin1);
		widgetdata.setMargin2(margin2);
		mWidgetList.add(widgetdata);
	}

	@Override
	public void onDestroy() {
		try {
			mAppWidgetHost.stopListening();
		} catch (NullPointerException ex) {

		}
		super.onDestroy();
	}

	// 长按打开窗口小部件列表
	public boolean onLongClick(View v) {

		final Intent pickIntent = new Intent(
				AppWidgetManager.ACTION_APPWIDGET_PICK);
		int appWidgetId = mAppWidgetHost.allocateAppWidgetId();
		pickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		startActivityForResult(pickIntent, REQUEST_PICK_APPWIDGET);
		VibratorUtil.Vibrate(getActivity(), 100);
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so the host calls onCreateOptionsMenu to add the "添加组件" item.
		setHasOptionsMenu(true);
	}

	// 添加“添加组件”菜单
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.add(0, ADD_WIDGET_ID, 0, "添加组件");
		super.onCreateOptionsMenu(menu, inflater);
	}

	// 选择菜单
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Same flow as the background long press: allocate an id, then start the picker with
		// REQUEST_PICK_APPWIDGET.
		case ADD_WIDGET_ID:

			final Intent pickIntent = new Intent(
					AppWidgetManager.ACTION_APPWIDGET_PICK);
			int appWidgetId = mAppWidgetHost.allocateAppWidgetId();
			pickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					appWidgetId);
			startActivityForResult(pickIntent, REQUEST_PICK_APPWIDGET);
			VibratorUtil.Vibrate(getActivity(), 100);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Opens info.db at version 2. On a version increase the upgrade listener drops the whole
	 * database instead of migrating, so saved widgets, shortcuts and cached weather are lost.
	 * Transactions and debug logging are turned on.
	 */
	public void initDb() {

		DbUtils.DaoConfig config = new DbUtils.DaoConfig(getActivity());
		config.setDbName("info.db");
		config.setDbVersion(2);
		config.setDbUpgradeListener(new DbUpgradeListener() {
			@Override
			public void onUpgrade(DbUtils db, int oldVersion, int newVersion) {
				if (newVersion > oldVersion) {
					try {
						db.dropDb();
					} catch (DbException e) {
						e.printStackTrace();
					}
				}
			}
		});
		dbUtils = DbUtils.create(config);
		dbUtils.configAllowTransaction(true);
		dbUtils.configDebug(true);
	}

	// 保存ITEM
	private HomePageItemData SaveAppItemToDB(int appid, int margin1,
			int margin2, String name, String packagename) {
		HomePageItemData widgetData = new HomePageItemData();
		widgetData.setAppId(appid);
		widgetData.setType(HomePageItemData.TYPE_APP_ITEM);
		widgetData.setMargin1(margin1);
		widgetData.setMargin2(margin2);
		widgetData.setName(name);
		widgetData.setPackageName(packagename);
		try {
			dbUtils.save(widgetData);
		} catch (DbException e) {
			e.printStackTrace();
			widgetData = null;
		}

		return widgetData;
	}

	// 更新ITEM
	private HomePageItemData UpdateAppItemToDB(int appid, int margin1,
			int margin2, String name, String packagename) {
		HomePageItemData widgetData = new HomePageItemData();
		widgetData.setAppId(appid);
		widgetData.setType(HomePageItemData.TYPE_APP_ITEM);
		widgetData.setMargin1(margin1);
		widgetData.setMargin2(margin2);
		widgetData.setName(name);
		widgetData.setPackageName(packagename);
		String sqlite = "UPDATE HomePageItemData" + " SET " + "Margin1" + "='"
				+ margin1 + "'," + " " + "Margin2" + "='" + margin2 + "'"
				+ " WHERE " + "AppId" + "='" + appid + "'";
		try {
			dbUtils.execNonQuery(sqlite);
		} catch (DbException e) {
			e.printStackTrace();
			widgetData = null;
		}

		return widgetData;
	}

	// 删除一个应用
	private boolean removeAppItemToDB(int appid) {
		String sqlite = "DELETE FROM HomePageItemData WHERE AppId='" + appid
				+ "'";
		try {
			dbUtils.execNonQuery(sqlite);
		} catch (DbException e) {
			e.printStackTrace();
			return false;

		}

		return true;
	}

	public int getLeftBeginPos() {
		OldLaucherActivity act = (OldLaucherActivity)getActivity();
		return act.getLeftBeginPos();
	}

	// 寻找应用应该的左边距
	private int getLeftMargin() {
		// 0 is the "not computed" marker, so a real left start of 0 would be fetched from the
		// activity again on each call.
		if (mLeftMargin == 0) {
			mLeftMargin = getLeftBeginPos();
		}
		return mLeftMargin;
	}

	private int getButtomMargin() {
		return mButtomMargin;
	}

	/**
	 * Turns the first free slot index from getAllAppItemMinLeftMargin into margins for the next
	 * new shortcut. With screenWidth 1080 and slot 5: left = (5 % 4) * 270 + leftBegin = 270 +
	 * leftBegin, bottom = (5 / 4) * mItemHeight = one row. A left past the screen edge wraps to
	 * the start of the next row.
	 */
	private void updateMargin() {
		int min = getAllAppItemMinLeftMargin();
		mLeftMargin = (min % 4) * screenWidth / 4 + getLeftBeginPos();
		mButtomMargin = (min / 4) * mItemHeight;
		if (mLeftMargin >= screenWidth) {
			mLeftMargin = getLeftBeginPos();
			mButtomMargin += mItemHeight;
		}
	}

	// 计算所有应用当前应该放置的最小边距编号
	private int getAllAppItemMinLeftMargin() {
		int ret = 0;
		int bottomRow[] = new int[4];
		int secondRow[] = new int[4];
		int i;
		for (i = 0; i < mAppItemList.size(); i++) {
			if (mAppItemList.get(i).getMargin2() / mItemHeight == 0) {
				bottomRow[mAppItemList.get(i).getMargin1() / (screenWidth / 4)] = 1;
			} else if (mAppItemList.get(i).getMargin2() / mItemHeight == 1) {
				secondRow[mAppItemList.get(i).getMargin1() / (screenWidth / 4)] = 1;
			}
		}
		boolean find = false;
		for (i = 0; i < bottomRow.length; i++) {
			if (bottomRow[i] == 0) {
				ret = i;
				find = true;
				break;
			}
		}
		if (find == false) {
			for (i = 0; i < secondRow.length; i++) {
				if (secondRow[i] == 0) {
					ret = 4 + i;
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * id == -1 adds a new shortcut from the app list at the next free slot. Any other id is a drop
	 * of an existing shortcut at raw (x, y): it is deleted on the delete zone, placed directly on
	 * a free cell, or swapped with the occupant by animation.
	 */
	public void addAppItemView(Context context, AppItem item, int x, int y,
			int id) {
		if (item == null) {
			return;
		}
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.icon_item, null);
		TextView item_text = (TextView) view.findViewById(R.id.text_item);
		item_text.setText(item.getName());
		ImageView icon_new = (ImageView) view.findViewById(R.id.icon_new);
		int i;
		// The icon comes first from Tools.getAppInfo by package name. If not found there,
		// PackageManager is tried, and a missing package leaves the default icon.
		List<AppItem> apps = Tools.getAppInfo();
		Drawable dw = null;
		for (i = 0; i < apps.size(); i++) {
			if (apps.get(i).getPacketName().equals(item.getPacketName())) {
				dw = apps.get(i).getAppIcon();
				break;
			}
		}
		if (dw == null) {
			PackageManager pm = context.getPackageManager();
			try {

				ApplicationInfo info = pm.getApplicationInfo(
						item.getPacketName(), PackageManager.GET_ACTIVITIES);

				dw = info.loadIcon(pm);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}

		if (dw != null) {
			icon_new.setBackgroundDrawable(dw);
		}
		// New shortcuts are refused if the package is already on the grid or eight are present;
		// eight is the 4-by-2 grid.
		if (id == -1) {
			// 判断是否已经包含
			for (i = 0; i < mAppItemList.size(); i++) {
				if (item.getPacketName().equals(mAppItemList.get(i).getPackageName())) {
					Toast.makeText(getActivity(), "桌面已包含该应用。", Toast.LENGTH_LONG)
							.show();
					return;
				}
			}
			// 判断已有的应用数量
			if (mAppItemList.size() >= 8) {
				Toast.makeText(getActivity(), "桌面最多放置8个应用。", Toast.LENGTH_LONG)
						.show();
				return;
			}
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);

			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			layoutParams.leftMargin = getLeftMargin();
			layoutParams.bottomMargin = getButtomMargin();
			// The view id and the saved AppId are both mMaxViewId, which is how clicks, drags and
			// the grid helpers find the matching row.
			view.setId(mMaxViewId);
			setAppItemListener(view, item);
			root.addView(view, layoutParams);
			HomePageItemData pHomePageItemData = SaveAppItemToDB(
					mMaxViewId, layoutParams.leftMargin,
					layoutParams.bottomMargin, item.name, item.packetname);
			if (pHomePageItemData != null) {
				mAppItemList.add(pHomePageItemData);
			}

			int w = MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED);
			int h = MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED);
			view.measure(w, h);
			int height = view.getMeasuredHeight();
			int width = view.getMeasuredWidth();
			Log.i("Home", "高:" + height + "宽：" + width);
			// The measured size of the inflated icon becomes the row height and cell width used by
			// findBestPosition and the slot maths.
			mItemHeight = height;
			mItemWidth=width;
			mMaxViewId++;

		} else {
			// 长按拖放
			int[] pos = findBestPosition(x, y);
			Log.i("test", "pos[0]="+pos[0]+",pos[1]="+pos[1]);
			// {-1, -1} is findBestPosition's marker for a drop on the delete zone. The dragged
			// view was already removed from root and from mAppItemList at drag start, so dropping
			// the row finishes the removal.
			if (pos[0] == -1 && pos[1] == -1) {
				// 判断是否已经删除该Item
				if (removeAppItemToDB(id)) {
					Toast.makeText(getActivity(), "删除成功", Toast.LENGTH_LONG)
						.show();
				} else {
					Toast.makeText(getActivity(), "删除失败", Toast.LENGTH_LONG)
						.show();
				}
			} else {
				// 判断该位置是否已有应用存在,并获取新的位置
			int[] value = findThisPositionHaveApp(pos[0], pos[1]);
			Log.i("test", "value[0]="+value[0]);
			// 0表示添加到当前位置
			// 1表示当前位置已被占用，原有应用需移到x,y所示的另一个位置
			// 2表示当前位置已被占用且附近没有空位，原有应用移到拖动起点
			if (value[0] == 0) {
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				layoutParams.leftMargin = pos[0];
				layoutParams.bottomMargin = pos[1];
				view.setId(id);
				setAppItemListener(view, item);
				root.addView(view, layoutParams);
				HomePageItemData pHomePageItemData = UpdateAppItemToDB(
						id, layoutParams.leftMargin,
						layoutParams.bottomMargin, item.name, item.packetname);
				if (pHomePageItemData != null) {
					mAppItemList.add(pHomePageItemData);
				}

			} else if (value[0] == 2) {
				//是本身,需要查找是否已占用
				int oldpos[] = findBestPosition(mDragPosx, mDragPosy);
			
				int []oldposCheck = findThisPositionHaveApp(oldpos[0],oldpos[1]);
				if(oldposCheck[0]==1){
					oldpos[0] = oldposCheck[1];
					oldpos[1] = oldposCheck[2];
				}
				
				int[] startLocation = new int[2];
				startLocation[0] = pos[0];
				// Animation coordinates are measured from the top, so bottom margins are
				// converted. With screenHeight 1920, tip 150, mItemHeight 200 and bottom 200, y is
				// 1920 - 150 - 200 - 200 = 1370. onAnimationEnd applies the same formula to get
				// 200 back.
				startLocation[1] = screenHeight - getButtomTipHeight()
						- mItemHeight - pos[1];
				int[] endLocation = new int[2];
				endLocation[0] = oldpos[0];
				endLocation[1] = screenHeight - getButtomTipHeight()
						- mItemHeight - oldpos[1];
				// 类似交换位置，需要从被占用的位置移开
				int myid = findViewIdByPos(pos[0], pos[1]);
				View myview = root.findViewById(myid);
				root.removeView(myview);
				HomePageItemData data = null;
				// 从数据项中获取之前的位置信息
				for (i = 0; i < mAppItemList.size(); i++) {
					if (myview.getId() == mAppItemList.get(i).getAppId()) {
						data = mAppItemList.get(i);
						mAppItemList.remove(i);
						break;
					}
				}
				AppItem oldItem = new AppItem(0, data.getName(), 0, 0,
						data.getPackageName(), null);
				MoveAnim(myview, view, startLocation, endLocation,oldItem, myid,item, id);

			} else if (value[0] == 1) {
				// 找到另一个可用的位置
				int[] startLocation = new int[2];
				startLocation[0] = pos[0];
				startLocation[1] = screenHeight - getButtomTipHeight()
						- mItemHeight - pos[1];
				int[] endLocation = new int[2];
				endLocation[0] = value[1];
				endLocation[1] = screenHeight - getButtomTipHeight()
						- mItemHeight - value[2];
				// 类似交换位置，需要从被占用的位置移开
				int myid = findViewIdByPos(pos[0], pos[1]);
				View myview = root.findViewById(myid);
				root.removeView(myview);
				HomePageItemData data = null;
				// 从数据项中获取之前的位置信息
				for (i = 0; i < mAppItemList.size(); i++) {
					if (myview.getId() == mAppItemList.get(i).getAppId()) {
						data = mAppItemList.get(i);
						mAppItemList.remove(i);
						break;
					}
				}
				AppItem oldItem = new AppItem(0, data.getName(), 0, 0,
						data.getPackageName(), null);
				MoveAnim(myview, view, startLocation, endLocation,
						oldItem, myid, item, id);

			}
		}
	}
		// Recomputes the next free slot after any add, delete or placement so a later new shortcut
		// does not land on an occupied cell.
		updateMargin();
	}

	// 把被占位置上的应用以动画移到新位置，完成后再移动下一个
	private void MoveAnim(final View moveView, final View newView,
			final int[] startLocation, final int[] endLocation,
			final AppItem olditem, final int oldid, final AppItem newitem,
			final int newid) {
		int[] initLocation = new int[2];
		// 获取传递过来的VIEW的坐标
		moveView.getLocationInWindow(initLocation);
		// 得到要移动的VIEW,并放入对应的容器中
		final ViewGroup moveViewGroup = getMoveViewGroup();
		final View mMoveView = getMoveView(moveViewGroup, moveView, initLocation);
		// 创建移动动画
		TranslateAnimation moveAnimation = new TranslateAnimation(
				startLocation[0], endLocation[0], startLocation[1],
				endLocation[1]);
		moveAnimation.setDuration(100L);// 动画时间
		// 动画配置
		AnimationSet moveAnimationSet = new AnimationSet(true);
		// Fill-after is off because the animated view is thrown away at the end; the real
		// placement is the new view added in onAnimationEnd.
		moveAnimationSet.setFillAfter(false);// 动画效果执行完毕后，View对象不保留在终止的位置

		moveAnimationSet.addAnimation(moveAnimation);
		mMoveView.startAnimation(moveAnimationSet);
		moveAnimationSet.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				moveViewGroup.removeView(mMoveView);
				// 动画容器也从DecorView中移除
				((ViewGroup) moveViewGroup.getParent()).removeView(moveViewGroup);
				// 再新建一个ITEM添加进去
				View view = LayoutInflater.from(getActivity()).inflate(
						R.layout.icon_item, null);
				TextView item_text = (TextView) view
						.findViewById(R.id.text_item);
				item_text.setText(olditem.getName());
				ImageView icon_new = (ImageView) view
						.findViewById(R.id.icon_new);
				List<AppItem> apps = Tools.getAppInfo();
				int i;
				Drawable dw = null;
				for (i = 0; i < apps.size(); i++) {
					if (apps.get(i).getPacketName()
							.equals(olditem.getPacketName())) {
						dw = apps.get(i).getAppIcon();
						break;
					}
				}
				if (dw == null) {
					try {
						PackageManager pm = getActivity().getPackageManager();
						dw = pm.getApplicationInfo(olditem.getPacketName(),
								PackageManager.GET_ACTIVITIES).loadIcon(pm);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
				}
				if (dw != null) {
					icon_new.setBackgroundDrawable(dw);
				}
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);

				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				// endLocation[1] is converted back from a top-based y to a bottom margin so the
				// row saves the same value the grid searches compare against.
				layoutParams.leftMargin = endLocation[0];
				layoutParams.bottomMargin = screenHeight
						- getButtomTipHeight() - mItemHeight - endLocation[1];
				view.setId(oldid);
				setAppItemListener(view, olditem);
				root.addView(view, layoutParams);
				HomePageItemData pHomePageItemData = UpdateAppItemToDB(
						oldid, layoutParams.leftMargin,
						layoutParams.bottomMargin, olditem.name,
						olditem.packetname);
				if (pHomePageItemData != null) {
					mAppItemList.add(pHomePageItemData);
				}
				// The second call passes null for newitem, so the chain stops after the dropped
				// item has moved into the cell.
				if (newitem != null) {
					// 尝试执行下一步动画
					MoveAnim(newView, null, endLocation, startLocation,
							newitem, newid, null, 0);
				}
				updateMargin();
			}

		});
	}

	// 把要移动的View放入容器，并定位到它原来在窗口中的位置
	private View getMoveView(ViewGroup viewGroup, View view, int[] initLocation) {
		// Places the view at its window location, pushed down by the visible-frame top so it lines
		// up inside the full-window decor overlay.
		Rect localRect = new Rect();
		getActivity().getWindow().getDecorView()
				.getWindowVisibleDisplayFrame(localRect);
		int x = initLocation[0];
		int y = initLocation[1] + localRect.top;
		viewGroup.addView(view);
		LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mLayoutParams.leftMargin = x;
		mLayoutParams.topMargin = y;

		view.setLayoutParams(mLayoutParams);
		return view;
	}

	/**
	 * @return 获取ViewGroup
	 */
	private ViewGroup getMoveViewGroup() {
		// Each call adds a new full-size LinearLayout to the decor view to hold the animated view
		// above the page.
		ViewGroup moveViewGroup = (ViewGroup) getActivity().getWindow()
				.getDecorView();
		LinearLayout moveLinearLayout = new LinearLayout(getActivity());
		moveLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		moveViewGroup.addView(moveLinearLayout);
		return moveLinearLayout;
	}

	// 在应用列表中查找(x,y)上下左右四个方向是否有空位置
	private int[] findNextPositionHaveApp(int x, int y) {

		int[] out = new int[3];
		out[1] = x;
		out[2] = y;

		int lx = x - screenWidth / 4;
		int rx = x + screenWidth / 4;

		int uy = y - mItemHeight;
		int by = y + mItemHeight;
		int[][] find = new int[4][3];
		find[0][1] = lx;
		find[0][2] = y;

		find[1][1] = rx;
		find[1][2] = y;

		find[2][1] = x;
		find[2][2] = uy;

		find[3][1] = x;
		find[3][2] = by;
		int i;
		// The bounds tests sit inside the loop, so they run only when mAppItemList is not empty.
		// The only caller calls this after finding an item in the list.
		for (i = 0; i < mAppItemList.size(); i++) {
			if (find[0][0] == 0) {
				// 左
				if (lx < 0) {
					find[0][0] = 1;
				} else {
					if (mAppItemList.get(i).getMargin1() == lx
							&& mAppItemList.get(i).getMargin2() == y) {
						find[0][0] = 1;
					}
				}
			}

			if (find[1][0] == 0) {
				// 右
				if (rx >= screenWidth) {
					find[1][0] = 1;
				} else {
					if (mAppItemList.get(i).getMargin1() == rx
							&& mAppItemList.get(i).getMargin2() == y) {
						find[1][0] = 1;
					}
				}
			}

			if (find[2][0] == 0) {
				// 上
				if (uy < 0) {
					find[2][0] = 1;
				} else {
					if (mAppItemList.get(i).getMargin1() == x
							&& mAppItemList.get(i).getMargin2() == uy) {
						find[2][0] = 1;
					}
				}
			}
			if (find[3][0] == 0) {
				// 下
				if (by >= mItemHeight * 2) {
					find[3][0] = 1;
				} else {
					if (mAppItemList.get(i).getMargin1() == x
							&& mAppItemList.get(i).getMargin2() == by) {
						find[3][0] = 1;
					}
				}
			}
		}
		// 0为该方向可用
		for (i = 0; i < find.length; i++) {
			if (find[i][0] == 0) {
				out[0] = 1;
				out[1] = find[i][1];
				out[2] = find[i][2];
				break;
			}
		}

		return out;
	}

	/**
	 * Returns {0} when no shortcut is at (x, y), {1, nx, ny} when one is there and a neighbour is
	 * free, and {2} when it is there and all neighbours are blocked.
	 */
	private int[] findThisPositionHaveApp(int x, int y) {
		int[] out = new int[3];
		int i;
		for (i = 0; i < mAppItemList.size(); i++) {
			if (mAppItemList.get(i).getMargin1() == x
					&& mAppItemList.get(i).getMargin2() == y) {
				// 找到了，应该尝试着查找附近有没有空位置
				int[] nextPos = findNextPositionHaveApp(x, y);
				if (nextPos[0] == 1) {
					// 1为该方向可用
					out[0] = 1;
					out[1] = nextPos[1];
					out[2] = nextPos[2];
				} else if (nextPos[0] == 0) {
					// 没有查找到可用的位置
					// 有可能是本身,需要看一下
					out[0] = 2;
				}
				break;
			}
		}
		return out;
	}

	/**
	 * Returns the AppId of the shortcut with exactly these margins, or 0 if none matches.
	 */
	private int findViewIdByPos(int x, int y) {
		int i;
		int value = 0;
		for (i = 0; i < mAppItemList.size(); i++) {
			if (mAppItemList.get(i).getMargin1() == x
					&& mAppItemList.get(i).getMargin2() == y) {
				value = mAppItemList.get(i).getAppId();
				break;
			}
		}
		return value;
	}
	
	/**
	 * Raw screen point where the current drag began, used to send a displaced shortcut back to the
	 * drag's start.
	 */
	private int mDragPosx, mDragPosy;
	
	// 根据X,Y坐标 ，转换成距离左边界的margin
	private int[] findBestPosition(int inx, int iny) {
		Log.d("test", "inx="+inx+",iny="+iny);
		int[] out = new int[2];
		if (iny <= mItemHeight/2+50
				&& Math.abs(inx-screenWidth/2)<=mItemWidth/2+50) {
			// 表示删除
			out[0] = -1;
			out[1] = -1;
		} else {
			// 横向需要查找出位于左边的是第几个
			int x = inx;
			int col = x / (screenWidth / 4);
			out[0] = (screenWidth / 4) * col + getLeftBeginPos();
			if (out[0] >= screenWidth) {
				out[0] = screenWidth * 3 / 4 + getLeftBeginPos();
			} else if (out[0] < 0) {
				out[0] = 0 + getLeftBeginPos();
			}
			Rect localRect = new Rect();
			getActivity().getWindow().getDecorView()
					.getWindowVisibleDisplayFrame(localRect);
			// 纵向需要查找出位置底部起的第几个
			int y = screenHeight - getButtomTipHeight() - iny - localRect.top;
			Log.d("test", "screenHeight="+screenHeight+",getButtomTipHeight()="+getButtomTipHeight()+
					",iny="+iny+",localRect.top="+localRect.top);
			int row = y / mItemHeight;
			Log.d("test", "b="+row);
			if (row > 1) {
				row = 1;
			}
			out[1] = mItemHeight * row;
		}
		return out;
	}
	
	private int[] findWidgetBestPosition(int inx, int iny) {
		int[] out = new int[2];
		return out;
	}

	/**
	 * Top in px where the next widget will be stacked. It is moved by
	 * initTimeWedgetHeightAndWidth, initWidget, topMarginHandler, widget add and delete, and the
	 * clock deletion.
	 */
	private int mtopMargin = 0;
	private int mMarginHeight = 0;
	/**
	 * In dp; always passed through Tools.dip2px before use as a height.
	 */
	private static final int DEFAULT_ITEM_HEIGHT = 82;
	private int mItemHeight = DEFAULT_ITEM_HEIGHT;
	private int mItemWidth = 0;

	/**
	 * The measured clock size is not used further. When the clock is shown, widgets start two
	 * default rows down, and the delayed message then adds the status-bar height.
	 */
	private void initTimeWedgetHeightAndWidth(){
		
		int width = MeasureSpec.makeMeasureSpec(0,
				MeasureSpec.UNSPECIFIED);
		int height = MeasureSpec.makeMeasureSpec(0,
				MeasureSpec.UNSPECIFIED);
		wget_wt.measure(width, height);
		height = wget_wt.getMeasuredHeight();
		width = wget_wt.getMeasuredWidth();
		if((getActivity().getSharedPreferences("widget",
					Activity.MODE_PRIVATE).getBoolean("isTime", true))){
			// 时间控件显示时，topMargin从它下方开始
			mtopMargin = Tools.dip2px(getActivity(), DEFAULT_ITEM_HEIGHT*2);
		}
		topMarginHandler.sendEmptyMessageDelayed(1, 500);		
	}
	
	/**
	 * Recreates each saved widget with its stored top (Margin1) and height (Margin2). mtopMargin
	 * ends one widget height below the widget with the largest top. Returns whether any widget was
	 * restored, which decides whether the clock-based start margin is applied.
	 */
	public boolean initWidget() {

		mWidgetList = getWidgetListFromDB();
		int i;
		int height;
		int width;
		boolean value = false;
		for (i = 0; i < mWidgetList.size(); i++) {
			int appWidgetId = mWidgetList.get(i).getAppId();
			int margin1 = mWidgetList.get(i).getMargin1();
			int margin2 = mWidgetList.get(i).getMargin2();

			// 初始化Wedget
			AppWidgetProviderInfo appWidgetInfo = mAppWidgetManager
					.getAppWidgetInfo(appWidgetId);
			Log.i("Home", "appWidgetId="+appWidgetId);
			View view = mAppWidgetHost.createView(getActivity(), appWidgetId,
					appWidgetInfo);
			int w = MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED);
			int h = MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED);
			view.measure(w, h);
			height = margin2;
			width = view.getMeasuredWidth();
			Log.i("Home", "高:" + height + "宽：" + width + ",mtopMargin="
					+ mtopMargin);
			RelativeLayout.LayoutParams widgetParams = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, height);
			widgetParams.topMargin = margin1;
			if (margin1 >= mtopMargin) {
				mtopMargin = margin1;
				mtopMargin += margin2;
			}
			root.addView(view, widgetParams);
			value = true;

			// 添加点击提示窗口事件
			setWidgetListener(view, appWidgetId);
		}
		return value;
	}

	/**
	 * Removes the database row and the list entry, then gives the widget's height back to
	 * mtopMargin. The result is clamped so it never goes above the visible-frame top. A
	 * DbException from the delete skips the in-memory update.
	 */
	private void deleteWidgetById(int id) throws DbException {

		// 数据库删除
		dbUtils.execNonQuery("DELETE FROM HomePageItemData WHERE AppId='" + id
				+ "'");
		int i;
		for (i = 0; i < mWidgetList.size(); i++) {
			if (id == mWidgetList.get(i).getAppId()) {

				mtopMargin -= mWidgetList.get(i).getMargin2();
				Rect localRect = new Rect();
				getActivity().getWindow().getDecorView()
						.getWindowVisibleDisplayFrame(localRect);
				if (mtopMargin < localRect.top) {
					mtopMargin = localRect.top;
				}

				mWidgetList.remove(i);
				break;
			}
		}
	}

	// 从数据库加载桌面上的应用图标
	public void initAppItem() {
		mAppItemList = getAppItemListFromDB();
		int i;

		for (i = 0; i < mAppItemList.size(); i++) {

			// 初始化应用Item
			View view = LayoutInflater.from(getActivity()).inflate(
					R.layout.icon_item, null);
			TextView item_text = (TextView) view.findViewById(R.id.text_item);
			item_text.setText(mAppItemList.get(i).getName());
			ImageView icon_new = (ImageView) view.findViewById(R.id.icon_new);

			// 遍历所有应用，查找对应的图标
			List<AppItem> apps = Tools.getAppInfo();
			Drawable dw = null;

			for (int j = 0; j < apps.size(); j++) {
				if (apps.get(j).getPacketName()
						.equals(mAppItemList.get(i).getPackageName())) {
					dw = apps.get(j).getAppIcon();
					break;
				}
			}
			if (dw == null) {
				PackageManager pm = getActivity().getPackageManager();
				try {
					ApplicationInfo info = pm.getApplicationInfo(mAppItemList
							.get(i).getPackageName(),
							PackageManager.GET_ACTIVITIES);

					dw = info.loadIcon(pm);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}

			if (dw != null) {
				icon_new.setBackgroundDrawable(dw);
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);

				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				layoutParams.leftMargin = mAppItemList.get(i).getMargin1();
				layoutParams.bottomMargin = mAppItemList.get(i).getMargin2();
				view.setId(mAppItemList.get(i).getAppId());

				// Tracks the largest loaded id so the increment after the loop gives new shortcuts
				// an id no saved row uses.
				if (mAppItemList.get(i).getAppId() > mMaxViewId) {
					mMaxViewId = mAppItemList.get(i).getAppId();
				}
				AppItem item = new AppItem(0, mAppItemList.get(i).getName(), 0,
						0, mAppItemList.get(i).getPackageName(), null);
				setAppItemListener(view, item);
				root.addView(view, layoutParams);

				int w = MeasureSpec.makeMeasureSpec(0,
						MeasureSpec.UNSPECIFIED);
				int h = MeasureSpec.makeMeasureSpec(0,
						MeasureSpec.UNSPECIFIED);
				view.measure(w, h);
				int height = view.getMeasuredHeight();
				int width = view.getMeasuredWidth();
				Log.i("Home", "高:" + height + "宽：" + width);
				mItemHeight = height;
			} else {
				// 程序被删除了，应该把它移除出数据库和数据项列表中
				removeAppItemToDB(mAppItemList.get(i).getAppId());
				mAppItemList.remove(i);
				i--;
			}

		}
		if (mAppItemList.size() > 0) {
			mMaxViewId++;
		}
		updateMargin();
	}

	// 设置点击与长按事件
	private void setAppItemListener(View view, final AppItem item) {
		// 设置拖动事件
		view.setOnTouchListener(new TouchListener(mAppItemList));

		view.setOnLongClickListener(new OnLongClickListener() {

			@SuppressLint("NewApi")
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public boolean onLongClick(View v) {
				// Starts a drag. The icon is turned into a bitmap centred under the finger and the
				// real view is removed from root and from mAppItemList. Its id is kept in
				// mDragViewId so the drop can put it back or delete it, and the delete zone is
				// shown.
				if (v != null) {
					Bitmap dragBitmap = Tools.convertViewToBitmap(v);
					mVibrator.vibrate(50);
					Log.d("onLongClick", "x=" + lastX + "y=" + lastY);
					root.removeView(v);
					startDrag(dragBitmap, lastX, lastY,
							dragBitmap.getWidth() / 2,
							dragBitmap.getHeight() / 2, item);
					
					mDragViewId = v.getId(); // 要拖动的View 的ID，如果它被删除，则要重新添加回来
					
					for (int i = 0; i < mAppItemList.size(); i++) {
						if (v.getId() == mAppItemList.get(i).getAppId()) {
							mAppItemList.remove(i);
							break;
						}
					}
					root.findViewById(R.id.deleteview).setVisibility(View.VISIBLE);
					return true;
				}

				return true;
			}
		});
		view.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Launches the app by the package saved for the clicked view's id; a toast reports
				// when Tools.startAppByPackageName returns false.
				if (mAppItemList != null) {
					for (int i = 0; i < mAppItemList.size(); i++) {
						if (v.getId() == mAppItemList.get(i).getAppId()) {
							boolean value = Tools.startAppByPackageName(
									getActivity(), mAppItemList.get(i)
											.getPackageName());
							if (value == false) {
								Toast.makeText(getActivity(), "应用启动失败，请确认应用是否已经删除。",
										Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			}
		});

	}

	// 设置点击与长按事件
	private void setWidgetListener(final View view, final int id) {
		// Returning false lets the widget's own views and the long-click below still get the
		// event.
		view.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});

		view.setOnLongClickListener(new OnLongClickListener() {

			@SuppressLint("NewApi")
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public boolean onLongClick(final View v) {
				// The cached menu is dropped first so the "删除" item is added to a new menu
				// anchored on this widget. Deleting hides the view and calls deleteWidgetById.
				dismissPopupMenu();
				getPopupMenu(v).getMenu().add(0, 1, 0, "删除");
				getPopupMenu(v).setOnMenuItemClickListener(new OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						switch (item.getItemId()) {
						case 1:
							dismissPopupMenu();
							// 将该ID的widget删除
							v.setVisibility(View.GONE);
							try {
								Log.i("www", "db id==" + id);
								deleteWidgetById(id);

							} catch (DbException e) {

								e.printStackTrace();
							}
							break;
						default:
							break;
						}
						return false;
					}
				});
				getPopupMenu(v).show();
				return false;
			}
		});
	}

	/**
	 * Forwards the drop to the activity, which decides where the item lands; fragmentid 1 is what
	 * TouchListener passes for this page.
	 */
	public void endChangeFragement(int x, int y, int fragmentid,
			DragGrid self, int id) {

		OldLaucherActivity act = (OldLaucherActivity)getActivity();
		act.endChangeFragement(x, y, fragmentid, self, id);

	}

	private boolean mIsDraging = false;

	public void startDrag(Bitmap dragBitmap, int x, int y, int win_view_x,
			int win_view_y, AppItem item) {

		OldLaucherActivity act = (OldLaucherActivity)getActivity();
		mIsDraging = true;
		mDragPosx = x;
		mDragPosy = y;
		// Stops the parent from intercepting the following move events so the drag is not taken
		// over by a scrolling parent.
		root.getParent().requestDisallowInterceptTouchEvent(true);
		Log.d("startDrag", "x=" + x + "y=" + y);
		act.startDrag(dragBitmap, x, y, win_view_x, win_view_y, item, null);

	}

	public void startDrag(View view, int x, int y, int win_view_x,
			int win_view_y, int w, int h) {

		OldLaucherActivity act = (OldLaucherActivity)getActivity();
		mIsDraging = true;
		Log.i("vv", "开始拖动");
		root.getParent().requestDisallowInterceptTouchEvent(true);
		Log.d("startDrag", "x=" + x + "y=" + y);

		act.startDrag(view, x, y, win_view_x, win_view_y, w, h);

	}

	public void stopDrag(DragGrid self) {
		Log.i("vv", "停止拖动");
		OldLaucherActivity act = (OldLaucherActivity)getActivity();
		act.stopDrag(self);
	}

	class TouchListener implements View.OnTouchListener {

		public TouchListener(List<HomePageItemData> list) {

		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			dismissPopupMenu();
			Log.d(Tag, "TouchListener -- onTouch event.getAction()="
					+ event.getAction());
			// ACTION_UP has no break and falls into ACTION_CANCEL, so both end an active drag the
			// same way.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A new touch lets the parent intercept again, undoing the block set in startDrag.
				v.getParent().requestDisallowInterceptTouchEvent(false);
				lastX = (int) event.getRawX();
				lastY = (int) event.getRawY();
				Log.d(Tag, "down x=" + lastX + ", y=" + lastY);
				break;
			case MotionEvent.ACTION_MOVE:
				lastX = (int) event.getRawX();
				lastY = (int) event.getRawY();
				// Each move repositions the floating drag image the activity owns.
				updateViewLayout(getDragView(), lastX, lastY);
				Log.d(Tag, "move x=" + lastX + ", y=" + lastY);
				break;
			case MotionEvent.ACTION_UP:
				Log.d(Tag, "up ----");
			case MotionEvent.ACTION_CANCEL:
				Log.d(Tag, "cancel ----");
				// Only an active drag sends the release point and mDragViewId to
				// endChangeFragement and hides the delete zone; mIsDraging is then cleared either
				// way.
				if (mIsDraging) {
					stopDrag(null);
					endChangeFragement((int) event.getRawX(),
							(int) event.getRawY(), 1, null, mDragViewId);
					root.findViewById(R.id.deleteview).setVisibility(View.GONE);
				}
				mIsDraging = false;
				break;
			default:
				break;
			}
			return false;
		}
	}

	public View getDragView() {

		OldLaucherActivity act = (OldLaucherActivity)getActivity();
		return act.getDragView();
	}

	public boolean updateViewLayout(View view, int x, int y) {

		OldLaucherActivity act = (OldLaucherActivity)getActivity();
		return act.updateViewLayout(view, x, y);
	}

	/**
	 * Height of the activity's bottom area, subtracted in every top-to-bottom conversion and fit
	 * check here.
	 */
	public int getButtomTipHeight() {

		OldLaucherActivity act = (OldLaucherActivity)getActivity();
		return act.getButtomTipHeight();
	}

	@Override
	public void onResume() {
		super.onResume();
		// 显示天气
		showWeather();
		// Page tracking with the analytics agent: started here and ended in onPause.
		MobclickAgent.onPageStart("MainScreen"); // 统计页面
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MainScreen");
	}
}
