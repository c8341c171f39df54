package com.prirara.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.prirara.launcher.activity.OldLaucherActivity;
import com.prirara.launcher.bean.AppManage;
import com.prirara.launcher.download.CommonReceiver;
import com.prirara.launcher.download.DBOpenHelper;
import com.prirara.launcher.download.DownLoadDB;
import com.prirara.launcher.download.DownLoadManager;
import com.prirara.launcher.dao.InfoDao;
import com.prirara.launcher.util.Tools;
import com.obsatix.desktop.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;

import stub.server.StubServer;

/** Shared test steps: the stand-in server, and the app's singletons reset between tests. */
public final class TestSupport {
	private TestSupport() {
	}

	public static StubServer server() throws Exception {
		return StubServer.start(StubServer.port());
	}

	/** Each Robolectric test gets a new application; the app's singletons must not outlive it. */
	public static void reset() throws Exception {
		// AppApplication.onCreate registered the receiver kept from the last test: drop its listeners
		CommonReceiver.getInstance().unRegisterMyReceiver(RuntimeEnvironment.getApplication());
		CommonReceiver.getInstance().registerMyReceiver(RuntimeEnvironment.getApplication());
		set(AppManage.class, "mAppManage", null);
		set(DownLoadDB.class, "dbDao", null);
		set(DBOpenHelper.class, "dbHelper", null);
		set(InfoDao.class, "helper", null);
		Tools.reloadAppInfo();
		DownLoadManager.hMap.clear();
		DownLoadManager.hLoadingBean.clear();
		OldLaucherActivity.num1 = 150;
		OldLaucherActivity.num2 = 150;
		OldLaucherActivity.num3 = 300;
		System.setProperty("http.proxyPort", String.valueOf(StubServer.port()));
	}

	/** Makes a socket the app's proxy: it answers only through answer(); reset() undoes it. */
	public static ServerSocket proxy() throws Exception {
		ServerSocket s = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		s.setSoTimeout(20000);
		System.setProperty("http.proxyPort", String.valueOf(s.getLocalPort()));
		return s;
	}

	/** Takes one request that reached the proxy socket and answers it with body; gives its request line. */
	public static String answer(ServerSocket proxy, String body) throws Exception {
		try (Socket c = proxy.accept()) {
			BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
			String request = in.readLine();
			for (String line = request; line != null && !line.isEmpty(); line = in.readLine()) {
			}
			byte[] b = body.getBytes("UTF-8");
			c.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + b.length
					+ "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
			c.getOutputStream().write(b);
			return String.valueOf(request);
		}
	}

	private static void set(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Installs an app with one launcher activity, PKG.Main, under the given label. */
	public static void installApp(String pkg, String label) {
		ApplicationInfo app = new ApplicationInfo();
		app.packageName = pkg;
		app.nonLocalizedLabel = label;
		ActivityInfo activity = new ActivityInfo();
		activity.packageName = pkg;
		activity.name = pkg + ".Main";
		activity.applicationInfo = app;
		activity.exported = true;
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = app;
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.installPackage(info);
		pm.addOrUpdateActivity(activity);
		pm.addIntentFilterForActivity(new ComponentName(pkg, activity.name), filter);
	}

	/** Removes an app that installApp installed. */
	public static void removeApp(String pkg) {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.removeActivity(new ComponentName(pkg, pkg + ".Main"));
		pm.removePackage(pkg);
	}

	/** Destroys a page's view and makes it again, as a pager does with the pages it lets go. */
	public static void rebuildPage(FragmentActivity activity, int page) {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
		Fragment fragment = ((FragmentPagerAdapter) pager.getAdapter()).getItem(page);
		FragmentManager fm = activity.getSupportFragmentManager();
		fm.beginTransaction().detach(fragment).commit();
		fm.executePendingTransactions();
		fm.beginTransaction().attach(fragment).commit();
		fm.executePendingTransactions();
	}

	/** Waits for the weather request, which runs on its own thread and resets num3 when it is done. */
	public static void weatherFetched() throws Exception {
		waitFor(() -> OldLaucherActivity.num3 == 0);
	}

	/** Idles the main looper until the condition holds (background work posts back to it). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in time");
			}
			Thread.sleep(20);
		}
	}
}
