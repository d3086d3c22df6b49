/*
 * Screen with three buttons: back closes it, openquan opens the system accessibility settings, and
 * zidongfa_kaishi launches the LauncherUI activity of the com.tencent.mm package.
 */
package com.example.xianrenzhang_daili;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

public class Automaticactivity extends Activity implements View.OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.automaticactivity);
		findViewById(R.id.zidongfa_fanhui).setOnClickListener(this);
		findViewById(R.id.openquan).setOnClickListener(this);
		findViewById(R.id.zidongfa_kaishi).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.zidongfa_fanhui:
			finish();
			break;
		case R.id.openquan://开启辅助功能
			startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
			break;
		case R.id.zidongfa_kaishi://打开微信
			try {
				// This call is only a presence check: getPackageInfo throws NameNotFoundException
				// when the package is absent, so the launch is skipped and a toast is shown
				// instead.
				getPackageManager().getPackageInfo("com.tencent.mm", 0);
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI"));
				// FLAG_ACTIVITY_NEW_TASK starts the other package's activity in its own task.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} catch (PackageManager.NameNotFoundException e) {
				Toast.makeText(this, "请先安装微信", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}
}
