package com.zalriza.android.songsforkids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.function.BooleanSupplier;

/**
 * The host's part that Robolectric leaves out, shared by the start command and the tests: it
 * starts the stand-ins of stubs/, creates the services that the app binds and starts, and gives
 * MediaPlayer a length for any source.
 */
public class Host {
	public static final int SONG_LENGTH = 30000;
	public static MusicPlayerService player;
	public static DataSource lastSource;

	public static void setUp() throws Exception {
		stubs.SoundCloudStandIn.start();
		stubs.Billing.setPaid(false);
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			lastSource = source;
			return new ShadowMediaPlayer.MediaInfo(SONG_LENGTH, 0);
		});
		Application app = RuntimeEnvironment.getApplication();
		player = Robolectric.setupService(MusicPlayerService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, MusicPlayerService.class), player.onBind(null));
	}

	/** The launcher activity that the manifest names, started as Android starts it. */
	public static Activity launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
	}

	/** The activity that the given one started last, created and shown. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The songs screen as the user opens it from the launcher, after its list has loaded or failed. */
	public static SongsList openSongs() throws Exception {
		Toast before = ShadowToast.getLatestToast();
		Activity main = launch();
		main.findViewById(R.id.imagePlaySongs).performClick();
		SongsList list = next(main, SongsList.class);
		waitFor("the songs list", () -> list.adapter != null || ShadowToast.getLatestToast() != before);
		return list;
	}

	/**
	 * Writes app_type in the settings table and starts the app again on the same database, the
	 * way the tests reach the paid app.
	 */
	public static void restartAs(String appType) {
		EslKidsApp app = (EslKidsApp) RuntimeEnvironment.getApplication();
		app.getSettings().appType = appType;
		app.getSettings().update(1);
		app.onCreate();
	}

	/** Runs what is due on the main thread, and the services that the app started. */
	public static void idle() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		for (Intent intent; (intent = app.getNextStartedService()) != null;) {
			if (intent.getComponent().getClassName().equals(MusicDownloader.class.getName())) {
				Robolectric.buildIntentService(MusicDownloader.class, intent).create().get().onStartCommand(intent, 0, 1);
			}
			else {
				player.onStartCommand(intent, 0, 1);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles until the condition holds, for background work such as the app's AsyncTasks. */
	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
		}
		fail("timed out waiting for " + what);
	}
}
