/*
 * Draws a watermark bitmap or one line of text onto a copy of a bitmap and returns the copy,
 * leaving the input unchanged. Every size and padding is given in dp and turned into pixels by
 * dp2px.
 */
package com.example.xianrenzhang_daili;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class ImageUtil {
	//水印图放在左下角
	public static Bitmap createWaterMaskLeftBottom(Context context, Bitmap src, Bitmap watermark, int paddingLeft, int paddingBottom) {
		Bitmap newBitmap = src.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(newBitmap);
		// The top edge is the image height less the watermark height and padding, so the
		// watermark's bottom sits paddingBottom dp above the image bottom.
		canvas.drawBitmap(watermark, dp2px(context, paddingLeft),
				src.getHeight() - watermark.getHeight() - dp2px(context, paddingBottom), null);
		return newBitmap;
	}

	//文字放在右下角
	public static Bitmap drawTextToRightBottom(Context context, Bitmap bitmap, String text, int size, int color, int paddingRight, int paddingBottom) {
		Paint paint = paint(context, size, color);
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		// x puts the measured right edge of the text paddingRight dp from the right. y is the text
		// baseline, so descenders may reach below it.
		return drawText(bitmap, text, paint, bitmap.getWidth() - bounds.width() - dp2px(context, paddingRight),
				bitmap.getHeight() - dp2px(context, paddingBottom));
	}

	//文字放在左下角
	public static Bitmap drawTextToLeftBottom(Context context, Bitmap bitmap, String text, int size, int color, int paddingLeft, int paddingBottom) {
		return drawText(bitmap, text, paint(context, size, color), dp2px(context, paddingLeft),
				bitmap.getHeight() - dp2px(context, paddingBottom));
	}

	private static Paint paint(Context context, int size, int color) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		paint.setTextSize(dp2px(context, size));
		return paint;
	}

	private static Bitmap drawText(Bitmap bitmap, String text, Paint paint, int x, int y) {
		Bitmap newBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(newBitmap);
		canvas.drawText(text, x, y, paint);
		return newBitmap;
	}

	private static int dp2px(Context context, float dp) {
		// Adding 0.5 before the int cast rounds to the nearest pixel: 10 dp at density 2.75 gives
		// 27.5 + 0.5 = 28.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
