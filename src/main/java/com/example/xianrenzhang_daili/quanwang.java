/*
 * Shows the paged article list for type "2" in an XListView, ten items per request. getarticle
 * runs on worker threads, posts pid, token, page, rate and type, and hands the parsed JSON map to
 * handler. Handler replaces the list for page "1", appends later pages, and rolls page back after
 * an IOException. The page counter and load flag let only one later-page request run at a time,
 * whether it starts from scrolling to the last row or from the load-more callback. Refresh reloads
 * page 1 with the type of the last request.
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
import okhttp3.RequestBody;
import okhttp3.Response;

import slistview.XListView;
import slistview.XListView.IXListViewListener;

public class quanwang extends Fragment implements OnClickListener,IXListViewListener{

	private View view;
	/**
	 * data is the list the adapter was built with; data2 holds the rows of the latest appended
	 * page.
	 */
	private List<Map<String, Object>> data,data2;
	private XListView mListView;
	private WaitDialog waitDialog;	
	private String token,rate,pid;
	/**
	 * True while no later-page request is pending; it is cleared before one starts and set again
	 * by what 2 or 3.
	 */
	private boolean load=true;
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	private Handler mHandler;
	private ImageView fanhuis;
	/**
	 * Runs on the looper of the thread that constructs the fragment, so results from worker
	 * threads reach the views through here.
	 */
	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Map<String, Object> map= (Map<String, Object>) msg.obj;
				setAdapter(map);
				break;
			case 2:
				Map<String, Object> mapw= (Map<String, Object>) msg.obj;
				data2 = new ArrayList<Map<String,Object>>();
				// Gson parsed the reply's data array as a List of Maps.
				data2 = ((List<Map<String, Object>>) mapw.get("data"));
				if (data == null || data2 == null) {// 第一页还没有列表，或回复里没有列表
					load=true;
					break;
				}
				data.addAll(data2);
				mAdapter.notifyDataSetChanged();
				load=true;
				break;
			case 3:// 请求失败：退回这一页，可以再次加载
				// Example: page went from 1 to 2 and the call for "2" failed, so page returns to 1
				// and the next scroll requests "2" again; a failed "1" leaves page alone.
				if (!"1".equals(msg.obj)) page--;
				load=true;
				Toast.makeText(getContext(), "网络错误，请稍后重试", Toast.LENGTH_SHORT).show();
				break;

			default:
				break;
			}
		};
	};
	private adapter  mAdapter;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.quanbu, container, false);
		RelativeLayout relativeLayout=(RelativeLayout)view.findViewById(R.id.wenan_biaoti);
		relativeLayout.setVisibility(View.GONE);
		TextView tese_xuanxiang=(TextView)view.findViewById(R.id.tese_xuanxiang);
		tese_xuanxiang.setVisibility(View.GONE);
		LinearLayout tesr_l=(LinearLayout)view.findViewById(R.id.tesr_l);
		tesr_l.setVisibility(View.GONE);
		
		// EventBus throws on a second register of the same subscriber, and onCreateView can run
		// again before onDestroy unregisters.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
		
		sharedPreferences = getContext().getSharedPreferences("xianrenzhang_daili", getContext().MODE_PRIVATE);
		editor = sharedPreferences.edit();
		token=sharedPreferences.getString("token", "");
		rate=sharedPreferences.getString("rate", "");
		pid=sharedPreferences.getString("pid", "");
		mListView = (XListView) view.findViewById(R.id.xlistview);
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);
		mListView.setOnScrollListener(new OnScrollListener() {			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				 switch(scrollState){  
		            // Checked only when scrolling stops; at the last row the button is shown and
		            // the next page is requested unless one is pending.
		            case OnScrollListener.SCROLL_STATE_IDLE:  
		                if(mListView.getLastVisiblePosition()==(mListView.getCount()-1)){
		                	fanhuis.setVisibility(View.VISIBLE);
		                	if (load) {
			            		load=false;
			            		page++;
			            		// Finals capture the values now, since the worker thread starts
			            		// later.
			            		final String p = page+"", t = types;
			            		new Thread(new Runnable() {
			        				@Override
			        				public void run() {
			        					getarticle(token, p, t,keywords);
			        				}
			        			}).start();
							}				            	     					            		
		                }  	                
		                if(mListView.getFirstVisiblePosition()==0){  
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
		
		// Assigned after the scroll listener is set; the listener reads it only on later scroll
		// events.
		fanhuis=(ImageView)view.findViewById(R.id.fanhuis);
		fanhuis.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setListViewPos(0);
				fanhuis.setVisibility(View.GONE);
			}
		});
		// Must exist before showProgressDialog, which schedules the dismissal on it.
		mHandler = new Handler();
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// First load is page "1" with type "2"; getarticle stores "2" in types for later
				// pages and refreshes.
				getarticle(token, 1+"", "2", keywords);
			}
		}).start();
		
		TextView shuaxin=(TextView)view.findViewById(R.id.zanwu);	
		shuaxin.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						getarticle(token, 1+"", "2", keywords);
					}
				}).start();
				// The dialog is shown only on this retry and closes after 1000 ms, independent of
				// the request.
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
	@Override
	public void onClick(View v) {
		
	}
	private void setListViewPos(int pos) {
		// smoothScrollToPosition needs API 8 (FROYO); older devices jump with setSelection.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			mListView.smoothScrollToPosition(pos);
        } else {
			mListView.setSelection(pos);
		}
	}
	/**
	 * Redraws rows of the current adapter on the main thread for each MainMessage, without a new
	 * request.
	 */
	@Subscribe(sticky = true, threadMode = ThreadMode.MainThread)
    public void receiveEventBus(MainMessage messageEvent) {
		mAdapter.notifyDataSetChanged();  
	}
	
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
	public void setAdapter(Map<String, Object> map) {
		data= new ArrayList<Map<String,Object>>();
		data = ((List<Map<String, Object>>) map.get("data"));
		mAdapter = new adapter(getContext(), data, 2);
		mListView.setAdapter(mAdapter);			
		mAdapter.notifyDataSetChanged();	
	}
	
	/**
	 * Ends XListView's header and footer progress indicators.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
	}
	@Override
	public void onRefresh() {
		// After 2000 ms, page restarts at 1 and the reload keeps the type of the last request ("2"
		// after the first load).
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				onLoad();
				page = 1;
				// 重新读取数据
				new Thread(new Runnable() {
					@Override
					public void run() {
						getarticle(token, 1+"", types, keywords);
					}
				}).start();
			}
		}, 2000);
	}
	@Override
	public void onLoadMore() {
		// Uses the same 2000 ms delay; the load flag keeps it from duplicating a scroll-triggered
		// request for the same page.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				onLoad();
				if (!load) return;// 上一页还在加载
				load=false;
				// 继续读取数据
				page++;
				final String p = page+"", t = types;
				new Thread(new Runnable() {
					@Override
					public void run() {
						getarticle(token, p, t,keywords);
					}
				}).start();
			}
		}, 2000);	
	}
    /**
     * Page number of the latest request; getarticle's String parameter named page shadows it.
     */
    int page=1;
    private String types="";
    private String keywords="";
    public void getarticle(String token,String page,String type,String keyword){   	
    	// Remembered so that scroll, load-more and refresh keep asking for the same type.
    	types=type;
		String url = "https://www.backend.example/front/api/wqe_article";
		// execute blocks, with 10 s connect and 20 s read timeouts, so every caller runs this
		// method on a new thread.
		OkHttpClient okHttpClient = new OkHttpClient.Builder()
				.connectTimeout(10, TimeUnit.SECONDS)
				.readTimeout(20, TimeUnit.SECONDS)
				.build();
		// Unlike the type-less list, this request also sends the stored token.
		RequestBody requestBody = new FormBody.Builder()  				
			.add("pid", pid)
			.add("token", token)
			.add("page", page)
			.add("per_page", "10")				
			.add("rate", rate)
			.add("type", type)			
			.build();
		Request request = new Request.Builder().url(url).post(requestBody).build();	  		  		
		try {
			Response response = okHttpClient.newCall(request).execute();
			String string = response.body().string();
			Gson gson = new GsonBuilder()  
					.enableComplexMapKeySerialization()  
					.create();
			Map<String,Object> map = gson.fromJson(string, new TypeToken<Map<String,Object>>() {}.getType());  
			// 第一页替换列表，其余页追加
    		if (!"1".equals(page)) {
				Bundle b = new Bundle();  
				Message m = new Message();		
				m.what = 2;	
				m.obj = map;
				m.setData(b);
				handler.sendMessage(m);
			}else {
				Bundle b = new Bundle();  
				Message m = new Message();		
				m.what = 1;			
				m.obj = map;
				m.setData(b);
				handler.sendMessage(m);
			}
    	   	} catch (IOException e) {		   		
    	   		e.printStackTrace();
    	   		// An IOException from the call or from reading the body is reported as what 3,
    	   		// carrying the page string so only later pages roll back.
    	   		handler.sendMessage(handler.obtainMessage(3, page));
    	   	}
    }
    
}
