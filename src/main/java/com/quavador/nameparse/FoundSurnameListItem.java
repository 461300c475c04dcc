/*
 * Holds a surname string with its begin and end positions, as one value.
 */
package com.quavador.nameparse;

public class FoundSurnameListItem{
	
	public String surname;
	public Integer posBeg;
	public Integer posEnd;
	

	public FoundSurnameListItem(	
			String surname,
			Integer posBeg,
			Integer posEnd
			){
		this.surname = surname;
		this.posBeg = posBeg;
		this.posEnd = posEnd;
	}
	
	
}
