package com.example.xianrenzhang_daili;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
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
		// This does nothing when a backend is already running.
		server.Backend.start();
		// Each test starts from the reloaded data, whatever an earlier test changed.
		server.Backend.reset();
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("xianrenzhang_daili", Context.MODE_PRIVATE);
	}

	/** What login stores for daili01. */
	static SharedPreferences loggedIn() {
		// commit() writes synchronously, so an activity built right after this sees the values.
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

	/** Sends the app's requests for host to a local server that answers them; closing it sends them on as before. */
	static AutoCloseable divert(String host, HttpHandler answer) throws IOException {
		// Port 0 lets the system pick a free port on loopback.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", answer);
		server.start();
		ProxySelector direct = ProxySelector.getDefault();
		// This replaces the JVM-wide default selector. Only requests to the named host are
		// diverted, and every other URI goes to the previous selector.
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return uri.getHost().equals(host) ? List.of(new Proxy(Proxy.Type.HTTP, server.getAddress())) : direct.select(uri);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		// Closing restores the previous selector first and then stops the server.
		return () -> {
			ProxySelector.setDefault(direct);
			server.stop(0);
		};
	}

	/** Runs the main loop until the app's worker threads have brought about what is asked, for 15 s at most. */
	static void until(Callable<Boolean> done) throws Exception {
		// The deadline uses the wall clock because the worker threads run in real time, not on the
		// looper's clock.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Runs whatever the workers have posted to the main looper before the condition is
			// checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// Gives the worker threads time between checks.
			Thread.sleep(20);
		}
	}
}
