/*
 * Runs the app from its launcher activity, clicks the play-songs image, takes the SongsList
 * activity that Host.next returns, and waits on that activity's adapter field before showing it.
 * The Host calls go in this order: setUp, then launch, then next after the click. show prints and
 * renders one activity, and printTexts walks its view tree recursively.
 */
package com.zalriza.android.songsforkids;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

/**
 * The start command (see README): the app as a user starts it, under Robolectric. It opens the
 * launcher screen, taps the songs button, waits for the list, prints each screen and saves it as
 * a PNG under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Host.setUp();
		Activity main = Host.launch();
		show(main, "launcher");
		main.findViewById(R.id.imagePlaySongs).performClick();
		SongsList list = Host.next(main, SongsList.class);
		// The songs screen is shown only once the lambda sees a non-null adapter, and listData is
		// read after that.
		Host.waitFor("the songs list", () -> list.adapter != null);
		show(list, "songs");
		for (HashMap<String, String> song : list.listData) {
			// indicator holds a drawable id as a decimal string, so it is compared as text. Any
			// value other than bullet_green's id prints as red.
			boolean green = song.get("indicator").equals(Integer.toString(R.drawable.bullet_green));
			System.out.println("  (" + (green ? "green" : "red") + ") " + song.get("title"));
		}
	}

	static void show(Activity activity, String name) throws Exception {
		System.out.println("== " + name + " screen: " + activity.getClass().getSimpleName());
		View root = activity.getWindow().getDecorView();
		printTexts(root);
		// createBitmap throws for a width or height of 0, so the decor view must already have been
		// laid out.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("  saved " + file);
	}

	private static void printTexts(View view) {
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view.getContentDescription() != null && view.isShown()) {
			System.out.println("  [" + view.getContentDescription() + "]");
		}
		if (view instanceof WebView && view.isShown() && shadowOf((WebView) view).getLastLoadData() != null) {
			// Each tag and each run of whitespace becomes one space. For example, "<b>Hi</b>
			// there" prints as "Hi  there", with two spaces.
			System.out.println("  " + shadowOf((WebView) view).getLastLoadData().data.replaceAll("<[^>]*>|\\s+", " ").trim());
		}
		// The rows of a ListView are not walked; start prints the songs from listData instead.
		if (view instanceof ViewGroup && !(view instanceof android.widget.ListView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
