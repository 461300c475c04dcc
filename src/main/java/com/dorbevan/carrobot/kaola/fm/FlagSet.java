/*
 * Holds an int bit mask; hasFlag is true only when every bit of the argument is set, so hasFlag(0)
 * is always true.
 */
package com.dorbevan.carrobot.kaola.fm;

public class FlagSet
{
	private int flags = 0;

	public boolean hasFlag(int flag)
	{
		return (flags & flag) == flag;
	}

	public void addFlag(int flag)
	{
		flags |= flag;
	}

	public void clearFlags()
	{
		flags &= 0;
	}

	public int getFlags()
	{
		return flags;
	}
}
