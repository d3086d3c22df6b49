/*
 * Event carrying one private string; the class exposes no getter for it.
 */
package com.example.xianrenzhang_daili;

public class MainMessage {//EventBus 刷新列表的消息
	private String message;

	public MainMessage(String message) {
		this.message = message;
	}
}
