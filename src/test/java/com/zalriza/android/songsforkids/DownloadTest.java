/*
 * Robolectric tests of the paid app's downloads: one song on request, all songs from the menu,
 * reading the songs table while a download runs, and turning songs back to online only. Each test
 * restarts the app as Paid and opens the songs list. MusicDownloader runs when Host.idle finds its
 * started intent, and a download counts as complete when the song's indicator turns green. The
 * helpers check a download against the songs table, both files on storage and the list's indicator
 * together.
 */
package com.zalriza.android.songsforkids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalriza.android.helpers.Helper;
import com.zalriza.android.songsforkids.data.Song;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** The paid app's downloads: app_type is set in the settings table first. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	EslKidsApp app;
	SongsList list;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		app = (EslKidsApp) RuntimeEnvironment.getApplication();
		Host.restartAs("Paid");
		list = Host.openSongs();
	}

	/**
	 * Returns the row whose sc_id equals the given song id, or null when no row matches.
	 */
	Song.Row row(String id) {
		for (Song.Row row : new Song(app).getAll()) {
			if (row.sc_id.equals(id)) {
				return row;
			}
		}
		return null;
	}

	boolean downloaded(HashMap<String, String> song) {
		Song.Row row = row(song.get("id"));
		// A song counts as downloaded only when all four agree: the row's status, a non-empty
		// audio file, a non-empty poster file and a green indicator.
		return row != null && row.status.equals(Song.STATUS_DOWNLOADED)
				&& new File(Helper.getSongPath(song.get("title"))).length() > 0
				&& new File(Helper.getPosterPath(song.get("title"))).length() > 0
				&& song.get("indicator").equals(Integer.toString(R.drawable.bullet_green));
	}

	/** Waits until the downloadComplete broadcast has refreshed the list and the song shows green. */
	void waitForDownloads(HashMap<String, String> song) throws InterruptedException {
		Host.waitFor("the downloads", () -> song.get("indicator").equals(Integer.toString(R.drawable.bullet_green)));
		// MusicDownloader clears the flag before it sends its broadcast, so the flag is already
		// false by the time the list shows green.
		assertFalse(EslKidsApp.downloading);
	}

	void confirmAndWaitFor(String toast) throws InterruptedException {
		// Accepts the latest confirmation dialog, then waits for the toast that the deletion
		// shows.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor(toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void downloadOneSongThenPlayAndRemoveItOffline() throws Exception {
		// Uses index 1 so that the song at index 0 can be checked as left untouched.
		HashMap<String, String> song = list.listData.get(1);
		SongsListTest.longPress(list, 1, 0);
		// In the paid app, the long-press menu for a song that is not on the phone offers only the
		// download.
		assertEquals("[Download this song]", list.menuItems.toString());
		waitForDownloads(song);
		assertTrue(downloaded(song));
		assertFalse(downloaded(list.listData.get(0)));
		// The release value has to pass unchanged from the list map into the row's long column.
		assertEquals(Long.parseLong(song.get("release")), row(song.get("id")).release);

		SongsListTest.goOffline();
		// Offline and with the app rebuilt, the list comes from the phone's songs, so it holds
		// only the one that was downloaded.
		app.onCreate();
		list = Host.openSongs();
		assertEquals("[" + song.get("title") + "]", SongsListTest.titles(list).toString());
		SongsListTest.tap(list, 0);
		assertTrue(Host.player.isPlayingSong());
		// Playback of the local file goes through an input stream rather than a URL.
		assertTrue(Host.player.songInputStream != null);

		SongsListTest.longPress(list, 0, 0);
		assertEquals("[Make this song available only when online]", list.menuItems.toString());
		confirmAndWaitFor("Selected Song deleted from SD Card");
		assertTrue(list.listData.isEmpty());
		// getAll on an empty songs table returns null.
		assertNull(new Song(app).getAll());
		assertFalse(new File(Helper.getSongPath(song.get("title"))).exists());
	}

	@Test
	public void downloadAllSongsThenMakeOneOnlineOnly() throws Exception {
		HashMap<String, String> missing = list.listData.get(3);
		// Points this song's download URL at another id so that its fetch fails, which exercises
		// the cleanup after a failed download.
		missing.put("download_url", missing.get("download_url").replace(missing.get("id"), "9999"));
		shadowOf(list).clickMenuItem(R.id.downloadAllSongs);
		// Download-all runs as a single batch, so once the first song turns green the batch and
		// its broadcast have finished.
		waitForDownloads(list.listData.get(0));
		for (HashMap<String, String> song : list.listData.subList(0, 3)) {
			assertTrue(song.get("title"), downloaded(song));
		}
		// a song that fails leaves no row and no file behind
		assertFalse(new Song(app).songExists(missing.get("id")));
		assertFalse(new File(Helper.getSongPath(missing.get("title"))).exists());
		HashMap<String, String> song = list.listData.get(2);
		SongsListTest.longPress(list, 2, 0);
		confirmAndWaitFor("Selected Song deleted from SD Card");
		assertEquals(Integer.toString(R.drawable.bullet_red), song.get("indicator"));
		assertFalse(new Song(app).songExists(song.get("id")));
		assertFalse(new File(Helper.getSongPath(song.get("title"))).exists());
		assertFalse(new File(Helper.getPosterPath(song.get("title"))).exists());
		// Three songs were downloaded and one was made online only, which leaves two.
		assertEquals(2, new Song(app).getAll().length);
	}

	@Test
	public void songsTableReadsWhileAllSongsDownload() throws Exception {
		shadowOf(list).clickMenuItem(R.id.downloadAllSongs);
		// Lets the download start before the reader begins, so that the reads overlap the writes.
		Host.idle();
		Thread reader = new Thread(() -> {
			// Many quick reads make it likely that one of them meets a write in progress.
			for (int i = 0; i < 2000; i++) {
				new Song(app).getAll();
			}
		});
		reader.setDaemon(true);
		reader.start();
		waitForDownloads(list.listData.get(0));
		// The reader has up to 30 more seconds after the downloads finish. If it is still alive
		// after that, it is stuck.
		reader.join(30000);
		assertFalse("the reader still spins in DbTable's busy-wait", reader.isAlive());
	}

	@Test
	public void allSongsOnlineOnly() throws Exception {
		shadowOf(list).clickMenuItem(R.id.downloadAllSongs);
		waitForDownloads(list.listData.get(0));
		// the list is opened offline, from the phone's songs, and the phone is online again
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Saved before going offline so that the same connected network can be put back later.
		NetworkInfo online = cm.getActiveNetworkInfo();
		SongsListTest.goOffline();
		app.onCreate();
		list = Host.openSongs();
		shadowOf(cm).setActiveNetworkInfo(online);
		shadowOf(list).clickMenuItem(R.id.allSongsOnline);
		confirmAndWaitFor("Selected Songs deleted from SD Card");
		assertNull(new Song(app).getAll());
		// Once the local songs are cleared, the list again holds all four online songs, each red
		// and not downloaded, and the player shares the very same list object.
		assertEquals(4, list.listData.size());
		assertEquals("false", list.listData.get(0).get("is_downloaded"));
		assertEquals(Integer.toString(R.drawable.bullet_red), ((Map<?, ?>) list.songsList.getAdapter().getItem(0)).get("indicator"));
		assertSame(list.listData, Host.player.songs);
		assertFalse(new File(Helper.getSongPath(list.listData.get(0).get("title"))).exists());
	}
}
