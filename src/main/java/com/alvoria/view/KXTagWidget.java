/*
 * A text view that shows one tag and holds two colors, the background and the text, that
 * setBgColor stores and applies together. The pressed getters answer the same pair swapped, so a
 * caller can draw the pressed state from them. getMesuredWidth estimates, before layout, the width
 * the tag will take.
 */
package com.alvoria.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 转帖详情中标签云的一个标签：平时是彩色底白字，按下时反过来
 */
public class KXTagWidget extends TextView {

	/**
	 * The getters answer these defaults until the first setBgColor; the constructors don't apply
	 * them to the view.
	 */
	private int mBgColor = Color.GRAY;
	private int mTextColor = Color.WHITE;

	public KXTagWidget(Context context) {
		super(context);
	}

	public KXTagWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setName(String name) {
		setText(name);
	}

	/**
	 * 设置标签的颜色：bgColor为底色，textColor为文字的颜色；按下时两者互换
	 */
	public void setBgColor(int bgColor, int textColor) {
		mBgColor = bgColor;
		mTextColor = textColor;
		setBackgroundColor(mBgColor);
		setTextColor(mTextColor);
	}

	/**
	 * 布局之前算出的宽度：文字、内边距和左右外边距
	 */
	public float getMesuredWidth() {
		// Example: text measuring 40 px with padding 6 and 6, and margins 4 and 4, gives 60.
		float width = getPaint().measureText(String.valueOf(getText())) + getPaddingLeft() + getPaddingRight();
		// Before the widget is added to a parent, its layout params may be null or have no
		// margins; the margins then count as zero.
		if (getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getLayoutParams();
			width += lp.leftMargin + lp.rightMargin;
		}
		return width;
	}

	public int getmBgColor() {
		return mBgColor;
	}

	public int getmTextColor() {
		return mTextColor;
	}

	/**
	 * 按下时的底色：平时文字的颜色
	 */
	public int getmPressedBgColor() {
		return mTextColor;
	}

	/**
	 * 按下时文字的颜色：平时的底色
	 */
	public int getmPressedTextColor() {
		return mBgColor;
	}
}
