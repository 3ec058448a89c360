/*
 * Drives the upload screen from the photos row on desktop row 4, with a 1000 by 750 JPEG carrying
 * an EXIF make in the gallery and GPS enabled. pickFromGallery follows the gallery chooser to
 * UploadPhotoActivity, fixAt feeds a GPS fix, and newestPhoto reads the newest type 1 item posted
 * by 10001. The tests cover the album, place and title sent to the server, resizing and EXIF, an
 * empty title, a removed place, a refused album list, camera results, unreadable documents and the
 * locating timeout.
 */
package com.alvoria.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.alvoria.AppTestCase;
import com.alvoria.item.NewsInfo;
import com.alvoria.stub.State;
import com.alvoria.stub.StubServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Native graphics mode makes JPEG encoding and decoding real, so the widths and EXIF data that are
 * read back are true values.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadPhotoActivityTest extends AppTestCase {

	private MainActivity main;
	private PhotoActivity photos;
	private File jpg;

	@Before
	public void openThePhotosRowWithAPictureInTheGallery() throws Exception {
		// The picture lives under DCIM on external storage, where the gallery result points to it
		// by file URI.
		jpg = new File(Environment.getExternalStorageDirectory(), "DCIM/west_lake.jpg");
		jpg.getParentFile().mkdirs();
		Bitmap picture = Bitmap.createBitmap(1000, 750, Bitmap.Config.ARGB_8888);
		picture.eraseColor(0xff2a7f62);
		FileOutputStream out = new FileOutputStream(jpg);
		picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		ExifInterface exif = new ExifInterface(jpg.getAbsolutePath());
		exif.setAttribute(ExifInterface.TAG_MAKE, "Alvoria Pad");
		// Writing the make into the file lets the test check that the upload keeps EXIF data.
		exif.saveAttributes();

		// GPS must be enabled before the upload screen opens, so the screen can ask for a fix.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		main = loginAs(ZHANG);
		photos = openDesktopRow(main, 4, "PhotoActivity");
	}

	@Test
	public void aPhotoFromTheGalleryIsQueuedListedAndPostedToTheChosenAlbumWithItsPlace() throws Exception {
		UploadPhotoActivity upload = pickFromGallery();
		fixAt(39.909, 116.398);
		assertEquals("广场(39.90...", text(upload, R.id.photo_upload_location_des));

		upload.findViewById(R.id.photo_upload_choose_album).performClick();
		settle();
		// Item 0 of the album list sets the album to the first one the server returns.
		chooseItem(0);
		assertEquals("生活", text(upload, R.id.photo_upload_ablum_name));
		upload.findViewById(R.id.photo_upload_add_gps).performClick();
		// Item 1 of the places offered replaces the place found from the fix.
		chooseItem(1);
		assertEquals("大厦(39.91...", text(upload, R.id.photo_upload_location_des));

		type(upload, R.id.photo_upload_title, "西湖");
		upload.findViewById(R.id.photo_upload_button_upload).performClick();
		// Item 1 of the dialog shown by the upload button starts the upload.
		chooseItem(1);
		assertTrue(upload.isFinishing());
		Activity list = child(main, "UploadTaskListActivity");
		// The first row of the upload task list shows the title and the success state, one per
		// line.
		assertEquals("西湖\n" + list.getString(R.string.upload_state_success) + "\n",
				texts(((ListView) list.findViewById(R.id.upload_task_list)).getChildAt(0)));

		State.Item photo = newestPhoto();
		assertEquals("西湖", photo.title);
		assertEquals("生活", photo.extra.get("albumtitle"));
		assertEquals("大厦(39.910,116.398)", photo.extra.get("location"));
		byte[] sent = server.state.pictures.get("/pic/photo/" + photo.id + ".jpg");
		// The 1000-wide picture reaches the server 780 wide, and the EXIF make survives the
		// resize.
		assertEquals(780, BitmapFactory.decodeByteArray(sent, 0, sent.length).getWidth());
		assertEquals("Alvoria Pad", new ExifInterface(new ByteArrayInputStream(sent)).getAttribute(ExifInterface.TAG_MAKE));

		Activity news = openDesktopRow(main, 0, "NewsActivity");
		news.findViewById(R.id.news_refresh_button).performClick();
		settle();
		// After a refresh the news feed starts with the photo just posted, with its title.
		NewsInfo first = (NewsInfo) feed(main).getItemAtPosition(0);
		assertEquals(photo.id, first.mNewsId);
		assertEquals("西湖", first.mPhotoList.get(0).title);
	}

	@Test
	public void anEmptyTitleTakesTheDefaultAndARemovedPlaceIsNeitherSentNorOfferedNextTime() {
		UploadPhotoActivity upload = pickFromGallery();
		fixAt(39.909, 116.398);
		upload.findViewById(R.id.photo_upload_remove_location).performClick();
		upload.findViewById(R.id.photo_upload_button_upload).performClick();
		// Cancelling the dialog that follows the upload button still posts the photo and leaves
		// the upload button disabled.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		settle();
		assertFalse(upload.findViewById(R.id.photo_upload_button_upload).isEnabled());
		State.Item photo = newestPhoto();
		assertEquals(upload.getString(R.string.photo_no_title), photo.title);
		assertNull(photo.extra.get("location"));
		// Without a chosen album, the photo goes to the album titled "手机相册".
		assertEquals("手机相册", photo.extra.get("albumtitle"));

		upload = pickFromGallery();
		// A place removed once is no longer offered when the next picture is picked.
		assertEquals(View.GONE, upload.findViewById(R.id.photo_upload_location_left_layout).getVisibility());
	}

	@Test
	public void aRefusedAlbumListIsToldAndAnotherTapAsksAgain() {
		UploadPhotoActivity upload = pickFromGallery();
		// The album list route now fails, so the album button only gets an error back.
		server.route("/photo/albumlist.php", req -> StubServer.fail(0, "不行"));
		upload.findViewById(R.id.photo_upload_choose_album).performClick();
		settle();
		assertEquals(upload.getString(R.string.get_albumlist_failed), ShadowToast.getTextOfLatestToast());
		int shown = ShadowToast.shownToastCount();
		upload.findViewById(R.id.photo_upload_choose_album).performClick();
		settle();
		// Each tap sends a new request and shows its own toast, so the count grows by one.
		assertEquals(shown + 1, ShadowToast.shownToastCount());
	}

	@Test
	public void aCameraThatSavesInTheMediaStoreGivesTheImageAddedLast() throws Exception {
		// The camera file is 300 wide, the 400-wide retake is 200 high, and both widths differ
		// from the gallery picture, so the width shows which file is used.
		File taken = picture("DCIM/Camera/IMG_1.jpg", 300);
		// The media scanner stub of PhotoActivityTest is set to hold the gallery picture and the
		// camera file.
		PhotoActivityTest.MediaScanner.holding(jpg, taken);
		photos.findViewById(R.id.photo_upload_button).performClick();
		chooseItem(0);
		// The camera's result carries only a small thumbnail bitmap and no file, so the screen
		// must find the path of the image some other way; the assertion below expects the camera
		// file.
		Intent thumbnail = new Intent().putExtra("data", Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888));
		shadowOf(photos).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK, thumbnail);
		UploadPhotoActivity upload = follow(UploadPhotoActivity.class);
		assertEquals(taken.getAbsolutePath(), upload.getIntent().getStringExtra("filePathName"));

		upload.findViewById(R.id.photo_upload_button_upload).performClick();
		chooseItem(0);
		// A 400-wide image is added to the scanner before the retake's result arrives, so the
		// preview must show this newer file.
		PhotoActivityTest.MediaScanner.images.add(picture("DCIM/Camera/IMG_2.jpg", 400).getAbsolutePath());
		shadowOf(upload).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK, thumbnail);
		settle();
		ImageView preview = (ImageView) upload.findViewById(R.id.photo_upload_preview_image);
		assertEquals(400, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void anotherPictureWhoseFileTheGalleryDoesNotTellIsToldNotLoaded() {
		UploadPhotoActivity upload = pickFromGallery();
		upload.findViewById(R.id.photo_upload_button_upload).performClick();
		chooseItem(0);
		String documents = "com.android.providers.media.documents";
		// A provider is registered under the documents authority so the screen can query the
		// picked document, which does not give its file.
		org.robolectric.Robolectric.setupContentProvider(PhotoActivityTest.MediaScanner.class, documents);
		shadowOf(upload).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://" + documents + "/document/image%3A7")));
		settle();
		// A document whose file cannot be found shows a load error and disables upload.
		assertEquals(upload.getString(R.string.load_photo_error), ShadowToast.getTextOfLatestToast());
		assertFalse(upload.findViewById(R.id.photo_upload_button_upload).isEnabled());
	}

	@Test
	public void aPlaceFoundOrRemovedStaysSoWhenTheTimeForLocatingRunsOut() throws Exception {
		UploadPhotoActivity upload = pickFromGallery();
		// the three minutes that locating may take, made short
		ReflectionHelpers.setField(ReflectionHelpers.getField(upload, "mLocationUtil"), "mGpsTimeOut", 100L);
		upload.findViewById(R.id.photo_upload_remove_location).performClick();
		upload.findViewById(R.id.photo_upload_add_gps).performClick();
		fixAt(39.909, 116.398);
		Thread.sleep(300);
		settle();
		// A fix that arrives after the place was removed and then asked for again is kept once the
		// timeout passes.
		assertEquals("广场(39.90...", text(upload, R.id.photo_upload_location_des));

		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		upload.findViewById(R.id.photo_upload_add_gps).performClick();
		// With the network provider on too, the dialog shown by the GPS button is confirmed with
		// its positive button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		upload.findViewById(R.id.photo_upload_remove_location).performClick();
		Thread.sleep(300);
		settle();
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(31.2);
		fix.setLongitude(121.5);
		shadowOf(locations).simulateLocation(fix);
		settle();
		// After the place is removed and the timeout passes, a later network fix does not bring a
		// place back, and "..." stays.
		assertEquals("...", text(upload, R.id.photo_upload_location_des));
	}

	private File picture(String path, int width) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), path);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		// Each test picture is width by 200 and blank, so only its width tells files apart.
		Bitmap.createBitmap(width, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}

	private UploadPhotoActivity pickFromGallery() {
		photos.findViewById(R.id.photo_upload_button).performClick();
		chooseItem(1);
		Intent chooser = shadowOf(app).getNextStartedActivity();
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		shadowOf(photos).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpg)));
		UploadPhotoActivity upload = follow(UploadPhotoActivity.class);
		// Upload is enabled only once a picture has loaded.
		assertTrue(upload.findViewById(R.id.photo_upload_button_upload).isEnabled());
		return upload;
	}

	private void fixAt(double lat, double lon) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// settle lets the screen handle the fix before the test reads the place.
		settle();
	}

	private State.Item newestPhoto() {
		// itemsBy lists newest first, so item 0 is the photo posted last by 10001.
		return server.state.itemsBy("1", java.util.Collections.singleton("10001")).get(0);
	}
}
