/*
 * Small stand-in for ASimpleCache's ACache (org.afinal.simplecache), written for this project
 * from the way the app calls it: each value is a file in the cache dir, stored with its expiry time.
 */
package org.afinal.simplecache;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class ACache {
	public static final int TIME_DAY = 60 * 60 * 24;
	private File dir;

	private ACache(File dir) {
		this.dir = dir;
	}

	public static ACache get(Context ctx) {
		File dir = new File(ctx.getCacheDir(), "ACache");
		dir.mkdirs();
		return new ACache(dir);
	}

	/** Line one: the time (ms) the value expires; then the value. */
	public void put(String key, String value, int saveTime) {
		long expires = System.currentTimeMillis() + saveTime * 1000L;
		try {
			FileOutputStream out = new FileOutputStream(new File(dir, key));
			out.write((expires + "\n" + value).getBytes(StandardCharsets.UTF_8));
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
