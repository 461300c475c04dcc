/*
 * Groups marker, callback, observer and int-supplier interfaces shared inside the stack package.
 */
package com.dorbevan.carrobot.stack;

/**
 * stack 包内公用接口
 */
public abstract class StackContracts {

	public interface Marker {
		
	}
	
	public interface Callback {
		
		
	}
	
	public interface Observer {
		
		
	}
	
	public interface ValueSupplier {
		public int getValue();
	}

}
