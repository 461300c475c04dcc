/*
 * Holds one begin/end position pair.
 */
package com.quavador.nameparse;

public class PosPair{
	
	public Integer posBeg;
	public Integer posEnd;
	
	public PosPair(Integer posBeg,Integer posEnd){
		this.posBeg = posBeg;
		this.posEnd = posEnd;
	}
	
}
