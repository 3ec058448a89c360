package com.alvoria.view;

import android.content.Context;
import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.alvoria.item.KXLinkInfo;
import com.alvoria.model.FaceModel;
import com.alvoria.model.MessageFaceModel;
import com.alvoria.model.StateFaceModel;

import java.util.ArrayList;

/**
 * 显示带链接的文字：用户链接（type "0"）可以点击，点击时通知OnClickLinkListener；
 * 表情文字显示成表情图片。点在链接以外的地方时不处理，让所在的列表行收到点击。
 */
public class KXIntroView extends TextView {

	/**
	 * 点击文字中的用户链接
	 */
	public interface OnClickLinkListener {
		void onClick(KXLinkInfo linkInfo);
	}

	private static final int LINK_COLOR = 0xff2f5fa8;

	private OnClickLinkListener mListener = null;
	/** 0：状态的表情，其它：消息的表情 */
	private int mFaceType = 0;
	private ClickableSpan mPressedLink = null;

	public KXIntroView(Context context) {
		super(context);
	}

	public KXIntroView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnClickLinkListener(OnClickLinkListener listener) {
		mListener = listener;
	}

	public void setFaceType(int faceType) {
		mFaceType = faceType;
	}

	/**
	 * 显示解析好的各段文字
	 */
	public void setTitleList(ArrayList<KXLinkInfo> list) {
		SpannableStringBuilder sb = new SpannableStringBuilder();
		if (list != null) {
			for (final KXLinkInfo link : list) {
				String content = link.getContent() == null ? "" : link.getContent();
				int start = sb.length();
				sb.append(content);
				if (KaixinConstValues.KXLINK_TYPE_USER.equals(link.getType())) {
					sb.setSpan(new ClickableSpan() {
						@Override
						public void onClick(View widget) {
							if (mListener != null) {
								mListener.onClick(link);
							}
						}

						@Override
						public void updateDrawState(TextPaint ds) {
							ds.setColor(LINK_COLOR);
						}
					}, start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				} else if (link.getType() != null && link.getType().length() > 0) {
					int color = LINK_COLOR;
					if ("-101".equals(link.getType())) {
						try {
							color = 0xff000000 | Integer.parseInt(link.getId());
						} catch (NumberFormatException e) {
						}
					}
					sb.setSpan(new ForegroundColorSpan(color), start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
		setFaces(sb);
		setText(sb);
	}

	private void setFaces(SpannableStringBuilder sb) {
		FaceModel faces = (mFaceType == 0) ? StateFaceModel.getInstance() : MessageFaceModel.getInstance();
		faces.init(getContext());
		faces.setFaceSpans(getContext(), sb);
	}

	/**
	 * 触点下的链接，没有时返回null
	 */
	private ClickableSpan linkAt(MotionEvent event) {
		Layout layout = getLayout();
		if (layout == null || !(getText() instanceof Spanned)) {
			return null;
		}
		int x = (int) event.getX() - getTotalPaddingLeft() + getScrollX();
		int y = (int) event.getY() - getTotalPaddingTop() + getScrollY();
		int line = layout.getLineForVertical(y);
		if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) {
			return null;
		}
		int off = layout.getOffsetForHorizontal(line, x);
		ClickableSpan[] links = ((Spanned) getText()).getSpans(off, off, ClickableSpan.class);
		return links.length > 0 ? links[0] : null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mPressedLink = linkAt(event);
			return mPressedLink != null;
		case MotionEvent.ACTION_UP:
			if (mPressedLink != null && mPressedLink == linkAt(event)) {
				mPressedLink.onClick(this);
			}
			mPressedLink = null;
			return true;
		case MotionEvent.ACTION_CANCEL:
			mPressedLink = null;
			return true;
		default:
			return mPressedLink != null;
		}
	}
}
