/*
 * Declares callbacks for left and right key presses, each with a boolean flag.
 */
package com.dorbevan.carrobot.ui.screen;

public interface FocusListInterface {
	public void onKeyLeft(boolean left);
	public void onKeyRight(boolean right);
}
