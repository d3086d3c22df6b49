/*
 * Main window holding four fragments from its layout, one per tab label. onCreate first stores the
 * screen width and the saved commission rate in static fields. It also writes the installed
 * com.tencent.mm versionName to the preferences, empty when the package is absent. show then makes
 * one fragment visible and colours its tab red while hiding the rest.
 */
package com.example.xianrenzhang_daili;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

public class MainActivity extends FragmentActivity implements View.OnClickListener {
	public static int width;//屏幕宽度
	public static float rate;//佣金比例
	private Fragment[] fragments = new Fragment[4];
	private TextView[] tabs = new TextView[4];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences sharedPreferences = getSharedPreferences("xianrenzhang_daili", Context.MODE_PRIVATE);
		width = getResources().getDisplayMetrics().widthPixels;
		// login saves rate as text. parseFloat reads "5.0" as 5, "0" is used when nothing is
		// saved, and other text throws NumberFormatException.
		rate = Float.parseFloat(sharedPreferences.getString("rate", "0"));
		String versionName = "";//微信版本
		try {
			versionName = getPackageManager().getPackageInfo("com.tencent.mm", 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		sharedPreferences.edit().putString("versionName", versionName).commit();
		setContentView(R.layout.activity_main);
		// Both arrays pair by index, and index 2 holds fragment4 and t4, so tab indexes follow the
		// comment's order, not the id numbers.
		int[] fragmentIds = {R.id.fragment1, R.id.fragment2, R.id.fragment4, R.id.fragment3};
		int[] tabIds = {R.id.t1, R.id.t2, R.id.t4, R.id.t3};//推送库 基础库 全网搜券 我的
		for (int i = 0; i < 4; i++) {
			fragments[i] = getSupportFragmentManager().findFragmentById(fragmentIds[i]);
			tabs[i] = (TextView) findViewById(tabIds[i]);
			tabs[i].setOnClickListener(this);
		}
		show(0);
	}

	@Override
	public void onClick(View v) {
		for (int i = 0; i < 4; i++) {
			if (tabs[i] == v) {
				show(i);
			}
		}
	}

	private void show(int index) {//显示一个，隐藏其他
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < 4; i++) {
			if (i == index) {
				transaction.show(fragments[i]);
				tabs[i].setTextColor(Color.RED);
			} else {
				transaction.hide(fragments[i]);
				tabs[i].setTextColor(Color.BLACK);
			}
		}
		transaction.commitNow();
	}
}
