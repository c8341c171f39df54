/*
 * Robolectric tests of the download tiles in the grid beside life_lv: a tap downloads the apk,
 * pauses or resumes it, then offers install or opens the app. setUp routes HTTP through a loopback
 * proxy that relays to the stub server. It can hold the answer to any request containing hold
 * after limit bytes, so a download can be caught mid-way and released later. It also records the
 * Range start of the latest apk request. The network is faked through the ConnectivityManager
 * shadow, and results are read from tile masks, progress bars, DownLoadDB rows, files under
 * basePath and install intents.
 */
package com.prirara.launcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obsatix.desktop.R;
import com.prirara.launcher.activity.OldLaucherActivity;
import com.prirara.launcher.bean.AppItem;
import com.prirara.launcher.bean.Filesize;
import com.prirara.launcher.download.DownLoadDB;
import com.prirara.launcher.download.DownLoadManager;
import com.prirara.launcher.download.ItemBean;
import com.prirara.launcher.receiver.AppReceiver;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * Base of every apk url stored in download rows; row() looks rows up by this prefix plus the
	 * apk name.
	 */
	private static final String HOST = "http://api.desktop.example/files/apk/";
	/** Bytes of an answer to a request naming hold that the proxy passes before it holds the rest. */
	private static volatile int limit;
	/**
	 * lastRange holds the digits after "Range: bytes=" in the latest request naming .apk, or an
	 * empty string when it had no Range header. hold selects which requests are gated: the default
	 * ".apk" stops a held answer, and any other value trickles it.
	 */
	private static volatile String lastRange, hold = ".apk";
	private ServerSocket proxy;
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		TestSupport.reset();
		TestSupport.server();
		// Downloaded files left by earlier tests are deleted, so length and existence checks start
		// from nothing; listFiles gives null when the directory is missing, which the loop allows.
		File[] old = new File(DownLoadManager.basePath).listFiles();
		for (int i = 0; old != null && i < old.length; i++) {
			old[i].delete();
		}
		// Both fields are static and shared with relay threads, so each test resets them to "never
		// hold, gate apk requests".
		limit = Integer.MAX_VALUE;
		hold = ".apk";
		// Port 0 takes any free port; the socket listens on loopback only, with a backlog of 50.
		proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		// Sends Java HTTP proxying to this port; tearDown sets it back to the stub server's port.
		System.setProperty("http.proxyPort", String.valueOf(proxy.getLocalPort()));
		// The accept loop runs on a daemon thread. It ends when tearDown closes the socket and
		// accept throws, which daemon swallows.
		daemon(() -> {
			while (true) {
				// Each accepted client gets its own new connection to the stub server.
				Socket c = proxy.accept(), s = new Socket(InetAddress.getLoopbackAddress(), StubServer.port());
				relay(c, s);
			}
		});
		net(ConnectivityManager.TYPE_WIFI);
	}

	@After
	public void tearDown() throws Exception {
		// With limit at its maximum, no chunk counts as held any more, so any relay still sleeping
		// from this test lets its data through.
		limit = Integer.MAX_VALUE;
		System.setProperty("http.proxyPort", String.valueOf(StubServer.port()));
		proxy.close();
	}

	/**
	 * A Runnable that may throw, so socket code fits in a lambda.
	 */
	private interface Io {
		void run() throws Exception;
	}

	/**
	 * Any exception just ends the thread. Daemon threads do not keep the JVM alive after the
	 * tests.
	 */
	private static void daemon(Io io) {
		Thread t = new Thread(() -> {
			try {
				io.run();
			} catch (Exception e) {
				// connection closed
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/** Relays one connection; past the limit a held answer stops (an apk) or trickles a byte each half second. */
	private static void relay(Socket c, Socket s) {
		// One-element arrays act as mutable cells shared by the two relay threads: request is the
		// latest chunk from the client, and sent counts answer bytes passed since that chunk.
		String[] request = { "" };
		int[] sent = { 0 };
		daemon(() -> {
			try (Socket in = c; Socket out = s) {
				byte[] b = new byte[4096];
				// Each client chunk is recorded before it is written on; read returns -1 at end of
				// stream, which stops the loop and closes both sockets.
				for (int n; (n = c.getInputStream().read(b)) > 0; s.getOutputStream().write(b, 0, n)) {
					request[0] = new String(b, 0, n, "ISO-8859-1");
					// Resetting on every new chunk makes limit count bytes of the answer to the
					// latest request, even when one connection carries several.
					sent[0] = 0;
					if (request[0].contains(".apk")) {
						// The first alternative captures the range start, and the second matches
						// any other text and yields an empty group: "Range: bytes=12000-" gives
						// "12000".
						lastRange = request[0].replaceAll("(?s).*Range: bytes=(\\d+)-.*|(?s).*", "$1");
					}
				}
			}
		});
		daemon(() -> {
			try (Socket in = s; Socket out = c) {
				// Small 512-byte reads let limit cut an answer near the exact byte.
				byte[] b = new byte[512];
				for (int n; (n = s.getInputStream().read(b)) > 0;) {
					for (int i = 0, m; i < n; i += m, sent[0] += m) {
						boolean gated = request[0].contains(hold), held = gated && sent[0] >= limit;
						// m is what passes now: the rest of the chunk when ungated, at most limit
						// minus sent below the limit, and when held 0 for ".apk" or 1 otherwise.
						// Example: with limit 12000, sent 11800 and a 512-byte chunk, m is 200.
						// After that, held apk data writes nothing every 500 ms until limit is
						// raised.
						m = !gated ? n - i : !held ? Math.min(n - i, limit - sent[0]) : hold.equals(".apk") ? 0 : 1;
						if (held) {
							Thread.sleep(500);
						}
						c.getOutputStream().write(b, i, m);
					}
				}
			}
		});
	}

	/**
	 * A negative type means no active network; otherwise a connected NetworkInfo of that type is
	 * set.
	 */
	private void net(int type) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/**
	 * Waits until 放大镜, the third preinstalled tile, is laid out.
	 */
	private OldLaucherActivity<?> start() throws Exception {
		OldLaucherActivity<?> a = Robolectric.buildActivity(OldLaucherActivity.class).setup().get();
		TestSupport.waitFor(() -> tile(a, "放大镜") != null);
		return a;
	}

	/**
	 * The download grid is the userGridView under the same parent as life_lv.
	 */
	private static GridView life(OldLaucherActivity<?> a) {
		return (GridView) ((View) a.findViewById(R.id.life_lv).getParent()).findViewById(R.id.userGridView);
	}

	/**
	 * Searches only laid-out children by label, so it returns null while the tile is not shown.
	 */
	private static View tile(OldLaucherActivity<?> a, String name) {
		GridView grid = life(a);
		for (int i = 0; i < grid.getChildCount(); i++) {
			View v = grid.getChildAt(i);
			if (((TextView) v.findViewById(R.id.text_item)).getText().toString().equals(name)) {
				return v;
			}
		}
		return null;
	}

	/**
	 * Returns 0 when the mask is hidden or empty; otherwise the resource id the drawable was made
	 * from, compared with down_start or down_pause.
	 */
	private static int mask(View tile) {
		ImageView mask = (ImageView) tile.findViewById(R.id.icon_mask);
		return mask.getVisibility() != View.VISIBLE || mask.getDrawable() == null ? 0
				: shadowOf(mask.getDrawable()).getCreatedFromResId();
	}

	/**
	 * Finds the DownLoadDB row by url through a search bean; null when none is stored.
	 */
	private ItemBean row(String apk) {
		ItemBean find = new ItemBean();
		find.Url = HOST + apk;
		return DownLoadDB.getInstance(app).getItemBean(find);
	}

	private boolean running(String apk) {
		return row(apk) != null && row(apk).Status == DownLoadManager.TASK_STATE_DOWNLOADING;
	}

	/**
	 * Downloaded files are named after the tile label plus .apk under basePath, not after the apk
	 * in the url.
	 */
	private static File file(String name) {
		return new File(DownLoadManager.basePath + name + ".apk");
	}

	/**
	 * The exact bytes the stub server serves for that apk, read relative to the working directory.
	 */
	private static byte[] served(String apk) throws Exception {
		return Files.readAllBytes(new File("stubs/server/data/files/apk/" + apk).toPath());
	}

	/**
	 * Waits for a started activity to be recorded on the activity, then removes it from the
	 * shadow's queue.
	 */
	private static Intent install(OldLaucherActivity<?> a) throws Exception {
		TestSupport.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * An install offer is a VIEW intent with the package-archive MIME type pointing at the
	 * downloaded file.
	 */
	private static void assertInstall(Intent intent, String name) {
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		assertEquals(Uri.fromFile(file(name)).getPath(), intent.getData().getPath());
	}

	/**
	 * Requests containing PreInstall are trickled from the first byte, so right after setup the
	 * grid holds one item. Once released, the three preinstalled apps show as download tiles:
	 * selected 1, a url under HOST, a png icon, the start mask and no progress bar. Their sizes
	 * are stored, and the tiles also show when offline.
	 */
	@Test
	public void startOnlineShowsPreinstalledAppsAsDownloadTilesOnLife() throws Exception {
		hold = "PreInstall";
		limit = 0;
		OldLaucherActivity<?> a = Robolectric.buildActivity(OldLaucherActivity.class).setup().get();
		assertEquals(1, life(a).getAdapter().getCount());
		limit = Integer.MAX_VALUE;
		TestSupport.waitFor(() -> tile(a, "放大镜") != null);
		String[] names = { "健康助手", "老年广播", "放大镜" };
		for (int i = 0; i < names.length; i++) {
			View tile = tile(a, names[i]);
			AppItem item = (AppItem) life(a).getAdapter().getItem(i);
			assertTrue(item.selected == 1 && item.url.startsWith(HOST) && item.icon.endsWith(".png"));
			assertEquals(R.drawable.down_start, mask(tile));
			assertEquals(View.GONE, tile.findViewById(R.id.pb_down).getVisibility());
			TestSupport.waitFor(() -> ((ImageView) tile.findViewById(R.id.icon_new)).getDrawable() != null);
		}
		List<Filesize> sizes = OldLaucherActivity.dbUtils.findAll(Filesize.class);
		assertEquals(3, sizes.size());
		assertEquals("com.example.health.assistant", sizes.get(0).getPackgeName());
		assertEquals("0.02MB", sizes.get(0).getFilesize());
		shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		OldLaucherActivity<?> offline = Robolectric.buildActivity(OldLaucherActivity.class).setup().get();
		TestSupport.waitFor(() -> tile(offline, "放大镜") != null);
		assertEquals(R.drawable.down_start, mask(tile(offline, "放大镜")));
	}

	/**
	 * Download stops after 12000 bytes. A second tap pauses it with status 1 and no install offer.
	 * A new activity shows the stored progress, and the next tap resumes with a Range equal to the
	 * partial file's length. It finishes with status 3 and no mask, and a later tap offers install
	 * again.
	 */
	@Test
	public void tapOnWifiDownloadsPausesResumesFromTheBytesKeptAndOffersInstall() throws Exception {
		OldLaucherActivity<?> a = start();
		limit = 12000;
		tile(a, "健康助手").performClick();
		TestSupport.waitFor(() -> running("health-assistant.apk"));
		ProgressBar bar = (ProgressBar) tile(a, "健康助手").findViewById(R.id.pb_down);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertTrue(bar.getProgress() > 0 && bar.getProgress() < bar.getMax());
		tile(a, "健康助手").performClick();
		TestSupport.waitFor(() -> mask(tile(a, "健康助手")) == R.drawable.down_pause);
		assertEquals(1, row("health-assistant.apk").Status);
		assertNull(shadowOf(a).peekNextStartedActivity());
		limit = Integer.MAX_VALUE;

		OldLaucherActivity<?> again = start();
		View tile = tile(again, "健康助手");
		bar = (ProgressBar) tile.findViewById(R.id.pb_down);
		assertEquals(R.drawable.down_pause, mask(tile));
		assertEquals(row("health-assistant.apk").DownLoadedSize, bar.getProgress());
		assertEquals(served("health-assistant.apk").length, bar.getMax());
		long part = file("健康助手").length();
		// The partial file holds at least the progress shown, and less than the full apk.
		assertTrue(part >= bar.getProgress() && part < bar.getMax());
		tile.performClick();
		assertInstall(install(again), "健康助手");
		assertEquals(String.valueOf(part), lastRange);
		assertArrayEquals(served("health-assistant.apk"), Files.readAllBytes(file("健康助手").toPath()));
		assertEquals(3, row("health-assistant.apk").Status);
		assertEquals(0, mask(tile(again, "健康助手")));

		tile(again, "健康助手").performClick();
		assertInstall(shadowOf(again).getNextStartedActivity(), "健康助手");
	}

	/**
	 * On mobile data a tap asks first. No stores no row and starts nothing, while yes downloads
	 * and offers install. After that yes, another tile downloads without a new dialog.
	 */
	@Test
	public void notOnWifiTheTapAsksFirstAndTheYesIsKept() throws Exception {
		net(ConnectivityManager.TYPE_MOBILE);
		OldLaucherActivity<?> a = start();
		tile(a, "老年广播").performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您现在处于非Wifi状态下,确认继续下载吗?", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestSupport.waitFor(() -> !ask.isShowing());
		assertNull(row("oldradio.apk"));
		assertNull(shadowOf(a).peekNextStartedActivity());

		tile(a, "老年广播").performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertInstall(install(a), "老年广播");
		assertArrayEquals(served("oldradio.apk"), Files.readAllBytes(file("老年广播").toPath()));

		ShadowAlertDialog.reset();
		tile(a, "放大镜").performClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertInstall(install(a), "放大镜");
	}

	/**
	 * Installs the downloaded app by giving it a launcher activity and sending the added
	 * broadcast. Item 1 then turns to selected 0 without a mask and opens the app. Removing the
	 * package brings back the start mask and selected 1, and deletes the file and the row.
	 */
	@Test
	public void installedTileOpensTheAppAndRemovingItBringsTheDownloadTileBack() throws Exception {
		OldLaucherActivity<?> a = start();
		tile(a, "老年广播").performClick();
		install(a);
		ComponentName main = new ComponentName("com.example.oldradio", "com.example.oldradio.Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
		new AppReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.oldradio")));
		TestSupport.waitFor(() -> ((AppItem) life(a).getAdapter().getItem(1)).selected == 0);
		View tile = tile(a, "老年广播");
		assertEquals(0, mask(tile));
		assertEquals(View.GONE, tile.findViewById(R.id.pb_down).getVisibility());
		life(a).performItemClick(tile, 1, 1);
		assertEquals(main, shadowOf(a).getNextStartedActivity().getComponent());

		shadowOf(app.getPackageManager()).deletePackage("com.example.oldradio");
		new AppReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.oldradio")));
		TestSupport.waitFor(() -> mask(tile(a, "老年广播")) == R.drawable.down_start);
		assertEquals(1, ((AppItem) life(a).getAdapter().getItem(1)).selected);
		assertFalse(file("老年广播").exists());
		assertNull(row("oldradio.apk"));
	}

	/**
	 * A switch to mobile data pauses the running download with a toast and status 1. Wi-Fi resumes
	 * it from the partial file's length to a complete file. Losing the network altogether also
	 * pauses a download, with a different toast.
	 */
	@Test
	public void losingWifiPausesRunningDownloadsWithAToastAndWifiResumesThem() throws Exception {
		OldLaucherActivity<?> a = start();
		limit = 12000;
		tile(a, "健康助手").performClick();
		TestSupport.waitFor(() -> running("health-assistant.apk"));
		net(ConnectivityManager.TYPE_MOBILE);
		// The connectivity broadcast is sent explicitly after each change of the faked network.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		TestSupport.waitFor(() -> mask(tile(a, "健康助手")) == R.drawable.down_pause);
		assertEquals("您现在处于非wifi环境,下载任务将暂停", ShadowToast.getTextOfLatestToast());
		assertEquals(1, row("health-assistant.apk").Status);
		long part = file("健康助手").length();

		net(ConnectivityManager.TYPE_WIFI);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertInstall(install(a), "健康助手");
		assertEquals("您现在处于wifi环境,任务正常下载", ShadowToast.getTextOfLatestToast());
		assertEquals(String.valueOf(part), lastRange);
		assertArrayEquals(served("health-assistant.apk"), Files.readAllBytes(file("健康助手").toPath()));
		assertEquals(0, mask(tile(a, "健康助手")));
		tile(a, "老年广播").performClick();
		TestSupport.waitFor(() -> running("oldradio.apk"));
		net(-1);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		TestSupport.waitFor(() -> mask(tile(a, "老年广播")) == R.drawable.down_pause);
		assertEquals("您现在处于非wifi状态下,下载任务将暂停", ShadowToast.getTextOfLatestToast());
		assertEquals(1, row("oldradio.apk").Status);
	}
}
