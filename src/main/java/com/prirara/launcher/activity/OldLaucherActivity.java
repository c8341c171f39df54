/*
 * Hosts the launcher's pager of five fragments with its page dots, and moves a dragged app icon
 * between pages through a floating overlay window. On creation it builds the shared bitmap cache
 * and xUtils database, syncs installed apps into groups, starts on page 1, and registers two
 * minute-tick receivers that drive clock, weather and update-service refreshes. When online, a
 * background thread fetches preassembled apps and app sizes and hands both results to the main
 * thread for storage. A drag runs startDrag, then updateViewLayout on each move, then stopDrag,
 * with dragItem and dragParams shared across those calls.
 */
package com.prirara.launcher.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.prirara.launcher.adapter.FragmentAdapter;
import com.prirara.launcher.app.AppApplication;
import com.prirara.launcher.bean.AppItem;
import com.prirara.launcher.bean.AppManage;
import com.prirara.launcher.bean.Filesize;
import com.prirara.launcher.bean.Preassemble;
import com.prirara.launcher.download.ApkUtil;
import com.prirara.launcher.download.CommonReceiver;
import com.prirara.launcher.fragment.HomePageFragment;
import com.prirara.launcher.imageCache.MyLruCache;
import com.prirara.launcher.prease.PreassembleParse;
import com.prirara.launcher.service.UpdateService;
import com.prirara.launcher.util.Constant;
import com.prirara.launcher.util.HttpTools;
import com.prirara.launcher.util.MyTimeReceiver;
import com.prirara.launcher.util.Path;
import com.prirara.launcher.util.Tools;
import com.prirara.launcher.view.DragGrid;
import com.obsatix.desktop.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 桌面主界面：五个页面（工具、首页、生活、娱乐、更多），页面指示点，拖动时的浮动图标和卸载栏
 */
