/*
 * Runs on the IntentService worker thread and handles one intent at a time. For each song, a songs
 * row is added first and then the audio and the poster are fetched. On success the row is marked
 * downloaded and its size is stored. On any failure the row and both files are removed. When the
 * batch ends, the service clears EslKidsApp.downloading and broadcasts BROADCAST_ACTION_COMPLETE
 * so that the list can refresh.
 */
package com.zalriza.android.songsforkids;

import android.app.IntentService;
import android.content.Intent;

import com.zalriza.android.helpers.Debug;
import com.zalriza.android.helpers.Helper;
import com.zalriza.android.songsforkids.data.AppSettings;
import com.zalriza.android.songsforkids.data.Data;
import com.zalriza.android.songsforkids.data.Song;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Downloads the song passed as the extra "song", or every song of the current list that is not
 * downloaded yet, with its poster, and stores a songs row for each.
 */
public class MusicDownloader extends IntentService {
	/**
	 * Sent after every batch, whether or not any song succeeded.
	 */
	public static final String BROADCAST_ACTION_COMPLETE = "com.zalriza.android.songsforkids.downloadComplete";

	public MusicDownloader() {
		super("MusicDownloader");
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onHandleIntent(Intent intent) {
		EslKidsApp app = (EslKidsApp) getApplicationContext();
		Data appData = app.getData();
		ArrayList<HashMap<String, String>> songs = new ArrayList<HashMap<String, String>>();
		if (intent.hasExtra("song")) {
			songs.add((HashMap<String, String>) intent.getSerializableExtra("song"));
		}
		else {
			songs.addAll(appData.refreshDbSongs());
		}
		for (HashMap<String, String> song : songs) {
			download(song, appData, app.getSettings().language);
		}
		EslKidsApp.downloading = false;
		sendBroadcast(new Intent(BROADCAST_ACTION_COMPLETE));
	}

	private void download(HashMap<String, String> song, Data appData, String language) {
		String id = song.get("id");
		String title = song.get("title");
		Song tblSong = new Song(this);
		// A song that already has a row is skipped, so a repeated request or a download-all never
		// fetches it twice.
		if (tblSong.songExists(id)) {
			return;
		}
		// The row is stored with size 0 before anything is fetched. duration and release have to
		// hold numeric text for these parses to succeed.
		Song.Row row = tblSong.add(id, title, song.get("description"), Integer.parseInt(song.get("duration")),
				Long.parseLong(song.get("release")), 0, language);
		File songFile = new File(Helper.getSongPath(title));
		File posterFile = new File(Helper.getPosterPath(title));
		try {
			row.size = save(appData.getSongDownloadUrl(song.get("download_url")), songFile);
			// The poster's URL is the images prefix followed by the song id.
			save(AppSettings.IMAGES_URL_PREFIX + id, posterFile);
			row.status = Song.STATUS_DOWNLOADED;
			row.save();
		}
		catch (Exception e) {
			Debug.log("Unable to download " + title + ": " + e);
			row.delete();
			songFile.delete();
			posterFile.delete();
		}
	}

	private int save(String url, File file) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Any status other than 200 becomes an IOException, so download removes the row and any
		// partial files.
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
		}
		file.getParentFile().mkdirs();
		InputStream in = connection.getInputStream();
		FileOutputStream out = new FileOutputStream(file);
		int size = 0;
		byte[] buffer = new byte[8192];
		// Copies the body in 8 KB chunks and adds each chunk's length to size, which becomes the
		// byte count stored in the row.
		for (int n; (n = in.read(buffer)) > 0; size += n) {
			out.write(buffer, 0, n);
		}
		out.close();
		in.close();
		return size;
	}
}
