/*
 * Holds a Boolean flag plus a begin and end position, returned together.
 */
package com.quavador.nameparse;

public class WordListReturnItem{
	
	public Boolean flag;
	public Integer posBeg;
	public Integer posEnd;
	
	public WordListReturnItem(Boolean flag,
			                  Integer posBeg,
			                  Integer posEnd){
		this.flag = flag;
		this.posBeg = posBeg;
		this.posEnd = posEnd;
	}
}
