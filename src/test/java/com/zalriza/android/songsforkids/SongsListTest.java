/*
 * Robolectric tests of the songs list screen: fetching the free and paid playlists, streaming and
 * the player controls, play-all and shuffle, the language toggle, the help, lyrics and poster
 * popups, the long-press menu, and offline cases. The static helpers tap rows, press header
 * buttons by position, move the main looper's clock forward and read views, and DownloadTest
 * reuses them. After each action, Host.idle runs the player service commands that were started and
 * the main-thread work that is due, so the assertions see the result.
 */
package com.zalriza.android.songsforkids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalriza.android.helpers.Helper;
import com.zalriza.android.songsforkids.data.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class SongsListTest {
	EslKidsApp app;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		app = (EslKidsApp) RuntimeEnvironment.getApplication();
	}

	static ArrayList<String> titles(SongsList list) {
		// Collects the titles in list order, so that a whole list can be compared as one string.
		ArrayList<String> titles = new ArrayList<String>();
		for (HashMap<String, String> song : list.listData) {
			titles.add(song.get("title"));
		}
		return titles;
	}

	@Test
	public void paidAppListsThePrivatePlaylist() throws Exception {
		Host.restartAs("Paid");
		SongsList list = Host.openSongs();
		// The paid list holds four songs, one more than the free list.
		assertEquals("[Alphabet Song, Days of the Week, Months of the Year, Twinkle Twinkle Little Star]", titles(list).toString());
		tap(list, 0);
		assertTrue(Host.player.isPlayingSong());
		// Streaming this playlist needs the account token, so the URI that was played has to be
		// the stream URL followed by a query that includes oauth_token.
		String uri = ReflectionHelpers.getField(Host.lastSource, "dataSource");
		assertTrue(uri, uri.startsWith(list.listData.get(0).get("stream_url") + "?") && uri.contains("oauth_token="));
	}

	@Test
	public void wrongAccountPasswordGivesFetchError() throws Exception {
		// Waits for the password fetched at app start, so that the wrong value set next is not
		// overwritten by it afterwards.
		Host.waitFor("the SoundCloud password", () -> app.soundCloudPassword != null);
		app.setSoundCloudPassword("wrong");
		SongsList list = Host.openSongs();
		// A failed fetch leaves the adapter unset and shows error 20.
		assertNull(list.adapter);
		assertEquals(Helper.Errors.errorMessage(20), ShadowToast.getTextOfLatestToast());
	}

	static String text(SongsList list, int id) {
		return ((TextView) list.findViewById(id)).getText().toString();
	}

	static int image(View view) {
		// Identifies an image by the drawable resource it was created from.
		return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
	}

	static View headerButton(SongsList list, int index) {
		// Returns a header button by index. The tests use 0 for play-all, 1 for shuffle, 2 for
		// language and 3 for help.
		return ((ViewGroup) list.findViewById(R.id.buttonsContainer)).getChildAt(index);
	}

	static void idleFor(long ms) {
		// Moves the main looper's clock forward, which runs the player's timed updates such as
		// progress and completion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static boolean anyDialogShowing() {
		// True when any dialog ever shown is still showing, which catches a Buffering dialog left
		// behind.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				return true;
			}
		}
		return false;
	}

	static void tap(SongsList list, int position) {
		// Clicks the row, then lets the player service and the main thread finish their work.
		list.songsList.performItemClick(null, position, 0);
		Host.idle();
	}

	static void goOffline() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With a null active network, Helper.isNetworkAvailable reports offline.
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	@Test
	public void tapSongStreamsItAndShowsThePlayer() throws Exception {
		SongsList list = Host.openSongs();
		list.songsList.performItemClick(null, 2, 0);
		// A dialog shows while the song prepares and is gone after idling.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		Host.idle();
		assertFalse(anyDialogShowing());
		assertEquals(View.VISIBLE, list.findViewById(R.id.mediaPlayer).getVisibility());
		assertEquals("Twinkle Twinkle Little Star", text(list, R.id.songTitle));
		// 01:35 comes from a duration between 95 and 96 seconds, since changeMilliSecondsToTime
		// drops the part of a second.
		assertEquals("01:35", text(list, R.id.songDuration));
		// A song from the public list is opened with the client id query, not with an account
		// token.
		String stream = list.listData.get(2).get("stream_url") + "?client_id=YOUR_SOUNDCLOUD_CLIENT_ID";
		assertEquals(DataSource.toDataSource(app, Uri.parse(stream)), Host.lastSource);
		assertEquals(android.R.drawable.ic_media_pause, image(list.findViewById(R.id.playPauseSong)));
		// The foreground notification names the song that is playing.
		assertEquals("Twinkle Twinkle Little Star", shadowOf(Host.player).getLastForegroundNotification().extras.getString("android.text"));
		idleFor(3000);
		// The seek bar counts seconds, so 3000 ms on the clock gives 3 and shows as 00:03.
		assertEquals(3, ((SeekBar) list.findViewById(R.id.songProgress)).getProgress());
		assertEquals("00:03", text(list, R.id.elapsedTime));
	}

	@Test
	public void songThatCannotPlayGivesErrorMessage() throws Exception {
		SongsList list = Host.openSongs();
		// Marks as downloaded a song that has no local file, so playing it fails with error 3.
		list.listData.get(0).put("is_downloaded", "true");
		tap(list, 0);
		assertEquals(Helper.Errors.errorMessage(3), ShadowToast.getTextOfLatestToast());
		assertFalse(anyDialogShowing());
		assertFalse(Host.player.isPlayingSong());
	}

	@Test
	public void playerControls() throws Exception {
		SongsList list = Host.openSongs();
		tap(list, 0);
		// A second tap on the song that is playing pauses it.
		tap(list, 0);
		assertFalse(Host.player.isPlayingSong());
		list.findViewById(R.id.playPauseSong).performClick();
		assertTrue(Host.player.isPlayingSong());
		list.findViewById(R.id.playPauseSong).performClick();
		assertFalse(Host.player.isPlayingSong());
		assertEquals(android.R.drawable.ic_media_play, image(list.findViewById(R.id.playPauseSong)));
		list.findViewById(R.id.playPauseSong).performClick();
		assertTrue(Host.player.isPlayingSong());
		idleFor(10000);
		int elapsed = list.songElapsedSeconds;
		list.findViewById(R.id.forwardSong).performClick();
		Host.idle();
		// Forward and rewind each land 5000 ms from the position read before the forward press.
		assertEquals(elapsed + 5000, Host.player.getPosition());
		list.findViewById(R.id.rewindSong).performClick();
		Host.idle();
		assertEquals(elapsed - 5000, Host.player.getPosition());
		SeekBar seekBar = (SeekBar) list.findViewById(R.id.songProgress);
		// Seek bar progress is in seconds, so a user change to 20 seeks to 20000 ms.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 20, true);
		Host.idle();
		assertEquals(20000, Host.player.getPosition());
		// Previous from the first song wraps around to the last, and Next from the last wraps
		// around to the first.
		list.findViewById(R.id.prevSong).performClick();
		Host.idle();
		assertEquals("Twinkle Twinkle Little Star", text(list, R.id.songTitle));
		list.findViewById(R.id.nextSong).performClick();
		Host.idle();
		assertEquals("Baa Baa Black Sheep", text(list, R.id.songTitle));
		assertTrue(Host.player.isPlayingSong());
		list.findViewById(R.id.hidePlayer).performClick();
		assertEquals(View.GONE, list.findViewById(R.id.mediaPlayer).getVisibility());
	}

	@Test
	public void playAllAdvancesWhenASongCompletes() throws Exception {
		SongsList list = Host.openSongs();
		headerButton(list, 0).performClick();
		Host.idle();
		// Turning play-all on shows the repeat image and starts from the first song.
		assertEquals(R.drawable.repeat, image(headerButton(list, 0)));
		assertEquals("Baa Baa Black Sheep", text(list, R.id.songTitle));
		// Running the clock for one song length completes that song, and play-all moves on to the
		// next one.
		idleFor(Host.SONG_LENGTH);
		Host.idle();
		assertEquals("Colors Song", text(list, R.id.songTitle));
		assertTrue(Host.player.isPlayingSong());
		// a later Next press leaves no Buffering dialog behind
		list.findViewById(R.id.nextSong).performClick();
		Host.idle();
		assertEquals("Twinkle Twinkle Little Star", text(list, R.id.songTitle));
		assertFalse(anyDialogShowing());
		headerButton(list, 0).performClick();
		assertEquals(R.drawable.repeat_grey, image(headerButton(list, 0)));
	}

	@Test
	public void shuffleNeverRepeatsTheSameSong() throws Exception {
		SongsList list = Host.openSongs();
		headerButton(list, 1).performClick();
		assertEquals(R.drawable.shuffle, image(headerButton(list, 1)));
		tap(list, 1);
		// With only three songs there are few choices, so ten presses would very likely land on
		// the current song again if shuffle allowed it.
		for (int i = 0; i < 10; i++) {
			int current = Host.player.getCurrentSong();
			list.findViewById(R.id.nextSong).performClick();
			Host.idle();
			assertNotEquals(current, Host.player.getCurrentSong());
		}
		headerButton(list, 1).performClick();
		assertEquals(R.drawable.shuffle_grey, image(headerButton(list, 1)));
	}

	@Test
	public void languageToggleSavesAndRefetches() throws Exception {
		SongsList list = Host.openSongs();
		// The language button saves the choice and fetches the list again, and a new adapter
		// object marks the new list.
		headerButton(list, 2).performClick();
		Object oldAdapter = list.adapter;
		Host.waitFor("the British list", () -> list.adapter != oldAdapter);
		assertEquals(R.drawable.uk, image(headerButton(list, 2)));
		assertEquals("British", new AppSettings(app).language);
		assertEquals("[Humpty Dumpty, London Bridge]", titles(list).toString());
		// Rebuilding the app reloads the saved language from the database.
		app.onCreate();
		assertEquals("British", app.getSettings().language);
		// a toggle whose fetch fails shows no rows that the list no longer holds
		tap(list, 1);
		goOffline();
		headerButton(list, 2).performClick();
		// In the free app, being offline gives error 2.
		Host.waitFor("the fetch error", () -> Helper.Errors.errorMessage(2).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, list.songsList.getAdapter().getCount());
		list.findViewById(R.id.buttonPoster).performClick();
		list.findViewById(R.id.buttonLyrics).performClick();
		// No popup opens, because the row that was selected is no longer in the list.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
	}

	static String popupHtml(int webViewId) {
		// Reads the HTML of the latest popup's WebView, and fails if that popup is not showing.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return shadowOf((WebView) popup.getContentView().findViewById(webViewId)).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void helpLyricsAndPosterPopups() throws Exception {
		SongsList list = Host.openSongs();
		headerButton(list, 3).performClick();
		assertTrue(popupHtml(R.id.helpText).contains("Using the player"));
		tap(list, 2);
		list.findViewById(R.id.buttonLyrics).performClick();
		assertTrue(popupHtml(R.id.songInfo).contains("Twinkle, twinkle, little star,<br />How I wonder"));
		list.findViewById(R.id.buttonPoster).performClick();
		// Online, the poster is the images URL for the song's id. Offline, it is the poster file
		// on storage.
		assertTrue(popupHtml(R.id.songInfo).contains("src=\"" + AppSettings.IMAGES_URL_PREFIX + "1001\""));
		goOffline();
		list.findViewById(R.id.buttonPoster).performClick();
		assertTrue(popupHtml(R.id.songInfo).contains("src=\"file://" + Helper.getPosterPath("Twinkle Twinkle Little Star") + "\""));
	}

	static void longPress(SongsList list, int position, int item) {
		// Calls the long-press listener directly, then clicks the given item in the popup's menu
		// list.
		list.songsList.getOnItemLongClickListener().onItemLongClick(list.songsList, null, position, 0);
		ListView menu = (ListView) shadowOf(list.longPressPopup).getView();
		menu.performItemClick(null, item, 0);
	}

	@Test
	public void freeLongPressMenu() throws Exception {
		SongsList list = Host.openSongs();
		longPress(list, 0, 0);
		// The free menu has three items. Its download item only shows error 2, because downloads
		// need the paid app.
		assertEquals("[Download this song, Purchase Paid Subscription, Connect with KinderTunes Account]", list.menuItems.toString());
		assertEquals(Helper.Errors.errorMessage(2), ShadowToast.getTextOfLatestToast());
		longPress(list, 0, 1);
		// Purchase and login reopen the launcher with the long action extras 2 and 1.
		assertEquals(2L, shadowOf(list).getNextStartedActivity().getLongExtra("action", 0));
		longPress(list, 0, 2);
		assertEquals(1L, shadowOf(list).getNextStartedActivity().getLongExtra("action", 0));
	}

	@Test
	public void offlineFreeAppShowsMessage() throws Exception {
		goOffline();
		SongsList list = Host.openSongs();
		assertEquals(Helper.Errors.errorMessage(2), ShadowToast.getTextOfLatestToast());
		// With no list loaded while offline, play-all starts nothing.
		headerButton(list, 0).performClick();
		assertFalse(Host.player.isPlayingSong());
	}

	@Test
	public void offlineSongNotDownloadedCannotPlay() throws Exception {
		Host.restartAs("Paid");
		SongsList list = Host.openSongs();
		goOffline();
		tap(list, 0);
		// The paid list loads online, then the phone goes offline, so a song that is not on the
		// phone shows error 1 in an alert.
		assertEquals(Helper.Errors.errorMessage(1), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(Host.player.isPlayingSong());
	}
}
