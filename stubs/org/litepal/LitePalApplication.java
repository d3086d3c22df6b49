/*
 * Small stand-in for LitePal's LitePalApplication (the manifest's application class), written for
 * this project: it only holds the application context for DataSupport.
 */
package org.litepal;

import android.app.Application;
import android.content.Context;

public class LitePalApplication extends Application {
	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}

	public static Context getContext() {
		return context;
	}
}
