/*
 * Change-password screen. The confirm button checks the three fields locally, then starts a thread
 * that posts the token and the old and new passwords. The Gson-parsed reply goes to handler as
 * message 1. On the main thread the handler toasts success and closes the screen when error_code
 * is "0", or else toasts the reply's msg. An IOException is only logged, so a network failure
 * shows nothing.
 */
package com.example.xianrenzhang_daili;

import android.app.Activity;
import android.content.Context;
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

public class Password extends Activity {
	private EditText pa_emima;
	private EditText pa_emimax;
	private EditText pa_emimax2;
	private String token;
	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may show
	 * toasts and call finish.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Map<String, Object> map = (Map<String, Object>) msg.obj;
				if (map.get("error_code").toString().equals("0")) {
					Toast.makeText(Password.this, "修改成功", Toast.LENGTH_SHORT).show();
					finish();
				} else {
					Toast.makeText(Password.this, map.get("msg").toString(), Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.password);
		// Read once at creation; an empty string is sent when no token is saved.
		token = getSharedPreferences("xianrenzhang_daili", Context.MODE_PRIVATE).getString("token", "");
		pa_emima = (EditText) findViewById(R.id.pa_emima);//旧密码
		pa_emimax = (EditText) findViewById(R.id.pa_emimax);//新密码
		pa_emimax2 = (EditText) findViewById(R.id.pa_emimax2);//确认新密码
		findViewById(R.id.ps_fanhui).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.queren).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Declared final so the worker Runnable can capture them; they are read on the
				// main thread before it starts.
				final String password = pa_emima.getText().toString();
				final String newpassword = pa_emimax.getText().toString();
				// Only an empty field is refused: spaces count as text and pass.
				if (password.length() == 0 || newpassword.length() == 0 || pa_emimax2.getText().length() == 0) {
					Toast.makeText(Password.this, "密码不能为空", Toast.LENGTH_SHORT).show();
				} else if (!newpassword.equals(pa_emimax2.getText().toString())) {
					Toast.makeText(Password.this, "两次输入的新密码不一致", Toast.LENGTH_SHORT).show();
				} else {
					// Each valid tap starts its own thread and request.
					new Thread(new Runnable() {
						@Override
						public void run() {
							password(password, newpassword);
						}
					}).start();
				}
			}
		});
	}

	public void password(String password, String newpassword) {
		String url = "https://api.example/front/api/password";
		OkHttpClient client = new OkHttpClient.Builder()
				.connectTimeout(10, TimeUnit.SECONDS)
				.readTimeout(20, TimeUnit.SECONDS).build();
		RequestBody requestBody = new FormBody.Builder().add("token", token)
				.add("password", password).add("newpassword", newpassword).build();
		Request request = new Request.Builder().url(url).post(requestBody).build();
		try {
			Response response = client.newCall(request).execute();
			// string() reads and closes the whole body, so it can be read only once.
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
