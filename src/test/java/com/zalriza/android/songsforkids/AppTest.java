/*
 * Robolectric tests of the app as a whole: the launcher and the free songs list, opening a
 * database written with the version 1 schema, and the database still working after a failing SQL
 * statement. Host.setUp prepares the services and media before each test. The tests check results
 * through the activities' fields and through newly built Settings and Song tables.
 */
package com.zalriza.android.songsforkids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.zalriza.android.songsforkids.data.AppSettings;
import com.zalriza.android.songsforkids.data.Settings;
import com.zalriza.android.songsforkids.data.Song;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	EslKidsApp app;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		app = (EslKidsApp) RuntimeEnvironment.getApplication();
	}

	@Test
	public void startShowsLauncherAndFreeSongsList() throws Exception {
		Activity main = Host.launch();
		assertTrue(main instanceof MainActivity);
		assertEquals("Free", new AppSettings(app).appType);
		main.findViewById(R.id.imagePlaySongs).performClick();
		SongsList list = Host.next(main, SongsList.class);
		// Waits for the background fetch. The free list then holds three songs, and the first is
		// marked red because it is not downloaded.
		Host.waitFor("the songs list", () -> list.adapter != null);
		assertEquals(3, list.listData.size());
		assertEquals("Baa Baa Black Sheep", list.listData.get(0).get("title"));
		assertEquals(Integer.toString(R.drawable.bullet_red), list.listData.get(0).get("indicator"));
		assertEquals(3, list.songsList.getAdapter().getCount());
	}

	@Test
	public void upgradesAVersionOneDatabase() {
		// Starts with no database, so the old schema written below is the only one there.
		app.deleteDatabase("eslkids");
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("eslkids"), null);
		db.execSQL("CREATE TABLE settings ( id INTEGER PRIMARY KEY AUTOINCREMENT, key text NOT NULL, value text NOT NULL);");
		db.execSQL("INSERT INTO settings VALUES (?, ?, ?)", new Object[] {1, "app_type", "Paid"});
		// This version 1 songs table has no language or status column. The assertions below expect
		// the upgraded row to read as downloaded, with language US.
		db.execSQL("CREATE TABLE songs ( id INTEGER PRIMARY KEY AUTOINCREMENT, sc_id text NOT NULL, title text NOT NULL, description text NOT NULL, duration INTEGER NOT NULL, release INTEGER NOT NULL, size INTEGER NOT NULL);");
		db.execSQL("INSERT INTO songs (sc_id, title, description, duration, release, size) VALUES (?, ?, ?, ?, ?, ?)",
				new Object[] {"2001", "Days of the Week", "", 101000, 5000000000000L, 10});
		db.setVersion(1);
		db.close();
		// Rebuilding the settings on the old file runs the upgrade, and the saved Paid type has to
		// come through it.
		app.onCreate();
		assertEquals("Paid", app.getSettings().appType);
		Settings.Row[] settings = new Settings(app).getAllSettings();
		// The upgrade adds a language setting, which is expected as the last row with the value
		// US.
		assertEquals("language=US", settings[settings.length - 1].key + "=" + settings[settings.length - 1].value);
		Song.Row[] songs = new Song(app).getAll(Song.STATUS_DOWNLOADED);
		assertEquals(1, songs.length);
		assertEquals("US", songs[0].language);
		assertEquals(5000000000000L, songs[0].release);
	}

	@Test
	public void aFailedStatementLeavesTheDatabaseUsable() throws Exception {
		Song songs = new Song(app);
		// an invalid where clause, then a plain read; each on a thread that a stuck busy-wait cannot hang
		for (Runnable statement : new Runnable[] {() -> songs.get("sc_id="), () -> songs.new Row().delete("sc_id="), () -> songs.getAll()}) {
			Thread thread = new Thread(() -> {
				try {
					statement.run();
				} catch (SQLiteException e) {
					// the invalid where clause
				}
			});
			// A daemon thread that is still spinning does not keep the JVM alive after the test.
			thread.setDaemon(true);
			thread.start();
			thread.join(10000);
			assertFalse("a statement spins in DbTable's busy-wait", thread.isAlive());
		}
	}
}
