/*
 * Plays a list of songs, each a map of string fields, through one MediaPlayer inside a bound
 * Android service, and reports playback to the UI by broadcasts. A client binds, gets the service
 * from the binder, hands over the list with setList, picks an index with setSong and calls
 * playSong. playSong opens a local file or a stream URL and prepares asynchronously; onPrepared
 * then starts playback, shows a foreground notification and broadcasts a start. When a song
 * completes with play-all on, onCompletion moves on through getNextSong, in order or shuffled
 * without repeats. Audio focus changes stop, pause, duck or resume the player, and once onStart
 * runs a handler broadcasts progress every second.
 */
package com.zalriza.android.songsforkids;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.zalriza.android.helpers.Debug;
import com.zalriza.android.helpers.Helper;
import com.zalriza.android.songsforkids.data.Data;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class MusicPlayerService extends Service implements
	MediaPlayer.OnPreparedListener,
	MediaPlayer.OnErrorListener,
	MediaPlayer.OnCompletionListener,
	AudioManager.OnAudioFocusChangeListener {

	Data appData = null;
	private MediaPlayer player;
	/**
	 * Each map is read for the keys "is_downloaded", "title" and "stream_url"; setList stores the
	 * caller's list itself.
	 */
	ArrayList<HashMap<String, String>> songs;
	HashMap<String, String>currentSong;
	/**
	 * Index into songs, sent as the "index" extra of the start, stop and next broadcasts.
	 */
	private int songPosition;
	private boolean shuffle = false;
	private Random rand;
	PendingIntent pendInt;
	private boolean playAll = false;
	private final IBinder musicBind = new MusicPlayerBinder();
	AudioManager audioManager = null;
	/**
	 * Set only by the requestAudioFocus calls in onCreate and playSong, and compared with
	 * AUDIOFOCUS_REQUEST_GRANTED in hasFocus.
	 */
	int focusRequestResult = 0;
	/**
	 * True only when a transient loss paused a playing player, so a later focus gain resumes just
	 * that case.
	 */
	boolean pausedOnFocusLost = false;
	/**
	 * Indices that shuffle skips; it grows with each shuffled pick until getNextSong clears it.
	 */
	ArrayList<Integer> songsAlreadyPlayed = new ArrayList<Integer>();
	/**
	 * Set only by onCompletion, so BROADCAST_ACTION_NEXT goes out for automatic advances and not
	 * for a direct playNext call.
	 */
	private boolean broadcastNext = false;
	/**
	 * One intent reused for every progress broadcast, with its "progress" extra overwritten each
	 * time.
	 */
	Intent intentProgress;
	private static final int NOTIFY_ID = 1;
	public static final String BROADCAST_ACTION_START = "com.zalriza.android.songsforkids.playerStart";
	public static final String BROADCAST_ACTION_STOP = "com.zalriza.android.songsforkids.playerStop";
	public static final String BROADCAST_ACTION_PROGRESS = "com.zalriza.android.songsforkids.progress";
	public static final String BROADCAST_ACTION_NEXT = "com.zalriza.android.songsforkids.preparingNext";
	public static final String BROADCAST_ACTION_ERROR = "com.zalriza.android.songsforkids.error";
	
	private final Handler handler = new Handler();
	private final Handler notificationHandler = new Handler();
	
	FileInputStream songInputStream = null;
	
	public void onCreate() {
		super.onCreate();
		Debug.log("Service - onCreate");
		
		// The cast requires the application class to be EslKidsApp, or it throws
		// ClassCastException.
		EslKidsApp app = (EslKidsApp)getApplicationContext();
		this.appData = app.getData();
		
		this.rand = new Random();
		this.songPosition = 0;
		
		// The player is created once here; playSong resets it before each new source, so the
		// silence source is replaced on the first play.
		this.player = new MediaPlayer();
		this.initMusicPlayer();
		
		audioManager = (AudioManager)app.getSystemService(Context.AUDIO_SERVICE);
		focusRequestResult = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		
		this.intentProgress = new Intent(BROADCAST_ACTION_PROGRESS);
	}
	
	/**
	 * If the silence asset cannot be opened, the IOException is only printed, and the listeners
	 * are still registered on this service.
	 */
	public void initMusicPlayer() {
		try {
			//set initial silence as source
			AssetFileDescriptor descriptor = this.getAssets().openFd("silence.mp3");
			player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			descriptor.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		this.player.setOnPreparedListener(this);
		this.player.setOnCompletionListener(this);
		this.player.setOnErrorListener(this);
	}
	
	/**
	 * Must be called before playSong, playPrev or playNext, all of which read songs.
	 */
	public void setList(ArrayList<HashMap<String, String>> songsList) {
		this.songs = songsList;
	}

	public void onStart(Intent intent, int startId) {
		Debug.log("Service - onStart");
		
		// Removing the runnable first keeps repeated starts from stacking several one-second
		// loops.
		this.handler.removeCallbacks(sendUpdatesToUI);
		this.handler.postDelayed(sendUpdatesToUI, 1000); // 1 second
	}
	
	public IBinder onBind(Intent intent) {
		Debug.log("Service - onBind");
		
		return musicBind;
	}
	
	public boolean onUnbind(Intent intent) {
		Debug.log("Service - onUnbind");
		
		this.closeSongStream();
		
		this.handler.removeCallbacks(sendUpdatesToUI);
		this.player.stop();
		this.player.release();
		// Returning false tells Android not to call onRebind when clients bind again.
		return false;
	}
	
	public void onDestroy() {
		Debug.log("Service - onDestroy");
		
		stopForeground(true);
		audioManager.abandonAudioFocus(this);
		super.onDestroy();
	}
	
	public void playSong() {
		// reset returns the player to the idle state, where a new data source may be set.
		this.player.reset();
		this.closeSongStream();
		
		try {
			this.currentSong = this.songs.get(this.songPosition);
			
			// Focus denied earlier is asked for again; focus changes later never update the result.
			if (!hasFocus()) focusRequestResult = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			if (!hasFocus()) throw new Exception("Application does not have focus");
			
			// matches with the pattern "true" accepts only the exact string "true"; a missing key
			// throws NullPointerException, which the generic catch turns into an error broadcast.
			if (this.currentSong.get("is_downloaded").matches("true")) {
				String songFile = Helper.getSongPath(this.currentSong.get("title"));
				
				// This stream stays open while playing; completion, error, unbind and the next song close it.
				this.songInputStream = new FileInputStream(new File(songFile));
				this.player.setDataSource(this.songInputStream.getFD());
			}
			else {
				String stream_url = this.appData.getSong302Url(this.currentSong.get("stream_url"));
				Uri trackUri = Uri.parse(stream_url);
				this.player.setDataSource(getApplicationContext(), trackUri);
			}
			
			// Returns at once; playback starts later in onPrepared.
			this.player.prepareAsync();
		}
		catch (IndexOutOfBoundsException iobe) {
			iobe.printStackTrace();
		}
		catch(Exception e) {
			e.printStackTrace();
			
			// Denied focus, a missing file or a bad URL all end here with BROADCAST_ACTION_ERROR.
			Intent errorIntent = new Intent(BROADCAST_ACTION_ERROR);
			sendBroadcast(errorIntent);
		}
	}
	
	public void stopSong() {
		this.player.stop();
	}
	
	public void setSong(int songIndex) {
		// No bounds check here; a bad index surfaces in playSong.
		this.songPosition = songIndex;
	}
	
	public int getCurrentSong() {
		return this.songPosition;
	}
	
	public boolean isPlayingSong() {
		return this.player.isPlaying();
	}
	
	//checks with Android to see if we have focus for streaming
	public boolean hasFocus() {
		return (this.focusRequestResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
	}
	
	public void onCompletion(MediaPlayer mp) {
		this.closeSongStream();
		
		Intent stopIntent = new Intent(BROADCAST_ACTION_STOP);
		// The stop broadcast carries the index of the finished song, before playNext changes
		// songPosition.
		stopIntent.putExtra("index", this.songPosition);
		sendBroadcast(stopIntent);
		
		//only move on when the player has actually played something; completion may also fire at position 0
		if (this.player.getCurrentPosition() > 0) {
			mp.reset();
			
			// now if were playing all then play the next one if not shuffle or a random if shuffle
			if (playAll) {
				this.broadcastNext = true;
				playNext();
			}
		}
	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
		Debug.log("Error - what: " + what + " extra: " + extra);
		
		this.closeSongStream();
		
		mp.reset();
		// Returning false makes MediaPlayer call onCompletion as well, which closes the stream and
		// broadcasts a stop.
		return false;
	}
	
	public void onPrepared(MediaPlayer mp) {
		
		mp.start();
		
		Intent notIntent = new Intent(this, SongsList.class);
		notIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		// Request code 0 with FLAG_UPDATE_CURRENT updates the same pending intent for every song
		// instead of creating new ones.
		this.pendInt = PendingIntent.getActivity(this, 0, notIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		
		Notification.Builder notificationBuilder = new Notification.Builder(this);
		notificationBuilder.setContentIntent(pendInt)
			.setSmallIcon(R.drawable.icon)
			.setTicker(this.currentSong.get("title"))
			.setOngoing(true)
			.setContentTitle("ESL Kids")
			.setContentText(this.currentSong.get("title"));
		
		Notification notif = notificationBuilder.getNotification();
		notif.flags |= Notification.FLAG_AUTO_CANCEL;
		notif.flags |= Notification.FLAG_FOREGROUND_SERVICE;
		startForeground(NOTIFY_ID, notif);
		
		notificationHandler.removeCallbacks(clearNotification);
		// The notification is dropped after the song's length in milliseconds; a 180000 ms song
		// clears it three minutes after start, and removing the old callback restarts the timer
		// for each new song.
		notificationHandler.postDelayed(clearNotification, this.player.getDuration());
		
		Intent startIntent = new Intent(BROADCAST_ACTION_START);
		startIntent.putExtra("index", this.songPosition);
		sendBroadcast(startIntent);
	}
	
	public class MusicPlayerBinder extends Binder {
		/**
		 * Package-private, so only classes in this package can reach the service through the
		 * binder.
		 */
		MusicPlayerService getService() { 
			return MusicPlayerService.this;
		}
	}
	
	public int getPosition() {
		return this.player.getCurrentPosition();
	}
	
	public int getDuration() {
		return this.player.getDuration();
	}
	
	public void pausePlayer() {
		this.player.pause();
	}
	
	/**
	 * posn is in milliseconds, as MediaPlayer.seekTo expects.
	 */
	public void seek(int posn) {
		this.player.seekTo(posn);
	}
	
	public void go() {
		this.player.start();
	}
	
	public void playPrev() {
		// Always steps back in list order, even with shuffle on; with 5 songs, stepping back from
		// 0 wraps to 4.
		songPosition--;
		
		// wrap around to the last song
		if (songPosition < 0)
		{
			this.songPosition = this.songs.size() - 1;
		}
		
		this.playSong();
	}
	
	public void playNext() {
		this.songPosition = this.getNextSong();
		
		if (this.broadcastNext){
			Intent nextIntent = new Intent(BROADCAST_ACTION_NEXT);
			nextIntent.putExtra("index", this.songPosition);
			sendBroadcast(nextIntent);
			this.broadcastNext = false;
		}
		
		this.playSong();
	}
	
	/**
	 * Sequential: with 4 songs, index 3 goes to 0. Shuffle: with 3 songs, current 2 and {0,1}
	 * played, the list becomes {0,1,2}, every draw hits, and after 3 draws it resets to {2}, so
	 * the next draw of 0 or 1 is returned.
	 */
	public int getNextSong() {
		int newSong = this.songPosition;
		
		//check if we are shuffling
		if (this.shuffle) {
			//add previous song to array list so we can check next time that we dont play it
			this.songsAlreadyPlayed.add(this.songPosition);
			int count = 0;
			
			// newSong starts as the song just added to the list, so at least one random draw
			// always happens.
			while (this.songsAlreadyPlayed.contains(newSong)) {
				//just in case we keep running out of songs to play if we keep playing the same song or only 1/2 in the list, clear our array
				if (count >= this.songs.size()) {
					this.songsAlreadyPlayed.clear();
					// the song that just played stays out, unless it is the only one
					if (this.songs.size() > 1) this.songsAlreadyPlayed.add(this.songPosition);
				}
				
				newSong = rand.nextInt(this.songs.size());
				
				count++;
			}
		}
		// we are not shuffling so if were at the end of the list, go back to the first song
		else {
			newSong++;
			
			if (newSong >= this.songs.size()) newSong = 0;
		}
		
		return newSong;
	}
	
	public void setShuffle() {
		// Toggles shuffle; songsAlreadyPlayed is kept, so turning shuffle back on still skips
		// earlier picks.
		if(this.shuffle) this.shuffle=false;
		else this.shuffle=true;
	}
	
	public boolean getShuffle() {
		return this.shuffle;
	}
	
	public void setPlayAll() {
		if(this.playAll) this.playAll = false;
		else this.playAll = true;
	}
	
	public boolean getPlayAll() {
		return this.playAll;
	}

	/**
	 * Any exception thrown by a player call here is printed and ignored.
	 */
	public void onAudioFocusChange(int focusChange) {
		Debug.log("Service - onAudioFocusChange");
		
        try {
	        switch (focusChange){
	        case AudioManager.AUDIOFOCUS_GAIN:
	        	// resume playback  
	            if(this.pausedOnFocusLost && !player.isPlaying()) player.start();
	            // Restores full volume after a ducked loss had lowered it to 0.1.
	            player.setVolume(1.0f, 1.0f);
	            this.pausedOnFocusLost = false;
	            break;
	        case AudioManager.AUDIOFOCUS_LOSS: 
	        	// Lost focus for an unbounded amount of time. Stop playback
	            if (this.player != null && this.player.isPlaying()) this.player.stop();
	            break;         
	        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: 
	            // Lost focus for a short time, pause playback so it can resume later
	            if (this.player != null && this.player.isPlaying()) {
	            	this.player.pause();
	            	this.pausedOnFocusLost = true;
	            }
	            break;
	        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: 
	            // Lost focus for a short time, but it's ok to keep playing  
	            // at an attenuated level
	            if (this.player != null && this.player.isPlaying()) this.player.setVolume(0.1f, 0.1f);
	            break;
	        }
        }
        catch(Exception e) {
        	e.printStackTrace();
        }
    }
	
	/**
	 * Reposts itself every 1000 ms whether or not anything is playing, sending the position in
	 * milliseconds only while the player is playing; only onStart and onUnbind remove it.
	 */
	private Runnable sendUpdatesToUI = new Runnable() {
		public void run() {
			if (player != null && player.isPlaying()) {
				intentProgress.putExtra("progress", player.getCurrentPosition());
				sendBroadcast(intentProgress);
			}
			
			handler.postDelayed(this, 1000); // 1 seconds
         }
	};
	
	/**
	 * Takes the service out of the foreground and removes the notification when the scheduled song
	 * length has passed.
	 */
	private Runnable clearNotification = new Runnable() {
		
		public void run() {
			stopForeground(true);
		}
	};
	
	/**
	 * Closing an already closed FileInputStream has no effect, so completion, error, unbind and
	 * the next song may each call this for the same stream.
	 */
	private void closeSongStream() {
		if (this.songInputStream != null) {
			try {
				this.songInputStream.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
