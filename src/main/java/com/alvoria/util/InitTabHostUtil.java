/*
 * Styles tab indicators for three positions. getIndicatorView inflates an indicator whose title is
 * white on a red left background in the left slot and black on white elsewhere. setBackgroundImage
 * later restyles a title as selected (white text, red background) or unselected (black text, white
 * background) for its position. The single shared instance is created lazily under a lock.
 */
package com.alvoria.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.alvoria.activity.R;

public class InitTabHostUtil {
	public static final int LEFTLOCATION = 0;
	public static final int MIDDLELOCATION = 1;
	public static final int RIGHTLOCATION = 2;

	private static InitTabHostUtil instance = null;

	private InitTabHostUtil() {
	
	}
	/**
	 * synchronized makes concurrent first calls share one instance.
	 */
	public static synchronized InitTabHostUtil getInstance() {
		if (instance == null) {
			instance = new InitTabHostUtil();
		}
		return instance;
	}

	/**
	 * Any location other than 0 or 1 gets the right-hand white style.
	 */
	public View getIndicatorView(Context context, String text, int location) {
		View vTabhostIndicator = LayoutInflater.from(context).inflate(
				R.layout.tabhost_indicator, null);
		TextView tvTabWiddget = (TextView) vTabhostIndicator
				.findViewById(R.id.title);
		tvTabWiddget.setText(text);
		if (location == LEFTLOCATION) {
			tvTabWiddget.setTextColor(context.getResources().getColorStateList(android.R.color.white));
			tvTabWiddget.setBackgroundResource(R.drawable.bottomtabbutton_leftred1);
		} else if (location == MIDDLELOCATION) {
			tvTabWiddget.setTextColor(context.getResources().getColorStateList(android.R.color.black));
			tvTabWiddget.setBackgroundResource(R.drawable.bottomtabbutton_white1);
		} else {
			tvTabWiddget.setTextColor(context.getResources().getColorStateList(android.R.color.black));
			tvTabWiddget.setBackgroundResource(R.drawable.bottomtabbutton_rightwhite1);
		}
		return vTabhostIndicator;
	}
	
	/**
	 * A location outside 0 to 2 matches no case, so only the text color changes and the old
	 * background stays.
	 */
	public void setBackgroundImage(Context context, TabHost tabHost,
			TextView tvTitle, int tabIndex, int location, boolean select) {
		if (select) {
			tvTitle.setTextColor(context.getResources().getColorStateList(android.R.color.white));
			switch (location) {
			case LEFTLOCATION:
				tvTitle.setBackgroundResource(R.drawable.bottomtabbutton_leftred1);
				break;
			case MIDDLELOCATION:
				tvTitle.setBackgroundResource(R.drawable.bottomtabbutton_red1);
				break;
			case RIGHTLOCATION:
				tvTitle.setBackgroundResource(R.drawable.bottomtabbutton_rightred1);
				break;
			}
		} else {
			tvTitle.setTextColor(context.getResources().getColorStateList(android.R.color.black));
			switch (location) {
			case LEFTLOCATION:
				tvTitle.setBackgroundResource(R.drawable.bottomtabbutton_leftwhite1);
				break;
			case MIDDLELOCATION:
				tvTitle.setBackgroundResource(R.drawable.bottomtabbutton_white1);
				break;
			case RIGHTLOCATION:
				tvTitle.setBackgroundResource(R.drawable.bottomtabbutton_rightwhite1);
				break;
			}
		}
	}
	
}
