package com.alvoria.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public class ImageUtil {

	/**
	 * 把一段文字画成图片（用于输入框里的"@名字"）
	 */
	public static Bitmap createStringBitmap(String text, Paint paint) {
		Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		int width = Math.max(1, (int) Math.ceil(paint.measureText(text)));
		int height = Math.max(1, fm.descent - fm.ascent);
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		new Canvas(bmp).drawText(text, 0, -fm.ascent, paint);
		return bmp;
	}
}
