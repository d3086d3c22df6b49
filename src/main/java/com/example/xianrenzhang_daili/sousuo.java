/*
 * Search screen: the text typed in the search box is sent as keyword to a remote endpoint, and the
 * results fill a pull-to-refresh list. getarticle runs on a new worker thread and posts the parsed
 * JSON to handler; page "1" replaces the list, and other pages append to it. keywords, page, types
 * and load are shared between the click, scroll and refresh callbacks and the worker threads.
 * Nothing is fetched until the search button is tapped.
 */
package com.example.xianrenzhang_daili;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.zhy.utils.WaitDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import slistview.XListView;
import slistview.XListView.IXListViewListener;

public class sousuo extends Activity implements IXListViewListener {
	private XListView mListView;
	private WaitDialog waitDialog;
	private Handler mHandler;
	private adapter mAdapter;
	/**
	 * Set false when a scroll-triggered page is requested, and true again when the handler gets
	 * its answer or error.
	 */
	private boolean load=true;
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	String str;
	private String token,rate,pid;
	/**
	 * Created on the main thread with the activity: what 1 replaces the list, what 2 appends, what
	 * 3 reports a failed page.
	 */
	private Handler handler=new Handler(){
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1:
				Map<String, Object> map = (Map<String, Object>) msg.obj;
				setAdapter(map);
				break;
			case 2:
				Map<String, Object> mapw = (Map<String, Object>) msg.obj;
				data2 = new ArrayList<Map<String,Object>>();
				data2 = (List<Map<String, Object>>) mapw.get("data");
				if (data == null || data2 == null) {// 还没有搜索或没有数据
					load=true;
					break;
				}
				data.addAll(data2);
				mAdapter.notifyDataSetChanged();
				load=true;
				break;
			case 3:// 网络错误
				// msg.obj is the failed page string; for a later page the counter steps back so
				// the next scroll asks for it again, while page 1 is left as is.
				if (!"1".equals(msg.obj)) page--;
				load=true;
				Toast.makeText(sousuo.this, "网络错误，请稍后重试", Toast.LENGTH_SHORT).show();
			}
		}
	};
	private List<Map<String,Object>> data;
	private List<Map<String,Object>> data2;
	private ArrayList<String> quan = new ArrayList<String>();
	int page = 1;
	private String types = "";
	/**
	 * Set only from the search box when the button is tapped; scroll, refresh and load-more reuse
	 * it, so paging stays on the last query.
	 */
	private String keywords = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.sousuo);
		ImageView fanhui = (ImageView) findViewById(R.id.pid_fanhui);
		fanhui.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				sousuo.this.finish();
			}
		});
		mHandler = new Handler();
		final EditText searchEdit= (EditText) findViewById(R.id.sousuo_e);
		
		sharedPreferences = getSharedPreferences("xianrenzhang_daili",
				MODE_PRIVATE);
		editor = sharedPreferences.edit();
		token = sharedPreferences.getString("token", "");
		rate = sharedPreferences.getString("rate", "");
		pid = sharedPreferences.getString("pid", "");
		

		TextView searchButton = (TextView) findViewById(R.id.s_so);
		searchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The dialog closes after two seconds whether or not results have arrived.
				showProgressDialog();
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(
						searchEdit.getWindowToken(), 0);

				// Empty text is sent as an empty keyword; the worker reads the field, not a copy.
				keywords = searchEdit.getText().toString();
				page = 1;
				new Thread(new Runnable() {
					@Override
					public void run() {
						getarticle(token, "1", "", keywords);
					}
				}).start();
			}

		});

		mListView = (XListView) findViewById(R.id.xlistview);
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);
		mListView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case OnScrollListener.SCROLL_STATE_IDLE:
					// Only one scroll-triggered page at a time: load must be true. page is
					// incremented before the worker starts, so 1 becomes 2 and "2" is sent.
					if (mListView.getLastVisiblePosition() == mListView.getCount() - 1&&load) {
						load=false;
						page++;
						new Thread(new Runnable() {
							@Override
							public void run() {
								// Every call in this activity passes an empty type, so types stays
								// empty.
								getarticle(token, page + "", types,keywords);
							}
						}).start();
					}
					break;
				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});

	}
	

	@Override
	public void onResume() {
		super.onResume();
		
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		
		MobclickAgent.onPause(this);
	}
	public void showProgressDialog() {  
		  
		  // Each call makes a new dialog; the delayed dismiss goes through the field, so it closes
		  // the latest one.
		  waitDialog=new WaitDialog(this);
		  waitDialog.setContent("正在加载...");
		  waitDialog.show();
		  mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					waitDialog.dismiss();
				}
			}, 2000);
	   }
	public void setAdapter(Map<String, Object> map) {
		// Replaced at once by the response's "data" entry, which may be null; the adapter is
		// rebuilt on each first page.
		data = new ArrayList<Map<String,Object>>();
		data = (List<Map<String, Object>>) map.get("data");
		mAdapter = new adapter( sousuo.this, data, 2);
		mListView.setAdapter(mAdapter);

	}

	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
	}

	@Override
	public void onRefresh() {
		// After two seconds, resets to page 1, stops the list indicators and repeats the last
		// search.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				page = 1;
				onLoad();// 完成刷新
				new Thread(new Runnable() {
					@Override
					public void run() {
						getarticle(token, 1 + "", "", keywords);
					}
				}).start();

			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		// After two seconds, stops the indicators and fetches the next page of the last search;
		// load is not involved here.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				onLoad();// 完成加载
				page++;
				new Thread(new Runnable() {
					@Override
					public void run() {
						getarticle(token, page + "", "", keywords);
					}
				}).start();
			}
		}, 2000);
	}

	/**
	 * Blocking, so it is always called on a worker thread. The form carries pid, token, page, a
	 * page size of 10, type, keyword and rate.
	 */
	public void getarticle(final String token, final String page,
			final String type, final String keyword) {
		types = type;
		String url = "https://api.service.example/front/api/wqe_article";
		OkHttpClient client = new OkHttpClient.Builder()
				.connectTimeout(10, TimeUnit.SECONDS) // 超时时间
				.readTimeout(20, TimeUnit.SECONDS) // 读超时
				.build();
		FormBody body = new FormBody.Builder()
				.add("pid", pid)
				.add("token", token)
				.add("page", page)
				.add("per_page", "10")
				.add("type", type)
				.add("keyword", keyword)
				.add("rate",rate)
				.build();
		Request request = new Request.Builder().url(url).post(body).build();
		try {
			Response response = client.newCall(request).execute();
			String repose = response.body().string();
			Gson gson = new GsonBuilder().enableComplexMapKeySerialization()
					.create();
			// Gson gives nested JSON objects as maps and arrays as lists, matching the casts in
			// handler.
			Map<String, Object> map = gson.fromJson(repose,
					new TypeToken<Map<String, Object>>() {
					}.getType());
			// Page "1" replaces the list (what 1); any other page appends (what 2).
			if (!page.equals("1")) {
				 
				 Bundle b = new Bundle();
				 Message msg = new Message(); 
				 msg.what=2; 
				 msg.obj = map;
				 msg.setData(b); 
				 handler.sendMessage(msg);

			} else {
				
				Bundle b = new Bundle();
		        Message msg = new Message(); 
		        msg.what=1; 
		        msg.obj = map;
		        msg.setData(b); 
		        handler.sendMessage(msg);
			}
		} catch (IOException e) {
			e.printStackTrace();
			handler.sendMessage(handler.obtainMessage(3, page));
		}
	}
}
