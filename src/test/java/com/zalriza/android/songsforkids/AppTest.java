package com.zalriza.android.songsforkids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.zalriza.android.songsforkids.data.Settings;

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
		assertEquals("Free", new Settings(app).get("key='app_type'").value);
		main.findViewById(R.id.imagePlaySongs).performClick();
		SongsList list = Host.next(main, SongsList.class);
		Host.waitFor("the songs list", () -> list.adapter != null);
		assertEquals(3, list.listData.size());
		assertEquals("Baa Baa Black Sheep", list.listData.get(0).get("title"));
		assertEquals(Integer.toString(R.drawable.bullet_red), list.listData.get(0).get("indicator"));
		assertEquals(3, list.songsList.getAdapter().getCount());
	}
}
