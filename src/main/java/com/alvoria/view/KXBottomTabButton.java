package com.alvoria.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.alvoria.activity.R;

/**
 * KXBottomTabHost中的一个标签：选中时红底白字，键盘焦点所在时浅橙底，其它白底深色字
 */
public class KXBottomTabButton extends TextView {

	public KXBottomTabButton(Context context) {
		this(context, null);
	}

	public KXBottomTabButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		setSingleLine(true);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		setPadding(12, 8, 12, 8);
		setFocusable(false);
		setClickable(true);
		setTabState(false, false);
	}

	/**
	 * 文字左边的图标
	 */
	public void setLeftIcon(Bitmap bmp) {
		setCompoundDrawablesWithIntrinsicBounds(bmp == null ? null : new BitmapDrawable(getResources(), bmp), null, null, null);
	}

	public void setLeftIcon(int resId) {
		setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
	}

	/**
	 * @param selected 是当前标签
	 * @param focused 是键盘焦点所在的标签
	 */
	void setTabState(boolean selected, boolean focused) {
		int bg;
		int text;
		if (selected) {
			bg = focused ? R.color.tab_selected_focused_bg : R.color.tab_selected_bg;
			text = R.color.tab_selected_text;
		} else {
			bg = focused ? R.color.tab_focused_bg : R.color.tab_normal_bg;
			text = R.color.tab_normal_text;
		}
		setBackgroundColor(getResources().getColor(bg));
		setTextColor(getResources().getColor(text));
		setSelected(selected);
	}
}
