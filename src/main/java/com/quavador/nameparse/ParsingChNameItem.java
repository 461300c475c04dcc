/*
 * Bundles a list of NameInfo results with an extra text string.
 */
package com.quavador.nameparse;

import java.util.List;

public class ParsingChNameItem{
	
	public List<NameInfo> nameList;
	public String addinfo;
	
	public ParsingChNameItem(List<NameInfo> nameList,
							String addinfo
							){
		this.nameList = nameList;
		this.addinfo = addinfo;
	}
	
}
