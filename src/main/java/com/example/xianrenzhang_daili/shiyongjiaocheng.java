/*
 * Shows the shiyongjiaocheng layout and closes when its ps_fanhui back button is clicked.
 */
package com.example.xianrenzhang_daili;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class shiyongjiaocheng extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shiyongjiaocheng);
		findViewById(R.id.ps_fanhui).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
