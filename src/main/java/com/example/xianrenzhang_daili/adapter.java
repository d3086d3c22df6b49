/*
 * Binds each map in data to a list row that shows a title, profit, coupon and price fields, the
 * post text and a comment block with bracketed tags turned into emoji, and a grid of up to ten
 * images. Buttons on a row copy text to the clipboard or start a share batch: weixinqun starts
 * type 1 and fenxiang starts type 2. Each batch saves the row id through LitePal, empties the
 * weixinimgdownloads folder, shows a loading dialog, fills urls and calls okhttpimg. okhttpimg
 * downloads on a background thread through getPic, and onSaveBitmap hands the saved files to
 * ShareUtils once downloadedCount reaches urls.size(). One batch's state lives in shared fields
 * (urls, paths, downloadedCount, dialog, selectedPosition), which the next share click resets and
 * rebuilds. SharedPreferences values decide whether a link or a password tail is used and whether
 * one image or all images are sent.
 */
package com.example.xianrenzhang_daili;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zhy.utils.ImageUtils;
import com.zhy.utils.NoScrollGridAdapter;
import com.zhy.utils.NoScrollGridView;
import com.zhy.utils.ShareUtils;
import com.zhy.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.afinal.simplecache.ACache;
import org.litepal.crud.DataSupport;

@SuppressLint("NewApi")
public class adapter extends BaseAdapter {
	/**
	 * Used for inflation, preferences, clipboard, toasts, starting the image viewer and sending
	 * media-scan broadcasts.
	 */
	private Context ctx;
	/**
	 * One map per row, read live on every call. Code below calls toString on "id" and, when
	 * present, on content, weixin_evaluate and the price keys, so those values must be non-null
	 * where they are read.
	 */
	private List<Map<String, Object>> data;
	/**
	 * Assigned only in getView when a fresh row view is inflated, so it stays null until the first
	 * inflation; every click handler and onSaveBitmap read it afterwards.
	 */
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	/**
	 * Holds the "xwb" preference, reread on each click and given a leading newline only when it is
	 * non-empty.
	 */
	private String extraText = "";
	private List<Integer> textlist = new ArrayList<>();
	private List<Integer> textlist2 = new ArrayList<>();
	private ACache mCache;
	/**
	 * Map a position to that row's fenxiang and weixinqun views so click handlers can recolour the
	 * clicked row's button; a rebind of the same position overwrites the entry.
	 */
	private Map<Integer, TextView> textmap = new HashMap<>();
	private Map<Integer, TextView> textmaps = new HashMap<>();
	/**
	 * Reloaded from LitePal on every getView to decide which share buttons show the already-shared
	 * background.
	 */
	private List<buttonfx> list = new ArrayList<>();
	private List<buttonfx2> list2 = new ArrayList<>();
	/**
	 * A single field reassigned on every getView, so after binding it refers to the most recently
	 * bound row rather than to any particular position.
	 */
	private ViewHolder holder;
	/**
	 * Row of the latest copy or share click; onSaveBitmap reads data at this index once the
	 * download batch finishes.
	 */
	int selectedPosition;
	private String shareCode = "";
	/**
	 * Comment text with its tail replaced; shared by all rows, which is why rowComment and the
	 * click handlers recompute or capture it instead of reading it later.
	 */
	private String shareCodeQuan = "";
	/**
	 * Raw weixin_img values, empty strings included, rebuilt by getView and by each handler.
	 */
	List<String> url;
	/**
	 * Non-empty image URLs of the current batch in key order; okhttpimg iterates it and
	 * onSaveBitmap compares downloadedCount with its size.
	 */
	private ArrayList<String> urls = new ArrayList<>();
	List<String> imgurl = new ArrayList<>();
	/**
	 * Raised by okhttpimg just before each getPic, so while image i is being saved it equals i +
	 * 1. With three URLs the third save sees 3 == urls.size() and finishes the batch; completion
	 * and failure both reset it to 0.
	 */
	int downloadedCount = 0;
	Dialog dialog;
	/**
	 * Absolute file paths added in the same order as urls; entry 0 may be replaced by a composed
	 * image before sharing.
	 */
	private List<String> paths = new ArrayList<>();
	/**
	 * Passed to NoScrollGridAdapter; wherever it is tested below, both branches add the same URL.
	 */
	private int fragment;
	public static int e = 0;
	View inflatedView;

