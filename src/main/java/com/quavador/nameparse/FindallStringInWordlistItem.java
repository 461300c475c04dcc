/*
 * Holds a Boolean flag together with a list of position pairs so both travel as one value.
 */
package com.quavador.nameparse;

import java.util.List;

public class FindallStringInWordlistItem{
	
	public Boolean flag;
	public List<PosPair> posPairList;
	
	public FindallStringInWordlistItem(
			Boolean flag,
			List<PosPair> posPairList
			){
		this.flag = flag;
		this.posPairList = posPairList;
	}
	
}
