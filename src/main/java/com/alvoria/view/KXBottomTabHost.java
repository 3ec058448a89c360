package com.alvoria.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.alvoria.model.TVKeyCode;

import java.util.ArrayList;

/**
 * 一排标签。点击标签或在焦点标签上按确定键时切换标签，并通知OnTabChangeListener；
 * setCurrentTab只改变当前标签，不通知（界面在列表建好之前就调用它）。
 * 左右键在标签间移动焦点，setOutofSide决定焦点能否从两端移出。
 */
public class KXBottomTabHost extends LinearLayout {

	public interface OnTabChangeListener {
		/**
		 * 切换之前
		 * @param index 要离开的标签
		 */
		void beforeTabChanged(int index);

		/**
		 * 切换之后，getCurrentTab()已经是新标签
		 * @param index 新的标签
		 */
		void onTabChanged(int index);
	}

	private final ArrayList<KXBottomTabButton> mTabs = new ArrayList<KXBottomTabButton>();
	private OnTabChangeListener mListener = null;
	private int mCurrentTab = 0;
	private int mFocusedTab = 0;
	private boolean mOutLeft = false;
	private boolean mOutRight = false;

	public KXBottomTabHost(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
	}

	public KXBottomTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public void setOnTabChangeListener(OnTabChangeListener listener) {
		mListener = listener;
	}

	/**
	 * 焦点能否从左端、右端移出标签栏
	 */
	public void setOutofSide(boolean left, boolean right) {
		mOutLeft = left;
		mOutRight = right;
	}

	public void addTab(KXBottomTabButton button) {
		final int index = mTabs.size();
		mTabs.add(button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchTab(index);
			}
		});
		addView(button, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1));
		updateTabs();
	}

	public int getTabCount() {
		return mTabs.size();
	}

	public int getCurrentTab() {
		return mCurrentTab;
	}

	/**
	 * 只改变当前标签，不通知监听者
	 */
	public void setCurrentTab(int index) {
		if (index < 0 || index >= mTabs.size()) {
			return;
		}
		mCurrentTab = index;
		mFocusedTab = index;
		updateTabs();
	}

	public int getFocusedTab() {
		return mFocusedTab;
	}

	public void setFocusedTab(int index) {
		if (index < 0 || index >= mTabs.size()) {
			return;
		}
		mFocusedTab = index;
		updateTabs();
	}

	/**
	 * 焦点左移或右移一个标签
	 * @return 新的焦点标签；从左端移出时为-1，从右端移出时为getTabCount()
	 */
	public int changeFocused(boolean toLeft) {
		if (toLeft) {
			if (mFocusedTab > 0) {
				mFocusedTab--;
			} else if (mOutLeft) {
				return -1;
			}
		} else {
			if (mFocusedTab < mTabs.size() - 1) {
				mFocusedTab++;
			} else if (mOutRight) {
				return mTabs.size();
			}
		}
		updateTabs();
		return mFocusedTab;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || TVKeyCode.isLeftKey(keyCode)) {
			return changeFocused(true) >= 0;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || TVKeyCode.isRightKey(keyCode)) {
			return changeFocused(false) < mTabs.size();
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
			switchTab(mFocusedTab);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 切换到index并通知监听者（已是当前标签时不做什么）
	 */
	private void switchTab(int index) {
		if (index == mCurrentTab || index < 0 || index >= mTabs.size()) {
			return;
		}
		if (mListener != null) {
			mListener.beforeTabChanged(mCurrentTab);
		}
		mCurrentTab = index;
		mFocusedTab = index;
		updateTabs();
		if (mListener != null) {
			mListener.onTabChanged(index);
		}
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		updateTabs();
	}

	private void updateTabs() {
		boolean hasFocus = isFocused();
		for (int i = 0; i < mTabs.size(); i++) {
			mTabs.get(i).setTabState(i == mCurrentTab, hasFocus && i == mFocusedTab);
		}
	}
}
