// Stand-in for the AMap map SDK class of this name, written from this project's callers.
package com.amap.api.maps;

public class AMapException extends Exception {
	private final String errorMessage;

	public AMapException(String errorMessage) {
		super(errorMessage);
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
