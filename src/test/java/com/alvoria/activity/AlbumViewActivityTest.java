/*
 * Tests paging in an album's grid and in the photo viewer. Before each test it adds 60 photos to
 * the album of one of 李娜's photos, then logs in as 张伟. The tests open the album from the desktop's
 * photos row or from the feed. They check how many rows the grid holds, the viewer's titles and
 * position, and the shown picture's width, which tells the photos apart.
 */
package com.alvoria.activity;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.Drawable;
import android.widget.GridView;
import android.widget.ImageView;

import com.alvoria.AppTestCase;
import com.alvoria.stub.State;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

public class AlbumViewActivityTest extends AppTestCase {

	private MainActivity main;
	private GridView grid;

	/** 60 photos more in 李娜's album 生活 (62 in all), the n-th newest 20+n pixels wide; then logs in. */
	@Before
	public void makeALongAlbum() {
		// The new photos join the album of the first photo that itemsBy answers for 李娜, so that
		// album holds 62.
		Object albumid = server.state.itemsBy("1", Collections.singleton("10002")).get(0).extra.get("albumid");
		for (int i = 1; i <= 60; i++) {
			State.Item photo = server.state.addItem("1", "10002", "第" + i + "张", "");
			// Photo i is 81-i pixels wide: the newest (i=60) is 21 wide, the second newest 22, so
			// the n-th newest is 20+n. Each also gets its own colour.
			String url = server.state.addPicture("/pic/photo/long" + i + ".png", State.png(81 - i, 30, 0xff806040 + i));
			photo.extra.put("albumid", albumid);
			photo.extra.put("albumtitle", "生活");
			photo.extra.put("thumbnail", url);
			photo.extra.put("large", url);
		}
		// Logging in after the server is filled, so the app's first fetches see all 62 photos.
		main = loginAs(ZHANG);
	}

	/** Opens the album from the photos row, where its newest photo comes first. */
	private void openAlbum() {
		((GridView) openDesktopRow(main, 4, "PhotoActivity").findViewById(R.id.input_face_gridview))
				.performItemClick(null, 0, 0);
		settle();
		AlbumViewActivity album = child(main, "AlbumViewActivity");
		// The newest photo's title, with the album's count of 62 (the 60 added and 2 more).
		assertEquals("第60张(62)", text(album, R.id.album_view_title_bar_center_text));
		grid = (GridView) album.findViewById(R.id.albumview_list);
	}

	@Test
	public void anAlbumPagesInMoreWhenScrolledAndAPhotoOpensLargeAndMovesToTheNext() {
		openAlbum();
		// The first load holds 48 photos; selecting the last one pages in the other 14, and the
		// oldest, at 61, is 李娜的照片1.
		assertEquals(48, grid.getCount());
		grid.setSelection(47);
		settle();
		assertEquals(62, grid.getCount());
		assertEquals("李娜的照片1", ((com.alvoria.item.PhotoItem) grid.getItemAtPosition(61)).title);

		// Position 1 is the second newest, 第59张: the viewer reads 2/62 and its picture is 22 wide.
		// Next gives position 3, 第58张, 23 wide.
		grid.performItemClick(null, 1, 1);
		ViewPhotoActivity viewer = follow(ViewPhotoActivity.class);
		assertEquals("第60张(2/62)", text(viewer, R.id.view_photo_title));
		assertEquals("第59张", text(viewer, R.id.view_photo_photo_title));
		assertEquals(22, width(viewer));
		viewer.findViewById(R.id.view_photo_next).performClick();
		settle();
		assertEquals("第60张(3/62)", text(viewer, R.id.view_photo_title));
		assertEquals("第58张", text(viewer, R.id.view_photo_photo_title));
		assertEquals(23, width(viewer));
	}

	@Test
	public void theViewerPagesInMorePastWhatTheAlbumHasLoaded() {
		openAlbum();
		grid.performItemClick(null, 0, 0);
		ViewPhotoActivity viewer = follow(ViewPhotoActivity.class);
		// 48 taps from position 1 reach position 49, past the 48 the grid loaded, where the photo
		// is 第12张 (60-48). Going back needs no settle, since 第13张 is already held.
		for (int i = 0; i < 48; i++) {
			viewer.findViewById(R.id.view_photo_next).performClick();
		}
		settle();
		assertEquals("第60张(49/62)", text(viewer, R.id.view_photo_title));
		assertEquals("第12张", text(viewer, R.id.view_photo_photo_title));
		viewer.findViewById(R.id.view_photo_prev).performClick();
		assertEquals("第13张", text(viewer, R.id.view_photo_photo_title));
		// the grid shows the pages that the viewer fetched when scrolled to its end
		grid.setSelection(47);
		settle();
		assertEquals(62, grid.getCount());
	}

	@Test
	public void aPhotoFarDownItsAlbumOpensFromTheFeed() {
		clickRow(feed(main), 20);
		clickRow(feed(main), 30);
		ViewPhotoActivity viewer = follow(ViewPhotoActivity.class);
		assertEquals("生活(31/62)", text(viewer, R.id.view_photo_title));
		assertEquals("第30张", text(viewer, R.id.view_photo_photo_title));
		// 第30张 is the 31st newest, so 20+31 = 51 pixels wide.
		assertEquals(51, width(viewer));
	}

	@Test
	public void aFriendsPhotoWithoutAnAlbumOpensTheirHeadPhotos() {
		// With that photo's album id emptied, the album view shows only her head photo.
		server.state.itemsBy("1", Collections.singleton("10002")).get(0).extra.put("albumid", "");
		((GridView) openDesktopRow(main, 4, "PhotoActivity").findViewById(R.id.input_face_gridview))
				.performItemClick(null, 0, 0);
		settle();
		AlbumViewActivity album = child(main, "AlbumViewActivity");
		assertEquals("李娜的头像\n", texts(album.findViewById(R.id.albumview_list)));
	}

	private static int width(ViewPhotoActivity viewer) {
		Drawable d = ((ImageView) viewer.findViewById(R.id.view_photo_image)).getDrawable();
		return d.getIntrinsicWidth();
	}
}
