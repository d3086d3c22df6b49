/*
 * Shows a paged list of items fetched from a remote endpoint in a pull-to-refresh list, with five
 * filter buttons that choose the request type. Every fetch runs getarticle on a new worker thread,
 * which posts the parsed JSON to the main-thread handler. Page "1" replaces the list through
 * setAdapter, and any other page is appended to it. The fields page, types and load are shared
 * between those threads and the scroll and refresh callbacks. The first page is requested as soon
 * as the view is created, and the fragment stays registered with EventBus until onDestroy.
 */
package com.example.xianrenzhang_daili;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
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
import okhttp3.Response;

import slistview.XListView;
import slistview.XListView.IXListViewListener;

public class riyong extends Fragment implements OnClickListener, IXListViewListener {
	private View view;
	private XListView mListView;
	private adapter mAdapter;
	private Handler mHandler;
	/**
	 * Guards scroll-triggered paging: it is cleared before a next page is requested and set back
	 * only when the handler gets that page's answer or its network error.
	 */
	private boolean load=true;
	private ImageView fanhuis;
	private WaitDialog waitDialog;
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	/**
	 * Read once from shared preferences in onCreateView, and empty strings when nothing is stored;
	 * pid and rate go into every request form.
	 */
	private String token,rate,pid;
	private TextView tese_xuanxiang,ts1,ts2,ts3,ts4,ts5;
	private LinearLayout tesr_l;
	private Animation alphaAnimation;
	private List<Map<String,Object>> data;
	/**
	 * The five filter buttons, walked by setc to restyle them.
	 */
	private List<TextView> view_x=new ArrayList<TextView>();
	/**
	 * Created on the thread that creates the fragment, so list and adapter updates happen there:
	 * what 1 carries a first page, what 2 a later page, what 3 the page string that failed.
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
				// The new list is discarded at once; data2 ends up as whatever the response map
				// holds under "data", or null when that key is absent.
				data2 = new ArrayList<Map<String,Object>>();
				data2 = (List<Map<String, Object>>) mapw.get("data");
				if (data == null || data2 == null) {// 首页未加载或没有数据
					load=true;
					break;
				}
				// Appends in place to the same list the current adapter wraps, so the notify is
				// enough to show the new rows.
				data.addAll(data2);
				mAdapter.notifyDataSetChanged();
				load=true;
				break;
			case 3:// 网络错误
				// For a later page the counter is stepped back so the next scroll retries it: page
				// 3 fails, page goes back to 2, and the next scroll asks for 3 again. A failed
				// first page leaves page untouched.
				if (!"1".equals(msg.obj)) page--;
				load=true;
				Toast.makeText(getContext(), "网络错误，请稍后重试", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	private List<Map<String,Object>> data2;
	/**
	 * Last page requested; written on the main thread and read by worker threads when they build
	 * the request.
	 */
	int page = 1;
	/**
	 * Filter type of the last request, overwritten by getarticle, so paging and refresh keep the
	 * filter chosen by the last button, or the empty one set by the initial load.
	 */
	private String types = "";
	private String keywords = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.quanbu, container, false);
		
		RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.wenan_biaoti);
		rl.setVisibility(View.GONE);
		// The guard skips a second registration if the view is created again while the fragment is
		// still registered.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
		
		sharedPreferences = getContext().getSharedPreferences("xianrenzhang_daili",getContext().MODE_PRIVATE);
		editor = sharedPreferences.edit();
		token = sharedPreferences.getString("token", "");
		rate = sharedPreferences.getString("rate", "");
		pid = sharedPreferences.getString("pid", "");
		

		tesr_l = (LinearLayout) view.findViewById(R.id.tesr_l);
		tese_xuanxiang = (TextView) view.findViewById(R.id.tese_xuanxiang);
		// Fades the selector label, then reveals the filter row after 601 ms; mHandler is assigned
		// further down in this method, before any click can arrive.
		tese_xuanxiang.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				alphaAnimation = AnimationUtils.loadAnimation(getContext(),
						R.anim.alp);
				tese_xuanxiang.startAnimation(alphaAnimation);
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						tesr_l.setVisibility(View.VISIBLE);
					}
				}, 601);

			}
		});
		ts1 = (TextView) view.findViewById(R.id.tese1);
		ts2 = (TextView) view.findViewById(R.id.tese2);
		ts3 = (TextView) view.findViewById(R.id.tese3);
		ts4 = (TextView) view.findViewById(R.id.tese4);
		ts5 = (TextView) view.findViewById(R.id.tese5);
		view_x.add(ts1);
		view_x.add(ts2);
		view_x.add(ts3);
		view_x.add(ts4);
		view_x.add(ts5);
		view.findViewById(R.id.tese1).setOnClickListener(this);
		view.findViewById(R.id.tese2).setOnClickListener(this);
		view.findViewById(R.id.tese3).setOnClickListener(this);
		view.findViewById(R.id.tese4).setOnClickListener(this);
		view.findViewById(R.id.tese5).setOnClickListener(this);
		mListView = (XListView) view.findViewById(R.id.xlistview);
		
		
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);
		mListView.setOnScrollListener(new OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case OnScrollListener.SCROLL_STATE_IDLE:
					// Runs when scrolling stops with the last row visible: the back-to-top button
					// appears, and a next page is fetched only if no scroll-triggered fetch is
					// pending.
					if (mListView.getLastVisiblePosition() == mListView.getCount() - 1) {
						fanhuis.setVisibility(View.VISIBLE);
						if (load) {
							load=false;
							// page is incremented on the main thread before the worker reads it,
							// so for example 1 becomes 2 and the request sends "2".
							page++;
							new Thread(new Runnable() {
								@Override
								public void run() {
									getarticle(token, page + "",
											types, keywords);
								}
							}).start();
						}
					}
					// Checked after the bottom test, so a list short enough to show row 0 and the
					// last row together ends with the button hidden.
					if(mListView.getFirstVisiblePosition()==0){
						fanhuis.setVisibility(View.GONE);
					}
					break;
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {					
				
			}
		});
		// Assigned after the scroll listener is installed; the listener reads it only inside its
		// callback.
		fanhuis = (ImageView) view.findViewById(R.id.fanhuis);
		fanhuis.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// The button hides at once instead of waiting for the smooth scroll to finish.
				setListViewPos(0);
				fanhuis.setVisibility(View.GONE);
			}
		});
		mHandler = new Handler();
		// Initial load of page 1 with an empty type, which also resets types to empty.
		new Thread(new Runnable() {
			@Override
			public void run() {
				getarticle(token, "1",
						"", keywords);
			}
		}).start();
		TextView shuaxin=(TextView) view.findViewById(R.id.zanwu);
		// Tapping the empty-state text retries page 1 without a filter and shows a wait dialog
		// that closes after one second whether or not data has arrived.
		shuaxin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						getarticle(token, "1",
								"", keywords);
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
		// Pairs with the registration in onCreateView.
		EventBus.getDefault().unregister(this);
	}

	private void setListViewPos(int pos) {
		// smoothScrollToPosition exists from API 8 on; older systems jump straight to the
		// position.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			mListView.smoothScrollToPosition(pos);
		} else {
			mListView.setSelection(pos);
		}
	}

	/**
	 * 在主线程执行
	 * @param messageEvent
	 */
	@Subscribe(sticky = true, threadMode = ThreadMode.MainThread)
	public void receiveEventBus(MainMessage messageEvent) {
		// Any MainMessage, including a sticky one posted before registration, only redraws the
		// current rows; the event's contents are not read.
		mAdapter.notifyDataSetChanged();
	}

	// 页面跳转统计
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(getContext());
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(getContext());
	}

	// 加载时显示的dialog
	public void showProgressDialog() {
		// A new dialog is made on each call, and the delayed dismiss goes through the field, so it
		// closes whichever dialog was shown last.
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

	public void setAdapter(Map<String, Object> map) {
		// The new list is replaced at once by the response's "data" entry, which may be null.
		data = new ArrayList<Map<String,Object>>();
		data = (List<Map<String, Object>>) map.get("data");
		// A fresh adapter is built for each first page; later pages append to the same list it
		// wraps.
		mAdapter = new adapter(getContext(), data, 2);
		mListView.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
	}

	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
	}

	@Override
	public void onRefresh() {
		// Waits two seconds, stops the header and footer indicators, then fetches page 1 with the
		// current filter; the response replaces the list through setAdapter.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				onLoad();// 完成刷新
				page = 1;
				new Thread(new Runnable() {
					@Override
					public void run() {
						getarticle(token, 1 + "",
								types, keywords);
					}
				}).start();
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		// Same two-second delay as onRefresh; page is incremented on the main thread before the
		// worker reads it, and this path leaves load alone.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				onLoad();// 完成加载
				page++;
				new Thread(new Runnable() {
					@Override
					public void run() {
						getarticle(token, page + "",
								types, keywords);
					}
				}).start();

			}
		}, 2000);
	}

	/**
	 * Blocking network call, so each caller runs it on a new worker thread. It builds a client per
	 * call with a 10 s connect and 20 s read timeout, posts the form and hands the parsed map to
	 * handler.
	 */
	public void getarticle(final String token, final String page,
			final String type, final String keyword) {
		// Written from the worker thread; the scroll listener reads it when it requests the next
		// page.
		types = type;
		String url = "https://api.service.example/front/api/getblog";
		OkHttpClient client = new OkHttpClient.Builder()
				.connectTimeout(10, TimeUnit.SECONDS) // 超时时间
				.readTimeout(20, TimeUnit.SECONDS) // 读超时
				.build();
		// The form carries pid, page, a fixed page size of 10, type and rate.
		FormBody body = new FormBody.Builder()
				.add("pid", pid)
				.add("page", page)
				.add("per_page", "10")
				.add("type", type)
				.add("rate",rate)
				.build();
		Request request = new Request.Builder().url(url).post(body).build();
		try {
			Response response = client.newCall(request).execute();
			String repose = response.body().string();
			Gson gson = new GsonBuilder().enableComplexMapKeySerialization()
					.create();
			// Gson turns JSON objects into maps, arrays into lists and numbers into Double, which
			// is why the handler can cast "data" to a list of maps.
			Map<String, Object> map = gson.fromJson(repose,
					new TypeToken<Map<String, Object>>() {
					}.getType());
			// Page "1" means a fresh list (what 1); any other page number is appended (what 2).
			if (!"1".equals(page)) {

				Bundle b = new Bundle();
				Message msg = new Message();
				msg.what = 2;
				msg.obj = map;
				msg.setData(b);
				handler.sendMessage(msg);

			} else {

				Bundle b = new Bundle();
				Message msg = new Message();
				msg.what = 1;
				msg.obj = map;
				msg.setData(b);
				handler.sendMessage(msg);
			}
		} catch (IOException e) {
			e.printStackTrace();
			handler.sendMessage(handler.obtainMessage(3, page));
		}
	}

	@Override
	public void onClick(View v) {
		page = 1;
		switch (v.getId()) {
		case R.id.tese1:
			new Thread(new Runnable() {
				@Override
				public void run() {
					getarticle(token, "1",
							"1", keywords);
				}
			}).start();
			setc(R.id.tese1);
			break;

		case R.id.tese2:
			new Thread(new Runnable() {
				@Override
				public void run() {
					getarticle(token, "1",
							"2", keywords);
				}
			}).start();
			setc(R.id.tese2);
			break;
		case R.id.tese3:
			new Thread(new Runnable() {
				@Override
				public void run() {
					getarticle(token, "1",
							"3", keywords);
				}
			}).start();
			setc(R.id.tese3);
			break;
		case R.id.tese4:
			new Thread(new Runnable() {
				@Override
				public void run() {
					getarticle(token, "1",
							"4", keywords);
				}
			}).start();
			setc(R.id.tese4);
			break;
		case R.id.tese5:
			new Thread(new Runnable() {
				@Override
				public void run() {
					getarticle(token, "1",
							"5", keywords);
				}
			}).start();
			setc(R.id.tese5);
			break;
		default:
			break;
		}
	}
	/**
	 * The button whose id matches gets biankuang2 and the wit colour, and all others get
	 * biankuang3 and red, so one button looks selected.
	 */
	public void setc(int id){
		for (int i = 0; i < view_x.size(); i++) {
			if (view_x.get(i).getId() == id) {
				view_x.get(i).setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.biankuang2));
				view_x.get(i).setTextColor(view_x.get(i).getResources().getColor(R.color.wit));
			} else {
				view_x.get(i).setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.biankuang3));
				view_x.get(i).setTextColor(view_x.get(i).getResources().getColor(R.color.red));
			}
		}
	}
}
