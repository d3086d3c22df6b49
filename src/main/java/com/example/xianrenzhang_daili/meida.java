/*
 * Shows a paged list of articles of one type in an XListView, fetched by POST from an article API.
 * Each request runs getarticle on a new thread, and its parsed JSON goes to the main-thread
 * handler: page 1 replaces the list and later pages are appended. The load flag and the page
 * counter are shared by the scroll listener, load-more and refresh, so neither scrolling nor
 * load-more starts a page while one is pending, and a failed page can be requested again with the
 * same number. Account values are read from shared preferences before the first request thread
 * starts.
 */
package com.example.xianrenzhang_daili;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.zhy.utils.WaitDialog;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import slistview.XListView;

public class meida extends Fragment implements View.OnClickListener,
	XListView.IXListViewListener {
	private XListView mListView;
	private View view;
	private List<Map<String, Object>> data, data2; // 第二次请求，第一次第二次相加
	private adapter mAdapter;
	private Handler mHandler;
	/**
	 * Guards scroll paging and load-more so only one request runs until its result has been appended or has failed.
	 */
	private boolean load = true;
	private WaitDialog waitDialog;
	private ImageView fanhuis;
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	private String token, rate, pid;
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the fragment, which is
	 * the main thread, so worker threads can post results here and the list is only touched on the
	 * UI thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Network results arrive here on the main thread. what 1 replaces the list and what 2
			// appends to it.
			// what 3 reports a failed request and undoes its page advance.
			switch (msg.what) {
			case 1:
				// obj is the whole parsed response; setAdapter takes its "data" list as the new
				// first page.
				Map<String, Object> map = (Map<String, Object>) msg.obj;
				setAdapter(map);
				break;
			case 2:
				Map<String, Object> mapw = (Map<String, Object>) msg.obj;
				data2 = new ArrayList<Map<String, Object>>();
				data2 = (List<Map<String, Object>>) mapw.get("data");
				if (data == null || data2 == null) {// 第一页还没有列表，或回复里没有列表
					load = true;
					break;
				}
				data.addAll(data2);
				mAdapter.notifyDataSetChanged();
				// Paging is allowed again once an appended page has reached the adapter (or is skipped, or has failed).
				load = true;
				break;
			case 3:
				// obj is the page string that failed. Page "1" comes from the first load, refresh
				// or retry, none of which advanced the counter, so only later pages step back: a
				// failed "3" moves page from 3 to 2, and the next scroll asks for 3 again.
				if (!"1".equals(msg.obj)) page--;
				load = true;
				Toast.makeText(getContext(), "网络错误，请稍后重试", Toast.LENGTH_SHORT).show();
				break;

			}
		};
	};
	/**
	 * Page counter shared by the scroll listener, load-more and refresh. Worker threads read it
	 * as they are created, not when they run.
	 */
	int page = 1;

	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup,
			Bundle bundle) {
		view = layoutInflater.inflate(R.layout.quanbu, viewGroup, false);
		RelativeLayout rr = (RelativeLayout) view
				.findViewById(R.id.wenan_biaoti);
		rr.setVisibility(View.GONE);
		// EventBus throws if one subscriber registers twice, and onCreateView can run again for
		// the same fragment while unregister only happens in onDestroy.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
		TextView tese_xuanxiang = (TextView) view
				.findViewById(R.id.tese_xuanxiang);
		tese_xuanxiang.setVisibility(View.GONE);
		LinearLayout tesr_l = (LinearLayout) view.findViewById(R.id.tesr_l);
		tesr_l.setVisibility(View.GONE);
		// Must run before any fetch thread starts, because getarticle sends the pid and rate
		// fields; absent keys become empty strings.
		sharedPreferences = this.getContext().getSharedPreferences(
				"xianrenzhang_daili", Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();
		token = sharedPreferences.getString("token", "");
		rate = sharedPreferences.getString("rate", "");
		pid = sharedPreferences.getString("pid", "");
		mListView = (XListView) view.findViewById(R.id.xlistview);
		 
		// Pull-down and pull-up on the list call back into onRefresh and onLoadMore on this
		// fragment.
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 滑动始终看是否显示返回顶端
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					// 最后一个itemposition = 总条目-1; 当前listview滚动窗口的最后一个项目position =最后一个可见的item位置
					if (mListView.getLastVisiblePosition() == mListView
							.getCount() - 1) {
						fanhuis.setVisibility(View.VISIBLE);
						if (load) {
							load = false;
							page++;
							// t keeps the type last passed to getarticle, so paging continues the
							// same category that is on screen.
							final String p = page + "", t = types;
							new Thread(new Runnable() {
								@Override
								public void run() {
									getarticle(token, p, t, keywords);
								}
							}).start();
						}
					}
					// When every row fits on screen both checks hold, so the back-to-top button
					// ends up hidden.
					if (mListView.getFirstVisiblePosition() == 0) {
						fanhuis.setVisibility(View.GONE);
					}
					break;
				default:
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});

		// Assigned after the scroll listener is set, which is fine because the listener only reads
		// it inside later callbacks.
		fanhuis = (ImageView) view.findViewById(R.id.fanhuis); // 返回顶端
		fanhuis.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setListViewPos(0);
				fanhuis.setVisibility(View.GONE);
			}
		});
		// Separate main-thread handler used only for delayed UI work: the dialog timeout, refresh
		// and load-more.
		mHandler = new Handler();
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The first load asks for page 1 of type "6" and so arrives as what 1, building
				// the adapter.
				getarticle(token, "1", "6",keywords);
			}
		}).start();
		TextView zanwu = (TextView) view.findViewById(R.id.zanwu);
		zanwu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retry from the empty-state text reloads page 1 of type "6" without touching the
				// page counter.
				new Thread(new Runnable() {

					@Override
					public void run() {
						getarticle(token, "1", "6",keywords);
					}
				}).start();
				showProgressDialog();
			}
		});
		return view;
	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this.getContext());
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this.getContext());
	}

	/**
	 * Being sticky, it also receives the last MainMessage posted before registration; it only
	 * redraws the rows already held.
	 */
	@Subscribe(sticky = true, threadMode = ThreadMode.MainThread)
	public void receiveEventBus(MainMessage messageEvent) {
		mAdapter.notifyDataSetChanged();
	}

	// 返回顶端listview
	private void setListViewPos(int pos) {
		// smoothScrollToPosition exists from API 8 (FROYO); older systems jump straight to the
		// row.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			// 可使用
			mListView.smoothScrollToPosition(pos);
		} else {
			// 可使用
			mListView.setSelection(pos);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	public void showProgressDialog() {
		waitDialog = new WaitDialog(this.getContext());
		waitDialog.setContent("正在加载...");
		waitDialog.show();
		// The dialog closes after a fixed 1000 ms, whether or not the request has finished.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				waitDialog.dismiss();
			}
		}, 1 * 1000);
	}

	public void setAdapter(Map<String, Object> map) {
		data = new ArrayList<Map<String, Object>>();
		// Gson turns the JSON array into a list of maps; if "data" is absent this is null, and
		// what 2 then skips appending.
		data = (List<Map<String, Object>>) map.get("data");
		mAdapter = new adapter(this.getContext(), data, 2);
		mListView.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
	}

	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
	}

	@Override
	public void onRefresh() {
		// After 2000 ms the spinner stops and page resets, so the next load-more asks for page 2.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				onLoad();
				page = 1; //第二页变成第一页是显示第一页
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Keeps the current type; page "1" makes the result arrive as what 1,
						// which rebuilds the adapter.
						getarticle(token, "1" + "",types,keywords);
					}
				}).start();
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Indicators stop even when the guard below skips the request.
				onLoad();
				if (!load) return; // the previous page is still loading
				load = false;
				page++;
				final String p = page + "", t = types;
				new Thread(new Runnable() {
					@Override
					public void run() {
						getarticle(token, p, t, keywords);
					}
				}).start();
			}
		}, 2000);
	}

	@Override
	public void onClick(View v) {

	}

	private String types = "";
	private String keywords = "";
	// 文章
	public void getarticle(String tokens, String page, String type,String keyword) {
		// Written from the worker thread; scroll and load-more read it later to keep the same
		// type.
		types = type;
		String url = "https://www.article-api.example/front/api/wqe_article";
		// execute() blocks, so each caller runs this on its own thread; a new client with 10 s
		// connect and 20 s read timeouts is built per call.
		OkHttpClient client = new OkHttpClient.Builder()
				.connectTimeout(10, TimeUnit.SECONDS)
				.readTimeout(20, TimeUnit.SECONDS).build();
		// Pages hold 10 items each; pid and rate come from shared preferences.
		RequestBody formBody = new FormBody.Builder().add("pid", pid)
				.add("page", page).add("per_page", "10").add("type", type)
				.add("rate", rate).build();
		Request request = new Request.Builder().url(url).post(formBody).build();
		Response response = null;
		try {
			response = client.newCall(request).execute();
			String jsonData = response.body().string();
			Gson gson = new GsonBuilder().enableComplexMapKeySerialization()
					.create();
			// Gson maps JSON objects to maps, arrays to lists and numbers to Double.
			Map<String, Object> map = gson.fromJson(jsonData,
					new TypeToken<Map<String, Object>>() {
					}.getType());
			// Page "1" replaces the list through what 1; any other page is appended through what
			// 2.
			if (!page.equals("1")) {
				Bundle b = new Bundle();
				Message m = new Message();
				m.what = 2;
				m.obj = map;
				m.setData(b);
				handler.sendMessage(m);
			} else {
				Bundle b = new Bundle();
				Message m = new Message();
				m.what = 1;
				m.obj = map;
				m.setData(b);
				handler.sendMessage(m);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Only an IOException from the call or the body read reaches here; the page string
			// lets the handler decide whether to step back.
			handler.sendMessage(handler.obtainMessage(3, page));
		}
	}
}
