/*
 * Binds product rows, each a map of string keys to values, into grid cells of a RecyclerView:
 * onCreateViewHolder inflates one cell layout and caches its child views in a ViewHolder, and
 * onBindViewHolder fills them from the row at the bound position. The price after the coupon and
 * the commission amount are worked out at bind time from the row's price fields and the static
 * MainActivity.rate. Click and long-click events go to one listener, which must be set before rows
 * are bound for their cells to get handlers.
 */
package com.example.xianrenzhang_daili;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/*** 文件名：RecyclerGridViewAdapter
 * 说明：RecyclerView的Adapter实现类*/
@SuppressLint("NewApi")
public class RecyclerGridViewAdapter extends
		RecyclerView.Adapter<RecyclerGridViewAdapter.ViewHolder> {
	
	//回调
	private OnRecyclerViewItemListener mOnRecyclerViewItemListener;

	//适配器数据源
	private List<Map<String, Object>> data;

	//是否完全占满
	private boolean isCompleteFill = false;

	//建立变量
	private LayoutInflater inf;  //布局渲染器
	private Context mContext; //上下文

	//初始化构造方法
	public RecyclerGridViewAdapter(Context mContext,List<Map<String, Object>> data) {
		this.mContext=mContext;
		this.data=data;
		inf = LayoutInflater.from(mContext);
	}
	
	
	/*** 回调接口* */
	public interface OnRecyclerViewItemListener{
		public void onItemClickListener(View view, int position);
		public void onItemLongClickListener(View view, int position);
	}
	
	/*** 添加回调事件* */
	public void setOnRecyclerViewItemListener(OnRecyclerViewItemListener listener){
		mOnRecyclerViewItemListener=listener;
	}

	//重写布局渲染
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		// attachToRoot is false because RecyclerView adds the cell to the parent itself; the
		// parent is still passed so the layout's params are resolved against it.
		View v = inf.inflate(R.layout.ecycleriewadapter, viewGroup, false);
		return new ViewHolder(v);
	}

	//重写数据绑定
	@SuppressLint("NewApi")
	@Override
	public void onBindViewHolder(ViewHolder viewHolder, int i) {
		if(viewHolder!=null){
			// Handlers are attached again on every bind and replace those left from the cell's
			// previous row.
			if(mOnRecyclerViewItemListener!=null){
				itemOnClick(viewHolder);
				itemOnLongClick(viewHolder);
			}
			//初始化数据
			viewHolder.textView.setText(data.get(i).get("goods_short_title").toString());//标题
			Float f1 = Float.parseFloat(data.get(i).get("goods_price").toString());//原价
			Float f2 = Float.parseFloat(data.get(i).get("coupon_price").toString());//优惠券价
			Float f3 = f1 - f2;
			// With goods_price 59.9 and coupon_price 20, f3 is about 39.9 as a float. BigDecimal
			// takes that float's exact binary value and rounds half up to one decimal, giving
			// 39.9.
			Float f4 = new BigDecimal(f3).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();//卷后价
			viewHolder.textView2.setText(f4.toString());
			viewHolder.textView3.setText(f2.toString());//领取卷
			viewHolder.textView4.setText(data.get(i).get("coupon_number").toString());//剩余库存
			String url = data.get(i).get("goods_pic").toString();
			// A URL with no "http" anywhere in it, such as one starting with //, gets the http:
			// scheme added in front. Picasso then loads it asynchronously into the ImageView.
			if(url.indexOf("http")!=-1){
				Picasso.with(mContext).load(url).into(viewHolder.imageView);
			}else{
				url = "http:"+url;
				Picasso.with(mContext).load(url).into(viewHolder.imageView);
			}
			
			//判断是淘宝还是天猫
			if(data.get(i).get("is_tmall").toString().equals("1")){
				viewHolder.textView5.setText("天猫");
			}else{
				viewHolder.textView5.setText("淘宝");
			}
		
			
			//佣金
			Float y1 = Float.parseFloat(data.get(i).get("commission").toString());//佣金百分比
			// Commission example with commission 20 and a rate of 0.5: y1 = 10.0, y2 rounds to
			// 10.0, y3 = 0.1, and y4 = 0.1 × 39.9 = 3.99, which rounds half up to 4.0 and is shown
			// with the currency suffix.
			y1 = y1*MainActivity.rate;
			Float y2 = new BigDecimal(y1).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();//佣金百分比
			Float y3 = y2/100;//比例
			Float y4 = y3*f4;//卷后原价*比例
			y4 = new BigDecimal(y4).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
			
			viewHolder.yongjin.setText("佣金："+y4.toString()+"元");
			
			
		}
	}

	//重写方法
	@Override
	public int getItemCount() {
		return data.size();
	}

	/***
	 * 初始化控件*/
	class ViewHolder extends RecyclerView.ViewHolder {
		TextView textView;
		TextView textView2;
		TextView textView3;
		TextView textView4;
		TextView textView5;//平台
		TextView yongjin;//佣金
		ImageView imageView;
		/**
		 * Looks up each child view once per cell, so binding does not search the view hierarchy
		 * again.
		 */
		public ViewHolder(View itemView) {
			super(itemView);
			//初始化绑定控件
			textView = (TextView) itemView.findViewById(R.id.fragment__internetlog_recycler_item_textview);
			textView2 = (TextView) itemView.findViewById(R.id.sq_quanhou);
			textView3 = (TextView) itemView.findViewById(R.id.sq_lingquanz);
			textView4 = (TextView) itemView.findViewById(R.id.sq_shengyu_conmt);
			textView5 = (TextView) itemView.findViewById(R.id.tianm);
			yongjin = (TextView) itemView.findViewById(R.id.yongjins);
			imageView = (ImageView) itemView.findViewById(R.id.souquan_img);
		}
	}
	
	//item的点击事件
	private void itemOnClick(final ViewHolder holder){
		holder.itemView.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				// The position is read when the click happens, not captured at bind time, so it
				// reflects the holder's current place in the adapter.
				int position = holder.getPosition();
				mOnRecyclerViewItemListener.onItemClickListener(holder.itemView, position);
			}
		});
	}
	
	//item的长按事件
	private void itemOnLongClick(final ViewHolder holder){
		holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {				
			@Override
			public boolean onLongClick(View v) {
				int position = holder.getPosition();
				mOnRecyclerViewItemListener.onItemLongClickListener(holder.itemView, position);
				// Returning true consumes the long press, so no ordinary click is delivered after
				// it.
				return true;
			}
		});
	}
}
