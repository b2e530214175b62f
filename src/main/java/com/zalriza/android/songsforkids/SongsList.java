/*
 * Shows the song catalogue as a sortable list and drives a bound playback service from it, with a
 * player bar, poster and lyrics popups, and a long-press menu to download a song or remove its
 * offline copy. FetchDataTask fills listData off the UI thread, then initializeList wraps it in
 * the adapter and the same list is handed to the service through setList, so list positions and
 * the service's song index stay interchangeable. Playback state comes back through broadcasts that
 * move the seek bar, swap the play/pause icon and mark the playing row. The service is bound and
 * started in onCreate and released in onDestroy; player receivers live from onStart to onStop and
 * the download receiver from onResume to onPause.
 */
package com.zalriza.android.songsforkids;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.DatabaseUtils;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zalriza.android.helpers.Debug;
import com.zalriza.android.helpers.DxWebViewClient;
import com.zalriza.android.helpers.Helper;
import com.zalriza.android.songsforkids.data.AppSettings;
import com.zalriza.android.songsforkids.data.Data;
import com.zalriza.android.songsforkids.data.Song;
import com.zalriza.android.songsforkids.db.DbHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class SongsList extends CustomTitleActivity{
	/**
	 * Set to this activity in onResume and cleared in onPause, so it is non-null only while the
	 * list is in the foreground.
	 */
	public static SongsList songsListActivityInstance = null;
	private static boolean updating = false;
	Data appData = null;
	AppSettings appSettings = null;
	ListView songsList = null;
	protected SimpleAdapter adapter = null;
	/**
	 * Each row is a string map read with the keys "id", "title", "duration", "description",
	 * "is_downloaded", "indicator" and "playing". The fetch and remove-all tasks assign a new list
	 * to this field, then rebuild the adapter and pass the new list to the service, because both
	 * hold the list object they were given.
	 */
	ArrayList<HashMap<String, String>> listData = null;
	/**
	 * -99 marks "no song chosen": onResume skips the player refresh for it, the delete task resets
	 * to it, and the play/pause button maps any negative value to row 0.
	 */
	int selectedSongIndex = -99;
	/**
	 * Row position of the last long press; the delete confirmation and MoveSelectedSongOnlineTask
	 * compare it with the current and selected song and remove this row.
	 */
	int longPressedIndex = 0;
	/**
	 * Set after every successful fetch so the next tap on the already selected row starts playback
	 * from the new list instead of being treated as a pause on the old one.
	 */
	boolean languageChanged = false;
	/**
	 * 0 means no error; the background tasks store a code here that is later passed to
	 * Helper.Errors.errorMessage for the toast text.
	 */
	protected int errorInFetch = 0;
	/**
	 * Backing list of the long-press dialog, refilled on each long press; the click handler in
	 * createLongPressMenu acts on the position (0, 1 or 2), not on the text.
	 */
	protected ArrayList<String> menuItems = new ArrayList<String>();
	protected ArrayAdapter<String> menuAdpter;
	TextView loading = null;
	HashMap<String, String> longPressedSong;
	private MusicPlayerService musicSrv;
	private Intent playIntent;
	private boolean musicBound = false;
	/**
	 * Set in onPause so onResume knows the list listeners were removed and must be rebuilt through
	 * initializeList.
	 */
	private boolean activityPaused = false;
	/**
	 * Tells a song paused by the user apart from one never started, so the play/pause button
	 * resumes with go() rather than starting the selected song over.
	 */
	private boolean playbackPaused = false;
	AlertDialog longPressPopup;
	private TextView title, elapsedTime, duration; // song title, elapsed time and duration
	private SeekBar seekBar; // song progress
	private LinearLayout playerControls;
	private Button btnPoster, btnLyrics;
	private ImageView imgPrev, imgRewind, imgPlayPause, imgForward, imgNext;
	/**
	 * The popup window currently open; its close button dismisses it and clears this field.
	 */
	private PopupWindow pw = null; 
	private ProgressDialog processingDialog;
	/**
	 * Holds the raw progress extra of the latest progress broadcast, before rounding to seconds;
	 * rewind and forward seek 5000 below or above it, the same unit the seek bar converts to by
	 * multiplying seconds by 1000.
	 */
	int songElapsedSeconds = 0;

	// connect to the service
	private ServiceConnection musicConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Debug.log("List's OnServiceConnected");
			MusicPlayerService.MusicPlayerBinder binder = (MusicPlayerService.MusicPlayerBinder) service;
			// get service
			musicSrv = binder.getService();
			// Covers both orders with FetchDataTask: if the fetch has finished, the loaded list
			// goes to the service here; if the service connects first it gets the still-empty list
			// and FetchDataTask.onPostExecute passes the real one later.
			if(!musicSrv.isPlayingSong()) {
				musicSrv.setList(listData);
			}
			else{
				// A song already playing means the service survived from an earlier session, so
				// only the player bar is redrawn from the service's current song and the list is
				// left alone.
				updateUI();
			}
			EslKidsApp app = (EslKidsApp)getApplicationContext();
			// The application object keeps its own reference to the service, cleared again on
			// disconnect and in onDestroy.
			app.setMusicService(musicSrv);
			musicBound = true;
		}
			
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Debug.log("in list - service disconnected");
			EslKidsApp app = (EslKidsApp)getApplicationContext();
			app.setMusicService(null);
			musicBound = false;
		}
	};

    
    /**
     * Reloads the list when a download finishes; it is registered only between onResume and
     * onPause, so completions while the screen is hidden are not delivered here.
     */
    private BroadcastReceiver downloaderBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				Debug.log("Songs List - Broadcast Receiver");
				if(action.equals(MusicDownloader.BROADCAST_ACTION_COMPLETE)){
					Debug.log("Songs List - Calling refresh list");
					refreshList();
				}
			}
	};
	
	/**
	 * One receiver registered for five player actions in onStart, dispatching on the action
	 * string.
	 */
	private BroadcastReceiver appBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals(MusicPlayerService.BROADCAST_ACTION_START)){
				Debug.log("Songs List - MusicPlayerService.BROADCAST_ACTION_START");
				// updateUI opens a "Buffering" dialog whenever playback is requested; a start or
				// error broadcast is what closes it.
				if (processingDialog != null && processingDialog.isShowing()) {
					processingDialog.dismiss();
					processingDialog = null;
				}
				updatePausePlay();
			}
			else if(action.equals(MusicPlayerService.BROADCAST_ACTION_STOP)){
				Debug.log("Songs List - MusicPlayerService.BROADCAST_ACTION_STOP");
				updatePausePlay();
				// The row of the song that stopped keeps the current-song icon, and the bar is
				// reset to zero.
				HashMap<String, String> map = musicSrv.currentSong;
				if(map != null){
					map.put("playing", Integer.toString(R.drawable.current));
				}
				adapter.notifyDataSetChanged();
				seekBar.setProgress(0);
				elapsedTime.setText("00:00");
			}
			else if(action.equals(MusicPlayerService.BROADCAST_ACTION_PROGRESS)){
				int progress = intent.getIntExtra("progress", 0);
				songElapsedSeconds = progress;
				// Rounds up to whole seconds because the seek bar counts seconds; for example a
				// progress of 61250 becomes ceil(61.25) = 62, so the bar shows 62 and the label is
				// built from 62000 ms.
				progress = (int)Math.ceil(progress/1000.0); // set fraction milliseconds to next higher full second
				seekBar.setProgress(progress);
				String ps = Helper.changeMilliSecondsToTime(progress * 1000);
				elapsedTime.setText(ps);
			}
			else if(action.equals(MusicPlayerService.BROADCAST_ACTION_NEXT)){
				// The service sends the position of the new track; updateUI then reloads the
				// title, duration and row icon and opens the buffering dialog.
				selectedSongIndex = intent.getIntExtra("index", 0);
				updateUI();
			}
			else if(action.equals(MusicPlayerService.BROADCAST_ACTION_ERROR)){
				Debug.log("Songs List - MusicPlayerService.BROADCAST_ACTION_ERROR");
				if (processingDialog != null && processingDialog.isShowing()) {
					processingDialog.dismiss();
					processingDialog = null;
				}
				updatePausePlay();
				Toast.makeText(mContext, Helper.Errors.errorMessage(3), Toast.LENGTH_LONG).show();
			}
		}
	};
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		Debug.log("Songs List - onCreate");
		EslKidsApp app = (EslKidsApp)getApplicationContext();
		appSettings = app.getSettings();

		// The free variant uses a different layout that also carries an HTML message loaded from a
		// text asset.
		if(appSettings.isFreeApp()){
			setContentView(R.layout.list_trial);
			WebView text = (WebView) findViewById(R.id.purchaseText);
	        String html = Helper.readFile(this, "list_message.txt");
	        text.loadData(html, "text/html", "UTF-8");
	        text.setWebViewClient(new DxWebViewClient(this));
		}
		else{
			setContentView(R.layout.list);
		}
	    setTitle("Songs");
	    addButtons();
	    
        appData = app.getData();
        
        listData = new ArrayList<HashMap<String,String>>();
        songsList = (ListView)findViewById(R.id.songsList);
        loading = (TextView)findViewById(R.id.loading);
    	// Runs the fetch on a background thread; onPostExecute then builds the adapter and
    	// listeners.
    	new FetchDataTask().execute(new Object[]{null});

        createLongPressMenu();
        initPlayerControls();
        
        playIntent = new Intent(this, MusicPlayerService.class);
		// Binding gives this activity the service object; starting it as well keeps it running
		// independently of the binding until stopService in onDestroy.
		bindService(playIntent, musicConnection, Context.BIND_AUTO_CREATE);
		startService(playIntent);
		// The player bar stays hidden until updateUI shows it for a requested song.
		playerControls.setVisibility(View.GONE);
    }

	@Override
    protected void onStart() {
        super.onStart();
		Debug.log("Songs List - onStart");
		// The same receiver is registered once per action, and the single unregisterReceiver in
		// onStop removes all five registrations.
		registerReceiver(appBroadcastReceiver, new IntentFilter(MusicPlayerService.BROADCAST_ACTION_PROGRESS));
		registerReceiver(appBroadcastReceiver, new IntentFilter(MusicPlayerService.BROADCAST_ACTION_START));
		registerReceiver(appBroadcastReceiver, new IntentFilter(MusicPlayerService.BROADCAST_ACTION_STOP));
		registerReceiver(appBroadcastReceiver, new IntentFilter(MusicPlayerService.BROADCAST_ACTION_NEXT));
		registerReceiver(appBroadcastReceiver, new IntentFilter(MusicPlayerService.BROADCAST_ACTION_ERROR));
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		Debug.log("Songs List - onResume");
		// Only after a real pause: initializeList re-sorts the list, rebuilds the adapter and
		// restores the click listeners cleared in onPause. updateUI(false) refreshes the player
		// text without opening the buffering dialog.
		if(activityPaused){
			initializeList();
		    adapter.notifyDataSetChanged();
		    if(musicBound && selectedSongIndex != -99){
			    updateUI(false);
		    }
	        activityPaused = false;
		}
		songsListActivityInstance = this; 
		// Registered here and unregistered in onPause, so this pair must stay balanced.
		registerReceiver(downloaderBroadcastReceiver, new IntentFilter(MusicDownloader.BROADCAST_ACTION_COMPLETE));
	}
	
	@Override
    protected void onPause() {
		Debug.log("Songs List - onPause");
        activityPaused = true;
        // Listeners are removed while paused and are attached again only by initializeList in
        // onResume.
        songsList.setOnItemClickListener(null);
        songsList.setOnItemLongClickListener(null);
        songsList.setOnScrollListener(null);
        songsListActivityInstance = null;
        unregisterReceiver(downloaderBroadcastReceiver);
		super.onPause();
    }

    @Override
    protected void onStop() {
    	Debug.log("Songs List - onStop");
        // After unregistering the player receiver no start broadcast can close the buffering
        // dialog, so it is closed here.
        if (processingDialog != null && processingDialog.isShowing()) {
			processingDialog.dismiss();
			processingDialog = null;
		}
        unregisterReceiver(appBroadcastReceiver);
		super.onStop();
    }
    
    @Override
    protected void onDestroy() {
    	Debug.log("Songs List - onDestroy");
		// Requests the service to stop and drops the binding; the application's reference is
		// cleared too, so the service object is no longer reachable through it.
		stopService(playIntent);
		unbindService(musicConnection);
		musicSrv=null;
		EslKidsApp app = (EslKidsApp)getApplicationContext();
		app.setMusicService(musicSrv);
    	super.onDestroy();
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	boolean result = false;
		if(listData.size() > 0){
    		super.onCreateOptionsMenu(menu);
    		MenuInflater inflatter = getMenuInflater();
    		if(appSettings.isFreeApp()){
    			inflatter.inflate(R.menu.menu_free_songs_list, menu);
    		}
    		else{
    			inflatter.inflate(R.menu.menu_paid_songs_list, menu);
    		}
			result = true;
		}
		return result;
    }
  
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Always returns false after handling the item. The help entries finish this activity,
        // which leads to onDestroy and so to stopping the player service.
        switch (item.getItemId()) {
            case R.id.purchase:
            	purchaseIntent();
                break;
            case R.id.account:
            	loginIntent();
            	break;
            case R.id.downloadAllSongs:
            	// The global downloading flag is raised before the downloader service starts, for
            	// every song at once here.
            	EslKidsApp.downloading = true;
            	Intent downloadIntent = new Intent(this, MusicDownloader.class);
            	startService(downloadIntent);
				Toast.makeText(this, "Songs are being downloaded in the background. You can continue using the application", Toast.LENGTH_LONG).show();
            	break;
            case R.id.allSongsOnline:
            	AlertDialog.Builder builder = new AlertDialog.Builder(this);
            	builder.setMessage("Are you sure you want to remove all songs from your phone?")
            	       .setCancelable(false)
            	       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            	           public void onClick(DialogInterface dlg, int id) {
            	        	   // The task runs only after the user confirms; the dialog cannot be
            	        	   // dismissed by touching outside it.
            	        	   new AllSongsOnlineOnlyTask().execute(new Object[]{null});
            	           }
            	       })
            	       .setNegativeButton("No", new DialogInterface.OnClickListener() {
            	           public void onClick(DialogInterface dialog, int id) {
            	                dialog.cancel();
            	           }
            	       })
        	    			.setTitle("Confirmation");
            	AlertDialog alert = builder.create();
            	alert.show();
            	break;
            case R.id.about:
            	Intent about = new Intent(SongsList.this, HelpActivity.class);
    			startActivity(about);
    			finish();
            	break;
            case R.id.instructions:
            	Intent instructions = new Intent(SongsList.this, HelpActivity.class);
   			 	startActivity(instructions);
   			 	finish();
             	break;
        }
		return false;
    }

    /**
     * Sorts listData in place by title with String.compareTo, which is case-sensitive, so "Zebra"
     * sorts before "apple". Every row needs a non-null title. Because positions after sorting are
     * what taps and the service use, the list must be sorted before it reaches setList, which the
     * fetch and remove-all tasks do by calling this first.
     */
    protected void setAdapter() {
		if(listData == null){
			listData = new ArrayList<HashMap<String,String>>();
		}
		Collections.sort(listData, new Comparator<HashMap<String, String>>() {
			@Override
			public int compare(HashMap<String,String> m1, HashMap<String,String> m2) {
				return m1.get("title").compareTo(m2.get("title"));
			}
		});
		// The values of "indicator" and "playing" are drawable ids stored as strings, which
		// SimpleAdapter binds to the image cells of the row.
		adapter = new SimpleAdapter(this, listData, R.layout.songs_row, new String[] {"indicator" ,"id", "title", "playing" }, 
										new int[] {R.id.indicatorCell, R.id.idCell, R.id.titleCell, R.id.playingCell}  );
		songsList.setAdapter(adapter);
	}

	/**
	 * Rebuilds the adapter and attaches the long-press and tap listeners; onResume and
	 * FetchDataTask call it.
	 */
	protected void initializeList() throws IndexOutOfBoundsException {
		setAdapter();
		songsList.setEmptyView(findViewById(android.R.id.empty));
		songsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> av, View v, int pos, long id) {
				HashMap<String,String> map = listData.get(pos);
				// Free users always see three items (positions 0 to 2); paid users see one item at
				// position 0 whose wording depends on whether the song is stored on the device.
				menuItems.clear();
				if(appSettings.isFreeApp()){
					menuItems.add("Download this song");
					menuItems.add("Purchase Paid Subscription");
					menuItems.add("Connect with KinderTunes Account");
				}
				else{
					// matches treats "true" as a whole-string pattern, so only the exact value
					// "true" counts as downloaded.
					if(map.get("is_downloaded").matches("true")){
	            		menuItems.add("Make this song available only when online");
					}
	            	else{
	            		menuItems.add("Download this song");
	            	}
				}
        		menuAdpter.notifyDataSetChanged();
        		longPressedIndex = pos;
        		longPressedSong = map;
        		longPressPopup.show();
				return true;
			}
		});
		
		songsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View v, int position, long id) {
				// A tap on the row already selected pauses it only while it plays; on a paused or
				// stopped song that tap does nothing. Any other row, or the first tap after a new
				// fetch, starts that row.
				if(position == selectedSongIndex && !languageChanged){
					if(musicSrv.isPlayingSong()){
						// pause song
						imgPlayPause.performClick();
					}
				}
				else{
					selectedSongIndex = position;
					languageChanged = false;
					playSelectedSong();
				}
			}
		});
	}

	/**
	 * Looks up the player bar views and wires its buttons to the service; every handler assumes
	 * the service is connected.
	 */
	protected void initPlayerControls() {
		title = (TextView) findViewById(R.id.songTitle);
		elapsedTime = (TextView) findViewById(R.id.elapsedTime);
		duration = (TextView) findViewById(R.id.songDuration);
		playerControls = (LinearLayout) findViewById(R.id.mediaPlayer);
		
		btnPoster = (Button) findViewById(R.id.buttonPoster);
		btnPoster.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				String urlPrefix = AppSettings.IMAGES_URL_PREFIX;
				// The song shown is the one the service reports as current, checked against the
				// list size so a stale index opens no popup.
				int position = musicSrv.getCurrentSong();
				HashMap<String,String> map = position < listData.size() ? listData.get(position) : null;
				if(map != null){
					boolean isLandscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
				    
					Display display = SongsList.this.getWindowManager().getDefaultDisplay();
					Point size = new Point();
					display.getSize(size);
					int screenWidth = size.x;
					int screenHeight = size.y;
				    int imgWidth = AppSettings.Poster.width;
				    int imgHeight = AppSettings.Poster.height;
				    float density  = Resources.getSystem().getDisplayMetrics().density;
				    // Poster size is given in dp and scaled to pixels. For example a width of 300
				    // at density 2 becomes 600 px; on a 480 px wide screen it is cut to 480 -
				    // (int)(20 / 2) = 470.
				    imgWidth = (int)(imgWidth * density); 
				    imgHeight = (int)(imgHeight * density);
				    Integer webViewWidth = null;
				    int widthMargin = (int)(20 / density);
				    if(screenWidth < imgWidth){
				    	imgWidth = screenWidth - widthMargin;
				    }
				    
				    String strImg = "";
				    String html = Helper.readFile(SongsList.this, "song_popup_header.txt");
					String url = "";
					// Online the poster comes from the image URL prefix plus the song id; offline
					// from the local poster file, and a failure to build that path leaves the URL
					// empty.
					if(Helper.isNetworkAvailable(mContext)){
						url = urlPrefix + map.get("id");
					}
					else{
						try {
							url = "file://" + Helper.getPosterPath(map.get("title")); 
						} catch (Exception e) {
						}
					}
					html = html + "<h2>" + map.get("title") + "</h2>"; 
                	// Only in landscape is a width passed on; with the null width in portrait,
                	// openPopup keeps the popup at full width.
                	if(isLandscape){
            			strImg = "<div class=\"poster\"><img src=\"" + url + "\" width=\"100%\" ></div>";
            			webViewWidth = imgWidth;
            		}
            		else{
            			strImg = "<div class=\"poster\"><img src=\"" + url + "\" width=\"100%\"></div>";
            		}
                	html = html + strImg;
					html = html + "</body></html>";
					openPopup(R.layout.song_poster, R.id.songPosterContainer, R.id.songInfo, html, R.id.close, webViewWidth);
				}
			}
		});
		btnLyrics = (Button) findViewById(R.id.buttonLyrics);
		btnLyrics.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = musicSrv.getCurrentSong();
				HashMap<String,String> map = position < listData.size() ? listData.get(position) : null;
				if(map != null){
					String html = Helper.readFile(SongsList.this, "song_popup_header.txt");
					// The alternation lists "\r\n" and "\n\r" before the single characters, so
					// each two-character line break becomes one <br />, not two.
					String description = map.get("description").replaceAll("(\r\n|\n\r|\r|\n)", "<br />");
					html = html + "<h2>" + map.get("title") + "</h2>"; 
					html = html + "<div class=\"description\"><p>" + description + "</p></div>";
					html = html + "</body></html>";
					openPopup(R.layout.song_popup, R.id.songDescriptionContainer, R.id.songInfo, html, R.id.close);
				}
			}
		});
		imgPrev = (ImageView) findViewById(R.id.prevSong);
		imgPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// After the service changes track, the selected index is taken back from it so
				// taps and the row icon follow the service.
				musicSrv.playPrev();
				playbackPaused = false;
				selectedSongIndex = musicSrv.getCurrentSong();
				updateUI();
			}
		});
		imgRewind = (ImageView) findViewById(R.id.rewindSong);
		imgRewind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Seeks 5000 below the last reported progress; the value is passed on as is, so at
				// 3000 it would be -2000.
				musicSrv.seek(songElapsedSeconds - 5000);
			}
		});
		imgPlayPause = (ImageView) findViewById(R.id.playPauseSong);
		imgPlayPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Three cases: playing pauses it; paused by the user resumes it; otherwise the
				// selected song is started from the beginning.
				if(musicSrv.isPlayingSong()){
					musicSrv.pausePlayer();
					playbackPaused = true;
				}
				else{
					if(playbackPaused){
						musicSrv.go();
					}
					else{
						// The -99 "nothing chosen" marker, or any other negative value, becomes
						// the first row.
						if(selectedSongIndex<0)
							selectedSongIndex = 0;
						playSelectedSong();
					}
					playbackPaused = false;
				}
				updatePausePlay();
			}
		});
		imgForward = (ImageView) findViewById(R.id.forwardSong);
		imgForward.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				musicSrv.seek(songElapsedSeconds + 5000);
			}
		});
		imgNext = (ImageView) findViewById(R.id.nextSong);
		imgNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				musicSrv.playNext();
				playbackPaused = false;
				selectedSongIndex = musicSrv.getCurrentSong();
				updateUI();
			}
		});
		
		ImageView hide = (ImageView) findViewById(R.id.hidePlayer);
		hide.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playerControls.setVisibility(View.GONE);
			}
		});
		
		seekBar = (SeekBar)findViewById(R.id.songProgress);
	    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	        @Override
	        public void onStopTrackingTouch(SeekBar seekBar) {
	        }
	        @Override
	        public void onStartTrackingTouch(SeekBar seekBar) {
	        }
	        @Override
	        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	           // Only drags by the user while a song plays seek; the progress broadcasts call
	           // setProgress with fromUser false, so they do not seek back into the player.
	           if(fromUser && musicSrv != null && musicSrv.isPlayingSong()){
	        	// progress is in seconds. so convert it to milliseconds. Music player needs elapsed time in milliseconds
	        	   musicSrv.seek(progress * 1000);
	           }
	        }
	    });
	}
	
	/**
	 * Builds the long-press dialog once; its list adapter wraps menuItems, so refilling that list
	 * and notifying the adapter changes the choices. Position 0 means download or remove (a free
	 * user gets an error toast), while positions 1 and 2 exist only in the free menu.
	 */
	protected void createLongPressMenu() {
		ListView listView = new ListView(this);
    	menuAdpter = new ArrayAdapter<String>(this, R.layout.lp_menu_row, menuItems);
    	listView.setAdapter(menuAdpter);
    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		public void onItemClick(AdapterView<?> a, View v, int pos, long id) {
    			longPressPopup.dismiss();
    			switch(pos){
    				
    				case 0: if(appSettings.isFreeApp()){
    					Toast.makeText(mContext, Helper.Errors.errorMessage(2), Toast.LENGTH_LONG).show();
    						}
    						else{
    							toggleOfflineAvailability();
    						}
    						break;
    				case 1: purchaseIntent();
    						break;
    				case 2: loginIntent();
    						break;
    			}
    		}
    	});
    	// The dialog theme is applied through a wrapper context so the dialog gets that styling.
    	ContextThemeWrapper ctw = new ContextThemeWrapper( this, android.R.style.Theme_Dialog );
    	AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
    	builder.setView(listView);
    	builder.setTitle("Song Options");
    	longPressPopup = builder.create();
	}
	
	/**
	 * Creates the header buttons in code and adds each one only when the header container exists
	 * in the current layout. The three player buttons get 5 px side margins; the help button keeps
	 * its default layout.
	 */
	protected void addButtons () {
    	LinearLayout headerLayout = (LinearLayout)findViewById(R.id.buttonsContainer);
    	
    	// play all 
    	final ImageView btnPlayAll = new ImageView(this);
    	btnPlayAll.setImageDrawable(getResources().getDrawable(R.drawable.repeat_grey));
    	btnPlayAll.setOnClickListener(new Button.OnClickListener() {
    		public void onClick(View view) {
    			// Toggles play-all in the service, selects row 0 and goes through the play/pause
    			// handler, so a playing song is paused, a paused song resumes and otherwise row 0
    			// starts.
    			musicSrv.setPlayAll();
        		selectedSongIndex = 0;
    			imgPlayPause.performClick();
    			if(musicSrv.getPlayAll())
    				btnPlayAll.setImageDrawable(getResources().getDrawable(R.drawable.repeat));
    			else
    				btnPlayAll.setImageDrawable(getResources().getDrawable(R.drawable.repeat_grey));
    		}
    	});
    	if(headerLayout != null)
    		headerLayout.addView(btnPlayAll);
    	
    	// shuffle
    	final ImageView btnShuffle = new ImageView(this);
    	btnShuffle.setImageDrawable(getResources().getDrawable(R.drawable.shuffle_grey));
    	btnShuffle.setOnClickListener(new Button.OnClickListener() {
    		public void onClick(View view) {
    			musicSrv.setShuffle();
    			if(musicSrv.getShuffle())
    				btnShuffle.setImageDrawable(getResources().getDrawable(R.drawable.shuffle));
    			else
    				btnShuffle.setImageDrawable(getResources().getDrawable(R.drawable.shuffle_grey));
    		}
    	});
    	if(headerLayout != null)
    		headerLayout.addView(btnShuffle);
    	
    	final ImageView btnLanguage = new ImageView(this);
    	// The flag icon shows the current setting and is swapped when tapped.
    	if(appSettings.language.equals(AppSettings.Languages.US)){
    		btnLanguage.setImageDrawable(getResources().getDrawable(R.drawable.us));
    	}
    	else{
    		btnLanguage.setImageDrawable(getResources().getDrawable(R.drawable.uk));
    	}
    	btnLanguage.setOnClickListener(new Button.OnClickListener() {
    		public void onClick(View view) {
    			if(appSettings.language.equals(AppSettings.Languages.US)){
    				appSettings.language = AppSettings.Languages.BRITISH;
    				btnLanguage.setImageDrawable(getResources().getDrawable(R.drawable.uk));
    			}
    			else{
    				appSettings.language = AppSettings.Languages.US;
    				btnLanguage.setImageDrawable(getResources().getDrawable(R.drawable.us));
    			}
    			// Saves the new language, then empties the list and adapter so stale rows vanish
    			// while FetchDataTask loads the songs again.
    			appSettings.update(DbHelper.SettingsConstantIds.LANGUAGE);
				listData = new ArrayList<HashMap<String,String>>();
				setAdapter();
            	new FetchDataTask().execute(new Object[]{null});
    		}
    	});
    	
    	if(headerLayout != null)
    		headerLayout.addView(btnLanguage);
    	
    	// help button
    	ImageView btnHelp = new ImageView(this);
    	btnHelp.setImageDrawable(getResources().getDrawable(R.drawable.icon_help));
    	btnHelp.setOnClickListener(new Button.OnClickListener() {
    		public void onClick(View view) {
    			String html = Helper.readFile(SongsList.this, "help_player.txt");
    			openPopup(R.layout.help_mini, R.id.helpContainer, R.id.helpText, html, R.id.close);
            }
    	});
    	if(headerLayout != null)
    		headerLayout.addView(btnHelp);
    	
    	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    	params.setMargins(5, 0, 5, 0);
    	btnShuffle.setLayoutParams(params);
    	btnPlayAll.setLayoutParams(params);
    	btnLanguage.setLayoutParams(params);
    }
    
	/**
	 * A downloaded song asks to be removed; one not yet stored is downloaded only while a network
	 * is available, and offline nothing happens.
	 */
	protected void toggleOfflineAvailability(){
		if(longPressedSong.get("is_downloaded").equals("true")){
			displayDeleteConfirmation();
		}
		else if(Helper.isNetworkAvailable(mContext)){
			EslKidsApp.downloading = true;
            Intent intent = new Intent(this, MusicDownloader.class);
            // The whole row map goes to the downloader as the "song" extra.
            intent.putExtra("song", longPressedSong);
            startService(intent);
			Toast.makeText(this, "Selected Song is being downloaded in the background. You can continue using the application", Toast.LENGTH_LONG).show();
        }
	}
	
	/**
	 * Clears the icon on every row and then marks the selected row, so at most one row shows it;
	 * selectedSongIndex must be a valid row here.
	 */
	private void showPlayingIcon () {
		int position = selectedSongIndex;
		for (HashMap<String,String> map : listData) {
			map.put("playing", Integer.toString(R.drawable.blank));
		}
		HashMap<String,String> map = listData.get(position);
		if(map != null){
			map.put("playing", Integer.toString(R.drawable.current));
		}
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * The icon follows the service's real state, not the last button pressed.
	 */
	private void updatePausePlay() {
		if(musicSrv.isPlayingSong()){
			imgPlayPause.setImageResource(android.R.drawable.ic_media_pause);
		}
		else{
			imgPlayPause.setImageResource(android.R.drawable.ic_media_play);
		}
	}

	/**
	 * An index past the end returns silently. A song that is not stored locally cannot be played
	 * without a network, so an alert appears instead of a play request.
	 */
	private void playSelectedSong() {
		if (selectedSongIndex >= listData.size()) {
			return;
		}
		if (!listData.get(selectedSongIndex).get("is_downloaded").matches("true") && !Helper.isNetworkAvailable(mContext)) {
    		Helper.Errors.alertMessage(1, this);
    	}
		else{
			musicSrv.setSong(selectedSongIndex);
			// updateUI opens the buffering dialog that the start or error broadcast later closes.
			musicSrv.playSong();
			updateUI();
		}
	}
	
	private void updateUI(){
		updateUI(true);
	}
	
	/**
	 * Takes title and duration from the row the service reports as current. The duration is in
	 * milliseconds and the seek bar max is its floor in seconds: 185400 gives a max of 185.
	 */
	private void updateUI(boolean showProgress) {
		if(listData.size() > 0){
			int position = musicSrv.getCurrentSong();
			HashMap<String,String> map = listData.get(position);
			if(map != null){
				title.setText(map.get("title"));
				long msecs = Long.parseLong(map.get("duration"));
				String ps = Helper.changeMilliSecondsToTime(msecs);
				duration.setText(ps);
				int flooredSeconds = (int)(msecs/1000);
				seekBar.setMax(flooredSeconds);
			    seekBar.setProgress(0);
			}
			// onResume passes false, so returning to the screen restores the text without a
			// buffering dialog or showing the bar again.
			if(showProgress){
				playerControls.setVisibility(View.VISIBLE);
				processingDialog = new ProgressDialog(this);
				processingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				processingDialog.setMessage("Buffering... Please wait.");
				processingDialog.setCancelable(true);
				processingDialog.show();
			}
			showPlayingIcon();
		}
	}

	/**
	 * Opens a popup without a width override.
	 */
	private void openPopup(int popupLayout, int containerElement, int webView, String html, int closeButton) {
		openPopup(popupLayout, containerElement, webView, html, closeButton, null);
	}
	@SuppressLint({ "InlinedApi", "NewApi" })
	private void openPopup(int popupLayout, int containerElement, int webView, String html, int closeButton, Integer webViewWidth) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		ViewGroup root = (ViewGroup)findViewById(containerElement);
		View layout = inflater.inflate(popupLayout, root);
		WebView wv = (WebView) layout.findViewById(webView);
		WebSettings websettings = wv.getSettings();
		websettings.setAllowFileAccess(true);
		wv.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
		wv.setWebViewClient(new DxWebViewClient(this));
		pw = new PopupWindow(layout);
		pw.setFocusable(true);
		pw.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		pw.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		pw.showAsDropDown(findViewById(R.id.headerInclude));
		
		if(webViewWidth != null){
			ViewGroup.LayoutParams lpWebView = wv.getLayoutParams();
			lpWebView.width = webViewWidth;
			RelativeLayout relLayout = (RelativeLayout) layout.findViewById(R.id.webViewWrapper);
			ViewGroup.LayoutParams lpRel = relLayout.getLayoutParams();
			lpRel.width = webViewWidth + 5;
			ViewGroup.LayoutParams lpLayout = layout.getLayoutParams();
			lpLayout.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			pw.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
			boolean isLandscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
			if(isLandscape){
				lpWebView.height = ViewGroup.LayoutParams.MATCH_PARENT;
				lpRel.height = ViewGroup.LayoutParams.MATCH_PARENT;
				lpLayout.height = ViewGroup.LayoutParams.MATCH_PARENT;
				pw.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
			}
		}
		Button btnOk = (Button) layout.findViewById(closeButton);
		// The close button is looked up inside the inflated layout, and closing clears pw.
		btnOk.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
            	pw.dismiss();
            	pw = null;
            }
        });
	}
	
	/**
	 * Confirms before removing the long-pressed song's stored copy.
	 */
	protected void displayDeleteConfirmation(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage("Are you sure you want to remove this song from your phone?")
    	       .setCancelable(false)
    	       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dlg, int id) {
    	        	   // If the song to remove is the service's current song, playback is stopped
    	        	   // and the service is moved on to the next song and stopped again, so the
    	        	   // current index no longer points at that song.
    	        	   if(longPressedIndex == musicSrv.getCurrentSong()){
    	        		   if(musicSrv.isPlayingSong()){
    	        			   musicSrv.stopSong();
    	        		   }
    	        		   musicSrv.playNext();
    	        		   musicSrv.stopSong();
    	        	   }
    	        	   new MoveSelectedSongOnlineTask().execute(new Object[]{null});
    	           }
    	       })
    	       .setNegativeButton("No", new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
    	                dialog.cancel();
    	           }
    	       })
	    			.setTitle("Confirmation");
    	AlertDialog alert = builder.create();
    	alert.show();
	}

	private void purchaseIntent() {
		Intent intentPurchase = new Intent(SongsList.this, MainActivity.class);
		// MainActivity is started with action 2 as a long extra and this activity finishes.
		intentPurchase.putExtra("action", 2L);
		startActivity(intentPurchase);
		finish();
	}
	
	private void loginIntent() {
		Intent intentLogin = new Intent(SongsList.this, MainActivity.class);
		// Same as purchaseIntent but with action 1.
		intentLogin.putExtra("action", 1L);
		startActivity(intentLogin);
		finish();
	}
	
    /**
     * Called by the download receiver; reloads the rows from the database-backed data and notifies
     * the adapter.
     */
    public void refreshList(){
    	listData = appData.refreshDbSongs();
        adapter.notifyDataSetChanged();
    }
	
    /**
     * Removes one song's stored copy: its database row, audio file and poster file are deleted in
     * the background, and the list and player are updated in onPostExecute on the main thread.
     */
    protected class MoveSelectedSongOnlineTask extends AsyncTask <Object, Integer, Object>{
    	boolean error = false;
    	boolean hideControls = false;
    	boolean removeFromList = false;
    	@Override
		protected Object doInBackground(Object... params) {
    		try{
    			Song tblSong = new Song(mContext);
    			// sqlEscapeString quotes the id so it is embedded as one SQL string literal.
    			Song.Row dbSong = tblSong.get("sc_id=" + DatabaseUtils.sqlEscapeString(longPressedSong.get("id")));
    			dbSong.delete();
    			
    			String songPath = Helper.getSongPath(longPressedSong.get("title"));
    			File file = new File(songPath);
    			file.delete();
    			String posterPath = Helper.getPosterPath(longPressedSong.get("title"));
    			File image = new File(posterPath);
    			image.delete();
    			// Offline the list shows only stored songs (the offline path of FetchDataTask), so
    			// the row is dropped; online it stays as a song to stream.
    			if(!Helper.isNetworkAvailable(mContext)){
    				removeFromList = true;
    			}

    			// If the removed song was selected, the selection goes back to -99 and the player
    			// bar is hidden in onPostExecute.
    			if(selectedSongIndex == longPressedIndex){
    				selectedSongIndex = -99;
    				hideControls = true;
    			}
    		}catch(Exception e) {
    			e.printStackTrace();
    			error = true;
    		}
    		return null;
    	}

    	@Override
    	protected void onPostExecute(Object result) {
    		if(error){
    			Toast.makeText(mContext, "Unable to delete song", Toast.LENGTH_LONG).show();
    		}
    		else{
    			if(removeFromList){
    				// The row is removed by position, so the list must not have been reordered
    				// since the long press.
    				listData.remove(longPressedIndex);
    			}
    			// The map is updated even when its row was removed; online it turns the row's
    			// indicator to the not-stored icon.
    			longPressedSong.put("is_downloaded", "false");
        		longPressedSong.put("indicator", Integer.toString(R.drawable.bullet_red));
        		Toast.makeText(mContext, "Selected Song deleted from SD Card", Toast.LENGTH_LONG).show();
        		if(hideControls){
        			playerControls.setVisibility(View.GONE);
        		}
    		}
    		adapter.notifyDataSetChanged();
    	}
    }
    
    /**
     * Removes every stored song: each database row and audio file is deleted in turn. Online it
     * then reloads the full list from the online source; offline it sets errorInFetch to 1 and
     * keeps the current list.
     */
    protected class AllSongsOnlineOnlyTask extends AsyncTask <Object, Integer, Object>{
    	boolean error = false;
    	@Override
		protected Object doInBackground(Object... params) {
    		try{
    			
    			ArrayList<HashMap<String, String>> songs = appData.getDbSongs();
    			int limit = songs.size();
    			for(int i=0; i<limit; i++){
    				HashMap<String,String> map = songs.get(i);
    				Song tblSong = new Song(mContext);
    				Song.Row dbSong = tblSong.get("sc_id=" + DatabaseUtils.sqlEscapeString(map.get("id")));
        			dbSong.delete();
        			
        			String songPath = Helper.getSongPath(map.get("title"));
        			File file = new File(songPath);
        			file.delete();
    			}
    			if(Helper.isNetworkAvailable(mContext)){
    				appData.refreshData = true;
    				// The flag passed is true for paid users, as in FetchDataTask.
    				listData = appData.getOnlineSongs(!appSettings.isFreeApp());
    			}
    			else{
    				errorInFetch = 1;
    			}
    		}
    		catch(Exception e){
    			e.printStackTrace();
    			error = true;
    		}
    		return null;
    	}
    	@Override
    	protected void onPostExecute(Object result) {
    		if(error){
    			Toast.makeText(mContext, "Some thing went wrong. Please try again", Toast.LENGTH_LONG).show();
    		}
    		else{
    			Toast.makeText(mContext, "Selected Songs deleted from SD Card", Toast.LENGTH_LONG).show();
    		}
    		if(errorInFetch == 1){
    			Toast.makeText(mContext, "Please reconnect internet to refresh songs list.", Toast.LENGTH_LONG).show();
    		}
			// doInBackground may have fetched a new list, which the adapter and the player take here
			setAdapter();
			if(musicSrv != null)
				musicSrv.setList(listData);
			adapter.notifyDataSetChanged();
    	}
    }

    /**
     * Loads the songs: online from the online source, with the flag true for paid users; offline,
     * paid users get the stored songs and free users get error code 2. An exception while online
     * sets code 20. A blocking, non-cancelable dialog is shown for the whole run.
     */
    protected class FetchDataTask extends AsyncTask <Object, Integer, Object>{
    	ProgressDialog dialog;
    	@Override
		protected Object doInBackground(Object... params) {
    		
    		if(Helper.isNetworkAvailable(mContext)){
    			try {
					listData = appData.getOnlineSongs(appSettings.isFreeApp() ? false : true);
				} catch (Exception e) {
					e.printStackTrace();
					errorInFetch = 20;
				}
			}
    		else{
    			if(appSettings.isFreeApp()){
    				errorInFetch = 2;
    			}
    			else{
    				appData.refreshData = true;
    				listData = appData.getDbSongs();
    			}
    		}
    		return null;
    	}
    	
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		// clear any error left over from an earlier fetch
    		errorInFetch = 0;
    		// Dismissed in onPostExecute through dismissDialog or processError.
    		dialog = new ProgressDialog(SongsList.this);
    		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    		dialog.setMessage("Processing... Please wait.");
    		dialog.setCancelable(false);
    		dialog.show();
    	}
    	
    	@Override
    	protected void onPostExecute(Object result) {
    		
    		// Only on success is the list rebuilt, handed to the service and languageChanged
    		// raised; otherwise the stored code picks the toast message.
    		if(errorInFetch == 0){
				try{
    				initializeList();
				}
				catch(Exception e){
					Debug.log("***************** Exception in initialize list");
					e.printStackTrace();
					processError();
				}
        		dismissDialog();
        		if(musicSrv != null)
        			musicSrv.setList(listData);
        		errorInFetch = 0;
        		languageChanged = true;
    		}
    		else{
    			processError();
    		}
    	}
    	/**
    	 * Closes the dialog and shows the message for the current errorInFetch code.
    	 */
    	private void processError(){
    		dismissDialog();
			Toast.makeText(mContext, Helper.Errors.errorMessage(errorInFetch), Toast.LENGTH_LONG).show();
		}
    	/**
    	 * Dismissing a dialog whose window is no longer attached throws IllegalArgumentException,
    	 * which is ignored here.
    	 */
    	private void dismissDialog(){
			try{
	   			 dialog.dismiss();
	   			 dialog = null;
	   		 }
	   		 catch(IllegalArgumentException e){}
		}
    }

}
