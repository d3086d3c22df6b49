/*
 * Writes prepared text into the first editable field of a window whose event class name ends in
 * SnsUploadUI. The static fields are shared with other code: cont and vel supply the text, and
 * flag stops any further fill once one has been made, so it has to be set back to false before the
 * next fill. isFlag is cleared after each fill.
 */
package com.example.xianrenzhang_daili;

import android.accessibilityservice.AccessibilityService;
import android.os.Bundle;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

public class AccessibilitySampleService extends AccessibilityService {
	public static boolean flag;//已填写
	public static String vel;//评论文字
	public static String cont;//文案
	public static boolean isFlag;

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		if (flag || event.getClassName() == null || !event.getClassName().toString().endsWith("SnsUploadUI")) {
			return;
		}
		AccessibilityNodeInfo root = getRootInActiveWindow();
		AccessibilityNodeInfo node = findEditable(root != null ? root : event.getSource());
		if (node == null) {
			return;
		}
		// cont and a newline come first, then vel: cont "A" and vel "B" give "A\nB". An empty or
		// null cont gives vel alone, and both null give an empty string.
		String text = "";
		if (cont != null && cont.length() > 0) {
			text = cont + "\n";
		}
		if (vel != null) {
			text = text + vel;
		}
		Bundle arguments = new Bundle();
		arguments.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text);
		node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, arguments);
		flag = true;
		isFlag = false;
	}

	private AccessibilityNodeInfo findEditable(AccessibilityNodeInfo node) {//第一个输入框
		if (node == null || node.isEditable()) {
			return node;
		}
		for (int i = 0; i < node.getChildCount(); i++) {
			AccessibilityNodeInfo found = findEditable(node.getChild(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Override
	public void onInterrupt() {
	}
}
