/*
 * Abstract base for a cyclic option table held in three static arrays, which a subclass fills in
 * init() and which the constructor calls. Because the arrays are static, each new instance
 * replaces the table that all instances share. next and previous step through the table with
 * wraparound.
 */
package com.dorbevan.carrobot.kaola.fm;

public abstract class CyclicOptions {
	
	public static String values[] = null;
	public static String labels[] = null;
	public static String keys[] = null;
	
	public CyclicOptions() {
		init();
	}
	
	protected abstract void init();
	
	
	/**
	 * Matches the value against labels while looping to values.length, so labels must be at least
	 * as long as values; an unmatched value gives 0, not -1.
	 */
	protected int indexOf(String value) {
		for (int i = 0; i < values.length; i++) {
			if (labels[i].equals(value)) {
				return i;
			}
		}
		return 0;
	}
	
	public abstract String[] getKeys();
	
	public abstract String[] getValues();
	
	public abstract String[] getLabels();
	
	
	public String next(String value){
		int index = indexOf(value);
		return values[(index + 1) % values.length];
	}
	
	public String previous(String value){
		int index = indexOf(value);
		// Adding labels.length keeps the index non-negative: with 3 entries, index 0 gives (0 - 1
		// + 3) % 3 = 2.
		return labels[(index - 1 + labels.length) % labels.length];
	}
	
}
