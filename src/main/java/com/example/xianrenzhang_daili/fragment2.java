/*
 * Shows a five-tab screen whose tab labels, indicator views and pager fragments are kept at
 * matching indexes, so that a tab click moves the pager and a page change recolors the labels. It
 * also runs a paged article list. Refresh and load-more wait two seconds, then fetch a page on a
 * worker thread. Results come back through a Handler that replaces the list for page one and
 * appends to it for later pages. A failed fetch rolls the page counter back so that the same page
 * is asked for again.
 */
package com.example.xianrenzhang_daili;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import slistview.XListView;

/**
 * Acts as the click listener for the tab labels and as the pull-to-refresh and load-more listener
 * for the article list.
 */
public class fragment2 extends Fragment implements View.OnClickListener,XListView.IXListViewListener{
	private View view;
	private TextView quanbu,paihang,quanwang,meida,riyong,yi,er,san,si,wu;
	/**
	 * view_t and view_x are parallel lists, so index i in one list pairs with index i in the other
	 * and with page i of the pager.
	 */
	private List<TextView> view_t;
	private List<TextView> view_x;
	private ViewPager pager;
	private List<Fragment> list;
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	private String token;
	private String rate;
	private String pid;
	private XListView mListView;
	private List<Map<String, Object>> data;
	private List<Map<String, Object>> data2;
	private adapter mAdapter;
	private ImageView fanhuis;
	private Handler mHandler;
	private WaitDialog waitDialog;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view= inflater.inflate(R.layout.fragment2, container, false);
		sharedPreferences = getContext().getSharedPreferences("xianrenzhang_daili", Context.MODE_PRIVATE);
		editor=sharedPreferences.edit();
		// The saved values are read once, with an empty string when a value is missing; getarticle
		// later sends the pid and rate read here.
		token=sharedPreferences.getString("token", "");
		rate=sharedPreferences.getString("rate", "");
		pid=sharedPreferences.getString("pid", "");
		view();
		mHandler=new Handler();
		TextView biaoti=(TextView) view.findViewById(R.id.biaoti);
		biaoti.setText("基础库");
    	ImageView saoma=(ImageView) view.findViewById(R.id.sousuo);
    	// The search icon opens the sousuo activity.
    	saoma.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {

				Intent intent=new Intent();
				intent.setClass(getActivity(), sousuo.class);
				startActivity(intent);
			}
    		
    	});
		return view;
	}
	@Override
	public void onResume(){
		super.onResume();
	    MobclickAgent.onResume(getContext());
	}

	@Override
	public void onPause(){
		super.onPause();
	    MobclickAgent.onPause(getContext());
	}
	@SuppressLint("ResourceAsColor")
	public void view(){
		quanbu=(TextView) view.findViewById(R.id.quanbu);
		quanbu.setOnClickListener(this);
		paihang=(TextView) view.findViewById(R.id.paihang);
		paihang.setOnClickListener(this);
		quanwang=(TextView) view.findViewById(R.id.quanwang);
		quanwang.setOnClickListener(this);
		meida=(TextView) view.findViewById(R.id.meida);
		meida.setOnClickListener(this);
		riyong=(TextView) view.findViewById(R.id.riyong);
		riyong.setOnClickListener(this);
		yi=(TextView) view.findViewById(R.id.yi);
		er=(TextView) view.findViewById(R.id.er);
		san=(TextView) view.findViewById(R.id.san);
		si=(TextView) view.findViewById(R.id.si);
		wu=(TextView) view.findViewById(R.id.wu);
		view_t=new ArrayList<>();
		view_x=new ArrayList<>();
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
		// The first tab starts highlighted because the pager opens on page 0.
		quanbu.setTextColor(quanbu.getResources().getColor(R.color.red));
		yi.setVisibility(View.VISIBLE);
		list=new ArrayList<>();
		list.add(new quanbu());
		list.add(new paihang());
		list.add(new quanwang());
		list.add(new meida());
		list.add(new riyong());
		pager=(ViewPager) view.findViewById(R.id.pager);
		MyAdapter adapter=new MyAdapter(getActivity().getSupportFragmentManager());
		pager.setAdapter(adapter);
		// A limit of 4 keeps the other four pages alive, so none of the five fragments is
		// destroyed when the user swipes away from it.
		pager.setOffscreenPageLimit(4);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int arg0) {	
				// This loops to list.size() but indexes view_t and view_x, so all three lists must
				// stay the same length. For example, selecting page 2 turns quanwang red and shows
				// san.
				for (int i = 0; i <list.size(); i++) {
					if (i==arg0) {
						view_t.get(i).setTextColor(view_t.get(i).getResources().getColor(R.color.red));
						view_x.get(i).setVisibility(View.VISIBLE);
					}else {
						view_t.get(i).setTextColor(view_t.get(i).getResources().getColor(R.color.bck));
						view_x.get(i).setVisibility(View.INVISIBLE);
					}
				}
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
	}
	public void showProgressDialog() {
        waitDialog = new WaitDialog(getContext());
        waitDialog.setContent("正在加载...");
        waitDialog.show();
        
		// The dialog closes after 1000 ms whether or not any load has finished.
		mHandler.postDelayed(new Runnable() {//设置一个延迟器，1秒后隐藏对话框
			
			@Override
			public void run() {
				waitDialog.dismiss();
				
			}
		},1000 );
    }
	public void setAdapter(Map<String, Object> map){
		data=new ArrayList<>();
		// The list is replaced by the response's "data" array; a response without that key leaves
		// data null.
		data=(List<Map<String, Object>>) map.get("data");
		mAdapter = new adapter(getContext(), data,2);
		mListView.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
	}
	@Override
	public void onClick(View v) {
		// Each case both highlights the tab and switches the page. onPageSelected applies the same
		// coloring, so the order of the two calls does not change the result.
		switch (v.getId()) {
		case R.id.quanbu:
			t_view(v);
			pager.setCurrentItem(0);
			break;
		case R.id.paihang:
			pager.setCurrentItem(1);
			t_view(v);
			break;
		case R.id.quanwang:
			t_view(v);
			pager.setCurrentItem(2);
			break;
		case R.id.meida:
			t_view(v);
			pager.setCurrentItem(3);
			break;
		case R.id.riyong:
			t_view(v);		
			pager.setCurrentItem(4);
			break;
		}
	}
	@SuppressLint("ResourceAsColor")
	public void t_view(View v){
		for (int i = 0; i < view_t.size(); i++) {
			if (view_t.get(i).getId()==v.getId()) {
				view_t.get(i).setTextColor(view_t.get(i).getResources().getColor(R.color.red));
				view_x.get(i).setVisibility(View.VISIBLE);
			}else {
				view_t.get(i).setTextColor(view_t.get(i).getResources().getColor(R.color.bck));
				view_x.get(i).setVisibility(View.INVISIBLE);
			}
		}
	}
	private class MyAdapter  extends FragmentPagerAdapter{

		public MyAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// This returns the prebuilt instances from list instead of creating new fragments.
			return list.get(position);
		}

		@Override
		public int getCount() {
			return list.size();
		}
		
	}
	/**
	 * The worker thread in getarticle posts here, so all list and adapter changes happen on this
	 * Handler's thread. what 1 means page one, 2 means a later page, and 3 means failure.
	 */
	private Handler handler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:	
				Map<String, Object> map=(Map<String, Object>) msg.obj;
				setAdapter(map);
				break;
			case 2:	
				Map<String, Object> mapw=(Map<String, Object>) msg.obj;
				data2=new ArrayList<>();
				data2=(List<Map<String, Object>>) mapw.get("data");
				// Appending needs a first page already loaded; data2 is null when the response has
				// no "data" array.
				if (data == null || data2 == null) {
					break;
				}
				data.addAll(data2);
				mAdapter.notifyDataSetChanged();
				break;
			// A failed request: a later page is asked for again on the next load more.
			case 3:
				// For example, if fetching page "3" fails, page drops back to 2, and the next
				// load-more asks for 3 again.
				if (!"1".equals(msg.obj)) page--;
				Toast.makeText(getContext(), "网络错误，请稍后重试", Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};
	/**
	 * This ends both the refresh and the load-more indicators, whichever one is showing.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
	}
	@Override
	public void onRefresh() {//刷新接口
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				onLoad();
				// Resetting to 1 makes the request send "1", so the handler replaces the list
				// instead of appending.
				page=1;
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						getarticle(token,"1",types,keywords);
					}
				}).start();
			}
		}, 2000);
		
	}
	/**
	 * page is changed on the main thread and read by the worker thread when it builds the request
	 * string.
	 */
	int page=1;
	private String types="";
	private String keywords="";
	@Override
	public void onLoadMore() {//加载更多接口
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				onLoad();
				// For example, page 1 becomes 2, the request sends "2", and the result goes to
				// case 2 and is appended.
				page ++;
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						getarticle(token,page+"",types,keywords);
					}
				}).start();
				
			}
		}, 2000);
		
	}
	/**
	 * execute() blocks, so this must run off the main thread. The type is stored in types so that
	 * refresh and load-more reuse it.
	 */
	public void getarticle(String token,String page,String type,String keyword){//查询文章
		types=type;
		String url="https://www.article-service.example/front/api/wqe_article";
		OkHttpClient client=new OkHttpClient();
		// Each request asks for 10 items per page.
		RequestBody requestBody=new FormBody.Builder()
												.add("pid", pid)
												.add("page", page)
												.add("per_page", "10")
												.add("type",type )
												.add("rate", rate)
												.build();

		Request request=new Request.Builder().url(url).post(requestBody).build();
		try {
			Response response = client.newCall(request).execute();
			String re=response.body().string();
			Gson gson = new GsonBuilder().enableComplexMapKeySerialization().create();
			// When Gson parses into Map<String, Object>, JSON numbers become Double and arrays
			// become Lists of maps, which is what the handler casts "data" to.
			Map<String, Object> map=gson.fromJson(re, new TypeToken<Map<String, Object>>(){
			}.getType());

			// The page string decides the message: "1" sends what 1 to replace the list, and any
			// other page sends what 2 to append.
			if (!"1".equals(page)) {
				Bundle bundle=new Bundle();
				Message message=new Message();
				message.what=2;
				message.obj=map;
				message.setData(bundle);
				handler.sendMessage(message);
			}else{
				Bundle bundle=new Bundle();
				Message message=new Message();
				message.what=1;
				message.obj=map;
				message.setData(bundle);
				handler.sendMessage(message);
			}
			
		} catch (IOException e) {
			e.printStackTrace();
			// Only an IOException is caught. The failed page string travels in msg.obj so that
			// case 3 can decide whether to roll the counter back.
			handler.sendMessage(handler.obtainMessage(3, page));
		}
	}
}
