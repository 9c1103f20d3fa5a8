package com.brineto.dental;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (see README): runs the app from its launcher screen under Robolectric against
 * the practice server stand-in, prints what the main screen shows and saves a picture of it.
 * Not a test: surefire runs it only when asked by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Host host = new Host();
		host.open(SplashScreen.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		MobileDentist main = host.find(MobileDentist.class);

		View screen = main.getWindow().getDecorView();
		System.out.println("---- " + main.getClass().getSimpleName() + " ----");
		for (String text : Host.texts(screen)) {
			System.out.println(text);
		}

		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		OutputStream out = new FileOutputStream("target/main-screen.png");
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("---- saved target/main-screen.png (" + screen.getWidth() + "x" + screen.getHeight() + ") ----");
	}
}
