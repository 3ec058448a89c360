package com.alvoria.util;

import android.media.ExifInterface;

import java.io.IOException;

/**
 * 读写JPEG文件的EXIF信息（上传前把原图的EXIF复制到压缩后的文件中）
 */
public class KXExifInterface extends ExifInterface {

	public KXExifInterface(String filename) throws IOException {
		super(filename);
	}
}
