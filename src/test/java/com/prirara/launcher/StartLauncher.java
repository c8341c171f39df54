package com.prirara.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prirara.launcher.activity.OldLaucherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The launcher's start: OldLaucherActivity under Robolectric against the stand-in server, with a
 * few apps installed. Shows the five pages in turn, prints their texts and writes target/page-N.png.
 * Run: mvn -B test -Dtest=StartLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class StartLauncher {
	private static final String[] PAGES = { "工具", "首页", "生活", "娱乐", "更多" };

	@Test
	public void start() throws Exception {
		TestSupport.reset();
		TestSupport.server();
		TestSupport.installApp("com.example.calculator", "计算器");
		TestSupport.installApp("com.example.deskclock", "时钟");
		TestSupport.installApp("com.example.browser", "浏览器");
		OldLaucherActivity<?> activity = Robolectric.buildActivity(OldLaucherActivity.class).setup().get();
		View root = activity.getWindow().getDecorView();
		for (int page = 0; page < PAGES.length; page++) {
			activity.ChangeFragement(page, false);
			settle();
			List<String> texts = new ArrayList<String>();
			collect(((ViewGroup) root), texts);
			System.out.println("== 第" + page + "页 " + PAGES[page] + ": " + texts);
			Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(shot));
			File file = new File("target/page-" + page + ".png");
			FileOutputStream out = new FileOutputStream(file);
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("   " + file.getAbsolutePath());
		}
	}

	/** Lets the network fetches and image loads post back, then lays the window out. */
	private static void settle() throws InterruptedException {
		for (int i = 0; i < 15; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
	}

	/** Texts of the views that are on screen now. */
	private static void collect(View view, List<String> texts) {
		if (!view.isShown() || !view.getGlobalVisibleRect(new android.graphics.Rect())) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
