/*
 * Holds the app-wide AppSettings and Data, which onCreate builds from the database. Calling
 * onCreate again rebuilds both, and that is how the tests reload saved settings. The class also
 * keeps the SoundCloud credentials and the static downloading flag, which MusicDownloader clears
 * after its downloads.
 */
package com.zalriza.android.songsforkids;

import android.app.Application;

import com.zalriza.android.songsforkids.data.AppSettings;
import com.zalriza.android.songsforkids.data.Data;

public class EslKidsApp extends Application {
	public static boolean downloading = false;
	public String soundCloudUsername = "SOUNDCLOUD_USERNAME";
	public String soundCloudPassword = null;
	private AppSettings settings = null;
	private Data data = null;
	private MusicPlayerService musicService = null;

	@Override
	public void onCreate() {
		super.onCreate();
		settings = new AppSettings(this);
		data = new Data(this);
		// sets the SoundCloud password and the playlist ids before the first fetch
		data.getSoundCloudPassword();
	}

	public AppSettings getSettings() {
		return settings;
	}

	public Data getData() {
		return data;
	}

	public void setMusicService(MusicPlayerService service) {
		musicService = service;
	}

	public void setSoundCloudPassword(String password) {
		soundCloudPassword = password;
	}
}
