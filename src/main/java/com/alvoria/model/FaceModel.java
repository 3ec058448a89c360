/*
 * Base for the face sets: a subclass chooses how many leading entries of the shared string and
 * drawable tables it uses, init decodes those bitmaps, and setFaceSpans lays each face bitmap over
 * its face text in a Spannable. The two lists stay index-aligned, and clear swaps in new empty
 * lists, so the next init loads again.
 */
package com.alvoria.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.style.ImageSpan;

import com.alvoria.activity.R;

import java.util.ArrayList;

/**
 * 一套表情：表情文字和它的图片，顺序相同。状态和消息的两套表情取下面这张表的前若干个。
 */
public abstract class FaceModel extends KXModel {

	private static final String[] FACE_STRINGS = { "(#微笑)", "(#大笑)", "(#哭)", "(#生气)", "(#害羞)", "(#惊讶)",
			"(#睡觉)", "(#可爱)", "(#再见)", "(#握手)", "(#鼓掌)", "(#爱心)" };

	private static final int[] FACE_ICONS = { R.drawable.face_01, R.drawable.face_02, R.drawable.face_03,
			R.drawable.face_04, R.drawable.face_05, R.drawable.face_06, R.drawable.face_07, R.drawable.face_08,
			R.drawable.face_09, R.drawable.face_10, R.drawable.face_11, R.drawable.face_12 };

	/**
	 * Must not exceed the 12 table entries, or init indexes past the arrays.
	 */
	private final int mCount;

	protected ArrayList<String> mFaceStrings = new ArrayList<String>();

	protected ArrayList<Bitmap> mFaceIcons = new ArrayList<Bitmap>();

	protected FaceModel(int count) {
		mCount = count;
	}

	/**
	 * 载入表情图片，只做一次
	 */
	public synchronized void init(Context context) {
		// A full icon list means an earlier init finished; a partial one is dropped by clear below
		// and rebuilt.
		if (mFaceIcons.size() == mCount) {
			return;
		}
		clear();
		for (int i = 0; i < mCount; i++) {
			mFaceStrings.add(FACE_STRINGS[i]);
			mFaceIcons.add(BitmapFactory.decodeResource(context.getResources(), FACE_ICONS[i]));
		}
	}

	/**
	 * 把span中的表情文字显示成表情图片（表情图片还没载入时不变）；context为null时图片按默认密度显示
	 */
	public void setFaceSpans(Context context, Spannable span) {
		// Locals keep the current lists, so a concurrent clear, which replaces rather than empties
		// them, does not change them during the loop.
		ArrayList<String> faceStrings = mFaceStrings;
		ArrayList<Bitmap> faceIcons = mFaceIcons;
		String str = span.toString();
		// Bounded by both sizes, so before init both lists are empty and nothing is replaced.
		for (int i = 0; i < faceStrings.size() && i < faceIcons.size(); i++) {
			String face = faceStrings.get(i);
			// Searches again after the end of each match, so "(#哭)(#哭)" gets two spans, at
			// positions 0 and 4.
			for (int pos = str.indexOf(face); pos >= 0; pos = str.indexOf(face, pos + face.length())) {
				span.setSpan(new ImageSpan(context, faceIcons.get(i)), pos, pos + face.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}

	public ArrayList<String> getFaceStrings() {
		return mFaceStrings;
	}

	public ArrayList<Bitmap> getFaceIcons() {
		return mFaceIcons;
	}

	@Override
	public synchronized void clear() {
		mFaceStrings = new ArrayList<String>();
		mFaceIcons = new ArrayList<Bitmap>();
	}
}
