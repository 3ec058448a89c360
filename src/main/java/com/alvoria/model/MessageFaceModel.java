/*
 * Singleton face set using the first 8 table entries, with a helper that turns message text into a
 * SpannableString showing those faces.
 */
package com.alvoria.model;

import android.text.SpannableString;

/**
 * 评论、回复和消息用的表情：表情表的前8个
 */
public class MessageFaceModel extends FaceModel {

	private static MessageFaceModel instance = null;

	private MessageFaceModel() {
		super(8);
	}

	public synchronized static MessageFaceModel getInstance() {
		if (null == instance) {
			instance = new MessageFaceModel();
		}
		return instance;
	}

	/**
	 * 把文字中的表情文字显示成表情图片（表情图片还没载入时原样显示）
	 */
	public SpannableString processTextForFace(String text) {
		// Null text yields an empty span instead of throwing.
		SpannableString span = new SpannableString(text == null ? "" : text);
		setFaceSpans(null, span);
		return span;
	}
}
