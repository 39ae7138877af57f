/*
 * Base for the app's Robolectric tests. Before each test a stub server starts with its clock fixed
 * at 10:00 local time today, and the JVM's HTTP proxy properties point at it, so the app's
 * requests reach it whatever host they name. The static helpers drive the paused main looper until
 * a condition holds, launch and chain activities, lay out views, and fake touches and typing, so
 * subclasses can walk screens the way a user does.
 */
package com.calleno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calleno.ui.MainActivity;
import com.calleno.ui.base.LoginActivity;
import com.calleno.ui.shop.ShopDetailActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Starts a fresh stub server for each test (its clock at 10:00 today) and points the app's server
 * root at it through the JVM's proxy setting, as a run does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/**
	 * A new instance per test, so no data carries over between tests.
	 */
	protected StubServer server;

	@Before
	public void startServer() {
		ZoneId zone = ZoneId.systemDefault();
		// Port 0 leaves the choice to the server; getPort gives the real one for the proxy setting
		// below.
		server = new StubServer(0, Clock.fixed(LocalDate.now().atTime(10, 0).atZone(zone).toInstant(), zone));
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.getPort()));
	}

	@After
	public void stopServer() {
		// The app's request queue is stopped before the server so no queued request hits a closed
		// port during teardown.
		AppController.getInstance().getRequestQueue().stop();
		server.stop();
	}

	/**
	 * Runs the main looper (and its clock) until the condition holds; replies come from other threads.
	 */
	protected static void waitUntil(BooleanSupplier condition) {
		// Ten seconds of wall time; fail throws, which is the loop's only other exit.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Advances the looper's clock 100 ms and runs whatever is due, so delayed posts and
			// replies handed back to the main thread get delivered.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting");
			}
			try {
				// A short pause lets network threads make progress between looper runs.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Runs the main looper for a second of its clock and of the wall clock, so that a message or a
	 * reply that is not to come would have come.
	 */
	protected static void settle() {
		long clock = SystemClock.uptimeMillis() + 1000, wall = System.currentTimeMillis() + 1000;
		// Both clocks matter: delayed messages need looper time, network replies need real time.
		waitUntil(() -> SystemClock.uptimeMillis() > clock && System.currentTimeMillis() > wall);
	}

	/**
	 * A pull down from the list's top, as a finger makes it.
	 */
	protected static void pullDown(PullToRefreshListView pull) {
		// The view is given a tall size first so that touches at y 900 land inside it.
		layout(pull, 5000);
		long t = SystemClock.uptimeMillis();
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 50 }, { MotionEvent.ACTION_MOVE, 300 },
				{ MotionEvent.ACTION_MOVE, 900 }, { MotionEvent.ACTION_UP, 900 } }) {
			// All four events share the down time t; x stays at 500 while y goes from 50 to 900, a
			// pull of 850 pixels.
			pull.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 500, e[1], 0));
		}
	}

	protected static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		// setup drives create, start, resume and visible, as a real launch does.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/**
	 * The Activity that `from` started last, which must be of the given class, now running.
	 */
	protected static <T extends Activity> T next(Activity from, Class<T> cls) {
		// This reads and removes the started intent, so a second call sees the next one.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing was started", intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return launch(cls, intent);
	}

	/**
	 * Hands a finished child's result to the parent that started it for a result.
	 */
	protected static void returnResult(Activity parent, Activity child) {
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
	}

	/**
	 * The LoginActivity that `from` opened, given the README's user; it is done when it returns.
	 */
	protected static LoginActivity logIn(Activity from) {
		LoginActivity login = next(from, LoginActivity.class);
		type(login, R.id.et_phone, "13800000000");
		type(login, R.id.et_password, "123456");
		click(login, R.id.btn_login);
		// isFinishing turns true once login calls finish after a successful reply.
		waitUntil(login::isFinishing);
		return login;
	}

	/**
	 * The list laid out on a tall screen, and its row at that index.
	 */
	protected static View row(ListView list, int index) {
		layout(list, 5000);
		// The index counts the list's laid-out child views, not adapter positions.
		return list.getChildAt(index);
	}

	/**
	 * The view measured and laid out on a screen 1080 wide and that tall.
	 */
	protected static void layout(View view, int height) {
		view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 1080, height);
	}

	/** Home's first shop row (鸭血粉丝汤馆, the best seller, up_price 15) opened, its menu loaded. */
	protected static ShopDetailActivity openFirstShop() {
		MainActivity main = launch(MainActivity.class, new Intent());
		ListView home = ((PullToRefreshListView) main.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		// The list counts more than one entry only once shop rows have arrived.
		waitUntil(() -> home.getCount() > 1);
		row(home, 1).performClick();
		ShopDetailActivity shop = next(main, ShopDetailActivity.class);
		ListView menu = (ListView) shop.findViewById(R.id.list_view);
		// More than two entries is taken as the menu having loaded.
		waitUntil(() -> menu.getCount() > 2);
		return shop;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		// Fails with an assertion instead of a NullPointerException when the id is not on the
		// screen.
		assertNotNull(view);
		view.performClick();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected static String toast() {
		// Reads the text of the most recent toast shown in this test.
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Asks the stub server directly, as a check of what it now holds.
	 */
	protected JSONObject serverGet(String pathAndQuery) throws Exception {
		URL url = new URL("http://127.0.0.1:" + server.getPort() + "/" + pathAndQuery);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		// The reply body is read as UTF-8 and must be a single JSON object; a non-2xx status makes
		// getInputStream throw.
		try (InputStream in = connection.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
