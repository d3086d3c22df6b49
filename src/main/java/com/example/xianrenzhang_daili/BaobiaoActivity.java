/*
 * Shows the agent's report figures. onCreate starts a thread that runs baobiao, which posts the
 * saved token, parses the JSON reply with Gson into a map and sends it to handler as message 1.
 * The handler runs on the main thread. When error_code is "0" it fills the balance and six figures
 * and saves the balance under "money" in the xianrenzhang_daili preferences; otherwise it toasts
 * the reply's msg. A failed request is only logged, so the screen keeps its layout values.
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
import android.widget.TextView;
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

public class BaobiaoActivity extends Activity {
	private SharedPreferences sharedPreferences;
	/**
	 * keys and ids pair by index: the value under keys[i] in data goes into the view ids[i], so
	 * both arrays must keep the same length and order.
	 */
	private String[] keys = {"jingridingdan", "jinrixiaoguo", "benyuexiaoguo", "shangyuexiaoguo", "benyuejiesuan", "shangyuejiesuanshouyi"};
	private int[] ids = {R.id.jingridingdan, R.id.jinrixiaoguo, R.id.benyuexiaoguo, R.id.shangyuexiaoguo, R.id.benyuejiesuan, R.id.shangyuejiesuanshouyi};
	/**
	 * A Handler built with no Looper argument binds to the thread that creates it. This field is
	 * set while the activity is constructed on the main thread, so handleMessage may touch views.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Map<String, Object> map = (Map<String, Object>) msg.obj;
				if (map.get("error_code").toString().equals("0")) {
					Map<String, Object> data = (Map<String, Object>) map.get("data");
					String money = data.get("money").toString();
					((TextView) findViewById(R.id.baobiao_yue)).setText(money);//余额
					for (int i = 0; i < keys.length; i++) {
						((TextView) findViewById(ids[i])).setText(data.get(keys[i]).toString());
					}
					sharedPreferences.edit().putString("money", money).commit();
				} else {
					Toast.makeText(BaobiaoActivity.this, map.get("msg").toString(), Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.baobiaoactivity);
		sharedPreferences = getSharedPreferences("xianrenzhang_daili", Context.MODE_PRIVATE);
		findViewById(R.id.baobiao_fanhui).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.baobiao_tixian).setOnClickListener(new View.OnClickListener() {//提现
			@Override
			public void onClick(View v) {
				startActivity(new Intent(BaobiaoActivity.this, TiXianActivity.class));
			}
		});
		// The request blocks, and Android forbids network access on the main thread, so it runs on
		// its own thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				baobiao();
			}
		}).start();
	}

	public void baobiao() {
		String url = "https://api.example/front/api/baobiao";
		OkHttpClient client = new OkHttpClient.Builder()
				.connectTimeout(10, TimeUnit.SECONDS)
				.readTimeout(20, TimeUnit.SECONDS).build();
		RequestBody requestBody = new FormBody.Builder()
				.add("token", sharedPreferences.getString("token", "")).build();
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
