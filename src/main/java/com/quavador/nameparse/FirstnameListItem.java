/*
 * Holds a first name string paired with an end position.
 */
package com.quavador.nameparse;

public class FirstnameListItem{
	
	public String firstname;
	public Integer posEnd;
	
	public FirstnameListItem(String firstname,
					  Integer posEnd){
		this.firstname = firstname;
		this.posEnd = posEnd;
	}
	
}
