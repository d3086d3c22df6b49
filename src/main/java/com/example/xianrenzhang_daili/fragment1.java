/*
 * Shows a paged list of articles fetched from the server in an XListView. getarticle runs on
 * worker threads, posts the token, a page number and a page size of 10, and sends the parsed reply
 * to the handler. A reply for page "1" replaces the list through setAdapter, or shows the empty
 * view when it has no data; later pages are appended, and network failures step a later page's
 * counter back. More pages are requested by the list's load-more callback and by a scroll that
 * stops at the last row, and the load flag keeps scroll-triggered requests to one at a time.
 */
package com.example.xianrenzhang_daili;

import android.annotation.SuppressLint;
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

public class fragment1 extends Fragment implements View.OnClickListener,
		XListView.IXListViewListener {

	private TextView quanbu;
	private TextView paihang;
	private TextView quanwang;
	private TextView meida;
	private TextView riyong;
	private TextView yi;
	private TextView er;
	private TextView san;
	private TextView si;
	private TextView wu;
	private XListView mListView;
	private Handler mHandler;
	private ImageView fanhuis;
	private adapter mAdapter;
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	private String token;
	private List<Map<String, Object>> data;
	private String rate;// 佣金比例
	private String pid;
	private List<Map<String, Object>> data2;
	private WaitDialog waitDialog;// 加载框
	/**
	 * Static, so every instance shares it. getarticle sets it to "null" when page 1 has no data,
	 * and the handler reads it to choose between the list and the empty view.
	 */
	public static String foot = "";// 底部是否显示
	private View view;

	/**
	 * True when no scroll-triggered load is pending. It is cleared before a load starts and set
	 * again by handler cases 2 and 3, which are the replies to any page other than 1.
	 */
	private boolean load = true;
	/**
	 * Created on the main thread, so all list and view updates happen in handleMessage rather than
	 * on the worker threads.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:// 刷新

				if (foot.equals("null")) {
					mListView.setVisibility(View.GONE);
					view.findViewById(R.id.zanwu).setVisibility(View.VISIBLE);
				} else {
					mListView.setVisibility(View.VISIBLE);
					view.findViewById(R.id.zanwu).setVisibility(View.GONE);
					Map<String, Object> map = (Map<String, Object>) msg.obj;
					setAdapter(map);
				}

				break;
			case 2:// 加载
				Map<String, Object> mapw = (Map<String, Object>) msg.obj;
				data2 = new ArrayList<>();
				data2 = (List<Map<String, Object>>) mapw.get("data");
				// data is null until page 1 has been shown, so a later page that arrives first is
				// dropped. A reply with no data list also appends nothing.
				if (data == null || data2 == null) {// 首页未加载或没有数据
					load = true;
					break;
				}
				// Appends to data, the list given to the adapter in setAdapter, then asks the
				// adapter to redraw.
				data.addAll(data2);// 追加数据
				mAdapter.notifyDataSetChanged();
				load = true;
				break;
			case 3:// 网络错误
				// msg.obj is the page string from getarticle. For pages after the first the
				// counter steps back, so if page 3 fails, page drops to 2 and the next bottom
				// scroll asks for 3 again.
				if (!"1".equals(msg.obj)) page--;
				load = true;
				Toast.makeText(getContext(), "网络错误，请稍后重试", Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};
	private List<TextView> view_t;// 标签的list
	private List<TextView> view_x;// 线的list
	private String types = "";
	private String keywords = "";

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.quanbu, container, false);
		TextView tesxuanxiang = (TextView) view.findViewById(R.id.tese_xuanxiang);// 筛选
		tesxuanxiang.setVisibility(View.GONE);// 特定隐藏
		LinearLayout tesr_l = (LinearLayout) view.findViewById(R.id.tesr_l);// 筛选下拉
		tesr_l.setVisibility(View.GONE);
		// 初始化数据
		sharedPreferences = getContext().getSharedPreferences(
				"xianrenzhang_daili", Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();
		token = sharedPreferences.getString("token", "");
		rate = sharedPreferences.getString("rate", "");
		pid = sharedPreferences.getString("pid", "");
		// Guarded because onCreateView can run again for the same instance while it is still
		// registered, and EventBus rejects a second registration. onDestroy unregisters it.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
		// 加载listview
		mListView = (XListView) view.findViewById(R.id.xlistview);
		((TextView) view.findViewById(R.id.biaoti)).setText("推送库");
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);
		// Acts only when scrolling stops. At the last row it shows the back-to-top button and, if
		// no load is pending, requests the next page; at the first row it hides the button.
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:// 滑动停止时
					if (mListView.getLastVisiblePosition() == (mListView
							.getCount() - 1)) {// 判断是否滑到最下面
						fanhuis.setVisibility(View.VISIBLE);
						if (load) {
							load = false;
							// page is incremented here on the main thread before the worker thread
							// reads it.
							page++;
							new Thread(new Runnable() {
								@Override
								public void run() {
									getarticle(token, page + "", types,
											keywords);
								}
							}).start();
						}
					}
					if (mListView.getFirstVisiblePosition() == 0) {// 判断是否滑到最上面
						fanhuis.setVisibility(View.GONE);
					}
					break;
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}

		});
		// 返回顶部点击事件
		fanhuis = (ImageView) view.findViewById(R.id.fanhuis);
		fanhuis.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setListViewPos(0);
				fanhuis.setVisibility(View.GONE);
			}
		});
		mHandler = new Handler();
		// 首次加载
		new Thread(new Runnable() {
			@Override
			public void run() {
				// First load of page 1; its reply arrives as handler message 1.
				getarticle(token, "1", "", keywords);
			}
		}).start();
		// 重新加载

		TextView zanwu = (TextView) view.findViewById(R.id.zanwu);
		// Tapping the empty view retries page 1 behind a wait dialog.
		zanwu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showProgressDialog();// 加载框
				mHandler = new Handler();
				// 重新加载第一页
				new Thread(new Runnable() {
					@Override
					public void run() {
						getarticle(token, "1", "", keywords);
					}
				}).start();
			}
		});

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Collects the five tabs and their underline views into parallel lists for t_view, and marks
	 * the first tab as selected.
	 */
	@SuppressLint("ResourceAsColor")
	public void view() {
		quanbu = (TextView) view.findViewById(R.id.quanbu);
		quanbu.setOnClickListener(this);
		paihang = (TextView) view.findViewById(R.id.paihang);
		paihang.setOnClickListener(this);
		quanwang = (TextView) view.findViewById(R.id.quanwang);
		quanwang.setOnClickListener(this);
		meida = (TextView) view.findViewById(R.id.meida);
		meida.setOnClickListener(this);
		riyong = (TextView) view.findViewById(R.id.riyong);
		riyong.setOnClickListener(this);

		yi = (TextView) view.findViewById(R.id.yi);
		er = (TextView) view.findViewById(R.id.er);
		san = (TextView) view.findViewById(R.id.san);
		si = (TextView) view.findViewById(R.id.si);
		wu = (TextView) view.findViewById(R.id.wu);

		view_t = new ArrayList<TextView>();
		view_x = new ArrayList<TextView>();
		view_t.add(quanbu);
		view_t.add(paihang);
		view_t.add(quanwang);
		view_t.add(meida);
		view_t.add(riyong);
		view_x.add(yi);
		view_x.add(er);
		view_x.add(san);
		view_x.add(si);
		view_x.add(wu);
		// 默认选中
		quanbu.setTextColor(quanbu.getResources().getColor(R.color.red));
		yi.setVisibility(View.VISIBLE);
	}

	// 接收消息EventBus
	@Subscribe(sticky = true, threadMode = ThreadMode.MainThread)
	public void receiveEventBus(MainMessage messageEvent) {
		// The subscription is sticky, so the last posted MainMessage is also delivered on
		// registration. It only redraws the current adapter.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Paired with onPause, these calls report to the analytics agent when the screen becomes
	 * visible and when it is hidden.
	 */
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(getContext());
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(getContext());
	}

	/**
	 * The dialog closes on a fixed 1000 ms timer posted to mHandler, not when the reload finishes.
	 */
	public void showProgressDialog() {

		waitDialog = new WaitDialog(getContext());
		waitDialog.setContent("正在加载...");
		waitDialog.show();
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				waitDialog.dismiss();
			}
		}, 1000);
	}

	/**
	 * Replaces data with the reply's "data" list and builds a new adapter, so each page-1 reply
	 * drops any pages appended before it.
	 */
	public void setAdapter(Map<String, Object> map) {
		data = new ArrayList<>();
		data = (List<Map<String, Object>>) map.get("data");
		mAdapter = new adapter(getContext(), data, 1);
		mListView.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
	}

	/* 选择显示 */
	@SuppressLint("ResourceAsColor")
	public void t_view(View v) {
		// view_t and view_x are matched by index, so view() must have filled both in the same
		// order. The tab whose id equals v's is highlighted and its line shown; every other tab is
		// reset and its line hidden, though the line keeps its layout space.
		for (int t = 0; t < view_t.size(); t++) {
			if (view_t.get(t).getId() == v.getId()) {
				view_t.get(t).setTextColor(
						view_t.get(t).getResources().getColor(R.color.red));
				view_x.get(t).setVisibility(View.VISIBLE);
			} else {
				view_t.get(t).setTextColor(
						view_t.get(t).getResources().getColor(R.color.bck));
				view_x.get(t).setVisibility(View.INVISIBLE);
			}
		}
	}

	// stop刷新

	private void onLoad() {
		// Ends both XListView indicators before the new request starts.
		mListView.stopRefresh();
		mListView.stopLoadMore();
	}

	/**
	 * The last page requested. It starts at 1, is reset by onRefresh and is advanced by onLoadMore
	 * and by the bottom-of-list scroll.
	 */
	int page = 1;

	// 刷新
	@Override
	public void onRefresh() {
		// Waits 2000 ms on mHandler before resetting to page 1 and fetching it again.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				onLoad();
				page = 1;
				// 加载
				new Thread(new Runnable() {
					@Override
					public void run() {
						getarticle(token, "1", types, keywords);
					}
				}).start();
			}
		}, 2000);
	}

	// 加载更多
	@Override
	public void onLoadMore() {
		// Waits the same 2000 ms, then advances page and fetches it; the reply goes through
		// handler message 2.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				onLoad();
				page++;
				// 加载
				new Thread(new Runnable() {
					@Override
					public void run() {
						getarticle(token, page + "", types, keywords);
					}
				}).start();
			}
		}, 2000);
	}

	/* 设置 listveiw 的显示位置 */
	private void setListViewPos(int pos) {
		// FROYO is API level 8; older versions jump straight to the row instead of scrolling.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			mListView.smoothScrollToPosition(pos);
		} else {
			mListView.setSelection(pos);
		}
	}

	/*
	 * 通过网络分页获取推送文章
	 */
	public void getarticle(String token, String page, String type, String keyword) {
		// Stores type in types, which later refresh and load-more calls pass back in.
		types = type;
		String url = "https://api.example/front/api/getarticle";
		OkHttpClient client = new OkHttpClient.Builder()
				.connectTimeout(10, TimeUnit.SECONDS)
				.readTimeout(20, TimeUnit.SECONDS).build();
		// Each request asks for a fixed 10 items per page.
		RequestBody requestBody = new FormBody.Builder()
				.add("token", token).add("page", page)
				.add("per_page", "10").build();
		Request request = new Request.Builder().url(url).post(requestBody)
				.build();

		Response response;
		try {
			response = client.newCall(request).execute();
			String string = response.body().string();
			System.out.println(string);
			Gson gson = new GsonBuilder().enableComplexMapKeySerialization()
					.create();
			Map<String, Object> map = gson.fromJson(string,
					new TypeToken<Map<String, Object>>() {
					}.getType());
			// The page string decides the message: any page but "1" appends (message 2), and "1"
			// replaces the list (message 1).
			if (!"1".equals(page)) {
				Bundle b = new Bundle();
				Message m = new Message();
				m.what = 2;
				m.obj = map;
				m.setData(b);
				handler.sendMessage(m);// 发送消息
			} else {
				// A missing data key, or a data value whose string form is "[]" (an empty list),
				// marks the list as empty.
				if (map.get("data") == null || "[]".equals(map.get("data").toString())) {// 没有东西了
					foot = "null";
				} else {
					foot = "";
				}
				Bundle b = new Bundle();
				Message m = new Message();
				m.what = 1;
				m.obj = map;
				m.setData(b);
				handler.sendMessage(m);// 发送消息
			}
			

		} catch (IOException e) {
			e.printStackTrace();
			// The page string goes along as msg.obj so the handler knows whether to step the
			// counter back.
			handler.sendMessage(handler.obtainMessage(3, page));
		}

	}
}
