/*
 * Maps contact ids to alias entries and resolves an id to its alias name. The map starts empty.
 */
package com.dorbevan.carrobot.wechat.utils;

import java.util.HashMap;
import java.util.Map;

public class WxAliasMap {
	
	private Map<String, AliasEntry> aliasMap;

	public WxAliasMap() {
		aliasMap = new HashMap<String, AliasEntry>();
	}
	
	/**
	 * Returns null when the id is null, when the id has no entry, or when the entry's name is
	 * null.
	 */
	public String lookupName(String wcId) {
		if (wcId != null) {
			AliasEntry entry = aliasMap.get(wcId);
			if (entry != null) {
				return entry.getName();
			}
		}
		return null;
	}
	
	private class AliasEntry{
		private String name;
		
		public String getName() {
			return name;
		}
		
	}
}
