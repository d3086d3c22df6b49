/*
 * LitePal model that, through DataSupport, persists a single String field buttonidsd, which a
 * constructor can set directly.
 */
package com.example.xianrenzhang_daili;

import org.litepal.crud.DataSupport;

public class buttonfx2 extends DataSupport{
	
	private String buttonidsd;	
	
	public String getButtonidsd() {
		return buttonidsd;
	}
	public void setButtonidsd(String buttonidsd) {
		this.buttonidsd = buttonidsd;
	}
	
	public buttonfx2() {
		super();
	}
	public buttonfx2(String buttonidsd) {
		super();
		this.buttonidsd = buttonidsd;
	}
	
}
