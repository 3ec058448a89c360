/*
 * Checks the photos screen reached from desktop row 4: the friends' photo grid, the user's album
 * tab, empty and refused lists, refresh, and handing a camera or gallery picture to
 * UploadPhotoActivity. The camera tests read the capture intent's EXTRA_OUTPUT file and write a
 * PNG there before sending RESULT_OK with no data, so the screen has to read the file it named.
 * MediaScanner is registered as the provider for MediaStore.AUTHORITY, so the screen's picture
 * queries and calls are answered from its images list.
 */
package com.alvoria.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.alvoria.AppTestCase;
import com.alvoria.stub.State;
import com.alvoria.stub.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PhotoActivityTest extends AppTestCase {

	private MainActivity main;
	private PhotoActivity photos;

	@Test
	public void thePhotosRowShowsFriendsPhotosThenMyAlbumsAndATapOpensTheAlbum() {
		open();
		// Six friends' photos and none of the user's own.
		assertEquals(6, grid().getCount());
		String shown = texts(grid());
		assertTrue(shown, shown.startsWith("赵强的照片2\n赵强\n") && shown.contains("李娜的照片1\n李娜\n"));
		assertTrue(shown, !shown.contains("张伟"));

		clickTab(photos, R.id.photo_tabhost, 1);
		shown = texts(grid());
		assertTrue(shown, shown.startsWith("头像相册\n") && shown.contains("生活\n"));
		// Position 1 of the album tab is 生活, which holds two photos.
		grid().performItemClick(null, 1, 1);
		settle();
		Activity album = child(main, "AlbumViewActivity");
		assertEquals("生活(2)", text(album, R.id.album_view_title_bar_center_text));
		assertEquals("张伟", text(album, R.id.album_view_name));
		// Its photos in the order 照片2, then 照片1.
		assertEquals("张伟的照片2\n张伟的照片1\n", texts(album.findViewById(R.id.albumview_list)));

		// back on the friends' tab, a tap on an album that still shows while their photos load opens nothing
		((ViewGroup) photos.findViewById(R.id.photo_tabhost)).getChildAt(0).performClick();
		// The tab was switched by a plain click with no settle, so the album grid still shows when
		// this tap lands.
		grid().performItemClick(null, 1, 1);
		settle();
		// The same album activity stays the current one, so nothing new was opened.
		assertSame(album, child(main, "AlbumViewActivity"));
	}

	@Test
	public void anEmptyOrRefusedListIsToldAndRefreshFetchesAgain() {
		// Removes every photo item, so the friends' grid starts empty.
		server.state.items.removeIf(it -> "1".equals(it.type));
		open();
		assertEquals(0, grid().getCount());
		assertEquals(photos.getString(R.string.photo_list_empty), text(photos, R.id.photo_txtempty));

		State.Item photo = server.state.addItem("1", "10002", "新照片", "");
		photo.extra.put("albumid", "1");
		photo.extra.put("thumbnail", server.state.users.get("10002").logo);
		// An empty list leaves the refresh message showing; a click on it fetches the newly added
		// photo.
		assertEquals(View.VISIBLE, photos.findViewById(R.id.news_refresh_message).getVisibility());
		photos.findViewById(R.id.news_refresh_message).performClick();
		settle();
		assertEquals(1, grid().getCount());

		// From here every album list request fails, so opening the album tab only toasts.
		server.route("/photo/albumlist.php", req -> StubServer.fail(0, "不行"));
		clickTab(photos, R.id.photo_tabhost, 1);
		assertEquals(photos.getString(R.string.photoview_getlist_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theCamerasPictureIsTakenFromTheFileItWasToldToWriteAndAMissingOneIsTold() throws Exception {
		open();
		Intent camera = takePhoto();
		// The file the camera was told to write: the path of EXTRA_OUTPUT.
		File file = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		FileOutputStream out = new FileOutputStream(file);
		out.write(State.png(40, 30, 0xff336699));
		out.close();
		// The result data is null, since the picture exists only in that file.
		shadowOf(photos).receiveResult(camera, Activity.RESULT_OK, null);
		UploadPhotoActivity upload = follow(UploadPhotoActivity.class);
		assertEquals(file.getAbsolutePath(), upload.getIntent().getStringExtra("filePathName"));
		assertEquals("camera", upload.getIntent().getStringExtra("fileFrom"));

		// Second shot: the file is deleted before the result, so the screen toasts and starts
		// nothing.
		camera = takePhoto();
		new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).delete();
		shadowOf(photos).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(photos.getString(R.string.file_not_found_error_msg), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void aGalleryAnswerWithoutAPictureIsToldAndTheLastPictureIsNotTakenForIt() throws Exception {
		open();
		File picture = new File(app.getCacheDir(), "sea.png");
		FileOutputStream out = new FileOutputStream(picture);
		out.write(State.png(40, 30, 0xff2080c0));
		out.close();
		// A file URI in the answer's data names the picture to upload.
		pickFromGallery(new Intent().setData(Uri.fromFile(picture)));
		assertEquals(picture.getAbsolutePath(), follow(UploadPhotoActivity.class).getIntent().getStringExtra("filePathName"));

		// An answer with no data must not reuse the picture picked before.
		pickFromGallery(new Intent());
		assertEquals(photos.getString(R.string.file_not_found_error_msg), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}

	/**
	 * Opens the upload chooser, picks its second entry, and answers the gallery intent it started
	 * with RESULT_OK and the given answer.
	 */
	private void pickFromGallery(Intent answer) {
		photos.findViewById(R.id.photo_upload_button).performClick();
		chooseItem(1);
		shadowOf(photos).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK, answer);
		settle();
	}

	/** The device's media store: its scanner, which Android asks for a camera's output file, answers the file;
	 * its images table holds images, whose _id is their place in the order they were added, and it answers them by
	 * path, as a store answers in no set order, unless it is asked for _id order. Under another authority it is a
	 * documents provider, whose rows name a picture but give no file path. */
	public static class MediaScanner extends android.content.ContentProvider {
		/**
		 * Absolute paths; an image's _id is its index plus one.
		 */
		static final List<String> images = new ArrayList<String>();

		/** Sets the store up with these images, in the order they were added. */
		static void holding(File... files) {
			images.clear();
			for (File f : files) {
				images.add(f.getAbsolutePath());
			}
			org.robolectric.Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		}

		@Override
		public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
			android.os.Bundle out = new android.os.Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		public boolean onCreate() {
			return true;
		}

		public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			// Any other authority gets one row whose _display_name is the URI's last segment, with
			// no data column.
			if (!MediaStore.AUTHORITY.equals(u.getAuthority())) {
				MatrixCursor doc = new MatrixCursor(new String[] { "_display_name" });
				doc.addRow(new Object[] { u.getLastPathSegment() });
				return doc;
			}
			List<Integer> ids = new ArrayList<Integer>();
			// A numeric last segment selects only that _id, and any other segment selects every
			// image: with two images, .../2 gives id 2 alone and .../media gives ids 1 and 2.
			for (int id = 1; id <= images.size(); id++) {
				if (!u.getLastPathSegment().matches("\\d+") || u.getLastPathSegment().equals(String.valueOf(id))) {
					ids.add(id);
				}
			}
			// Without _id ordering, rows come sorted by path: images /b then /a come back as id 2,
			// then id 1.
			if (!MediaStore.Images.Media._ID.equals(o)) {
				ids.sort((x, y) -> images.get(x - 1).compareTo(images.get(y - 1)));
			}
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA });
			for (int id : ids) {
				c.addRow(new Object[] { id, images.get(id - 1) });
			}
			return c;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, android.content.ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		public int update(Uri uri, android.content.ContentValues values, String s, String[] a) {
			return 0;
		}
	}

	/**
	 * Registers MediaScanner before the click, picks the chooser's first entry, and returns the
	 * capture intent that started.
	 */
	private Intent takePhoto() {
		org.robolectric.Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		photos.findViewById(R.id.photo_upload_button).performClick();
		chooseItem(0);
		Intent camera = shadowOf(app).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		return camera;
	}

	/**
	 * Logs in as ZHANG and opens desktop row 4, setting main and photos for the other helpers.
	 */
	private void open() {
		main = loginAs(ZHANG);
		photos = openDesktopRow(main, 4, "PhotoActivity");
	}

	private GridView grid() {
		return (GridView) photos.findViewById(R.id.input_face_gridview);
	}
}
