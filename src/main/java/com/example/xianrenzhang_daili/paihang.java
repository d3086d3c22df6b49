/*
 * Presents a second paged article list, of type "4", inside the same shared list layout, loading
 * pages from the article API on worker threads. Each getarticle call blocks on a POST, parses the
 * JSON into a map and hands it to the main-thread handler, which either builds a new adapter for
 * page 1 or adds later pages to the existing rows. Scrolling to the end and pull-up both advance
 * the shared page counter only when the load flag allows it, refresh resets the counter to 1, and
 * a failure steps the counter back. Preferences supply pid and rate before the first thread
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

public class paihang extends Fragment implements View.OnClickListener,
		XListView.IXListViewListener {

	
	private XListView mListView;
	private View view;
	private List<Map<String, Object>> data, data2; // 第二次请求，第一次第二次相加
	private adapter mAdapter;
	private Handler mHandler;

	/**
	 * Blocks further scroll and load-more requests until the pending page has been appended or has failed.
	 */
	private boolean load = true;
	private WaitDialog waitDialog;
	private ImageView fanhuis;
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	private String token, rate, pid;
	/**
	 * Constructed on the main thread without a looper argument, so it processes messages there;
	 * results from request threads come through it.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Runs on the main thread. what 1 rebuilds the list and what 2 appends a page.
			// what 3 reports a failed request and undoes its page advance.
			switch (msg.what) {
			case 1:
				// The entire parsed response; setAdapter extracts its "data" rows.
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
				// Paging is re-enabled once the appended page is shown (or skipped, or has failed).
				load = true;
				break;
			case 3:
				// A failed "1" never advanced the counter, so only later pages are undone: with
				// page at 4 and request "4" failing, page becomes 3 and the next end-of-list
				// scroll requests 4 again.
				if (!"1".equals(msg.obj)) page--;
				load = true;
				Toast.makeText(getContext(), "网络错误，请稍后重试", Toast.LENGTH_SHORT).show();
				break;

			}
		};
	};
	/**
	 * Shared page counter. Each request takes its value before its thread starts.
	 */
	int page = 1;

	public View onCreateView(LayoutInflater layoutInflater,
			ViewGroup viewGroup, Bundle bundle) {
		view = layoutInflater.inflate(R.layout.quanbu, viewGroup, false);
		RelativeLayout rr = (RelativeLayout) view
				.findViewById(R.id.wenan_biaoti);
		rr.setVisibility(View.GONE);
		// Registering the same subscriber twice makes EventBus throw, and the view can be
		// recreated before onDestroy unregisters.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
		TextView tese_xuanxiang = (TextView) view
				.findViewById(R.id.tese_xuanxiang);
		tese_xuanxiang.setVisibility(View.GONE);
		LinearLayout tesr_l = (LinearLayout) view.findViewById(R.id.tesr_l);
		tesr_l.setVisibility(View.GONE);
		// Read before the first request thread starts, since getarticle sends the pid and rate
		// fields; missing keys yield empty strings.
		sharedPreferences = this.getContext().getSharedPreferences(
				"xianrenzhang_daili", Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();
		token = sharedPreferences.getString("token", "");
		rate = sharedPreferences.getString("rate", "");
		pid = sharedPreferences.getString("pid", "");
		mListView = (XListView) view.findViewById(R.id.xlistview);
		// Enables pull-up loading; pull gestures call onRefresh and onLoadMore here.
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
							// t carries the type of the latest request, so new pages match the
							// category on screen.
							final String p = page + "", t = types;
							new Thread(new Runnable() {
								@Override
								public void run() {
									getarticle(token, p, t, keywords);
								}
							}).start();
						}
					}
					// A list shorter than the screen satisfies both checks, leaving the button
					// hidden.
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

		// Assigned after the scroll listener exists; the listener only uses it in later callbacks.
		fanhuis = (ImageView) view.findViewById(R.id.fanhuis); // 返回顶端
		fanhuis.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setListViewPos(0);
				fanhuis.setVisibility(View.GONE);
			}
		});
		// Main-thread handler for delayed tasks: dialog timeout, refresh and load-more.
		mHandler = new Handler();
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Initial request: page 1 of type "4", handled as what 1 to build the adapter.
				getarticle(token, "1", "4",keywords);
			}
		}).start();
		TextView zanwu = (TextView) view.findViewById(R.id.zanwu);
		zanwu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retry from the empty-state text refetches page 1 of type "4"; the page counter
				// stays as it is.
				new Thread(new Runnable() {

					@Override
					public void run() {
						getarticle(token, "1", "4",keywords);
					}
				}).start();
				showProgressDialog();
			}
		});

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this.getContext());
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this.getContext());
	}
	// 返回顶端listview

	private void setListViewPos(int pos) {
		// Smooth scrolling needs API 8 (FROYO); earlier versions jump directly to the row.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			// 可使用
			mListView.smoothScrollToPosition(pos);
		} else {
			// 可使用
			mListView.setSelection(pos);
		}
	}
	/**
	 * Sticky delivery means the last MainMessage posted before registering also arrives; it
	 * redraws the current rows only.
	 */
	@Subscribe(sticky = true, threadMode = ThreadMode.MainThread)
	public void receiveEventBus(MainMessage messageEvent) {
		mAdapter.notifyDataSetChanged();
	}

	public void showProgressDialog() {
		waitDialog = new WaitDialog(this.getContext());
		waitDialog.setContent("正在加载...");
		waitDialog.show();
		// Closes the dialog after a fixed second, independent of the request.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				waitDialog.dismiss();
			}
		}, 1 * 1000);
	}

	public void setAdapter(Map<String, Object> map) {
		data = new ArrayList<Map<String, Object>>();
		// The "data" array parsed into a list of maps; null when absent, which what 2 checks
		// before appending.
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
		// Waits 2000 ms, stops the spinner, then resets page so load-more continues from page 2.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				onLoad();
				page = 1; //第二页变成第一页是显示第一页
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Uses the last type; page "1" routes the result to what 1, replacing the
						// adapter.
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
				// Both indicators stop even if the load guard then skips the request.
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
		// Set on the worker thread; later paging requests reuse it.
		types = type;
		String url = "https://www.article-api.example/front/api/wqe_article";
		// The call below blocks, so callers always start a new thread; each call builds its own
		// client with 10 s connect and 20 s read timeouts.
		OkHttpClient client = new OkHttpClient.Builder()
				.connectTimeout(10, TimeUnit.SECONDS)
				.readTimeout(20, TimeUnit.SECONDS).build();
		// Ten items per page; pid and rate were loaded from preferences in onCreateView.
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
			// Gson yields maps for JSON objects, lists for arrays and Double for numbers.
			Map<String, Object> map = gson.fromJson(jsonData,
					new TypeToken<Map<String, Object>>() {
					}.getType());
			// Anything but page "1" is appended through what 2; page "1" replaces the list through
			// what 1.
			if (!"1".equals(page)) {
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
			// On failure the list keeps its current rows; what 3 tells the user and undoes the page.
			e.printStackTrace();
			// The page string travels with the message so the handler can tell whether to step the
			// counter back.
			handler.sendMessage(handler.obtainMessage(3, page));
		}
	}
}