	public adapter(Context ctx, List<Map<String,Object>> data, int fragment) {
		this.ctx = ctx;
		this.data = data;
		this.fragment = fragment;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Only a fresh view gets its child lookups and the preferences handles; a recycled view
		// reuses the holder stored in its tag.
		if(convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(ctx).inflate(R.layout.adapter, null);
			inflatedView = convertView;
			holder.title = (TextView) convertView.findViewById(R.id.adapter_title);
			holder.type = (TextView) convertView.findViewById(R.id.moy);
			holder.type2 = (TextView) convertView.findViewById(R.id.type);
			holder.type3 = (TextView) convertView.findViewById(R.id.moys);
			holder.qqq = (TextView) convertView.findViewById(R.id.qqq);
			holder.quan_r = (TextView) convertView.findViewById(R.id.quan_r);
			holder.content = (TextView) convertView.findViewById(R.id.content);
			holder.fenxiang = (TextView) convertView.findViewById(R.id.fenxiang);
			holder.xianjia = (TextView) convertView.findViewById(R.id.xianjia1);
			holder.xianjia12 = (TextView) convertView.findViewById(R.id.xianjia12);
			holder.yuanjia = (TextView) convertView.findViewById(R.id.yuanjia2);
			holder.yuanjia1 = (TextView) convertView.findViewById(R.id.yuanjia1);
			holder.shixiao = (TextView) convertView.findViewById(R.id.shixiao);
			holder.gridview = (NoScrollGridView) convertView.findViewById(R.id.gridview);
			holder.title_rs = (RelativeLayout) convertView.findViewById(R.id.title_rs);
			holder.weixinqun = (TextView) convertView.findViewById(R.id.weixinqun);
			holder.fuzhi = (TextView) convertView.findViewById(R.id.fztaokouling);
			holder.pinglun = (TextView) convertView.findViewById(R.id.pinglun);
			holder.pinglun_r = (RelativeLayout) convertView.findViewById(R.id.pinglun_r);
			holder.fuzhipinglun = (TextView) convertView.findViewById(R.id.fuzhipinglun);
			sharedPreferences = ctx.getSharedPreferences("xianrenzhang_daili", Context.MODE_PRIVATE);
			editor = sharedPreferences.edit();
			// Storing the holder in the tag lets the else branch skip findViewById for recycled
			// views.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		/** 微信评论处理 */
		if(data.get(position).containsKey("weixin_evaluate")) {
			// Everything from the purchase-method marker to the end of the text is swapped for a
			// new tail. If the "tklquan" preference equals the short-link option and the row has
			// share_url, the tail is share_url. Otherwise it is password_url_key, or a failure note when that key is
			// null. Text without the marker is used unchanged.
			int index = 0;
			String str = data.get(position).get("weixin_evaluate").toString();
			index = str.indexOf("-----抢购方式-----", index);
			if(index != -1) {
				if(sharedPreferences.getString("tklquan", "").equals("朋友圈发送短连接") && data.get(position).containsKey("share_url")) {
					String result = str.substring(index);
					shareCodeQuan = str.replace(result, "-----抢购方式-----\n打开连接：" + data.get(position).get("share_url").toString());
				} else {
					String result = str.substring(index);
					if(data.get(position).get("password_url_key") != null) {
						shareCodeQuan = str.replace(result, "-----抢购方式-----\n查看商品：复制这条信息" + data.get(position).get("password_url_key").toString() + "，打开☞手机淘宝☜即可查看并下单！");
					} else {
						shareCodeQuan = str.replace(result, "-----抢购方式-----\n淘口令生成失败");
					}
				}
			} else {
				shareCodeQuan = data.get(position).get("weixin_evaluate").toString();
			}
			// Fifteen bracketed tags become emoji; any other bracketed tag is left for
			// StringUtils.getEmotionContent, which is given holder.content even though the result
			// goes into pinglun.
			String string = shareCodeQuan.replace("[心碎]", "💔");
			string = string.replace("[对号]", "✅");
			string = string.replace("[错误]", "❌");
			string = string.replace("[双感叹号]", "‼");
			string = string.replace("[感叹号问号]", "⁉");
			string = string.replace("[问号]", "❓");
			string = string.replace("[感叹号]", "❗");
			string = string.replace("[秘密]", "㊙");
			string = string.replace("[欢呼]", "🎉");
			string = string.replace("[钱包]", "💰");
			string = string.replace("[眼睛]", "👀");
			string = string.replace("[红唇]", "💋");
			string = string.replace("[气球]", "🎈");
			string = string.replace("[两颗心]", "💕");
			string = string.replace("[警告]", "⚠");
			holder.pinglun.setText(StringUtils.getEmotionContent(ctx, holder.content, string));
			holder.pinglun_r.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE, so rows with and without a comment keep the same height.
			holder.pinglun_r.setVisibility(View.INVISIBLE);
		}
		// This row's comment as shown, which the 朋友圈 share of a row without share_url copies.
		final String rowComment = data.get(position).containsKey("weixin_evaluate") ? shareCodeQuan : "";
		/** 复制评论 */
		holder.fuzhipinglun.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The comment is recomputed here because shareCodeQuan may have been overwritten
				// by later rows. The handler is attached even when the row lacks weixin_evaluate,
				// and it needs that key present.
				selectedPosition = position;
				int index = 0;
				String str = data.get(position).get("weixin_evaluate").toString();
				index = str.indexOf("-----抢购方式-----", index);
				if(index != -1) {
					if(sharedPreferences.getString("tklquan", "").equals("朋友圈发送短连接") && data.get(position).containsKey("share_url")) {
						String result = str.substring(index);
						shareCodeQuan = str.replace(result, "-----抢购方式-----\n打开连接：" + data.get(position).get("share_url").toString());
					} else {
						String result = str.substring(index);
						if(data.get(position).get("password_url_key") != null) {
							shareCodeQuan = str.replace(result, "-----抢购方式-----\n查看商品：复制这条信息" + data.get(position).get("password_url_key").toString() + "，打开☞手机淘宝☜即可查看并下单！");
						} else {
							shareCodeQuan = str.replace(result, "-----抢购方式-----\n淘口令生成失败");
						}
					}
				} else {
					shareCodeQuan = data.get(position).get("weixin_evaluate").toString();
				}
				// With "xwb" set to "abc", the clipboard receives the comment followed by a
				// newline and abc; with it empty, only the comment.
				extraText = sharedPreferences.getString("xwb", "");
				if(!extraText.equals("")) {
					extraText = "\n" + extraText;
				}
				ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
				cm.setText(shareCodeQuan + extraText);
				Toast.makeText(ctx, "已经复制到粘贴板", Toast.LENGTH_SHORT).show();
			}
		});
		/** 复制口令 */
		holder.fuzhi.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Builds exactly the same clipboard text as the comment copy button. This button
				// is shown only on rows that have coupon_price.
				selectedPosition = position;
				int index = 0;
				String str = data.get(position).get("weixin_evaluate").toString();
				index = str.indexOf("-----抢购方式-----", index);
				if(index != -1) {
					if(sharedPreferences.getString("tklquan", "").equals("朋友圈发送短连接") && data.get(position).containsKey("share_url")) {
						String result = str.substring(index);
						shareCodeQuan = str.replace(result, "-----抢购方式-----\n打开连接：" + data.get(position).get("share_url").toString());
					} else {
						String result = str.substring(index);
						if(data.get(position).get("password_url_key") != null) {
							shareCodeQuan = str.replace(result, "-----抢购方式-----\n查看商品：复制这条信息" + data.get(position).get("password_url_key").toString() + "，打开☞手机淘宝☜即可查看并下单！");
						} else {
							shareCodeQuan = str.replace(result, "-----抢购方式-----\n淘口令生成失败");
						}
					}
				} else {
					shareCodeQuan = data.get(position).get("weixin_evaluate").toString();
				}
				extraText = sharedPreferences.getString("xwb", "");
				if(!extraText.equals("")) {
					extraText = "\n" + extraText;
				}
				ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
				cm.setText(shareCodeQuan + extraText);
				Toast.makeText(ctx, "已经复制到粘贴板", Toast.LENGTH_SHORT).show();
			}
		});
		/** 优惠券处理 */
		// 先复原布局里的初始状态，回收的行不带上一条的券信息
		holder.qqq.setText("剩余券：");
		holder.qqq.setVisibility(View.INVISIBLE);
		holder.quan_r.setVisibility(View.INVISIBLE);
		holder.shixiao.setVisibility(View.INVISIBLE);
		// coupon_detail is cast to a map whose "data" entry is another map. If "data" is null, the
		// expiry label shows and the count is "0" while the count views stay hidden. If "data" has
		// no coupon_remain_count, the count views show "0" with the expiry label.
		if(data.get(position).containsKey("coupon_detail")) {
			Map<String, Object> couponData = (Map<String, Object>) ((Map<String, Object>) data.get(position).get("coupon_detail")).get("data");
			if(couponData != null) {
				if(couponData.containsKey("coupon_remain_count")) {
					holder.quan_r.setText(couponData.get("coupon_remain_count").toString());
					holder.shixiao.setVisibility(View.INVISIBLE);
				} else {
					holder.quan_r.setText("0");
					holder.shixiao.setVisibility(View.VISIBLE);
				}
				holder.qqq.setVisibility(View.VISIBLE);
				holder.quan_r.setVisibility(View.VISIBLE);
			} else {
				holder.shixiao.setVisibility(View.VISIBLE);
				holder.quan_r.setText("0");
			}
		}
		/** 过夜单处理 */
		if(data.get(position).containsKey("article_type") && data.get(position).get("article_type") != null) {
			if(data.get(position).get("article_type").toString().indexOf("过夜") != -1) {
				holder.qqq.setText("此单为过夜单");
			} else {
				holder.qqq.setText("剩余券：");
			}

		}
		/** 两个按钮处理 */
		textmap.put(position, holder.fenxiang);
		textmaps.put(position, holder.weixinqun);
		holder.fenxiang.setTag(position);
		/** 优惠券价位处理 */
		if(data.get(position).containsKey("coupon_price")) {
			holder.yuanjia1.setVisibility(View.VISIBLE);
			holder.xianjia12.setVisibility(View.VISIBLE);
			holder.xianjia.setVisibility(View.VISIBLE);
			holder.yuanjia.setVisibility(View.VISIBLE);
			holder.xianjia.setText(data.get(position).get("coupon_price") + "元");
			holder.yuanjia.setText(data.get(position).get("tianmao_price") + "元");
			holder.fuzhi.setVisibility(View.VISIBLE);
		} else {
			holder.yuanjia1.setVisibility(View.GONE);
			holder.xianjia12.setVisibility(View.GONE);
			holder.xianjia.setVisibility(View.GONE);
			holder.yuanjia.setVisibility(View.GONE);
			holder.fuzhi.setVisibility(View.INVISIBLE);
		}
		/** 处理表情 */
		if(data.get(position).containsKey("weixin_content")) {
			String string = data.get(position).get("weixin_content").toString().replace("[心碎]", "💔");
			string = string.replace("[对号]", "✅");
			string = string.replace("[错误]", "❌");
			string = string.replace("[双感叹号]", "‼");
			string = string.replace("[感叹号问号]", "⁉");
			string = string.replace("[问号]", "❓");
			string = string.replace("[感叹号]", "❗");
			string = string.replace("[秘密]", "㊙");
			string = string.replace("[欢呼]", "🎉");
			string = string.replace("[钱包]", "💰");
			string = string.replace("[眼睛]", "👀");
			string = string.replace("[红唇]", "💋");
			string = string.replace("[气球]", "🎈");
			string = string.replace("[两颗心]", "💕");
			string = string.replace("[警告]", "⚠");
			holder.content.setText(StringUtils.getEmotionContent(ctx, holder.content, string));
		} else {
			String string = data.get(position).get("content").toString().replace("[心碎]", "💔");
			string = string.replace("[对号]", "✅");
			string = string.replace("[错误]", "❌");
			string = string.replace("[双感叹号]", "‼");
			string = string.replace("[感叹号问号]", "⁉");
			string = string.replace("[问号]", "❓");
			string = string.replace("[感叹号]", "❗");
			string = string.replace("[秘密]", "㊙");
			string = string.replace("[欢呼]", "🎉");
			string = string.replace("[钱包]", "💰");
			string = string.replace("[眼睛]", "👀");
			string = string.replace("[红唇]", "💋");
			string = string.replace("[气球]", "🎈");
			string = string.replace("[两颗心]", "💕");
			string = string.replace("[警告]", "⚠");
			holder.content.setText(StringUtils.getEmotionContent(ctx, holder.content, string));
		}
		/** 长按复制文案 */
		holder.content.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Always copies content, even on rows that display weixin_content. Returning false
				// leaves the long press unconsumed.
				String string = data.get(position).get("content").toString().replace("[心碎]", "💔");
				string = string.replace("[对号]", "✅");
				string = string.replace("[错误]", "❌");
				string = string.replace("[双感叹号]", "‼");
				string = string.replace("[感叹号问号]", "⁉");
				string = string.replace("[问号]", "❓");
				string = string.replace("[感叹号]", "❗");
				string = string.replace("[秘密]", "㊙");
				string = string.replace("[欢呼]", "🎉");
				string = string.replace("[钱包]", "💰");
				string = string.replace("[眼睛]", "👀");
				string = string.replace("[红唇]", "💋");
				string = string.replace("[气球]", "🎈");
				string = string.replace("[两颗心]", "💕");
				string = string.replace("[警告]", "⚠");
				ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
				cm.setText(string);
				Toast.makeText(ctx, "已经复制到粘贴板", Toast.LENGTH_SHORT).show();
				return false;
			}
		});

		// Up to ten image keys, weixin_img0 to weixin_img9, are collected. Null entries are
		// skipped. Empty strings are left out of urlimg, which feeds the grid. The urls field is
		// left alone: it belongs to a share batch that may still be downloading.
		url = new ArrayList<>();
		for(int j = 0;j < 10;j++) {
			if(data.get(position).get("weixin_img" + j) != null) {
				url.add((String) data.get(position).get("weixin_img" + j));
			}
		}
		List<String> urlimg = new ArrayList<>();
		if(url != null && url.size() != 0) {
			holder.gridview.setVisibility(View.VISIBLE);
			for(int i = 0;i < url.size();i++) {
				if(url.get(i) != null) {
					if(url.get(i).length() > 0) {
						urlimg.add(url.get(i));
					}
				}
			}
			LayoutParams params = holder.gridview.getLayoutParams();
			// Column choice by image count: 3 gives 3 columns at 0.83 of MainActivity.width; 1, 2
			// or 4 give 2 columns at 0.55 (4 as a 2×2 block); 5 or more give 3 columns at 0.83. A
			// row whose image keys are all empty strings still shows the grid, with 2 columns and
			// no items.
			if(urlimg.size() <= 4) {
				if(urlimg.size() == 3) {
					holder.gridview.setNumColumns(3);
					params.width = (int) (MainActivity.width * 0.83);
				} else {
					holder.gridview.setNumColumns(2);
					params.width = (int) (MainActivity.width * 0.55);
				}
			} else if(urlimg.size() >  4) {
					holder.gridview.setNumColumns(3);
					params.width = (int) (MainActivity.width * 0.83);
			}
			holder.gridview.setLayoutParams(params);
			// A transparent selector removes the pressed highlight on grid cells.
			holder.gridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
			holder.gridview.setAdapter(new NoScrollGridAdapter(ctx, urlimg, fragment));
		} else {
			holder.gridview.setVisibility(View.GONE);
		}
		/** 九宫格加click监听 */
		holder.gridview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position1, long arg3) {
				// Rebuilds urls from this row's non-empty image keys, so position1 indexes the
				// same list the grid shows, and opens the viewer at the tapped image.
				urls.clear();
				url =  new ArrayList<>();
				for(int j = 0;j<10;j++) {
					if(data.get(position).get("weixin_img" + j) != null && data.get(position).get("weixin_img" + j).toString().length() > 0) {
						if(fragment == 1) {
							urls.add((String) data.get(position).get("weixin_img" + j));
						} else {
							urls.add((String) data.get(position).get("weixin_img" + j));
						}
					}
				}
				imageBrower(position1, urls);
			}
		});
		/** 长按保存单张图片 */
		holder.gridview.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int index, long arg3) {
				url =  new ArrayList<>();
				for(int j = 0;j<10;j++) {
					if(data.get(position).get("weixin_img" + j) != null) {
						url.add((String) data.get(position).get("weixin_img" + j));
					}
				}
				// urlimg drops empty strings exactly as the bound grid does, so index selects the
				// image that was long-pressed.
				List<String> urlimg = new ArrayList<>();
				urls = new ArrayList<>();
				if(url != null && url.size() != 0) {
					for(int i = 0;i < url.size();i++) {
						if(url.get(i) != null) {
							if(fragment == 1) {
								urls.add(url.get(i));
							} else {
								urls.add(url.get(i));
							}
							if(url.get(i).length() > 0) {
								urlimg.add(url.get(i));
							}
						}
					}
				} else {
					holder.gridview.setVisibility(View.GONE);
				}
				// The download blocks, so it runs off the UI thread; the toast below appears as
				// soon as the thread starts, not when saving ends.
				new Thread(new Runnable() {
					@Override
					public void run() {
						Bitmap bitmap = returnBitmap(urlimg.get(index));
						if (bitmap == null) {// 下载失败，没有图片可保存
							downloadFailed();
							return;
						}
						ShareUtils.saveImageToGallery(ctx, bitmap);
					}
				}).start();
				Toast.makeText(ctx, "图片已经保存到相册", Toast.LENGTH_SHORT).show();
				return true;
			}

		});
		/** 微信群点击 */
		holder.weixinqun.setOnClickListener(new OnClickListener() {
			@SuppressLint("InflateParams")
			@Override
			public void onClick(View v) {
				extraText = sharedPreferences.getString("xwb", "");
				selectedPosition = position;
				// Recolours at once and saves the row id through buttonfx2, so later bindings of
				// this row keep the shared background.
				textmaps.get(position).setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.fenxiangbutton));
				textlist2.add(position);
				buttonfx2 b = new buttonfx2();
				b.setButtonidsd(data.get(position).get("id").toString());
				b.save();
				// deleteFile empties the folder but keeps the directory itself, so the new batch
				// can be written straight into it.
				File folder = new File(Environment.getExternalStorageDirectory() + "/weixinimgdownloads/");
				if(!folder.exists()) {
					folder.mkdirs();
				} else {
					deleteFile(folder);
				}
				LayoutInflater inflater = LayoutInflater.from(ctx);
				View dialogView = inflater.inflate(R.layout.dialogview, null);
				LinearLayout layout = (LinearLayout) dialogView.findViewById(R.id.dialog_view);
				ImageView loadingImage = (ImageView) dialogView.findViewById(R.id.img);
				Animation loadingAnimation = AnimationUtils.loadAnimation(ctx, R.anim.animation);
				loadingImage.startAnimation(loadingAnimation);
				// The dialog cannot be cancelled. It is dismissed in onSaveBitmap once the last
				// image of the batch is saved.
				// A row without images, or a failed download, dismisses it in okhttpimg or getPic.
				dialog = new Dialog(ctx, R.style.FullHeightDialog);
				dialog.setCancelable(false);
				dialog.show();
				dialog.setContentView(layout, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				// urls must hold the whole batch before okhttpimg runs, because its loop and the
				// completion test both read it.
				urls.clear();
				url = new ArrayList<>();
				for(int j = 0;j < 10;j++) {
					if(data.get(position).get("weixin_img" + j) != null) {
						url.add((String) data.get(position).get("weixin_img"+j));
					}
				}
				for(int i = 0;i < url.size();i++) {
					if(url.get(i) != null) {
						if(url.get(i).toString().length() > 0) {
							if(fragment == 1) {
								urls.add(url.get(i));
							} else {
								urls.add(url.get(i));
							}
						}
					}
				}
				String string;
				if(data.get(position).containsKey("weixin_content")) {
					string = data.get(position).get("weixin_content").toString();
				} else {
					string = data.get(position).get("content").toString();
				}
				string = string.replace("[心碎]", "💔");
				string = string.replace("[对号]", "✅");
				string = string.replace("[错误]", "❌");
				string = string.replace("[双感叹号]", "‼");
				string = string.replace("[感叹号问号]", "⁉");
				string = string.replace("[问号]", "❓");
				string = string.replace("[感叹号]", "❗");
				string = string.replace("[秘密]", "㊙");
				string = string.replace("[欢呼]", "🎉");
				string = string.replace("[钱包]", "💰");
				string = string.replace("[眼睛]", "👀");
				string = string.replace("[红唇]", "💋");
				string = string.replace("[气球]", "🎈");
				string = string.replace("[两颗心]", "💕");
				string = string.replace("[警告]", "⚠");
				/** 开启线程下载图片 */
				okhttpimg(1);
				if(!extraText.equals("")) {
					extraText = "\n" + extraText;
				}
				if(data.get(position).containsKey("share_url")) {
					// The tail depends on the "tkl" preference, not "tklquan". With the marker
					// present, shareCode is the post text, a newline, then the rewritten comment;
					// without it, shareCode is the bare comment with no post text.
					int index = 0;
					String str = data.get(position).get("weixin_evaluate").toString();
					index = str.indexOf("-----抢购方式-----", index);
					if(index != -1) {
						if(sharedPreferences.getString("tkl", "").equals("群发送短连接")) {
							String result = str.substring(index);
							shareCode = string + "\n" + str.replace(result, "-----抢购方式-----\n打开连接：" + data.get(position).get("share_url").toString());
						} else {
							String result = str.substring(index);
							if(data.get(position).get("password_url_key") != null) {
								shareCode = string + "\n" + str.replace(result, "-----抢购方式-----\n查看商品：复制这条信息" + data.get(position).get("password_url_key").toString() + "，打开☞手机淘宝☜即可查看并下单！");
							} else {
								shareCode = string + "\n" + str.replace(result, "-----抢购方式-----\n淘口令生成失败");
							}
						}
					} else {
						shareCode = data.get(position).get("weixin_evaluate").toString();
					}
					ClipboardManager cm = (ClipboardManager)ctx.getSystemService(Context.CLIPBOARD_SERVICE);
					// The extra text is joined with two spaces plus its own leading newline when
					// "xwb" is set.
					cm.setText(shareCode + "  " + extraText);
					Toast.makeText(ctx, "已经复制到粘贴板", Toast.LENGTH_SHORT).show();
				} else {
					ClipboardManager cm = (ClipboardManager)ctx.getSystemService(Context.CLIPBOARD_SERVICE);
					// When "xwb" is empty this text ends in a newline.
					cm.setText(string + "\n" + extraText);
					Toast.makeText(ctx, "已经复制到粘贴板", Toast.LENGTH_SHORT).show();
				}
			}
		});

		/** 发送朋友圈 */
		holder.fenxiang.setOnClickListener(new OnClickListener() {
			@SuppressLint("InflateParams")
			@Override
			public void onClick(View v) {
				// Fetches the ACache instance used below to keep the post text under "conts" for
				// ten days.
				mCache = ACache.get(ctx);
				extraText = sharedPreferences.getString("xwb", "");
				// Stores 0 under "editor" and, further down, the emoji-converted post text under
				// "vel", committing each write at once.
				editor.putInt("editor", 0);
				editor.commit();
				String string;
				if(data.get(position).containsKey("weixin_content")) {
					string = data.get(position).get("weixin_content").toString();
				} else {
					string = data.get(position).get("content").toString();
				}
				string = string.replace("[心碎]", "💔");
				string = string.replace("[对号]", "✅");
				string = string.replace("[错误]", "❌");
				string = string.replace("[双感叹号]", "‼");
				string = string.replace("[感叹号问号]", "⁉");
				string = string.replace("[问号]", "❓");
				string = string.replace("[感叹号]", "❗");
				string = string.replace("[秘密]", "㊙");
				string = string.replace("[欢呼]", "🎉");
				string = string.replace("[钱包]", "💰");
				string = string.replace("[眼睛]", "👀");
				string = string.replace("[红唇]", "💋");
				string = string.replace("[气球]", "🎈");
				string = string.replace("[两颗心]", "💕");
				string = string.replace("[警告]", "⚠");
				editor.putString("vel", string + "");
				editor.commit();
				textmap.get(position).setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.fenxiangbutton));
				textlist.add(position);
				buttonfx b = new buttonfx();
				b.setButtonids(data.get(position).get("id").toString());
				b.save();
				File folder = new File(Environment.getExternalStorageDirectory() + "/weixinimgdownloads/");
				if(!folder.exists()) {
					folder.mkdirs();
				} else {
					deleteFile(folder);
				}
				// Clears a static flag on AccessibilitySampleService before the batch starts;
				// onSaveBitmap may later set its isFlag for the "6.7.3" versionName case.
				AccessibilitySampleService.flag = false;
				selectedPosition = position;
				LayoutInflater inflater = LayoutInflater.from(ctx);
				View dialogView = inflater.inflate(R.layout.dialogview, null);
				LinearLayout layout = (LinearLayout) dialogView.findViewById(R.id.dialog_view);
				ImageView loadingImage = (ImageView) dialogView.findViewById(R.id.img);
				Animation loadingAnimation = AnimationUtils.loadAnimation(ctx, R.anim.animation);
				loadingImage.startAnimation(loadingAnimation);
				dialog = new Dialog(ctx, R.style.FullHeightDialog);
				dialog.setCancelable(false);
				dialog.show();
				dialog.setContentView(layout, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				urls.clear();
				url = new ArrayList<>();
				for(int j = 0;j<10;j++) {
					if(data.get(position).get("weixin_img" + j) != null) {
						url.add((String) data.get(position).get("weixin_img"+j));
					}
				}
				for(int i = 0;i < url.size();i++) {
					if(url.get(i) != null) {
						if(url.get(i).toString().length() > 0) {
							if(fragment == 1) {
								urls.add(url.get(i));
							} else {
								urls.add(url.get(i));
							}
						}
					}
				}
				/** 开启线程下载图片 */
				okhttpimg(2);
				if(data.get(position).containsKey("share_url")) {
					if(data.get(position).containsKey("share_url")) {
						// Here the "tklquan" preference picks between the share_url tail and the
						// password tail.
						int index = 0;
						String str = data.get(position).get("weixin_evaluate").toString();
						index = str.indexOf("-----抢购方式-----", index);
						if(index != -1) {
							if(sharedPreferences.getString("tklquan", "").equals("朋友圈发送短连接")) {
								String result = str.substring(index);
								shareCodeQuan = str.replace(result, "-----抢购方式-----\n打开连接：" + data.get(position).get("share_url").toString());
							} else {
								String result = str.substring(index);
								if(data.get(position).get("password_url_key") != null) {
									shareCodeQuan = str.replace(result, "-----抢购方式-----\n查看商品：复制这条信息" + data.get(position).get("password_url_key").toString() + "，打开☞手机淘宝☜即可查看并下单！");
								} else {
									shareCodeQuan = str.replace(result, "-----抢购方式-----\n淘口令生成失败");
								}
							}
						} else {
							shareCodeQuan = data.get(position).get("weixin_evaluate").toString();
						}
					}  else {
						if(sharedPreferences.getString("tklquan", "").equals("朋友圈发送淘口令")) {
							shareCodeQuan = data.get(position).get("weixin_evaluate").toString();
						}
					}
					if(!extraText.equals("")) {
						extraText = "\n" + extraText;
					}
					// The rewritten comment plus extra text is handed to the service through a
					// static field before the clipboard is set.
					AccessibilitySampleService.vel = shareCodeQuan + extraText;
					// When the stored versionName equals "6.6.7", the clipboard gets the post
					// text; otherwise it gets the comment. Either way the post text goes to
					// AccessibilitySampleService.cont, the "vel" preference and the "conts" cache
					// entry.
					if(sharedPreferences.getString("versionName", "").equals("6.6.7")) {
						if(data.get(position).containsKey("weixin_content")) {
							string = data.get(position).get("weixin_content").toString();
						} else {
							string = data.get(position).get("content").toString();
						}
						string = string.replace("[心碎]", "💔");
						string = string.replace("[对号]", "✅");
						string = string.replace("[错误]", "❌");
						string = string.replace("[双感叹号]", "‼");
						string = string.replace("[感叹号问号]", "⁉");
						string = string.replace("[问号]", "❓");
						string = string.replace("[感叹号]", "❗");
						string = string.replace("[秘密]", "㊙");
						string = string.replace("[欢呼]", "🎉");
						string = string.replace("[钱包]", "💰");
						string = string.replace("[眼睛]", "👀");
						string = string.replace("[红唇]", "💋");
						string = string.replace("[气球]", "🎈");
						string = string.replace("[两颗心]", "💕");
						string = string.replace("[警告]", "⚠");
						ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
						cm.setText(string + "");
						AccessibilitySampleService.cont = string + "";
						editor.putString("vel",string + "");
						editor.commit();
						mCache.put("conts", string + "",ACache.TIME_DAY * 10);
					} else {
						ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
						cm.setText(shareCodeQuan + extraText);
						AccessibilitySampleService.cont = string + "";
						editor.putString("vel",string + "");
						editor.commit();
						mCache.put("conts", string + "",ACache.TIME_DAY * 10);
					}
					Toast.makeText(ctx, "已经复制到粘贴板", Toast.LENGTH_SHORT).show();
				} else {
					// Rows without share_url copy their own comment as shown (rowComment), tail replaced,
					// and hand it and the post text to AccessibilitySampleService.
					if(sharedPreferences.getString("versionName", "").equals("6.6.7")) {
						if(data.get(position).containsKey("weixin_content")) {
							string = data.get(position).get("weixin_content").toString();
						} else {
							string = data.get(position).get("content").toString();
						}
						string = string.replace("[心碎]", "💔");
						string = string.replace("[对号]", "✅");
						string = string.replace("[错误]", "❌");
						string = string.replace("[双感叹号]", "‼");
						string = string.replace("[感叹号问号]", "⁉");
						string = string.replace("[问号]", "❓");
						string = string.replace("[感叹号]", "❗");
						string = string.replace("[秘密]", "㊙");
						string = string.replace("[欢呼]", "🎉");
						string = string.replace("[钱包]", "💰");
						string = string.replace("[眼睛]", "👀");
						string = string.replace("[红唇]", "💋");
						string = string.replace("[气球]", "🎈");
						string = string.replace("[两颗心]", "💕");
						string = string.replace("[警告]", "⚠");
						ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
						cm.setText(string + "");
						AccessibilitySampleService.cont = string + "";
						editor.putString("vel",string + "");
						editor.commit();
					}else {
						shareCodeQuan = rowComment;
						// extraText is reread at the top of this handler, so the newline is added
						// only once per click.
						if(!extraText.equals("")) {
							extraText = "\n" + extraText;
						}
						ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
						cm.setText(shareCodeQuan + extraText);
						AccessibilitySampleService.vel = shareCodeQuan + extraText;
						AccessibilitySampleService.cont = string + "";
					}
				}
			}
		});
		// A single space keeps the title line's height when the key is absent.
		if(data.get(position).containsKey("title")) {
			holder.title.setText(data.get(position).get("title").toString());
		} else {
			holder.title.setText(" ");
		}
		// profit is cast to String, so a value of another type would fail the cast.
		if(data.get(position).containsKey("profit")) {
			holder.type.setText((String) data.get(position).get("profit"));
			holder.type.setVisibility(View.VISIBLE);
			holder.type2.setVisibility(View.VISIBLE);
			holder.type3.setVisibility(View.VISIBLE);
		} else {
			holder.type.setVisibility(View.INVISIBLE);
			holder.type2.setVisibility(View.INVISIBLE);
			holder.type3.setVisibility(View.INVISIBLE);
		}
		// Scans the saved ids in order. Each usable id first sets the button to the default or the
		// shared background, and the first match sets the shared one and breaks. With records A
		// and B and a row id of B, A sets the default and B sets the shared background. When no
		// usable record exists, the background is left as it was.
		list = DataSupport.findAll(buttonfx.class);
		int i;
		if(list.size() > 0) {
			for(i = 0;i <list.size();i++){
				String s = list.get(i).getButtonids();
				if(s != null) {
					if(!"null".equals(s)) {
						if(data.get(position).get("id").toString().equals(s)) {
							holder.fenxiang.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.fenxiangbutton));
						} else {
							holder.fenxiang.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.pop_mohuks));
						}
						if(data.get(position).get("id").toString().equals(s)) {
							break;
						}
					}
				}
			}
		}
		// Same scan for the group-share button, using the ids saved by weixinqun clicks.
		list2 = DataSupport.findAll(buttonfx2.class);
		if(list2.size() > 0) {
			for(i = 0;i <list2.size();i++){
				String s = list2.get(i).getButtonidsd();
				if(s != null) {
					if(!"null".equals(s)) {
						if(data.get(position).get("id").toString().equals(s)) {
							holder.weixinqun.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.fenxiangbutton));
						} else {
							holder.weixinqun.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.pop_mohuks));
						}
						if(data.get(position).get("id").toString().equals(s)) {
							break;
						}
					}
				}
			}
		}
		return convertView;
	}

	/**
	 * 根据URL同步下载网络图片
	 */
	private Bitmap returnBitmap(String url) {
		URL fileUrl = null;
		Bitmap bitmap = null;
		try {
			fileUrl = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		try {
			HttpURLConnection conn = (HttpURLConnection) fileUrl.openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bitmap;
	}

	/**
	 * Child views looked up once per inflated row and reused through the view tag.
	 */
	class ViewHolder{
		TextView title, type, type2, type3, content,fenxiang,xianjia,yuanjia,shixiao, weixinqun,fuzhi,pinglun,fuzhipinglun,xianjia12,yuanjia1,qqq,quan_r;
		RelativeLayout title_rs,pinglun_r;
		NoScrollGridView gridview;
	}

	/**
	 * Recurses through directories and deletes only files, so the directory tree itself, the top
	 * folder included, remains.
	 */
	public static void deleteFile(File file) {
		if(file.isDirectory()) {
			File[] files = file.listFiles();
			for(int i = 0;i< files.length;i++) {
				File f = files[i];
				deleteFile(f);
			}
			return;
		}
		if(file.exists()) {
			file.delete();
		}
	}

	/**
	 * Both type branches run the same sequential loop on one background thread: each file name is
	 * a UUID without dashes plus ".jpg", and the path is added to paths before getPic writes it,
	 * keeping paths in urls order. When getPic fails it clears urls, so the condition i <
	 * urls.size() ends the loop.
	 */
	public void okhttpimg(final int type) {
		// 没有图片的行不会走到 onSaveBitmap，等待框在这里关掉
		if(urls.isEmpty()) {
			dialog.dismiss();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				if(type == 2) {
					for(int i = 0;i < urls.size();i++) {
						downloadedCount++;
						String uuid = UUID.randomUUID().toString().replaceAll("-", "");
						paths.add(Environment.getExternalStorageDirectory() + "/weixinimgdownloads/" + uuid + ".jpg");
						getPic(urls.get(i).toString(), uuid + ".jpg", type);
					}
				} else if(type == 1) {
					for(int i = 0;i < urls.size();i++) {
						downloadedCount++;
						String uuid = UUID.randomUUID().toString().replaceAll("-", "");
						paths.add(Environment.getExternalStorageDirectory() + "/weixinimgdownloads/" + uuid + ".jpg");
						getPic(urls.get(i).toString(), uuid + ".jpg", type);
					}
				}
			}
		}).start();
	}

	/**
	 * Uses a synchronous OkHttp call on the download thread. An undecodable body is turned into an
	 * IOException so it takes the same failure path as a network error.
	 */
	public void getPic( String url , String name , int type) {
		try {
			OkHttpClient client = new OkHttpClient();
			Request request = new Request.Builder().url(url).build();
			ResponseBody body = client.newCall(request).execute().body();
			InputStream in = body.byteStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			body.close();
			if(bitmap == null) {
				throw new IOException("not a picture: " + url);
			}
			Bitmap thumbBmp;
			// Scale by height: above 3000 gives 0.2, 2001 to 3000 gives 0.5, 1001 to 2000 gives
			// 0.6, otherwise 0.8. A 4000×2500 image is 2500 tall, so it is scaled by 0.5 to
			// 2000×1250.
			if(bitmap.getHeight() > 3000) {
				thumbBmp = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth()* 0.2), (int)(bitmap.getHeight() * 0.2), true);
			} else if(bitmap.getHeight() > 2000 && bitmap.getHeight() <= 3000) {
				thumbBmp = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth()* 0.5), (int)(bitmap.getHeight() * 0.5), true);
			} else if(bitmap.getHeight() > 1000 && bitmap.getHeight() <= 2000) {
				thumbBmp = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth()* 0.6), (int)(bitmap.getHeight() * 0.6), true);
			} else {
				thumbBmp = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth()* 0.8), (int)(bitmap.getHeight() * 0.8), true);
			}
			onSaveBitmap(thumbBmp, ctx, name, type);
		} catch (IOException e) {
			e.printStackTrace();
			// 一张图下载失败，本批作废：清空 urls 让下载循环停下，复位计数，关掉等待框并提示
			urls.clear();
			paths.clear();
			downloadedCount = 0;
			dialog.dismiss();
			downloadFailed();
		}
	}

	/** 图片下载失败的提示，从下载线程发到主线程 */
	private void downloadFailed() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ctx, "图片下载失败，请稍后重试", Toast.LENGTH_SHORT).show();
			}
		});
	}
	/**
	 * Writes the bitmap as a quality-100 JPEG into weixinimgdownloads under the given name,
	 * recycles it, and then, only when this save is the last of the batch, finishes the share for
	 * the given type.
	 */
	private void onSaveBitmap(Bitmap mBitmap, Context context, String name, int type) {
		File appDir = new File(Environment.getExternalStorageDirectory(), "weixinimgdownloads");
		File file = new File(appDir, name);
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(file);
			if (mBitmap != null) {
				mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				if (!mBitmap.isRecycled()) {
					mBitmap.recycle();
				}
			}
			fos.flush();
			fos.close();
			// When "erweima" is "是", on the last image of a row with share_url,
			// ImageUtils.decodeImages builds an image from the first file and the row's title,
			// share_url, tianmao_price, coupon_price and coupon values, and its result path
			// replaces paths[0].
			if(sharedPreferences.getString("erweima", "").equals("是")) {
				if(downloadedCount == urls.size()) {
					if(data.get(selectedPosition).containsKey("share_url")) {
						String pf = ImageUtils.decodeImages(ctx, data.get(selectedPosition).get("title").toString(), paths.get(0),
								data.get(selectedPosition).get("share_url").toString(), data.get(selectedPosition).get("tianmao_price").toString(), data.get(selectedPosition).get("coupon_price").toString(), data.get(selectedPosition).get("coupon").toString(), UUID.randomUUID().toString().replaceAll("-", "").toString());
						paths.set(0, pf);
					}
				}
			}
			if(type == 2) {
				if(downloadedCount == urls.size()) {
					dialog.dismiss();
					String string;
					// The post text is rebuilt from the row at selectedPosition, with the same
					// emoji conversion used when binding.
					if(data.get(selectedPosition).containsKey("weixin_content")) {
						string = data.get(selectedPosition).get("weixin_content").toString();
					} else {
						string = data.get(selectedPosition).get("content").toString();
					}
					string = string.replace("[心碎]", "💔");
					string = string.replace("[对号]", "✅");
					string = string.replace("[错误]", "❌");
					string = string.replace("[双感叹号]", "‼");
					string = string.replace("[感叹号问号]", "⁉");
					string = string.replace("[问号]", "❓");
					string = string.replace("[感叹号]", "❗");
					string = string.replace("[秘密]", "㊙");
					string = string.replace("[欢呼]", "🎉");
					string = string.replace("[钱包]", "💰");
					string = string.replace("[眼睛]", "👀");
					string = string.replace("[红唇]", "💋");
					string = string.replace("[气球]", "🎈");
					string = string.replace("[两颗心]", "💕");
					string = string.replace("[警告]", "⚠");
					/** 通知相册扫描除首张外的图片 */
					for(int p = 0;p<paths.size();p++) {
						if(p!=0) {
							File f = new File(paths.get(p));
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
							intent.setData(Uri.fromFile(f));
							ctx.sendBroadcast(intent);
						}
					}
					// The "xuanxiangquan" preference picks one or all images. If its value matches
					// neither option, nothing is shared, but paths and the counter are still reset
					// below.
					if(sharedPreferences.getString("xuanxiangquan", "").equals("朋友圈发送首张图片")) {
						String fil = paths.get(0);
						paths.clear();
						paths.add(fil);
						ShareUtils.share9PicsToWXCircle(ctx, string, paths);
					} else if(sharedPreferences.getString("xuanxiangquan", "").equals("朋友圈发送全部图片")) {
						// When versionName equals "6.7.3", even the all-images option sends only
						// the first file and sets AccessibilitySampleService.isFlag.
						if(sharedPreferences.getString("versionName", "").equals("6.7.3")) {
							String str = paths.get(0).toString();
							paths.clear();
							paths.add(str);
							AccessibilitySampleService.isFlag = true;
						}
						ShareUtils.share9PicsToWXCircle(ctx, string, paths);
					}
					// Resetting here lets the next batch start counting from zero with an empty
					// path list.
					paths.clear();
					downloadedCount = 0;
				}
			} else if(type == 1) {
				if(downloadedCount == urls.size()) {
					dialog.dismiss();
					// The "xuanxiang" preference picks the group share of the first image alone or
					// of all images; any other value shares nothing.
					if(sharedPreferences.getString("xuanxiang", "").equals("群发送首张图片")) {
						String s = paths.get(0).toString();
						ShareUtils.sharePicToFriendNoSDK(ctx, s, "111111");
					} else if(sharedPreferences.getString("xuanxiang", "").equals("群发送全部图片")) {
						ShareUtils.shareWXSomeImg(context, paths);
					}
					paths.clear();
					downloadedCount = 0;
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens ImagePagerActivity with the URL list under "image_urls" and the start position under
	 * "image_index".
	 */
	protected void imageBrower(int position, ArrayList<String> urls2) {
		Intent intent = new Intent(ctx, ImagePagerActivity.class);
		intent.putExtra("image_urls", urls2);
		intent.putExtra("image_index", position);
		ctx.startActivity(intent);
	}

	/**
	 * Decodes the image at paths[0], makes a 180×180 QR code of share_url, and scales the button
	 * drawable to the photo's width and 250 px tall before stacking it below the photo. It then
	 * draws the QR code and four text lines onto the result and saves it as a new UUID-named JPEG,
	 * whose path replaces paths[0]. For an 800×600 photo the saved image is 800×850.
	 */
	public static void dow(Map<String,Object> data, Context ctx, List<String> paths) {
		Bitmap bitmap;
		try {
			FileInputStream fis = new FileInputStream(paths.get(0));
			bitmap = BitmapFactory.decodeStream(fis);
			fis.close();
			Bitmap mBitmap = QRCodeUtil.createQRCodeBitmap(data.get("share_url").toString(), 180, 180);
			Bitmap buttonbitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.buttonpoc);
			int size = 250;
			buttonbitmap = Bitmap.createScaledBitmap(buttonbitmap, bitmap.getWidth(), size, true);
			Bitmap bit = newBitmap(bitmap, buttonbitmap);
			Bitmap watermarkBitmap = ImageUtil.createWaterMaskLeftBottom(ctx, bit,
					mBitmap, 0, 10);
			watermarkBitmap = ImageUtil.drawTextToRightBottom(ctx, watermarkBitmap,
		    			"现价：" + data.get("coupon_price") + "元", 10, Color.RED, 10, 20);
			watermarkBitmap = ImageUtil.drawTextToRightBottom(ctx, watermarkBitmap,
	    			"原价：" + data.get("tianmao_price") + "元", 10, Color.RED, 10, 40);
			watermarkBitmap = ImageUtil.drawTextToRightBottom(ctx, watermarkBitmap,
	    			data.get("title").toString(), 10, Color.BLACK, 20, 70);
			watermarkBitmap = ImageUtil.drawTextToLeftBottom(ctx, watermarkBitmap,
					"扫描图中二维码获取淘口令", 8, Color.BLACK, 5, 5);
			String uuid = UUID.randomUUID().toString().replaceAll("-", "");
			File appDir = new File(Environment.getExternalStorageDirectory(), "weixinimgdownloads");
			File file = new File(appDir, uuid + ".jpg");
			FileOutputStream fos;
			fos = new FileOutputStream(file);
			// All five bitmaps are recycled only after the final one has been compressed, since
			// each drawing step reads an earlier bitmap.
			if (watermarkBitmap != null) {
				watermarkBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				if (!watermarkBitmap.isRecycled()) {
					watermarkBitmap.recycle();
				}
				if (!bit.isRecycled()) {
					bit.recycle();
				}
				if (!buttonbitmap.isRecycled()) {
					buttonbitmap.recycle();
				}
				if (!bitmap.isRecycled()) {
					bitmap.recycle();
				}
				if (!mBitmap.isRecycled()) {
					mBitmap.recycle();
				}
			}
			fos.flush();
			fos.close();
			paths.set(0, Environment.getExternalStorageDirectory() + "/weixinimgdownloads/" + uuid + ".jpg");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stacks bit2 under bit1 on an ARGB_8888 canvas as wide as bit1; any part of bit2 beyond that
	 * width is cut off. An 800×600 bit1 and an 800×250 bit2 give an 800×850 bitmap, with bit2
	 * drawn starting at y = 600.
	 */
	private static Bitmap newBitmap(Bitmap bit1, Bitmap bit2) {
		int width = bit1.getWidth();
	    int height = bit1.getHeight() + bit2.getHeight();
	    Bitmap bitmap = Bitmap.createBitmap(width,height, Config.ARGB_8888);
	    Canvas canvas = new Canvas(bitmap);
	    canvas.drawBitmap(bit1, 0, 0, null);
	    canvas.drawBitmap(bit2, 0, bit1.getHeight(), null);
	    return bitmap;

	}
}
