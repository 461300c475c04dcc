/*
 * Display data for one tagged item: an icon, a title with its color, a subtitle, an extra string,
 * and a grid of SubBean cells held as rows.
 */
package com.dorbevan.util;

import java.util.ArrayList;

public class TagInfo {
	private String tag;
	private Integer icon;
	private String title;
	private Integer titleColor;
	private String subTitle;
	private String extra;
	/**
	 * Rows of cells; both constructors create it empty, so it is never null.
	 */
	private ArrayList<ArrayList<SubBean>> subRaws;
	
	
	public TagInfo(){
		this.tag = null;
		this.icon = null;
		this.title = null;
		this.titleColor = null;
		this.subTitle = null;
		this.extra = null;
		this.subRaws = new ArrayList<ArrayList<SubBean>>();
	}
	
	public TagInfo(String tag) {
		this.tag = tag;
		this.icon = null;
		this.title = null;
		this.titleColor = null;
		this.subTitle = null;
		this.extra = null;
		this.subRaws = new ArrayList<ArrayList<SubBean>>();
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTitleColor(Integer titleColor) {
		this.titleColor = titleColor;
	}

	public String getSubTitle() {
		return subTitle;
	}

	public void setSubTitle(String subTitle) {
		this.subTitle = subTitle;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}
	
	public ArrayList<SubBean> getSubRaw(int cnt) {
		// An index past the last row gives null, while a negative one passes the test and makes
		// get throw.
		return subRaws.size()>cnt ? subRaws.get(cnt) : null;
	}
	
	public int getSubRawCount() {
		return subRaws.size();
	}
	
	public void addSubRaw(ArrayList<SubBean> rawBeans){
		// Stores the caller's list itself, so later edits to it show up here.
		subRaws.add(rawBeans);
	}

	public Integer getIcon() {
		// An unset icon reads as 0.
		return icon==null?0:icon;
	}

	public void setIcon(Integer icon) {
		this.icon = icon;
	}

	public String getTag() {
		return tag;
	}
	
	@Override
	public String toString() {
		// titleColor and extra are left out.
		return "Tag=" + tag + ", Icon=" + icon + ", Title="
				+ title + ", SubTitle=" + subTitle
				+ ", SubRaws=" + subRaws ;
	}


	/**
	 * One cell of a row: its text, whether it is right-aligned, and a payload string that toString
	 * leaves out.
	 */
	public static class SubBean
	{
		private String text;
		private boolean rightAlign;
		private String payload;
		
		public SubBean(String text, boolean rightAlign, String payload) {
			this.text = text;
			this.rightAlign = rightAlign;
			this.payload = payload;
		}

		public String getText() {
			return text;
		}

		public String getPayload() {
			return payload;
		}
		@Override
		public String toString() {
			return "[SubBean, text="
					+ text + ", rightAlign=" + rightAlign + "]";
		}
	}
}
