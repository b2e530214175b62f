/*
 * Static helpers that the app's screens and services share: reading a text asset, checking the
 * network, building song and poster paths, formatting a time, and turning error codes into
 * messages or an alert dialog. getSongPath and getPosterPath both build on getFolder, so a song's
 * audio file and its poster sit side by side in one external-storage folder and are named by the
 * song's title.
 */
package com.zalriza.android.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class Helper {
	public static final String SONGS_FOLDER = "SongsForKids";

	/**
	 * The text of an asset, or "" when it can't be read.
	 */
	public static String readFile(Context context, String name) {
		try {
			InputStream in = context.getAssets().open(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Copies the asset in 4 KB chunks until read returns -1 at the end of the stream.
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (IOException e) {
			Debug.log("Unable to read " + name);
			return "";
		}
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network the manager returns null. Both that case and a network that is
		// known but not connected count as offline.
		return info != null && info.isConnected();
	}

	public static String getSongPath(String title) {
		// Example: the title "Colors Song" gives <folder>/Colors Song.mp3. The title is used as it
		// is, with no escaping.
		return getFolder() + "/" + title + ".mp3";
	}

	public static String getPosterPath(String title) {
		return getFolder() + "/" + title + ".png";
	}

	private static String getFolder() {
		return new File(Environment.getExternalStorageDirectory(), SONGS_FOLDER).getPath();
	}

	public static String changeMilliSecondsToTime(long milliseconds) {
		long seconds = milliseconds / 1000;
		// Example: 95000 ms is 95 s, which shows as 01:35, and any part of a second is dropped.
		// Minutes are not capped at 59, so one hour shows as 60:00.
		return String.format("%02d:%02d", seconds / 60, seconds % 60);
	}

	public static class Errors {
		public static String errorMessage(int code) {
			// Codes 1, 2, 3 and 20 each have their own text. Any other code gets the generic
			// message.
			switch (code) {
				case 1:
					return "This song is not downloaded. Please connect to the internet to play it.";
				case 2:
					return "Downloads and offline listening are in the paid version only. Please connect to the internet or purchase a subscription.";
				case 3:
					return "Unable to play this song. Please try again.";
				case 20:
					return "Unable to fetch the songs list. Please try again later.";
				default:
					return "Something went wrong. Please try again.";
			}
		}

		public static void alertMessage(int code, Context context) {
			// The dialog's only button closes it. The context has to be one that can show a
			// dialog, such as an Activity.
			new AlertDialog.Builder(context)
				.setMessage(errorMessage(code))
				.setPositiveButton("OK", null)
				.show();
		}
	}
}
