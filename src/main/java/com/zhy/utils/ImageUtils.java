package com.zhy.utils;

import android.content.Context;

import com.example.xianrenzhang_daili.adapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageUtils {

	/**
	 * Composes the share picture (photo, bar, QR code of shareUrl, prices, title) from imagePath with
	 * adapter.dow and returns the path of the new picture; dow picks the new file's name itself.
	 */
	public static String decodeImages(Context ctx, String title, String imagePath, String shareUrl,
			String tianmaoPrice, String couponPrice, String coupon, String name) {
		Map<String, Object> data = new HashMap<>();
		data.put("title", title);
		data.put("share_url", shareUrl);
		data.put("tianmao_price", tianmaoPrice);
		data.put("coupon_price", couponPrice);
		data.put("coupon", coupon);
		List<String> paths = new ArrayList<>();
		paths.add(imagePath);
		adapter.dow(data, ctx, paths);
		// If dow leaves the list as it was, this returns imagePath itself.
		return paths.get(0);
	}
}
