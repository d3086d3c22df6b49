/*
 * Login screen and entry point to MainActivity. When the xianrenzhang_daili preferences already
 * hold a non-empty token, it opens MainActivity at once. Otherwise the button posts username and
 * password from a thread. The main-thread handler then either saves token, rate and pid and opens
 * MainActivity, or toasts the reply's msg. BaobiaoActivity and Password send the saved token, and
 * MainActivity parses the saved rate.
 */
package com.example.xianrenzhang_daili;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class login extends Activity {
	private EditText zhanghao;
	private EditText mima;
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	/**
	 * Bound to the main thread, where the activity is created, so it can start activities and show
	 * toasts.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Map<String, Object> map = (Map<String, Object>) msg.obj;
				if (map.get("error_code").toString().equals("0")) {
					Map<String, Object> data = (Map<String, Object>) map.get("data");
					// Values go through toString, so a JSON number arrives as Gson's Double text:
					// a rate of 5 is stored as "5.0", which MainActivity's parseFloat still reads.
					editor.putString("token", data.get("token").toString());
					editor.putString("rate", data.get("rate").toString());
					editor.putString("pid", data.get("pid").toString());
					// commit writes before returning, so MainActivity finds the new values when it
					// reads them in onCreate.
					editor.commit();
					startActivity(new Intent(login.this, MainActivity.class));
					finish();
				} else {
					Toast.makeText(login.this, map.get("msg").toString(), Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sharedPreferences = getSharedPreferences("xianrenzhang_daili", Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();
		// finish does not end onCreate, so the return stops the layout and listeners from being
		// set up for a closing screen.
		if (!sharedPreferences.getString("token", "").equals("")) {//已登录
			startActivity(new Intent(this, MainActivity.class));
			finish();
			return;
		}
		setContentView(R.layout.login);
		zhanghao = (EditText) findViewById(R.id.zmap_dneglu_zhanghaoshuru);
		mima = (EditText) findViewById(R.id.zmap_dneglu_mimashuru);
		findViewById(R.id.zmap_querendnegliu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String username = zhanghao.getText().toString();
				final String password = mima.getText().toString();
				// Only empty text is refused; nothing is trimmed.
				if (username.length() == 0 || password.length() == 0) {
					Toast.makeText(login.this, "账号和密码不能为空", Toast.LENGTH_SHORT).show();
				} else {
					new Thread(new Runnable() {
						@Override
						public void run() {
							login(username, password);
						}
					}).start();
				}
			}
		});
	}

	public void login(String username, String password) {
		String url = "https://api.example/front/api/login";
		OkHttpClient client = new OkHttpClient.Builder()
				.connectTimeout(10, TimeUnit.SECONDS)
				.readTimeout(20, TimeUnit.SECONDS).build();
		RequestBody requestBody = new FormBody.Builder()
				.add("username", username).add("password", password).build();
		Request request = new Request.Builder().url(url).post(requestBody).build();
		try {
			Response response = client.newCall(request).execute();
			String string = response.body().string();
			Gson gson = new GsonBuilder().enableComplexMapKeySerialization().create();
			Map<String, Object> map = gson.fromJson(string, new TypeToken<Map<String, Object>>() {}.getType());
			Message m = new Message();
			m.what = 1;
			m.obj = map;
			handler.sendMessage(m);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
