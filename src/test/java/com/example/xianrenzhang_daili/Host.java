package com.example.xianrenzhang_daili;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/** The host's part in the tests: the backend stand-in, a logged-in agent, WeChat's package, the main loop. */
final class Host {
	/** daili01 of stubs/server/data.json, the agent with the report. */
	static final String TOKEN = "tk-daili01-7f3a9c", RATE = "0.8", PID = "mm_1001_2001_3001";

	private Host() {
	}

	/** Starts the stand-in once (unless one already runs) and reloads its data. */
	static void backend() {
		server.Backend.start();
		server.Backend.reset();
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("xianrenzhang_daili", Context.MODE_PRIVATE);
	}

	/** What login stores for daili01. */
	static SharedPreferences loggedIn() {
		prefs().edit().putString("token", TOKEN).putString("rate", RATE).putString("pid", PID).commit();
		return prefs();
	}

	/** WeChat, the host program that is not here, as an installed package. */
	static void wechat(String versionName) {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.tencent.mm";
		info.versionName = versionName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** Runs the main loop until the app's worker threads have brought about what is asked, for 15 s at most. */
	static void until(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}
}
