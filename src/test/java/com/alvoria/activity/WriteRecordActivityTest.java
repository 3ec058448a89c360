/*
 * Tests the record writing screen reached from desktop row 6: typed text, faces picked from a
 * grid, a picture answered through receiveResult, and the title bar's right button that posts.
 * What reaches server.state is checked, and then where the record shows up next: the my-records
 * tab and the news feed. Other tests cover a camera answer that carries only a small bitmap,
 * gallery answers without a usable picture, a text of spaces, and a key typed while the faces
 * panel is open.
 */
package com.alvoria.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.alvoria.AppTestCase;
import com.alvoria.item.NewsInfo;
import com.alvoria.stub.State;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

public class WriteRecordActivityTest extends AppTestCase {

	@Test
	public void aRecordWithAFaceAndAPictureIsPostedAndShowsFirstInMyRecordsAndTheFeed() throws Exception {
		MainActivity main = loginAs(ZHANG);
		WriteRecordActivity write = openDesktopRow(main, 6, "WriteRecordActivity");
		EditText text = (EditText) write.findViewById(R.id.write_weibo_content_view);
		text.setText("周末去看海");
		// Moving the cursor to the end makes the face chosen next land after the text, which gives
		// the title "周末去看海(#微笑)".
		text.setSelection(text.length());
		write.findViewById(R.id.write_weibo_add_smiley).performClick();
		GridView faces = (GridView) write.findViewById(R.id.input_face_gridview);
		// a face cell that scrolls off and is reused shows its new face alone
		View cell = faces.getAdapter().getView(0, null, faces);
		// Cell 0 is passed back as the convertView for position 1; a single child means the reused
		// cell dropped its old face instead of holding two.
		assertEquals(1, ((ViewGroup) faces.getAdapter().getView(1, cell, faces)).getChildCount());
		faces.performItemClick(faces.getAdapter().getView(0, null, faces), 0, 0);

		File picture = new File(app.getCacheDir(), "sea.png");
		FileOutputStream out = new FileOutputStream(picture);
		// A real 64 by 48 PNG, so the screen can decode the file it is handed.
		out.write(State.png(64, 48, 0xff2080c0));
		out.close();
		write.findViewById(R.id.write_weibo_add_picture).performClick();
		// Item 1 of the chooser dialog is the gallery; the camera test uses item 0.
		chooseItem(1);
		// the gallery hands the picture back
		shadowOf(write).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picture)));
		settle();
		// "(1)" counts the pictures now attached.
		assertEquals("(1)", text(write, R.id.write_weibo_picture_des));

		write.findViewById(R.id.kaixin_title_bar_right_button).performClick();
		settle();
		State.Item posted = server.state.items.get(server.state.items.size() - 1);
		assertEquals("10001", posted.uid);
		assertEquals("周末去看海(#微笑)", posted.title);
		String pic = (String) posted.extra.get("thumbnail");
		// The thumbnail is a URL that begins with server.state.host; cutting the host off leaves
		// the key under which the uploaded bytes are kept.
		assertTrue(server.state.pictures.get(pic.substring(server.state.host.length())).length > 0);
		WriteRecordActivity fresh = child(main, "WriteRecordActivity");
		// After a post the screen comes back blank, so the two texts joined together are "".
		assertEquals("", texts(fresh.findViewById(R.id.write_weibo_content_view)) + texts(fresh.findViewById(R.id.write_weibo_picture_des)));

		RecordListActivity records = openDesktopRow(main, 3, "RecordListActivity");
		// Tab 1 holds my own records, where the new one must come first.
		clickTab(records, R.id.news_tabhost, 1);
		ListView list = (ListView) records.findViewById(R.id.record_list_activity_list);
		assertEquals(posted.id, rids(list).get(0));

		openDesktopRow(main, 0, "NewsActivity");
		assertEquals(posted.id, ((NewsInfo) feed(main).getItemAtPosition(0)).mNewsId);
	}

	@Test
	public void aCameraThatSavesInTheMediaStoreGivesTheImageAddedLast() throws Exception {
		MainActivity main = loginAs(ZHANG);
		WriteRecordActivity write = openDesktopRow(main, 6, "WriteRecordActivity");
		// Two images are written so the media store holds more than one; the camera's answer names
		// neither of them.
		File older = new File(Environment.getExternalStorageDirectory(), "Pictures/older.png");
		File taken = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/IMG_1.png");
		for (File f : new File[] { older, taken }) {
			f.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(f);
			out.write(State.png(64, 48, 0xff2080c0));
			out.close();
		}
		// taken is passed last, which makes it the image added last.
		PhotoActivityTest.MediaScanner.holding(older, taken);
		write.findViewById(R.id.write_weibo_add_picture).performClick();
		chooseItem(0);
		shadowOf(write).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888)));
		settle();
		// mFilePath must be taken, the later image, and not older.
		assertEquals(taken.getAbsolutePath(), write.mFilePath);
		assertEquals("(1)", text(write, R.id.write_weibo_picture_des));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aGalleryAnswerWithoutAPictureIsToldAndTheLastPickIsNotTakenForIt() throws Exception {
		MainActivity main = loginAs(ZHANG);
		WriteRecordActivity write = openDesktopRow(main, 6, "WriteRecordActivity");
		// a picture that can't be read is not inserted, so another may be picked
		File broken = new File(app.getCacheDir(), "broken.jpg");
		FileOutputStream out = new FileOutputStream(broken);
		out.write("not a picture".getBytes());
		out.close();
		// First an answer pointing to the unreadable file, then one with no data at all; each goes
		// through the same pick flow.
		for (Intent answer : new Intent[] { new Intent().setData(Uri.fromFile(broken)), new Intent() }) {
			write.findViewById(R.id.write_weibo_add_picture).performClick();
			chooseItem(1);
			shadowOf(write).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK, answer);
			settle();
		}
		// The toast must come from the second, dataless answer, with no earlier pick taken in
		// place of the missing picture.
		assertEquals(write.getString(R.string.file_not_found_error_msg), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anEmptyTextIsRefusedWithItsMessage() {
		MainActivity main = loginAs(ZHANG);
		WriteRecordActivity write = openDesktopRow(main, 6, "WriteRecordActivity");
		int count = server.state.items.size();
		type(write, R.id.write_weibo_content_view, "   ");
		write.findViewById(R.id.kaixin_title_bar_right_button).performClick();
		settle();
		// Spaces alone count as no text: a dialog refuses the post and the item count stays
		// unchanged.
		assertEquals("请输入记录内容", dialogMessage());
		assertEquals(count, server.state.items.size());

		// a key typed into the text while the faces show is entered once
		type(write, R.id.write_weibo_content_view, "");
		write.findViewById(R.id.write_weibo_add_smiley).performClick();
		write.findViewById(R.id.write_weibo_content_view).requestFocus();
		// With the faces showing, the DOWN and UP of one key must add a single "a", not two.
		write.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		write.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		assertEquals("a", text(write, R.id.write_weibo_content_view));
	}
}
