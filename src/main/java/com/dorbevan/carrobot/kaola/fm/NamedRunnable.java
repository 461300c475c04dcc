/*
 * Runnable base that only keeps a name, given at construction, for subclasses to read.
 */
package com.dorbevan.carrobot.kaola.fm;

public abstract class NamedRunnable implements Runnable {
	
	protected String name;
	
	public NamedRunnable(String name){
		this.name = name;
	}
}
