/*
 * saveImageToGallery writes a bitmap as a full-quality JPEG into a xianrenzhang_daili folder on
 * external storage and asks the media scanner to index it. The three share methods build explicit
 * intents for activities of the com.tencent.mm package. They pass the pictures as file Uris that
 * toUris makes from the paths, plus the caption, where given, as the "Kdescription" extra.
 * FLAG_ACTIVITY_NEW_TASK lets them start from any Context, not only an Activity.
 */
package com.zhy.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Saving pictures and handing them to WeChat's share windows.
 */
public class ShareUtils {

	/** 保存图片到相册 */
	public static void saveImageToGallery(Context context, Bitmap bmp) {
		File appDir = new File(Environment.getExternalStorageDirectory(), "xianrenzhang_daili");
		if(!appDir.exists()) {
			appDir.mkdirs();
		}
		// Named by the current millisecond, so two saves in the same millisecond write the same
		// file.
		File file = new File(appDir, System.currentTimeMillis() + ".jpg");
		try {
			FileOutputStream fos = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The scan broadcast goes out even when the write above failed.
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
	}

	/** 多图发朋友圈 */
	public static void share9PicsToWXCircle(Context context, String text, List<String> paths) {
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		intent.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI"));
		intent.setType("image/*");
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, toUris(paths));
		intent.putExtra("Kdescription", text);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** 单图发给好友 */
	public static void sharePicToFriendNoSDK(Context context, String path, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"));
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
		intent.putExtra("Kdescription", text);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** 多图发给好友 */
	public static void shareWXSomeImg(Context context, List<String> paths) {
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		intent.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"));
		intent.setType("image/*");
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, toUris(paths));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Keeps the order of paths, one Uri per path.
	 */
	private static ArrayList<Uri> toUris(List<String> paths) {
		ArrayList<Uri> uris = new ArrayList<>();
		for(String path : paths) {
			uris.add(Uri.fromFile(new File(path)));
		}
		return uris;
	}
}
