/*
 * Starts MainActivity as the launcher would, with a known last GPS fix and the stub server behind
 * it, and waits until shop rows are both loaded and laid out. It then walks the window's view tree
 * to print every visible non-empty text and renders the whole window into a PNG. The single
 * assertion only checks that some text appeared.
 */
package com.calleno;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calleno.ui.MainActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * README's start command (mvn test -Dtest=Launch): the app started as Android starts it, on the stub
 * server; prints the texts on the screen and writes target/launch.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-mdpi")
public class Launch extends AppTestBase {

	/**
	 * The test's qualifiers give a 360 by 720 pixel screen at mdpi, which sets the screenshot's
	 * size, and native graphics makes drawing produce real pixels.
	 */
	@Test
	public void start() throws Exception {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(32.0435);
		here.setLongitude(118.784);
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		// Set before launch so the activity finds the fix when it asks for the last known
		// location.
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

		MainActivity main = launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
		ListView shops = ((PullToRefreshListView) main.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		// Two waits: the adapter must hold rows, and then the list must have created their views,
		// else the screenshot shows an empty list.
		waitUntil(() -> shops.getAdapter().getCount() > 1);
		waitUntil(() -> shops.getChildCount() > 1);

		View screen = main.getWindow().getDecorView();
		StringBuilder texts = new StringBuilder();
		collectTexts(screen, texts);
		System.out.println("== On the screen:\n" + texts);
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, which under Maven is the project root.
		try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== Screenshot: target/launch.png");
		assertTrue(texts.length() > 0);
	}

	/**
	 * Depth-first in child order, so texts print top-down as laid out in the tree.
	 */
	private static void collectTexts(View view, StringBuilder texts) {
		// An INVISIBLE or GONE view hides its whole subtree, so none of its texts are printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
