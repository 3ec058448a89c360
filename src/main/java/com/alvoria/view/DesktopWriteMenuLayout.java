/*
 * A vertical pop-up menu with three custom-drawn entries (write record, write diary, send message)
 * and a small triangle pointer below them. Tapping an entry starts the matching activity through
 * the stored context and then hides the whole layout. Each entry paints its own background in
 * onDraw using paints shared through AbstractTextView. The top entry has rounded upper corners,
 * the middle one has dark edge lines and the bottom one has rounded lower corners, so together
 * they form one rounded panel. Nothing here makes the menu visible again once it is hidden.
 */
package com.alvoria.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvoria.activity.PostMessageActivity;
import com.alvoria.activity.R;
import com.alvoria.activity.WriteDiaryActivity;
import com.alvoria.activity.WriteRecordActivity;

public class DesktopWriteMenuLayout extends LinearLayout{
	
	/**
	 * Kept so the click listeners, which run after construction, can start activities.
	 */
	private Context context;
	private TextView record;
	private TextView diary;
	private TextView message;
	
	public DesktopWriteMenuLayout(Context context) {
		super(context);
		this.context = context;
		init(context);
	}
	public DesktopWriteMenuLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init(context);
	}
	private void init(Context context) {
		setOrientation(LinearLayout.VERTICAL);
		// One fixed 100 by 40 px parameter object is shared by the three entries, matching the
		// 0..100 by 0..40 area each onDraw paints; the triangle is added with default parameters.
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(100, 40);
		
		record = new RecordTextView(context);
		record.setOnClickListener(recordClickListener);
		addView(record, param);
		
		diary = new DiaryTextView(context);
		diary.setOnClickListener(diaryClickListener);
		addView(diary, param);
		
		message = new MessageTextView(context);
		message.setOnClickListener(messageClickListener);
		addView(message, param);
		
		// Added last with no listener, so it sits under the message entry as a pointer and ignores
		// taps.
		TextView triangle = new TriangleTextView(context);
		addView(triangle);
	}
	
	/**
	 * Each listener follows the same order: start the activity, then call finish to hide the menu.
	 */
	private OnClickListener recordClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, WriteRecordActivity.class);
			context.startActivity(intent);
			finish();
		}
	};
	private OnClickListener diaryClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, WriteDiaryActivity.class);
			context.startActivity(intent);
			finish();
		}
	};
	
	private OnClickListener messageClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, PostMessageActivity.class);
			// Only this entry passes an extra, a fixed caller name under the PreviousActivityName
			// key.
			intent.putExtra("PreviousActivityName", "MessageCenter");
			context.startActivity(intent);
			finish();
		}
	};

	/**
	 * GONE rather than INVISIBLE, so the menu takes no layout space and gets no clicks; its
	 * children and listeners are kept for reuse if it is shown again.
	 */
	private void finish() {
		this.setVisibility(View.GONE);
	}
	
	abstract class AbstractTextView extends TextView {
		
		/**
		 * Text baseline offsets: with 18 px text, drawing at (25, 25) places the label inside the
		 * 40 px-high row.
		 */
		protected static final int mTextX = 25;
		protected static final int mTextY = 25;
		protected Paint mPaintRect,mPaintText,mPaintRectSelect;
		protected Rect rect; 
		
		public AbstractTextView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			init();
		}
		
		public AbstractTextView(Context context, AttributeSet attrs) {
			super(context, attrs);
			init();
		}
		
		public AbstractTextView(Context context) {
			super(context);
			init();
		}
		
		private void init() {   
			mPaintRect=new Paint();  
			mPaintRect.setAntiAlias(true);
			mPaintRect.setColor(Color.GRAY);
			// Alpha 200 of 255 makes the gray background slightly see-through; the black paint
			// below uses the same alpha and is drawn only by the diary entry's divider lines.
			mPaintRect.setAlpha(200);
			
			mPaintRectSelect = new Paint();
			mPaintRectSelect.setAntiAlias(true);
			mPaintRectSelect.setColor(Color.BLACK);
			mPaintRectSelect.setAlpha(200);
			
			mPaintText =new Paint();  
			mPaintText.setAntiAlias(true);
			mPaintText.setColor(Color.WHITE);
			mPaintText.setTextSize(18);
			rect = new Rect(0, 0, 100, 40);
		}
	}

	class TriangleTextView extends AbstractTextView{

		public TriangleTextView(Context context, AttributeSet attrs,
				int defStyle) {
			super(context, attrs, defStyle);
		}

		public TriangleTextView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public TriangleTextView(Context context) {
			super(context);
		}
		
		@Override
		public void onDraw(Canvas canvas){
			super.onDraw(canvas);
			Path path = new Path();
			// Top edge runs from x=10 to x=25 at y=0 and the apex is at (16, 20), so the triangle
			// points downward from the panel.
			path.moveTo(10, 0);
			path.lineTo(25, 0);
			path.lineTo(16, 20);
			path.close();
			canvas.drawPath(path, mPaintRect);
		}
	}
	class RecordTextView extends AbstractTextView{

		public RecordTextView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		public RecordTextView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public RecordTextView(Context context) {
			super(context);
		}
		
		public void onDraw(Canvas canvas){
			super.onDraw(canvas);
				// Rounded top: quarter pie slices of radius 5 at the top-left (start 180°, sweep
				// 90°) and top-right (start 270°), a strip from x=5 to 95 between them, then a
				// full-width fill from y=5 to 40.
				RectF oval1=new RectF(0,0,10,10);
				canvas.drawArc(oval1, 180, 90,true, mPaintRect);
				canvas.drawRect(new Rect(5, 0, 95, 5), mPaintRect);
				RectF oval4=new RectF(90,0,100,10);
				canvas.drawArc(oval4, 270, 90,true, mPaintRect);
				canvas.drawRect(new Rect(0, 5, 100, 40), mPaintRect);
				
				canvas.drawText(getResources().getString(R.string.desktop_item_write_record), mTextX, mTextY, mPaintText);
		}
	}
	
	class DiaryTextView extends AbstractTextView{

		public DiaryTextView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		public DiaryTextView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public DiaryTextView(Context context) {
			super(context);
		}
		
		public void onDraw(Canvas canvas){
			super.onDraw(canvas);
				// One-pixel dark lines at y=0 and y=39 separate this entry from its neighbours,
				// with the gray fill between them.
				canvas.drawRect(new Rect(0, 0, 100, 1), mPaintRectSelect);
				canvas.drawRect(new Rect(0, 39, 100, 40), mPaintRectSelect);
				canvas.drawRect(new Rect(0, 1, 100, 39), mPaintRect);
				canvas.drawText(getResources().getString(R.string.desktop_item_write_diary), mTextX, mTextY, mPaintText);
		}
	}
	
	class MessageTextView extends AbstractTextView{

		public MessageTextView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		public MessageTextView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public MessageTextView(Context context) {
			super(context);
		}
		
		public void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// Body fills y=0..35; the lower 5 px are drawn after the label as bottom corner slices
			// (start 90° on the left, 0° on the right) and a strip from x=5 to 95.
			canvas.drawRect(new Rect(0, 0, 100, 35), mPaintRect);
			canvas.drawText(getResources().getString(R.string.menu_send_message), mTextX, mTextY, mPaintText);
			
			RectF oval2=new RectF(0,30,10,40);
			canvas.drawArc(oval2, 90, 90,true, mPaintRect);
			canvas.drawRect(new Rect(5, 35, 95, 40), mPaintRect);
			RectF oval3=new RectF(90,30,100,40);
			canvas.drawArc(oval3, 0, 90,true, mPaintRect);
		}
	}
}
