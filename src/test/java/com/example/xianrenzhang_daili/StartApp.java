package com.example.xianrenzhang_daili;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app (not a test; the test command leaves it out): `mvn -B test -Dtest=StartApp`.
 * Does the host's part: starts the backend stand-in unless one runs, boots the launcher, logs in as daili01 through
 * the login screen, opens each of the four tabs and writes a screenshot of each to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		server.Backend.start();
		login launcher = Robolectric.buildActivity(login.class).setup().get();
		((EditText) launcher.findViewById(R.id.zmap_dneglu_zhanghaoshuru)).setText("daili01");
		((EditText) launcher.findViewById(R.id.zmap_dneglu_mimashuru)).setText("123456");
		launcher.findViewById(R.id.zmap_querendnegliu).performClick();
		// The login screen finishes only once the login has succeeded.
		Host.until(launcher::isFinishing);

		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
				org.robolectric.Shadows.shadowOf(launcher).getNextStartedActivity()).setup().visible();
		File dir = new File("target/screens");
		dir.mkdirs();
		// t4 comes before t3 so that the tabs match the order of the names. 全网搜券 is the third
		// screenshot.
		int[] tabs = { R.id.t1, R.id.t2, R.id.t4, R.id.t3 };
		String[] names = { "1-tuisongku", "2-jichuku", "3-quanwangsouquan", "4-wode" };
		for (int i = 0; i < tabs.length; i++) {
			main.get().findViewById(tabs[i]).performClick();
			long shownAt = System.currentTimeMillis();
			while (System.currentTimeMillis() - shownAt < 3000) {// the lists and pictures arrive from the stand-in
				org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
				Thread.sleep(20);// the clock moves with real time, which Picasso's batched delivery waits on
			}
			View root = main.get().getWindow().getDecorView();
			// The bitmap takes the laid-out size of the decor view. Native graphics mode makes the
			// drawing give real pixels.
			Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(shot));
			try (FileOutputStream out = new FileOutputStream(new File(dir, names[i] + ".png"))) {
				shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
	}
}
