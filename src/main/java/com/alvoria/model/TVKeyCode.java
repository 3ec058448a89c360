/*
 * Defines key codes for flick gestures, a normal and a rapid one per direction, plus static checks
 * that map a code to its direction. Each check accepts exactly two codes, so a rapid flick counts
 * as the same direction as a normal one, and any other code makes all four checks return false.
 */
package com.alvoria.model;

/**
 * 滑动按键码及方向判断
 * 
 *
 */
public class TVKeyCode {
	/**
	 * Normal flicks use 220 to 223 and rapid ones 224 to 227, in the same up, down, left, right
	 * order. Example: 226 is rapid left, so isLeftKey(226) returns true.
	 */
	public static final int KEYCODE_FLICK_UP = 220;
	public static final int KEYCODE_FLICK_DOWN = 221;
	public static final int KEYCODE_FLICK_LEFT = 222;
	public static final int KEYCODE_FLICK_RIGHT = 223;
	public static final int KEYCODE_FLICK_RAPID_UP = 224;
	public static final int KEYCODE_FLICK_RAPID_DOWN = 225;
	public static final int KEYCODE_FLICK_RAPID_LEFT = 226;
	public static final int KEYCODE_FLICK_RAPID_RIGHT = 227;
	
	public static boolean isLeftKey(int keyCode)
	{
		if( keyCode == KEYCODE_FLICK_LEFT || keyCode == KEYCODE_FLICK_RAPID_LEFT)
			return true;
		
		return false;
	}

	public static boolean isRightKey(int keyCode)
	{
		if( keyCode == KEYCODE_FLICK_RIGHT || keyCode == KEYCODE_FLICK_RAPID_RIGHT)
			return true;
		
		return false;
	}

	public static boolean isUpKey(int keyCode)
	{
		if( keyCode == KEYCODE_FLICK_UP || keyCode == KEYCODE_FLICK_RAPID_UP)
			return true;
		
		return false;
	}

	public static boolean isDownKey(int keyCode)
	{
		if( keyCode == KEYCODE_FLICK_DOWN || keyCode == KEYCODE_FLICK_RAPID_DOWN)
			return true;
		
		return false;
	}
}
