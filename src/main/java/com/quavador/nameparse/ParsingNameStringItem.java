/*
 * Bundles two NameInfo lists, the second named for English names, with an extra text string.
 */
package com.quavador.nameparse;

import java.util.List;

public class ParsingNameStringItem{
	
	public List<NameInfo> nameList;
	public List<NameInfo> nameListEn;
	public String addinfo;
	
	public ParsingNameStringItem(List<NameInfo> nameList,
								 List<NameInfo> nameListEn,
								 String addinfo
								 ){
		this.nameList = nameList;
		this.nameListEn = nameListEn;
		this.addinfo = addinfo;
	}
	
}
