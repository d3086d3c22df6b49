/*
 * Withdrawal form. onCreate fills the amount field with the stored balance and the payout account
 * field with the last account used, both read from the shared preferences file, then wires the
 * submit button. A submission must pass a number check, must not exceed the stored balance and
 * must have a non-empty account. The account is then saved and export runs on a new thread to post
 * the form to the server. export passes the parsed JSON reply to the handler as message 1, or null
 * when the request or parsing fails, and the handler shows the outcome as a toast on the UI
 * thread.
 */
package com.example.xianrenzhang_daili;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class TiXianActivity extends Activity {
	private TextView tixian_tx;
	private EditText tixianjine_e;
	private EditText zhifubao_e;
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	private String token;
	/**
	 * Created on the main thread by the field initializer, so handleMessage runs there and may
	 * show toasts. Message 1 is the only case it handles.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Map<String, Object> map = (Map<String, Object>)msg.obj;
				// A null map comes from export's failure path; a reply with no error_code is
				// treated the same way.
				if(map == null || map.get("error_code") == null){//网络错误或回复不对
					Toast.makeText(TiXianActivity.this, "提交失败，请稍后重试", Toast.LENGTH_SHORT).show();
					break;
				}
				// An error_code whose string form is "0" means success; any other value shows the
				// server's msg text.
				if(map.get("error_code").toString().equals("0")){
					Toast.makeText(TiXianActivity.this, "成功提交", Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(TiXianActivity.this, map.get("msg").toString(), Toast.LENGTH_SHORT).show();
				}
				break;

			default:
				break;
			}
		};
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tixianactivity);
		//初始化数据
		sharedPreferences = this.getSharedPreferences("xianrenzhang_daili", Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();
		token = sharedPreferences.getString("token", "");
		tixianjine_e = (EditText) this.findViewById(R.id.tixianjine_e);
		tixianjine_e.setText(sharedPreferences.getString("money", ""));//默认填入全部余额
		zhifubao_e = (EditText) this.findViewById(R.id.zhifubao_e);		
		// The "null" default tells a missing account apart from a saved one, so the field stays
		// empty on first use.
		if(!sharedPreferences.getString("apply", "null").equals("null")){
			zhifubao_e.setText(sharedPreferences.getString("apply", "null"));
		}
	
		tixian_tx = (TextView) this.findViewById(R.id.tixian_tx);
		tixian_tx.setOnClickListener(new View.OnClickListener() {//提交
			@Override
			public void onClick(View v) {
				// Accepts digits with an optional fraction ("12", "12.", "12.5") or a bare
				// fraction (".5"). Empty text, signs and exponents fail.
				if(!tixianjine_e.getText().toString().matches("\\d+\\.?\\d*|\\.\\d+")){//金额为空或不是数字
					Toast.makeText(TiXianActivity.this, "请输入正确的提现金额", Toast.LENGTH_SHORT).show();
					return;
				}
				final Double money1 = Double.parseDouble(tixianjine_e.getText().toString());//提交金额
				Double money2 = Double.parseDouble(sharedPreferences.getString("money", ""));//总余额
				// An amount equal to the balance passes; only a larger one is refused.
				if(money1>money2){
					Toast.makeText(TiXianActivity.this, "别想太多，你没那么多钱", Toast.LENGTH_SHORT).show();
				}else{
					if(zhifubao_e.getText().toString().length()>0){
						// The account is saved before the request is made, so it is filled in next
						// time even if the submission fails.
						editor.putString("apply", zhifubao_e.getText().toString());
						editor.commit();
						//进行网络通信（提现金额，支付宝账号）
						new Thread(new Runnable() {				
							@Override
							public void run() {
								// money1 is sent in Double's string form, so an input of "50" goes
								// out as "50.0".
								export(""+String.valueOf(money1), zhifubao_e.getText().toString());		
							}
						}).start();
					}else{
						Toast.makeText(TiXianActivity.this, "支付宝账号不能为空", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});//添加事件
	}


	/**
	 * Runs on a worker thread. It builds a new client for each call with a 10 s connect timeout
	 * and a 20 s read timeout, posts token, money and apply as a form, and parses the response
	 * body into a string-keyed map.
	 */
	public void export(String money,String apply) {
		String url = "https://api.example/front/api/export";
		OkHttpClient client = new OkHttpClient.Builder()
				.connectTimeout(10, TimeUnit.SECONDS)
				.readTimeout(20, TimeUnit.SECONDS).build();
		RequestBody requestBody = new FormBody.Builder()
				.add("token", token).add("money", money)
				.add("apply", apply).build();
		System.out.println(money);
		System.out.println(apply);
		Request request = new Request.Builder().url(url).post(requestBody)
				.build();
		Response response;
		try {
			response = client.newCall(request).execute();
			String string = response.body().string();
			Gson gson = new GsonBuilder().enableComplexMapKeySerialization()
					.create();
			Map<String, Object> map = gson.fromJson(string,
					new TypeToken<Map<String, Object>>() {
					}.getType());
			System.out.println(map);
			Bundle b = new Bundle();
			Message m = new Message();
			m.what = 1;
			m.obj = map;
			m.setData(b);
			handler.sendMessage(m);//发送消息
		} catch (IOException | JsonParseException e) {
			e.printStackTrace();
			// An empty message 1 carries a null obj, which the handler reports as a failed
			// submission.
			handler.sendEmptyMessage(1);
		}
	}
}
