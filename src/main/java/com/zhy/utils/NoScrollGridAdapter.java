/*
 * Backs a grid with a list of image urls. Each position's url is both its item and, through
 * Picasso, the picture in an item_gridview row, and the position serves as the item id.
 */
package com.zhy.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.example.xianrenzhang_daili.R;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * One item_gridview picture per url.
 */
public class NoScrollGridAdapter extends BaseAdapter {
	private Context ctx;
	private List<String> urls;

	public NoScrollGridAdapter(Context ctx, List<String> urls, int fragment) {
		this.ctx = ctx;
		this.urls = urls;
	}

	@Override
	public int getCount() {
		return urls.size();
	}

	@Override
	public Object getItem(int position) {
		return urls.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null) {
			// Inflated only when no recycled row is given; attachToRoot is false because the grid
			// adds the row itself.
			convertView = LayoutInflater.from(ctx).inflate(R.layout.item_gridview, parent, false);
		}
		ImageView imageView = (ImageView) convertView.findViewById(R.id.iv_image);
		String url = urls.get(position);
		// Urls with no "http" get "http:" prefixed, for example ones starting with //.
		if(url.indexOf("http") == -1) {
			url = "http:" + url;
		}
		Picasso.with(ctx).load(url).into(imageView);
		return convertView;
	}
}