public class OldLaucherActivity<T> extends FragmentActivity {
	/**
	 * Static so other classes can reach it; a new instance replaces it on every onCreate.
	 */
	public static MyLruCache mLruCache;
	/**
	 * Set by initDb; null until the first onCreate has run.
	 */
	public static DbUtils dbUtils;
	/** 每分钟加一：生活、娱乐到150、首页天气到300时联网刷新，初值使第一次启动就刷新 */
	public static int num1 = 150, num2 = 150, num3 = 300;
	/** 拖动时显示的顶部卸载栏和隐藏的底部栏 */
	public View uninstall, layout;
	private ViewPager viewPager;
	private FragmentAdapter adapter;
	private View[] dots = new View[5];
	private WindowManager windowManager;
	private ImageView dragView;
	private WindowManager.LayoutParams dragParams;
	private int dragOffsetX, dragOffsetY;
	private AppItem dragItem;
	/**
	 * Cached result of getLeftBeginPos; -1 means not computed yet.
	 */
	private int leftBeginPos = -1;
	/**
	 * Created with the activity on the main thread, so posted runnables run on the UI thread.
	 */
	private Handler handler = new Handler();
	private MyTimeReceiver timeReceiver = new MyTimeReceiver();
	private BroadcastReceiver tickReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// ACTION_TIME_TICK arrives once a minute, so each counter counts minutes since its
			// last reset. Every tick also refreshes the clock and weather display and starts
			// UpdateService.
			num1++;
			num2++;
			num3++;
			HomePageFragment.showTime();
			HomePageFragment.RefreshWeather();
			startService(new Intent(context, UpdateService.class));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragmentmain);
		// One eighth of the heap limit in bytes, since MyLruCache sizes entries by byte count;
		// e.g. a 64 MB limit gives an 8 MB cache.
		mLruCache = new MyLruCache((int) (Runtime.getRuntime().maxMemory() / 8));
		initDb();
		windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		uninstall = findViewById(R.id.Uninstall);
		layout = findViewById(R.id.layout);
		int[] dotIds = { R.id.v_dot0, R.id.v_dot1, R.id.v_dot2, R.id.v_dot3, R.id.v_dot4 };
		for (int i = 0; i < dots.length; i++) {
			dots[i] = findViewById(dotIds[i]);
		}
		// 第一次启动时已安装的应用归入"更多"，之后把桌面未运行时安装的应用归入分组
		AppManage manage = AppManage.getManage(AppApplication.getApp().getSQLHelper());
		// Clears Tools' cached app list so the calls below read the installed apps again.
		Tools.reloadAppInfo();
		manage.getAppByGroup(this, Constant.GROUP_MORE);
		manage.SaveAppInfoAndDB(manage.getAllAppInfo(this));

		viewPager = (ViewPager) findViewById(R.id.viewpager);
		adapter = new FragmentAdapter(getSupportFragmentManager());
		// 拖动翻页时原页面不能被销毁，否则拖动被取消
		viewPager.setOffscreenPageLimit(4);
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showDot(position);
			}
		});
		// Start on the home page without animation; the dots are set to match directly.
		viewPager.setCurrentItem(1, false);
		showDot(1);

		// Time ticks reach only receivers registered in code; both are unregistered in onDestroy.
		registerReceiver(tickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
		registerReceiver(timeReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
		// Preassembled apps and sizes are fetched only if a network is connected at startup.
		if (HttpTools.isNetWorkConn(this)) {
			loadPreassemble();
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(tickReceiver);
		unregisterReceiver(timeReceiver);
		super.onDestroy();
	}

	private void initDb() {
		DbUtils.DaoConfig config = new DbUtils.DaoConfig(this);
		config.setDbName("info.db");
		config.setDbVersion(2);
		config.setDbUpgradeListener(new DbUtils.DbUpgradeListener() {
			@Override
			public void onUpgrade(DbUtils db, int oldVersion, int newVersion) {
				// Any version increase drops the whole info.db instead of migrating it; a failed
				// drop is only logged.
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
	}

	private void showDot(int page) {
		for (int i = 0; i < dots.length; i++) {
			dots[i].setBackgroundResource(i == page ? R.drawable.dot_focused : R.drawable.dot_normal);
		}
	}

	/**
	 * 从服务器取预装应用（归入生活）和应用大小，未安装的预装应用显示为下载格子
	 */
	private void loadPreassemble() {
		// Both requests run one after the other off the main thread. Either result may be null,
		// and each save method returns early on null independently of the other.
		new Thread() {
			public void run() {
				final String apps = HttpTools.getHttpResult(Path.preassembleApp + Constant.GROUP_LIFE);
				final String sizes = HttpTools.getHttpResult(Path.appMates);
				// Storing happens on the UI thread through handler.
				handler.post(new Runnable() {
					public void run() {
						savePreassemble(apps);
						saveFileSize(sizes);
					}
				});
			}
		}.start();
	}

	private void savePreassemble(String json) {
		if (json == null) {
			return;
		}
		AppManage manage = AppManage.getManage(AppApplication.getApp().getSQLHelper());
		manage.deleteData("1");
		List<Preassemble> list = PreassembleParse.parse(json);
		for (int i = 0; list != null && i < list.size(); i++) {
			Preassemble pre = list.get(i);
			// Only packages that are not installed get a download cell. The UPDATE marks an
			// existing channel row with that package name as selected=1 with its icon and download
			// url; packages without a row are left unchanged.
			if (ApkUtil.checkInstallApps(this, pre.getIdentification()) == 0) {
				manage.UpdateSelected("update channel set selected=?, icon=?, url=? where packetname=?",
						new String[] { "1", pre.getIcon(), pre.getUrl(), pre.getIdentification() });
			}
		}
		// Tells listening pages to reload after the channel rows changed.
		CommonReceiver.getInstance().sendBroadCast(this, CommonReceiver.INSTALL_SH);
	}

	private void saveFileSize(String json) {
		if (json == null) {
			return;
		}
		try {
			dbUtils.execNonQuery("DELETE FROM Filesize");
		} catch (DbException e) {
			// 第一次保存前还没有这个表
		}
		try {
			// A parse or save error stops the loop and leaves the rows saved before it in place.
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				dbUtils.save(new Filesize(0, obj.getString("Identification"), obj.getString("FileSize")));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	public void ChangeFragement(int page, boolean smooth) {
		viewPager.setCurrentItem(page, smooth);
	}

	public void startDrag(Bitmap dragBitmap, int x, int y, int win_view_x, int win_view_y, AppItem item,
			DragGrid self) {
		// Removes any overlay left from an earlier drag so only one floating icon exists.
		stopDrag(self);
		dragItem = item;
		dragOffsetX = win_view_x;
		dragOffsetY = win_view_y;
		dragParams = new WindowManager.LayoutParams();
		dragParams.gravity = Gravity.TOP | Gravity.LEFT;
		dragParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		dragParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// The overlay neither takes focus nor touches, so move events keep reaching the DragGrid
		// underneath.
		dragParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		dragParams.format = PixelFormat.TRANSLUCENT;
		// The offsets keep the finger at the same point on the icon: touching at raw x 300 with
		// offset 30 places the window at x 270.
		dragParams.x = x - dragOffsetX;
		dragParams.y = y - dragOffsetY;
		dragView = new ImageView(this);
		dragView.setImageBitmap(dragBitmap);
		windowManager.addView(dragView, dragParams);
	}

	public void startDrag(View view, int x, int y, int win_view_x, int win_view_y, int w, int h) {
		// Scales the view's snapshot to w by h and reuses the current dragItem.
		startDrag(Bitmap.createScaledBitmap(Tools.convertViewToBitmap(view), w, h, true),
				x, y, win_view_x, win_view_y, dragItem, null);
	}

	public void onDrag(int x, int y, int rawx, int rawy, int win_view_x, int win_view_y, DragGrid self) {
		// Raw coordinates are used because the overlay is positioned in screen space.
		updateViewLayout(dragView, rawx, rawy);
	}

	/** 把浮动图标移到手指所在的屏幕位置 */
	public boolean updateViewLayout(View view, int x, int y) {
		// Returns false for any view other than the current overlay, including after stopDrag has
		// cleared it.
		if (view == null || view != dragView) {
			return false;
		}
		dragParams.x = x - dragOffsetX;
		dragParams.y = y - dragOffsetY;
		windowManager.updateViewLayout(view, dragParams);
		return true;
	}

	public void stopDrag(DragGrid self) {
		if (dragView != null) {
			windowManager.removeView(dragView);
			dragView = null;
		}
	}

	public View getDragView() {
		return dragView;
	}

	/** 拖动结束在另一页面：在首页松开时成为首页上的应用 */
	public void endChangeFragement(int x, int y, int page, DragGrid self, int id) {
		// Drops outside the home page, or while the pager shows another page, are ignored here.
		if (page == 1 && viewPager.getCurrentItem() == 1) {
			((HomePageFragment) adapter.getItem(1)).addAppItemView(this, dragItem, x, y, id);
		}
	}

	/** 首页应用在屏幕四分之一宽度中居中的左边距 */
	public int getLeftBeginPos() {
		// Measured once and then cached. E.g. a width of 1080 gives a quarter of 270; an item
		// measured 180 wide yields (270-180)/2 = 45. Items wider than a quarter give 0.
		if (leftBeginPos < 0) {
			View item = LayoutInflater.from(this).inflate(R.layout.icon_item, null);
			int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			item.measure(spec, spec);
			int quarter = getResources().getDisplayMetrics().widthPixels / 4;
			leftBeginPos = Math.max(0, (quarter - item.getMeasuredWidth()) / 2);
		}
		return leftBeginPos;
	}

	public int getButtomTipHeight() {
		// Returns 0 before the bottom tip has been laid out.
		return findViewById(R.id.buttomTip).getHeight();
	}
}
