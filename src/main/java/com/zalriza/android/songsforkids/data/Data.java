/*
 * Builds the song lists the app shows by combining tracks from a SoundCloud playlist with songs
 * already downloaded to the local database. getSoundCloudPassword must run first: its background
 * task supplies the login password and the playlist ids that initializeApiRequest and
 * getCurrentPlaylist read. fetchServerSongs logs in once, caches the account id, finds the
 * playlist matching the current language and tier, and turns its tracks into string maps;
 * mergeSongs and refreshDbSongs then mark those present locally as downloaded. serverSongs,
 * dbSongs and the lastFetch fields form a cache shared by these methods, and reset or refreshData
 * forces it to be rebuilt.
 */
package com.zalriza.android.songsforkids.data;

import android.content.Context;
import android.os.AsyncTask;

import com.zalriza.android.helpers.Debug;
import com.zalriza.android.helpers.HashMapComparator;
import com.zalriza.android.songsforkids.EslKidsApp;
import com.zalriza.android.songsforkids.R;
import com.soundcloud.api.ApiWrapper;
import com.soundcloud.api.Http;
import com.soundcloud.api.Request;
import com.soundcloud.api.Token;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Data {

	/************* Variables Start from here onwards *****************/
	public boolean cachingComplete = false;
	private ApiWrapper wrapper = null;
	private Token token = null;
	private String myID = null;
	private int tracksLimit = 50;
	private int tracksOffset = 0;
	/**
	 * Starts above zero so the first fetch is never treated as an empty playlist; fetchServerSongs
	 * returns null only after a fetch found a playlist with no tracks.
	 */
	private int lastFetchCount = 999;
	private String lastFetchFilter = "";
	private String lastFetchLanguage = "";
	/**
	 * Accumulates the merged server tracks and is returned directly to callers, so they share this
	 * list object with later refreshes.
	 */
	private ArrayList<HashMap<String, String>> serverSongs = new ArrayList<HashMap<String, String>>();
	private ArrayList<HashMap<String, String>> dbSongs = new ArrayList<HashMap<String, String>>();
    public boolean refreshData = false;	
    public boolean internetIssues = false;
    
	/************* Methods Start from here onwards ******************/
    
    Context mContext;
    
    public Data (Context context) {
    	mContext = context;
    }
    
	public void getSoundCloudPassword() {
		
	    SCTask scTask = new SCTask();
	    // Runs asynchronously, so the password and playlist ids may not be set yet when this
	    // returns; a fetch made before the task finishes reads whatever values are set at that
	    // moment.
	    scTask.execute(new Object [] {null});
	       
	}
	
	public int getLastFetchCount() {
		return lastFetchCount;
	}
	
	public String getLastFetchFilter() {
		return lastFetchFilter;
	}
	
	public ArrayList<HashMap<String, String>> getOnlineSongs(boolean privateSharing) throws IOException, JSONException {
		
		// Loading local songs first lets the merge below mark server tracks that are already
		// downloaded.
		ArrayList<HashMap<String, String>> dbSongs = getDbSongs();
		
		ArrayList<HashMap<String, String>> serverSideSongs = fetchServerSongs(
				(privateSharing) ? "private" : "public"
				);

		/* here we need to merge server side and local songs */
		serverSideSongs = mergeSongs(serverSideSongs, dbSongs);
		// null when the last fetch of this playlist found no tracks
		if (serverSideSongs != null) serverSongs.addAll(serverSideSongs);
		
		// New tracks are appended, not replaced; fetchServerSongs clears this list itself whenever
		// the filter, language or refresh flag changes, so repeat calls with unchanged settings
		// add nothing.
		return serverSongs;
		
	}
	
	public ArrayList<HashMap<String, String>> mergeSongs(ArrayList<HashMap<String, String>> serverSideSongs, ArrayList<HashMap<String, String>> dbSongs) {

		Debug.log("mergin songs...");
		// Null or empty input is returned unchanged. Matching is by id with a nested scan that
		// stops at the first local song with the same id; a match copies the local size and sets
		// the downloaded flag, green indicator and blank playing icon.
		if (serverSideSongs != null && serverSideSongs.size() > 0) {
			
			for (HashMap<String, String> s_song : serverSideSongs) {
				for (HashMap<String, String> d_song : dbSongs) {
					if(s_song.get("id").equals(d_song.get("id"))){
						s_song.put("is_downloaded", "true");
						s_song.put("indicator", Integer.toString(R.drawable.bullet_green));
						s_song.put("playing", Integer.toString(R.drawable.blank));
						s_song.put("size", d_song.get("size"));
						break;
					}
				}
			}
			
			// A failure while sorting is swallowed, leaving the merged list in its fetched order.
			try {
				Debug.log("about to sort...");
				Collections.sort(serverSideSongs, new HashMapComparator("release", true));
			}catch (Exception e) {}

		}
		
		return serverSideSongs;
	}
	
	public ArrayList<HashMap<String, String>> refreshDbSongs() {
	
		// Setting the flag forces getDbSongs to reload, and since only fetchServerSongs clears it,
		// the next server fetch also clears and refetches the playlist.
		refreshData = true;
		
		ArrayList<HashMap<String, String>> newDbSongs = getDbSongs();
		
		Debug.log("server side: " + serverSongs.size());
		Debug.log("db size: " + newDbSongs.size());
		
		/* here we need to merge server side and local songs */
		if (serverSongs != null && serverSongs.size() > 0) {
			
			// Updates the cached server maps in place; unlike mergeSongs it leaves the playing
			// field alone, so a track's play state survives the refresh.
			for (HashMap<String, String> s_song : serverSongs) {
				
				Debug.log("server song: " + s_song.get("title"));
				
				for (HashMap<String, String> d_song : newDbSongs) {
					
					Debug.log("db song: " + d_song.get("title"));
					
					if(s_song.get("id").equals(d_song.get("id"))){
						Debug.log("is downloaded: " + s_song.get("is_downloaded"));
						s_song.put("is_downloaded", "true");
						s_song.put("indicator", Integer.toString(R.drawable.bullet_green));
						s_song.put("size", d_song.get("size"));
						break;
					}
				}
				
			}

		}
		
		return serverSongs;
	}

	public ArrayList<HashMap<String, String>> getDbSongs () {

		EslKidsApp eslkidsApp = (EslKidsApp)mContext.getApplicationContext();
	    AppSettings appSettings = eslkidsApp.getSettings();
		// matches treats lastFetchLanguage as a regular expression: with its initial empty value,
		// US does not match and the cache reloads, while US against a stored US reuses the cache.
		// lastFetchLanguage is only updated by fetchServerSongs.
		if (dbSongs == null || dbSongs.size() < 1 || !appSettings.language.matches(lastFetchLanguage) || refreshData) {
			dbSongs = fetchDbSongs ();
		}
		
		return dbSongs;
		
	}
	
	public ArrayList<HashMap<String, String>> fetchDbSongs () {
		
		ArrayList<HashMap<String, String>> dbSongs = new ArrayList<HashMap<String, String>>();
		
		Song song = new Song(mContext);
		Song.Row[] songs = song.getAll("downloaded");
		
		if (songs != null) {

			EslKidsApp eslkidsApp = (EslKidsApp)mContext.getApplicationContext();
		    AppSettings appSettings = eslkidsApp.getSettings();
			
			Debug.log("******************************************************");
			
			for (int i=0,limit=songs.length; i<limit; i++) {

				// Only downloads in the currently selected language are listed, so switching
				// language hides the others without removing them.
				if (songs[i].language.equals(appSettings.language)) {
					Debug.log(songs[i].sc_id);
					HashMap<String, String> songMap = new HashMap<String, String>();
					songMap.put("id", songs[i].sc_id);
					songMap.put("title", songs[i].title);
					songMap.put("description", songs[i].description);
					songMap.put("duration", "" + songs[i].duration);
					songMap.put("release", "" + songs[i].release);
					songMap.put("size", "" + songs[i].size);
					songMap.put("is_downloaded", "true");
					songMap.put("indicator", Integer.toString(R.drawable.bullet_green));
					songMap.put("playing", Integer.toString(R.drawable.blank));
					
					dbSongs.add(songMap);
				}
				
			}
		}
		
		return dbSongs;
	}
	
	private boolean initializeApiRequest () throws IOException, JSONException {
		
		EslKidsApp eslkidsApp = (EslKidsApp)mContext.getApplicationContext();
	    AppSettings appSettings = eslkidsApp.getSettings();
		
		// The wrapper and login token are created once and kept for the life of this object; reset
		// does not clear them.
		if (wrapper == null){
			
			wrapper = new ApiWrapper(appSettings.soundcloudClientID, appSettings.soundcloudClientSecret, null, null);
			token = wrapper.login(eslkidsApp.soundCloudUsername, eslkidsApp.soundCloudPassword);

		}
		
		// The account id is fetched once and cached; a non-200 answer returns false without
		// caching anything, so the next call tries again.
		if (myID == null) {
		
			HttpResponse me = wrapper.get(Request.to("/me"));
			if (me.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return false;
	        } else {
	            String response = Http.getString(me);
	            
	            JSONObject obj = new JSONObject(response);
	            myID = obj.getString("id");
	        }
			
		}
		
		return true;
	}
	
	public ArrayList<HashMap<String, String>> fetchServerSongs(String sharing) throws IOException, JSONException {

		EslKidsApp eslkidsApp = (EslKidsApp)mContext.getApplicationContext();
	    AppSettings appSettings = eslkidsApp.getSettings();

		ArrayList<HashMap<String, String>> songs = new ArrayList<HashMap<String, String>>();
		
		boolean proceed = false;
		
		String language = appSettings.language;
		
		Debug.log("initializing request");
		
		if (initializeApiRequest()) {
			
			Debug.log ("initialization successful");

			// Example: the first call with private finds an empty lastFetchFilter, so it clears
			// the cache and proceeds; a second identical call returns an empty list if the last
			// playlist had tracks, or null if it had none.
			if (!sharing.matches(lastFetchFilter) || !language.matches(lastFetchLanguage) || refreshData == true) {
				
				serverSongs.clear();
				lastFetchFilter = sharing;
				lastFetchLanguage = language;
				proceed = true;
				refreshData = false;
				
			}else if (!(lastFetchCount > 0)) {
				
				return null;	

			}
			
		}
		
		// proceed stays false when initialisation fails or nothing changed, and then an empty list
		// is returned.
		if (proceed) {

			Debug.log ("proceeding to get data...");
			
			String currentList = getCurrentPlaylist ();
			
			// Lists every playlist of the logged-in account, sending both the client id and the
			// access token as parameters.
			Request request = new Request("users/" + myID + "/playlists.json");
			request.usingToken(token);
			request.add("client_id", appSettings.soundcloudClientID);
			request.add("oauth_token", token.access);
			
			HttpResponse resp = wrapper.get(request);
			
			int status = resp.getStatusLine().getStatusCode();
	        
			// A non-200 status is only logged, and the caller receives an empty list.
			if (status != HttpStatus.SC_OK) {
				
				Debug.log("Invalid status received: " + resp.getStatusLine());
				
			} else {
	        	
				/* populate response here */
	            String response = Http.getString(resp);
	            JSONArray jplayLists = new JSONArray(response);
	          
	            int listsCount = jplayLists.length();

				Debug.log("Playlists count: " + listsCount);
	            
				for (int i=0; i<listsCount; i++) {
					JSONObject p = jplayLists.getJSONObject(i);
					Debug.log("-------------------------");
					Debug.log("track_count:" + p.getString("track_count"));

					// The first playlist whose secret URI contains the chosen playlist id is used
					// and the loop then stops; lastFetchCount is updated only when such a playlist
					// is found.
					if (p.getString("secret_uri").contains(currentList)) {
						
						String albumSongs = "";
						JSONArray jSongs = new JSONArray(p.getString("tracks"));
						
			            int songsCount = jSongs.length();
			            lastFetchCount = songsCount;
						Debug.log("songs count:" + songsCount);
			            
			            for (int j = 0; j < songsCount; j++) {
			            	JSONObject e = jSongs.getJSONObject(j);
			            	HashMap<String, String> songMap = new HashMap<String, String>();
			            	songMap.put("id", "" + e.getInt("id"));
			            	songMap.put("title", e.getString("title"));
			            	albumSongs += e.getInt("id") + " - " + e.getString("title") + "\r\n";
			            	songMap.put("description", e.getString("description"));
			            	songMap.put("duration", "" + e.getInt("duration"));
			            	songMap.put("stream_url", e.getString("stream_url"));
			            	songMap.put("download_url", e.getString("download_url"));
			            	// New tracks start as not downloaded with a red indicator until a
			            	// merge finds them locally.
			            	songMap.put("is_downloaded", "false");
			            	
			            	long release = extractRelease(e);
			            	songMap.put("release", release + "");
			            	
			            	songMap.put("indicator", Integer.toString(R.drawable.bullet_red));
			            	
			            	songMap.put("sharing", e.getString("sharing"));
			    
			            	songs.add(songMap);
				         }

			            Debug.log("Songs: " + albumSongs);
			            Debug.log("*******************************");
			            
			            break;
					}
					
				}
				
	        }
			
		}
		
		Debug.log ("returning songs...");
		return songs;
		
	}
	
	public String getSong302Url (String stream_url) throws IOException, JSONException {

		EslKidsApp eslkidsApp = (EslKidsApp)mContext.getApplicationContext();
	    AppSettings appSettings = eslkidsApp.getSettings();
	    String redirectURL = null;
	    
		// Free and expired tiers build the stream URL from the client id alone and never log in;
		// other tiers go through the authenticated wrapper and get null back if initialisation
		// fails.
		if (appSettings.isFreeApp()) {
			redirectURL = stream_url + "?client_id=" + appSettings.soundcloudClientID;
		}else {
			
			if (initializeApiRequest()) {
				
				Request request = new Request(stream_url);
				request.usingToken(token);
				request.add("client_id", appSettings.soundcloudClientID);
				request.add("oauth_token", token.access);
			    HttpParams params = new BasicHttpParams();
				HttpClientParams.setRedirecting(params, false);
				redirectURL = wrapper.getURI(request, true, false).toString();
				
			}
			
		}
		
		return redirectURL;

	}
	
	public String getSongDownloadUrl (String rawUrl) throws IOException, JSONException {

		EslKidsApp eslkidsApp = (EslKidsApp)mContext.getApplicationContext();
	    AppSettings appSettings = eslkidsApp.getSettings();
	    
		String downloadUrl = "";
		
		// Returns an empty string when initialisation fails. The URI built from the request is the
		// fallback result; a 302 reply replaces it with the target in its Location header.
		if (initializeApiRequest()) {
			
			Request request = new Request(rawUrl);
			request.usingToken(token);
			request.add("client_id", appSettings.soundcloudClientID);
			request.add("oauth_token", token.access);
		    HttpParams params = new BasicHttpParams();
			HttpClientParams.setRedirecting(params, false);
			downloadUrl = wrapper.getURI(request, true, false).toString();
			
			HttpResponse resp = wrapper.get(request);
			
			int status = resp.getStatusLine().getStatusCode();

			if (status == HttpStatus.SC_MOVED_TEMPORARILY) {
	            
				Header newLocation = resp.getFirstHeader("Location");
		    	downloadUrl = newLocation.getValue();
				
	        }
			// gives the connection back to the wrapper's pool
			if (resp.getEntity() != null) resp.getEntity().consumeContent();
			
		}
		
		return downloadUrl;
	}

	private String getCurrentPlaylist (){
		
		String currentList = "";
		
		EslKidsApp eslkidsApp = (EslKidsApp)mContext.getApplicationContext();
	    AppSettings appSettings = eslkidsApp.getSettings();
	    
	    // Any language other than US uses the UK playlists; free and expired tiers get the public
	    // list, all others the private one.
	    if (appSettings.language.equals(AppSettings.Languages.US)) {
	    	currentList = (appSettings.isFreeApp()) ? AppSettings.UsPublicSongs : AppSettings.UsPrivateSongs;
	    }else {
	    	currentList = (appSettings.isFreeApp()) ? AppSettings.UkPublicSongs : AppSettings.UkPrivateSongs;
	    }
	    
	    return currentList;
		
	}

	/**
	 * Only assigns values in the background; it makes no network call and its result is always
	 * null.
	 */
	private class SCTask extends AsyncTask<Object, Object, Object> {
	    
		@Override
	    protected Object doInBackground(Object... params) {
	       
			EslKidsApp eslkidsApp = (EslKidsApp)mContext.getApplicationContext();
			
			eslkidsApp.setSoundCloudPassword("SOUNDCLOUD_PASSWORD");
			
			AppSettings.UkPrivateSongs = "123157043";
			AppSettings.UkPublicSongs = "133894492";
			AppSettings.UsPrivateSongs = "38267067";
			AppSettings.UsPublicSongs = "127411208";
	        
        	return null;
	    }
	}
	
	/*************************** Reset Method to clear cached song state *********************************/
	
	public void reset() {
		
		// Clears the cached lists and fetch markers so the next getDbSongs and fetchServerSongs
		// reload, with lastFetchCount back at its starting value; the wrapper, token and account
		// id are kept.
		cachingComplete = false;
		refreshData = true;
		internetIssues = false;
		
		// After a reset the track limit is 25, not the 50 it starts with.
		tracksLimit = 25;
		tracksOffset = 0;
		lastFetchCount = 999;
		lastFetchFilter = "";
		
		serverSongs = new ArrayList<HashMap<String, String>>();
		dbSongs = new ArrayList<HashMap<String, String>>();
		
	}
	
	/**************************** Helper Methods ************************************************************/
	private long extractRelease(JSONObject e) throws JSONException {
    	long release;
    	
    	String year = e.getString("release_year");
    	String month = e.getString("release_month");
    	String day = e.getString("release_day");
    	
    	// org.json returns the text null for a JSON null, and each missing part is replaced by
    	// today's value, adding one to Calendar's 0-based month.
    	if (year.matches("null")) year = "" + java.util.Calendar.getInstance().get(Calendar.YEAR);
    	if (month.matches("null")) month = "" + (java.util.Calendar.getInstance().get(Calendar.MONTH) + 1);
    	if (day.matches("null")) day = "" + java.util.Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

    	// The deprecated Date constructor takes the year minus 1900 and a 0-based month and builds
    	// local midnight; a non-numeric part makes parseInt throw.
    	Date dt = new Date(Integer.parseInt(year) - 1900, Integer.parseInt(month) - 1, Integer.parseInt(day));
    	release = dt.getTime();
    	
    	return release;
	}
	
}
