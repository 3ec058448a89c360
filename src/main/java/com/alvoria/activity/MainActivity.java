/*
 * Hosts three panes in one window: the desktop on the left, one main screen in the middle and a
 * stack of detail screens on the right, all started by tag through LocalActivityManager.
 * addActivity places a screen in the middle or right pane, mMiddleTag and mRightHistory track what
 * is open, and showWindow moves each child's decor view into its pane. finishFromChild,
 * backVisitHistory and onKeyDown unwind the right stack first, then close the middle screen or
 * exit. onCreate also starts RefreshNewMessageService and registers a connectivity receiver, which
 * onDestroy undoes.
 */
package com.alvoria.activity;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alvoria.model.Setting;
import com.alvoria.receiver.ConnectionStateListener;
import com.alvoria.service.RefreshNewMessageService;

import java.util.ArrayList;

/**
 * 主界面，分三栏：左边是桌面（KaixinDesktop），中间是桌面上各项打开的界面，右边是从中间打开的详细界面。
 * 界面用addActivity按标签启动或取回，放到中间或右边；右边记着依次打开的界面，可以逐个返回。
 */
public class MainActivity extends ActivityGroup {
	/**
	 * 桌面在LocalActivityManager里的标签
	 */
	private static final String DESKTOP_TAG = "KaixinDesktop";

	/**
	 * 子界面放在哪一栏
	 */
	public enum ActivityLocation {
		Middle, Right
	}

	/**
	 * Set in onCreate and not cleared here, so it points at the latest instance.
	 */
	private static MainActivity instance = null;

	private View mLayoutTop;
	private ViewGroup mLeftLayout;
	private ViewGroup mMiddleLayout;
	private ViewGroup mRightLayout;

	/**
	 * 中间界面的标签
	 */
	private String mMiddleTag = null;
	/**
	 * 右边依次打开的界面的标签，最后一个是正在显示的
	 */
	private ArrayList<String> mRightHistory = new ArrayList<String>();

	/**
	 * 已按过一次返回键，再按一次就退出
	 */
	private boolean mBackKeyPressed = false;

	/**
	 * Registered in onCreate for connectivity changes and unregistered in onDestroy.
	 */
	private ConnectionStateListener mConnectionStateListener = new ConnectionStateListener();

	public MainActivity() {
		// 三栏同时显示，子界面都处于运行状态
		super(false);
	}

	/**
	 * 最近创建的主界面
	 */
	public static MainActivity getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		Setting.getInstance().init(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_activity);

		mLayoutTop = findViewById(R.id.main_layout_top);
		mLeftLayout = (ViewGroup) findViewById(R.id.main_layout_left);
		mMiddleLayout = (ViewGroup) findViewById(R.id.main_layout_middle);
		mRightLayout = (ViewGroup) findViewById(R.id.main_layout_right);

		// The desktop is started once under DESKTOP_TAG and never enters mRightHistory, so back
		// handling never removes it.
		showWindow(mLeftLayout, getLocalActivityManager().startActivity(DESKTOP_TAG,
				new Intent(this, KaixinDesktop.class)));
		// 桌面的第一项（新鲜事）是选中的
		addActivity(new Intent(this, NewsActivity.class), NewsActivity.class, "NewsActivity",
				ActivityLocation.Middle);

