/*
 * LitePal model: extending DataSupport lets instances of this class be stored and queried as rows
 * holding the two String fields buttonids and buttonidsd.
 */
package com.example.xianrenzhang_daili;

import org.litepal.crud.DataSupport;

public class buttonfx extends DataSupport{
	
	private String buttonids;
	private String buttonidsd;	
	
	
	public String getButtonidsd() {
		return buttonidsd;
	}
	public void setButtonidsd(String buttonidsd) {
		this.buttonidsd = buttonidsd;
	}
	public String getButtonids() {
		return buttonids;
	}
	public void setButtonids(String buttonids) {
		this.buttonids = buttonids;
	}
	
	
	public buttonfx() {
		super();
	}
	public buttonfx(String buttonids, String buttonidsd) {
		super();
		this.buttonids = buttonids;
		this.buttonidsd = buttonidsd;
	}
	
}
