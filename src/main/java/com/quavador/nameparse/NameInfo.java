/*
 * Holds one parsed name result: surname, first name, position span, a type code, a score and extra
 * text. printSelf dumps every field to standard output.
 */
package com.quavador.nameparse;

public class NameInfo{
	
	public String surname;
	public String firstname;
	public Integer posBeg;
	public Integer posEnd;
	public Integer nameType;
	public Integer score;
	public String addinfo;
	
	public NameInfo(
			String surname,
			String firstname,
			Integer posBeg,
			Integer posEnd,
			Integer nameType,
			Integer score,
			String addinfo
			){
		this.surname = surname;
		this.firstname = firstname;
		this.posBeg = posBeg;
		this.posEnd = posEnd;
		this.nameType = nameType;
		this.score = score;
		this.addinfo = addinfo;
	}
	
	/**
	 * Prints each field on its own line under Chinese labels for surname, given name, start
	 * position, end position, type and score. Null fields print as "null".
	 */
	public void printSelf(){
		System.out.println("Nameinfo:");
		System.out.println("姓："+this.surname);
		System.out.println("名："+this.firstname);
		System.out.println("起始位置："+this.posBeg);
		System.out.println("结束位置: "+this.posEnd);
		System.out.println("类型："+this.nameType);
		System.out.println("得分："+this.score);
		System.out.println("addinfo: "+this.addinfo);
	}
	
}
