/*
 * Loads word dictionaries from the static arrays of DictResource1 and DictResource2 into three
 * hash maps used as lookup sets. isIn answers membership by source name, and clear empties all
 * three maps.
 */
package com.quavador.nameparse.utils;

import java.util.HashMap;

public class DataResource{
	
	private HashMap<String,Integer> surname;
	private HashMap<String,Integer> cityname;
	private HashMap<String,Integer> englishname;
	
	public DataResource(){
			
		// Every map value is 0, so only the keys carry information.
		this.surname = new HashMap<String,Integer>();
		this.cityname = new HashMap<String,Integer>();
		this.englishname = new HashMap<String,Integer>();
		
		int i;
		
		// insert surname
		i = 0;
		while(i<DictResource1.surname_dict.length){
			surname.put(DictResource1.surname_dict[i], 0);
			i++;
		}
		
		// insert pinyin
		i = 0;
		// Pinyin entries and English entries share the englishname map, so a word found in both
		// lists is stored once.
		while(i<DictResource1.pinyin_dict.length){
			englishname.put(DictResource1.pinyin_dict[i], 0);
			i++;
		}
		
		// insert english name
		i = 0;
		while(i<DictResource1.english_dict.length){
			englishname.put(DictResource1.english_dict[i], 0);
			i++;
		}
		
		//insert cityname
		i = 0;
		while(i<DictResource2.city_dict.length){
			cityname.put(DictResource2.city_dict[i], 0);
			i++;
		}
	}

	/**
	 * Picks a map by the exact source name "surname", "cityname" or "englishname". Any other name
	 * prints a message and returns false rather than throwing.
	 */
	public Boolean isIn(String src,String word){
		Boolean flag;
		if(src.equals("surname")){
			flag = surname.containsKey(word);
		}else if(src.equals("cityname")){
			flag = cityname.containsKey(word);
		}else if(src.equals("englishname")){
			flag = englishname.containsKey(word);
		}else{
			System.out.println("No such data source!");
			flag = false;
		}
		return flag;
	}
	     
	/**
	 * Returns the live map, so changes made by the caller affect later isIn results.
	 */
	public HashMap<String,Integer> getSurname(){
		return surname;		
	}
	public HashMap<String,Integer> getCityname(){
		return cityname;		
	}
	public void printSelf(){
		System.out.println(this.surname.toString());
		System.out.println(this.cityname.toString());
		System.out.println(this.englishname.toString());
	}
	
	/**
	 * After this, isIn returns false for every word until a new DataResource is built.
	 */
	public void clear(){
		this.surname.clear();
		this.cityname.clear();
		this.englishname.clear();
	}
}
