/*
 * Checks that tapping a record's picture on its detail screen opens the preview with the large
 * picture rather than the thumbnail, and that the preview's close button finishes it. The record
 * is given a 40-wide thumbnail and a 400-wide large picture, so the width of the preview's
 * drawable shows which one was loaded.
 */
package com.alvoria.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ImageView;

import com.alvoria.AppTestCase;
import com.alvoria.stub.State;

import org.junit.Test;

public class PreviewUploadPhotoActivityTest extends AppTestCase {

	@Test
	public void aRecordsPictureOpensLargeInThePreview() {
		State.Item record = server.state.addItem("1018", "10002", "看我拍的", "看我拍的");
		record.extra.put("thumbnail", server.state.addPicture("/pic/record/small.png", State.png(40, 30, 0xff3366cc)));
		record.extra.put("large", server.state.addPicture("/pic/record/large.png", State.png(400, 300, 0xff3366cc)));
		MainActivity main = loginAs(ZHANG);
		Activity detail = openFeedRow(main, "看我拍的", "NewsRecordDetailActivity");
		detail.findViewById(R.id.my_record_img).performClick();
		PreviewUploadPhotoActivity preview = follow(PreviewUploadPhotoActivity.class);
		assertEquals(400, ((ImageView) preview.findViewById(R.id.preview_photo_image)).getDrawable().getIntrinsicWidth());
		preview.findViewById(R.id.preview_photo_close).performClick();
		assertTrue(preview.isFinishing());
	}
}
