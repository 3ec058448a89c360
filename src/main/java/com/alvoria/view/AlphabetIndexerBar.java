package com.alvoria.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 竖排的字母条：最上面是" "（回到顶部），然后是A-Z。手指按下或移到某个字母时通知监听器。
 */
public class AlphabetIndexerBar extends View {

	public interface OnIndexerChangedListener {
		void onIndexerChanged(String item);
	}

	private static final String[] ITEMS = { " ", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
			"L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	private OnIndexerChangedListener mListener;
	/** 手指所在的字母，没有按下时为-1 */
	private int mCurrent = -1;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public AlphabetIndexerBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOnIndexerChangedListener(OnIndexerChangedListener listener) {
		mListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float itemHeight = (float) getHeight() / ITEMS.length;
		mPaint.setTextSize(Math.min(itemHeight * 0.8f, getWidth() * 0.8f));
		for (int i = 0; i < ITEMS.length; i++) {
			// 按下的字母红色，其他深蓝色；" "画成向上的箭头
			mPaint.setColor(i == mCurrent ? 0xffd83b3b : 0xff2d4f8f);
			canvas.drawText(i == 0 ? "↑" : ITEMS[i], getWidth() / 2f, itemHeight * (i + 0.8f), mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getHeight() <= 0) {
			return false;
		}
		int action = event.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mCurrent = -1;
			invalidate();
			return true;
		}
		int index = (int) (event.getY() * ITEMS.length / getHeight());
		index = Math.max(0, Math.min(ITEMS.length - 1, index));
		if (index != mCurrent) {
			mCurrent = index;
			invalidate();
			if (mListener != null) {
				mListener.onIndexerChanged(ITEMS[index]);
			}
		}
		return true;
	}
}
