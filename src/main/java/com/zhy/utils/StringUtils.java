package com.zhy.utils;

import android.content.Context;
import android.text.SpannableString;
import android.widget.TextView;

public class StringUtils {

	/**
	 * The callers have already turned the known [tags] into emoji, so the text is shown as it is.
	 */
	public static SpannableString getEmotionContent(Context context, TextView tv, String source) {
		// A new SpannableString is built on each call, so spans a caller adds affect no other
		// caller.
		return new SpannableString(source);
	}
}
