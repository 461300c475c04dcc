package com.dorbevan.carrobot;

import com.dorbevan.carrobot.countly.EventNameMapper;

/**
 * The launcher's pages as the usage statistics name them.
 */
public class PageConstants {

	/**
	 * The page a user input is reported from; a widget over a page names the page under it and
	 * then its own, e.g. navi_call is the call widget over the navigation page.
	 */
	public enum PageIndicator {
		main("Main"),
		navi("Navi"),
		call("Call"),
		fm("Fm"),
		wechat("WeChat"),
		main_wechat("Main", "WeChat"),
		navi_wechat("Navi", "WeChat"),
		traff_wechat("Traffic", "WeChat"),
		navi_call("Navi", "Call"),
		traff_call("Traffic", "Call");

		private final String[] pages;

		PageIndicator(String... pages) {
			this.pages = pages;
		}

		/** The pages' descriptions joined with "_", e.g. "导航_通讯" for navi_call. */
		public String getPageDesc() {
			StringBuilder desc = new StringBuilder();
			for (String page : pages) {
				if (desc.length() > 0) {
					desc.append('_');
				}
				desc.append(PageConstants.getPageDesc(page));
			}
			return desc.toString();
		}
	}

	/**
	 * The description of a page value (Page.getValue()): "Navi" gives "导航"; a value that has
	 * none is returned as it is.
	 */
	public static String getPageDesc(String pageValue) {
		return EventNameMapper.translate(pageValue);
	}
}
