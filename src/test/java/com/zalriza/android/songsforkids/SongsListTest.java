package com.zalriza.android.songsforkids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zalriza.android.helpers.Helper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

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
		assertEquals("[Alphabet Song, Days of the Week, Months of the Year, Twinkle Twinkle Little Star]", titles(list).toString());
	}

	@Test
	public void wrongAccountPasswordGivesFetchError() throws Exception {
		Host.waitFor("the SoundCloud password", () -> app.soundCloudPassword != null);
		app.setSoundCloudPassword("wrong");
		SongsList list = Host.openSongs();
		assertNull(list.adapter);
		assertEquals(Helper.Errors.errorMessage(20), ShadowToast.getTextOfLatestToast());
	}
}
