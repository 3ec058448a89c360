package com.alvoria;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.alvoria.activity.LoginActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: starts the stand-in server and the app as the launcher does, on a
 * tablet's screen, prints the texts that the first screen shows and writes its picture to
 * target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest extends AppTestCase {

	@Test
	public void startShowsTheLoginScreen() throws Exception {
		launch();
		LoginActivity login = follow(LoginActivity.class);
		View window = login.getWindow().getDecorView();
		String texts = texts(window);
		System.out.println("The app shows:\n" + texts);
		assertTrue(texts.contains("登录"));

		window.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(752, View.MeasureSpec.EXACTLY));
		window.layout(0, 0, 1280, 752);
		Bitmap bitmap = Bitmap.createBitmap(1280, 752, Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Its picture: " + png.getAbsolutePath());
	}
}
