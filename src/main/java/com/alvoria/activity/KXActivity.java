/*
 * Base activity that initialises Setting in onCreate, before any subclass code that follows its
 * super call, and offers a no-op AutoFocused hook that MainActivity calls when the middle pane
 * regains focus.
 */
package com.alvoria.activity;

import android.app.Activity;
import android.os.Bundle;

import com.alvoria.model.Setting;

/**
 * 各个界面的基类
 */
public class KXActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Setting.getInstance().init(this);
	}

	/**
	 * 界面被切换到前台后设置焦点，由子类实现
	 */
	public void AutoFocused() {
	}
}
