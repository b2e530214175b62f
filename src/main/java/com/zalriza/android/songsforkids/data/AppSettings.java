/*
 * Holds the app's user, subscription, language and SoundCloud settings in memory, loading them
 * from the Settings table when constructed and writing chosen ones back by key. Reading matches
 * rows by numeric id while writing finds them by key name, so each row's id and key must stay
 * paired (1 app_type, 2 user_login, 3 user_password, 4 valid_till, 6 first_run, 7 subscribed_on,
 * 10 language). Dates are kept as epoch-millisecond strings, and the four static playlist strings
 * stay empty until Data's background task assigns them.
 */
package com.zalriza.android.songsforkids.data;

import android.content.Context;

import com.zalriza.android.helpers.Debug;

import java.util.Date;

public class AppSettings {
  
	private Context mContext;
	
	public final static class AppTypes {
		public final static String FREE = "Free";
		public final static String PAID = "Paid";
		public final static String EXPIRED = "Expired";
		public final static String MEMBER = "Member";
	}
	
	/**
	 * Expired subscriptions are treated like the free tier. appType must already hold a value,
	 * which the constructor's load provides when row 1 exists in the table.
	 */
	public boolean isFreeApp () {
		boolean isFree = false;
		if (appType.equals(AppTypes.FREE) || appType.equals(AppTypes.EXPIRED)) {
			isFree = true;	
		}
		return isFree;
	}
	
	public final static class MembersApp {
		public final static int SETS_LIMIT = 0;
		public final static int CARDS_LIMIT = 0;
	};
	
	public final static class PaidApp {
		public final static int SETS_LIMIT = 0;
		public final static int CARDS_LIMIT = 0;
	};
	
	/**
	 * Only the free tier has non-zero limits; the paid and member tiers both use 0.
	 */
	public final static class FreeApp {
		public final static int SETS_LIMIT = 10;
		public final static int CARDS_LIMIT = 10;
	};
	
	public final static class Languages {
		public final static String US = "US";
		public final static String BRITISH = "British";
	};
	
	/*************** App settings *********************/
	public String appType;
	public String userName;
	public String password;
	public Date validTill;
	public Date subscribedOn;
	public boolean isFirstRun;
	public String soundcloudClientID;
	public String soundcloudClientSecret;
	/**
	 * US stays the default when the table has no row 10.
	 */
	public String language = Languages.US;
	
	public static final String IMAGES_URL_PREFIX = "http://www.songportal.example/webservices/songs.php?id=";
	public static final String SC_URL = "http://www.songportal.example/webservices/sc_info_v2.php";
	public static final String LOGIN_SERVICE_URL = "http://www.songportal.example/webservices/authenticate.php";
	public static String UsPrivateSongs = "";
	public static String UsPublicSongs = "";
	public static String UkPrivateSongs = "";
	public static String UkPublicSongs = "";
	
	/*************** In app subscription info *************************/
	public final static class SubscriptionInfo {
		public final static String SKU = "songsforkids_annual_subscription";
		public final static String ITEM_NAME = "Songs for Kids App 1 year subscription";
	}
	
	/*************** Poster Info ****************************/
	public final static class Poster {
		public final static int width = 585;
		public final static int height = 827;
	}
	
	/*************** Methods Start from here onwards **************/
	public AppSettings (Context context){
		
		mContext = context;
		Debug.log("In AppSettings Constructor");
		// Loading happens eagerly, so every field read from the table is filled as soon as the
		// object exists.
		getAppSettings();

	}
	
	/*************** Read settings from Settings table ********************/
	private void getAppSettings() {
		
		Settings dtSettings = new Settings(mContext);
		
		Settings.Row [] settings = dtSettings.getAllSettings();
		
		if (settings != null){
			
			int limit = settings.length;

			for (int i=0; i<limit; i++){
				
				// Each value is trimmed before use, so stored leading or trailing whitespace never
				// reaches the fields.
				String value = settings[i].value.trim();
				
				Debug.log("Setting Record id = " + settings[i].id );
				
				switch (settings[i].id){
					
					case 1://app_type
						appType = value;
						break;
					case 2://user login
						userName = value;
						break;
					case 3://user_password
						password = value;
						break;
					case 4://valid_till
						// An empty string leaves validTill null; otherwise the text must be a
						// whole number of epoch milliseconds, or Long.parseLong throws and the
						// rest of the load is abandoned.
						if (value.length() > 0) {
							validTill = new Date(Long.parseLong(value));
						}
						break;
					case 6://first run
						// Only the exact text 1 counts as a first run; 0, an empty value or
						// anything else gives false.
						isFirstRun = (value.equals("1")) ? true: false;
						break;
					case 7://subscribed_on
						if (value.length() > 0) {
							subscribedOn = new Date(Long.parseLong(value));
						}
						break;
					case 8://soundcloud_client_id
						soundcloudClientID = value;
						break;
					case 9://soundcloud_client_secret
						soundcloudClientSecret = value;
						break;
					case 10://Language
						Debug.log("Language = " + value);
						language = value;
						break;
				
				}
			}
		}
	}
	
	/**
	 * Writes back every field except the two SoundCloud credentials, which have no case in
	 * update(int) and so are only ever read from the table.
	 */
	public void update () {
		
		update(1);
		update(2);
		update(3);
		update(4);
		update(7);
		update(6);
		update(10);
		
	}
	
	public void update (int id) {
		
        String value = "";
        String key = "";
        
        switch (id){
			
			case 1://app_type
				value = appType;
				key = "app_type";
				break;
			case 2://user login
				value = userName;
				key = "user_login";
				break;
			case 3://user_password
				value = password;
				key = "user_password";
				break;
			case 4://valid_till
				// A null date is stored as an empty string, which getAppSettings reads back as
				// null; a date whose getTime is 1500 is stored as the text 1500.
				if (validTill != null) {
					value = "" + validTill.getTime();
				}else {
					value = "";
				}
				key = "valid_till";
				break;
			case 6://first run
				if (isFirstRun) {
					value = "1";
				}else {
					value = "0";
				}
				key = "first_run";
				break;
			case 7://subscribed_on
				if (subscribedOn != null) {
					value = "" + subscribedOn.getTime();
				}else {
					value = "";
				}
				key = "subscribed_on";
				break;
			case 10://Language
				value = language;
				key = "language";
				break;
			
		}
        
        Settings dtSettings = new Settings(mContext);
        // The row is looked up by its key name rather than its id and then updated in place, so a
        // row with that key must already exist in the table.
        Settings.Row dbRow = dtSettings.get("key='" + key + "'");
        dbRow.value = value;
        
        dbRow.save();
	}
	
}
