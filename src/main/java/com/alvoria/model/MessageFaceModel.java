package com.alvoria.model;

import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import java.util.ArrayList;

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
		SpannableString span = new SpannableString(text == null ? "" : text);
		String str = span.toString();
		ArrayList<String> faceStrings = mFaceStrings;
		ArrayList<Bitmap> faceIcons = mFaceIcons;
		for (int i = 0; i < faceIcons.size(); i++) {
			String face = faceStrings.get(i);
			for (int pos = str.indexOf(face); pos >= 0; pos = str.indexOf(face, pos + face.length())) {
				span.setSpan(new ImageSpan(faceIcons.get(i)), pos, pos + face.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return span;
	}
}
