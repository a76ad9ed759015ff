/*
 * Launches the app's first screen through AppRule.launch, prints the text and any hint of each
 * shown text view depth-first, and draws the laid-out decor view into a PNG, which NATIVE graphics
 * mode lets Robolectric render.
 */
package com.bratania.newscollect;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host (the README's start command): the manifest's launcher activity,
 * the texts of its views printed and the screen drawn into target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Activity activity = AppRule.launch();
		System.out.println("Started " + activity.getClass().getName());
		View root = activity.getWindow().getDecorView();
		print(root);
		// Sized to the decor view as laid out; a zero width or height makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The target folder must already exist, or FileOutputStream throws.
		FileOutputStream out = new FileOutputStream("target/screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen written to target/screen.png");
	}

	private void print(View view) {
		// isShown also needs every ancestor to be visible, so text under hidden parents is
		// skipped, though their children are still walked below.
		if (view instanceof TextView && view.isShown()) {
			TextView text = (TextView) view;
			System.out.println(view.getClass().getSimpleName() + ": " + text.getText()
					+ (text.getHint() == null ? "" : " [" + text.getHint() + "]"));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
