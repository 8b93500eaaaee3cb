/*
 * Collects a username and password and, on submit, SignInTask posts them as a multipart SignIn
 * request off the main thread. A reply with res_code 1 stores six session fields with saveSession,
 * opens Home and closes this screen; res_code 0 shows the server's message. Other codes, a reply
 * without res_code and a failed or non-JSON reply leave the form as it was, once the loading
 * overlay is hidden.
 */
package com.welrara.golekdriver;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

/**
 * Sign-in screen. A successful sign-in stores the driver's session and opens Home.
 */
public class SignIn extends AppCompatActivity {
	private ApiClient apiClient = new ApiClient(this);
	private DatabaseHelper sessionDb = new DatabaseHelper(this);

	private EditText usernameField, passwordField;
	RelativeLayout loadingLayout;

	@SuppressLint("StaticFieldLeak")
	private final class SignInTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			loadingLayout.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			// Stays empty when building or sending the request throws; the JSONObject constructor
			// then fails and onPostExecute only hides the overlay.
			String mResult = "";
			try {
				MultipartEntity mMultiPart = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				mMultiPart.addPart("username", new StringBody(params[0]));
				mMultiPart.addPart("password", new StringBody(params[1]));
				mResult = apiClient.postRequest("?cmd=SignIn", mMultiPart);
			} catch (Exception e) { }
			return mResult;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				loadingLayout.setVisibility(View.GONE);
				final JSONObject joHasil = new JSONObject(result);
				if (joHasil.has("res_code")) {
					switch (Integer.parseInt(joHasil.getString("res_code"))) {
						case 0:
							Toast.makeText(SignIn.this, joHasil.getString("res_message"), Toast.LENGTH_LONG).show();
							break;
						case 1:
							sessionDb.openDatabase();
							// The argument order fixes the session columns: DoOrder reads index 0
							// as the driver id and index 2 as the token.
							sessionDb.saveSession(
									joHasil.getString("id_driver"),
									joHasil.getString("tipe"),
									joHasil.getString("token"),
									joHasil.getString("name"),
									joHasil.getString("qrcode"),
									joHasil.getString("status")
							);
							sessionDb.close();
							startActivity(new Intent(SignIn.this, Home.class));
							finish();
							break;
					}
				}
			} catch (Exception e) { }
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
		setContentView(R.layout.sign_in_layout);

		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		try {
			// A failed check or copy is ignored; saveSession later runs against whatever database
			// exists.
			sessionDb.checkAndCopyDatabase();
		} catch (Exception e) { }

		usernameField = (EditText) findViewById(R.id.ETUsername);
		passwordField = (EditText) findViewById(R.id.ETPassword);

		loadingLayout = (RelativeLayout) findViewById(R.id.DialogLoading);

		Button signInButton = (Button) findViewById(R.id.BTSignIn);
		signInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the username is trimmed, so a password of spaces passes the check below and
				// is sent unchanged.
				String username = usernameField.getText().toString().trim();
				String password = passwordField.getText().toString();
				if (username.equals("") || password.equals("")) {
					Toast.makeText(SignIn.this, getResources().getString(R.string.SignInToastEmpty), Toast.LENGTH_LONG).show();
					return;
				}
				// These become params[0] and params[1] in doInBackground.
				new SignInTask().execute(username, password);
			}
		});
	}
}
