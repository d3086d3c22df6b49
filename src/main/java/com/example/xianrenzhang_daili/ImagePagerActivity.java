/*
 * Pages full-screen through the image urls passed as the "image_urls" extra, starting at
 * "image_index" (0 when absent), and shows the position as text. Each page is a new ImageView that
 * Picasso loads, and destroyItem removes it. isViewFromObject can compare by identity because
 * instantiateItem returns that view as its key.
 */
package com.example.xianrenzhang_daili;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ImagePagerActivity extends Activity {
	private ArrayList<String> urls;
	private TextView indicator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_detail_pager);
		urls = getIntent().getStringArrayListExtra("image_urls");
		int index = getIntent().getIntExtra("image_index", 0);
		indicator = (TextView) findViewById(R.id.indicator);
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return urls.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView imageView = new ImageView(ImagePagerActivity.this);
				String url = urls.get(position);
				// A url without "http" anywhere, such as one starting with //, gets "http:" put in
				// front.
				if (url.indexOf("http") == -1) {
					url = "http:" + url;
				}
				Picasso.with(ImagePagerActivity.this).load(url).into(imageView);
				container.addView(imageView);
				return imageView;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				setIndicator(position);
			}
		});
		pager.setCurrentItem(index);
		// setCurrentItem does not fire onPageSelected when the item is already current, as index 0
		// is at the start, so the indicator is also set directly.
		setIndicator(index);
	}

	private void setIndicator(int position) {//n/总数
		indicator.setText(getString(R.string.viewpager_indicator, position + 1, urls.size()));
	}
}