		startService(new Intent(this, RefreshNewMessageService.class));
		registerReceiver(mConnectionStateListener, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mConnectionStateListener);
		// The service is stopped only when the activity is really finishing, not when it is
		// destroyed for a configuration change.
		if (isFinishing()) {
			stopService(new Intent(this, RefreshNewMessageService.class));
		}
		mRightHistory.clear();
		mMiddleTag = null;
		super.onDestroy();
	}

	/**
	 * 在中间或右边显示标签为tag的界面：没有时启动，有时取回（intent带CLEAR_TOP时重新启动）。
	 * 换了中间的界面时，原来的界面和右边的界面都关闭；右边取回一个界面时，它后面打开的都关闭。
	 */
	public void addActivity(Intent intent, Class<?> cls, String tag, ActivityLocation location) {
		// Ignored while finishing so no new child starts during shutdown.
		if (isFinishing()) {
			return;
		}
		// The intent's component is replaced by cls, whatever it held before.
		intent.setClass(this, cls);
		LocalActivityManager lam = getLocalActivityManager();
		if (location == ActivityLocation.Right) {
			// Example: with history [A, B, C], tag B gives index 1 and destroyRight(2) closes C
			// before B is shown again; a new tag D is appended.
			int index = mRightHistory.indexOf(tag);
			if (index < 0) {
				mRightHistory.add(tag);
			} else {
				destroyRight(index + 1);
			}
			showWindow(mRightLayout, lam.startActivity(tag, intent));
		} else {
			// Switching to a different middle screen closes the whole right stack and destroys the
			// old middle one; the same tag is just shown again.
			if (mMiddleTag != null && !mMiddleTag.equals(tag)) {
				closeThirdActivity(false);
				lam.destroyActivity(mMiddleTag, true);
			}
			mMiddleTag = tag;
			showWindow(mMiddleLayout, lam.startActivity(tag, intent));
		}
	}

	private void showWindow(ViewGroup layout, Window window) {
		// Clears the pane first, so a null window leaves it empty.
		layout.removeAllViews();
		if (window == null) {
			return;
		}
		View view = window.getDecorView();
		// A view can have only one parent, so the decor view is detached from any earlier pane
		// before it is added here.
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		layout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * 关闭右边第from个以后（含）的界面
	 */
	private void destroyRight(int from) {
		// Removes from the end so the list keeps its order; destroyRight(0) empties it.
		while (mRightHistory.size() > from) {
			getLocalActivityManager().destroyActivity(mRightHistory.remove(mRightHistory.size() - 1), true);
		}
	}

	private int indexOfRight(Activity activity) {
		for (int i = 0; i < mRightHistory.size(); i++) {
			// Matches against the instance LocalActivityManager holds for each tag; -1 means the
			// activity is not in the right pane.
			if (getLocalActivityManager().getActivity(mRightHistory.get(i)) == activity) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 关闭右边所有的界面
	 * @param bFocusMiddle 关闭后是否让中间的界面取得焦点
	 */
	public void closeThirdActivity(boolean bFocusMiddle) {
		destroyRight(0);
		mRightLayout.removeAllViews();
		// AutoFocused is only called on a middle screen that extends KXActivity.
		if (bFocusMiddle && mMiddleTag != null) {
			Activity middle = getLocalActivityManager().getActivity(mMiddleTag);
			if (middle instanceof KXActivity) {
				((KXActivity) middle).AutoFocused();
			}
		}
	}

	/**
	 * 右边的界面返回：关闭它（和它后面打开的），显示之前打开的；没有了就关闭右边
	 */
	public void backVisitHistory(Activity activity) {
		// Example: with [A, B, C], going back from B destroys C and B and shows A; going back from
		// A then empties the list and closes the pane.
		int index = indexOfRight(activity);
		if (index < 0) {
			return;
		}
		destroyRight(index);
		if (mRightHistory.isEmpty()) {
			closeThirdActivity(true);
		} else {
			Activity previous = getLocalActivityManager().getActivity(mRightHistory.get(mRightHistory.size() - 1));
			// If the manager no longer has that activity, the pane is just cleared.
			showWindow(mRightLayout, previous == null ? null : previous.getWindow());
		}
	}

	/**
	 * 子界面finish()时：右边的返回上一个，中间的关闭后回到新鲜事，桌面关闭时整个应用退出
	 */
	@Override
	public void finishFromChild(Activity child) {
		if (isFinishing()) {
			return;
		}
		LocalActivityManager lam = getLocalActivityManager();
		// A right-pane child steps back, the middle child is destroyed and the desktop is told by
		// broadcast to select the news item, and only the desktop finishing closes the whole
		// group; any other child's finish is ignored.
		if (indexOfRight(child) >= 0) {
			backVisitHistory(child);
		} else if (mMiddleTag != null && lam.getActivity(mMiddleTag) == child) {
			lam.destroyActivity(mMiddleTag, true);
			mMiddleLayout.removeAllViews();
			mMiddleTag = null;
			Intent intent = new Intent("com.alvoria.activity.desktop.selector");
			intent.putExtra(KaixinDesktop.BUNDLE_KEY_INT_WHICH_SELECTED, KaixinDesktop.NEWS_CMD_ID);
			sendBroadcast(intent);
		} else if (child instanceof KaixinDesktop) {
			super.finishFromChild(child);
		}
	}

	/**
	 * 退出：关闭所有子界面和自己，可以多次调用
	 */
	public void exit() {
		if (!isFinishing()) {
			finish();
		}
	}

	/**
	 * 子界面把返回键交给这里：右边有界面时返回上一个；否则按两次退出
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back steps the right stack first; with it empty, the first press only sets the flag
			// and shows a hint, and a later press exits.
			if (!mRightHistory.isEmpty()) {
				backVisitHistory(getLocalActivityManager().getActivity(mRightHistory.get(mRightHistory.size() - 1)));
			} else if (mBackKeyPressed) {
				exit();
			} else {
				// The flag stays set until setBackKeyPressed clears it.
				mBackKeyPressed = true;
				Toast.makeText(this, R.string.press_back_again_to_exit, Toast.LENGTH_SHORT).show();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void setBackKeyPressed(boolean backKeyPressed) {
		mBackKeyPressed = backKeyPressed;
	}

	/**
	 * 顶部的标题栏
	 */
	public View getmLayoutTop() {
		return mLayoutTop;
	}

	/**
	 * 右边一栏的宽度（像素）；还没有布局时按三栏的比例算
	 */
	public int getmRightDisplayWidth() {
		int width = mRightLayout.getWidth();
		// Before the first layout the width is 0, so it is worked out from the three layout
		// weights, e.g. weights 1, 2 and 2 on a 1280-pixel screen give 1280 * 2 / 5 = 512.
		if (width <= 0) {
			float left = ((LinearLayout.LayoutParams) mLeftLayout.getLayoutParams()).weight;
			float middle = ((LinearLayout.LayoutParams) mMiddleLayout.getLayoutParams()).weight;
			float right = ((LinearLayout.LayoutParams) mRightLayout.getLayoutParams()).weight;
			width = (int) (getResources().getDisplayMetrics().widthPixels * right / (left + middle + right));
		}
		return width;
	}

	/**
	 * 回到主界面（把正在运行的主界面调到前面）
	 */
	public static void launchNewActivityScreen(Activity activity) {
		Intent intent = new Intent(activity, MainActivity.class);
		// CLEAR_TOP with SINGLE_TOP brings a running MainActivity forward and closes activities
		// above it instead of starting a second copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		activity.startActivity(intent);
	}
}
