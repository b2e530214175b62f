/*
 * Every path on this screen ends in the songs list. A store purchase or an accepted login first
 * writes the new app type and expiry into AppSettings and saves them. A failure leaves the
 * settings as they were and shows a toast. The login posts the form to the login service on an
 * AsyncTask, and its JSON answer is handled back on the main thread.
 */
package com.zalriza.android.songsforkids;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zalriza.android.helpers.Debug;
import com.zalriza.android.songsforkids.data.AppSettings;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.Scanner;

import stubs.Billing;

/**
 * The launcher: opens the songs list, the login form and the purchase. SongsList opens it with
 * the long extra "action": 1 for the login form, 2 for the purchase.
 */
public class MainActivity extends Activity {
	/**
	 * Taken from the application in onCreate. It is the same object that other code gets from
	 * getSettings, so changing it here changes what they read.
	 */
	AppSettings appSettings = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		appSettings = ((EslKidsApp) getApplicationContext()).getSettings();
		findViewById(R.id.imagePlaySongs).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openSongs();
			}
		});
		findViewById(R.id.imageLogin).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showLoginForm();
			}
		});
		findViewById(R.id.imageUpgrade).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				purchase();
			}
		});
		// Read as a long with a default of 0, so a plain launch opens neither the form nor the
		// purchase.
		long action = getIntent().getLongExtra("action", 0);
		if (action == 1) {
			showLoginForm();
		}
		else if (action == 2) {
			purchase();
		}
	}

	private void openSongs() {
		startActivity(new Intent(MainActivity.this, SongsList.class));
	}

	private void showLoginForm() {
		// Inflated with no parent because the dialog holds the view. The button handler reads both
		// fields from this same view.
		final View form = getLayoutInflater().inflate(R.layout.login_form, null);
		new AlertDialog.Builder(this)
			.setTitle("Member Login")
			.setView(form)
			.setPositiveButton("Login", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Only the login id is trimmed. The password is sent exactly as typed, spaces
					// included.
					String user = ((EditText) form.findViewById(R.id.loginId)).getText().toString().trim();
					String password = ((EditText) form.findViewById(R.id.loginPassword)).getText().toString();
					// An empty field shows a toast and sends no request. The dialog closes either
					// way.
					if (user.length() == 0 || password.length() == 0) {
						Toast.makeText(MainActivity.this, "Please enter your login id and password", Toast.LENGTH_LONG).show();
					}
					else {
						new LoginTask().execute(user, password);
					}
				}
			})
			.setNegativeButton("Cancel", null)
			.show();
	}

	/**
	 * Asks the store for the subscription. Only a purchase that went through makes the app paid.
	 */
	private void purchase() {
		if (Billing.purchase(AppSettings.SubscriptionInfo.SKU)) {
			// Example: a purchase made now is valid until the same date and time one year later.
			Calendar validTill = Calendar.getInstance();
			validTill.add(Calendar.YEAR, 1);
			appSettings.appType = AppSettings.AppTypes.PAID;
			appSettings.subscribedOn = new Date();
			appSettings.validTill = validTill.getTime();
			// update writes the fields back to the settings table, so the paid type is still there
			// when the app next reads its settings.
			appSettings.update();
			openSongs();
		}
		else {
			Toast.makeText(this, "The purchase did not go through. You are still using the free version.", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Runs the login request off the main thread. The task keeps the user and password so that
	 * onPostExecute can save them once the server accepts them.
	 */
	private class LoginTask extends AsyncTask<String, Object, JSONObject> {
		String user, password;

		@Override
		protected JSONObject doInBackground(String... params) {
			user = params[0];
			password = params[1];
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(AppSettings.LOGIN_SERVICE_URL).openConnection();
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				// Builds a form-encoded body. URLEncoder escapes characters such as & and = so
				// that they cannot split or inject fields.
				out.write(("login=" + URLEncoder.encode(user, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")).getBytes("UTF-8"));
				out.close();
				// The \A delimiter makes next() return the whole response body at once. An empty
				// body becomes an empty JSON object, which has no authenticated flag and so counts
				// as a refusal.
				Scanner answer = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
				return new JSONObject(answer.hasNext() ? answer.next() : "{}");
			} catch (Exception e) {
				// Any network, HTTP or JSON error gives null, and onPostExecute treats null the
				// same as a refused login.
				Debug.log("Login failed: " + e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(JSONObject answer) {
			if (answer != null && answer.optBoolean("authenticated")) {
				appSettings.appType = AppSettings.AppTypes.MEMBER;
				appSettings.userName = user;
				appSettings.password = password;
				// valid_till is read as milliseconds since the epoch. When the value is missing,
				// optLong gives 0, which is the epoch itself.
				appSettings.validTill = new Date(answer.optLong("valid_till"));
				appSettings.update();
				openSongs();
			}
			else {
				Toast.makeText(MainActivity.this, "Login failed. Please check your login id and password.", Toast.LENGTH_LONG).show();
			}
		}
	}
}
