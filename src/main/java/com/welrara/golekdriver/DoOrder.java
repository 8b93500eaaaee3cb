/*
 * Runs the driver's current order. onCreate reads the active order id from the settings table and
 * leaves for Home when it is "0"; otherwise it loads the session, starts UpdateLocation, listens
 * for the DoOrderRefresh broadcast and fetches the order with OrderInfoTask. FinishOrderTask
 * closes the order on the server, clears the stored order, stops UpdateLocation and opens Invoice.
 * Both tasks post the same three fields from orderParams, share the loading overlay, and sign out
 * on res_code 9.
 */
package com.welrara.golekdriver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

/**
 * The driver's active order: shows it, keeps UpdateLocation running while it lasts, and finishes
 * it. Without an active order it goes Home.
 */
public class DoOrder extends AppCompatActivity {
	private ApiClient apiClient = new ApiClient(this);
	private DatabaseHelper sessionDb = new DatabaseHelper(this);

	/**
	 * Set in onCreate only after an active order is found; orderParams reads them, so the tasks
	 * must not start earlier.
	 */
	private String driverId, token, transactionId;
	private TextView nameView, fromView, toView, priceView;
	RelativeLayout loadingLayout;

	/* order dibatalkan: GCMNotificationIntentService sudah mengosongkan order di db */
	private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The settings are re-read rather than trusting the broadcast, so a DoOrderRefresh
			// sent while an order is still stored leaves the screen open.
			if (readActiveOrder().equals("0")) goHome();
		}
	};

	private String readActiveOrder() {
		sessionDb.openDatabase();
		final String[] settings = sessionDb.readSettings();
		sessionDb.close();
		// Column 0 of the settings holds the active order id, "0" meaning none; FinishOrderTask
		// writes "0" there.
		return settings[0];
	}

	private void goHome() {
		startActivity(new Intent(this, Home.class));
		finish();
	}

	private void signOut() {
		sessionDb.openDatabase();
		// Wipes the stored session before opening SignIn; both tasks call this when the server
		// answers res_code 9.
		sessionDb.resetValues();
		sessionDb.close();
		startActivity(new Intent(this, SignIn.class));
		finish();
	}

	private MultipartEntity orderParams() throws Exception {
		MultipartEntity mMultiPart = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		mMultiPart.addPart("id_driver", new StringBody(driverId));
		mMultiPart.addPart("token", new StringBody(token));
		mMultiPart.addPart("id_transaction", new StringBody(transactionId));
		return mMultiPart;
	}

	/* ambil data order berjalan */
	@SuppressLint("StaticFieldLeak")
	private final class OrderInfoTask extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			loadingLayout.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				return apiClient.postRequest("?cmd=GetInfoOrder", orderParams());
			} catch (Exception e) {
				// An empty string makes the JSONObject constructor throw in onPostExecute, so a
				// failed request only hides the overlay.
				return "";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// Hidden before parsing, so the overlay goes away even when the reply is not JSON.
				loadingLayout.setVisibility(View.GONE);
				final JSONObject joHasil = new JSONObject(result);
				switch (Integer.parseInt(joHasil.getString("res_code"))) {
					case 0:
						Toast.makeText(DoOrder.this, joHasil.getString("res_message"), Toast.LENGTH_LONG).show();
						// A failure closes the screen only when the reply also carries a status
						// field; otherwise the message is shown and the screen stays.
						if (joHasil.has("status")) finish();
						break;
					case 1:
						nameView.setText(String.format(": %s", joHasil.getString("name_user")));
						fromView.setText(joHasil.getString("from_address"));
						toView.setText(joHasil.getString("to_address"));
						// The price is grouped with US commas, then commas become dots: "12000"
						// gives "12,000" and shows as ": Rp. 12.000".
						priceView.setText(String.format(": Rp. %s", String.format(Locale.US, "%,d", Integer.parseInt(joHasil.getString("price"))).replace(',', '.')));
						break;
					case 9:
						signOut();
						break;
				}
			} catch (Exception e) { }
		}
	}

	/* selesaikan order */
	@SuppressLint("StaticFieldLeak")
	private final class FinishOrderTask extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			loadingLayout.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				return apiClient.postRequest("?cmd=FinishOrder", orderParams());
			} catch (Exception e) {
				return "";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				loadingLayout.setVisibility(View.GONE);
				final JSONObject joHasil = new JSONObject(result);
				switch (Integer.parseInt(joHasil.getString("res_code"))) {
					case 0:
						Toast.makeText(DoOrder.this, joHasil.getString("res_message"), Toast.LENGTH_LONG).show();
						break;
					case 1:
						sessionDb.openDatabase();
						// Zeroing the three order columns makes readActiveOrder report no order,
						// so reopening DoOrder goes straight Home.
						sessionDb.updateColumnsGHI("0", "0", "0");
						sessionDb.close();
						// Tracking stops only after the server accepted the finish; a failed or
						// refused finish keeps sending locations.
						stopService(new Intent(getApplicationContext(), UpdateLocation.class));
						final Intent mIntent = new Intent(DoOrder.this, Invoice.class);
						mIntent.putExtra("id_transaction", transactionId);
						startActivity(mIntent);
						finish();
						break;
					case 9:
						signOut();
						break;
				}
			} catch (Exception e) { }
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
		setContentView(R.layout.do_order_layout);

		// The settings and session reads below run on the main thread; this policy lets them and
		// any other main-thread work pass without StrictMode penalties.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		try {
			sessionDb.checkAndCopyDatabase();
		} catch (Exception e) { }

		transactionId = readActiveOrder();
		if (transactionId.equals("0")) {
			goHome();
			// Returning skips the service start and receiver registration, which is why onDestroy
			// tolerates an unregistered receiver.
			return;
		}

		sessionDb.openDatabase();
		final String[] session = sessionDb.readPrimaryRow();
		sessionDb.close();
		// Index 0 of the primary row is the driver id and index 2 the token, in the order
		// saveSession stores them.
		driverId = session[0];
		token = session[2];

		/* mulai kirim lokasi selama order berjalan */
		startService(new Intent(getApplicationContext(), UpdateLocation.class));
		registerReceiver(refreshReceiver, new IntentFilter("DoOrderRefresh"));

		final RelativeLayout header = (RelativeLayout) findViewById(R.id.inc_header);
		((TextView) header.findViewById(R.id.TVJudul)).setText(getResources().getString(R.string.DoOrderTVJudul, transactionId));
		((ImageButton) header.findViewById(R.id.BTBack)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((ImageButton) header.findViewById(R.id.BTRefresh)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new OrderInfoTask().execute();
			}
		});

		nameView = (TextView) findViewById(R.id.TVNamaUser);
		fromView = (TextView) findViewById(R.id.TVFrom);
		toView = (TextView) findViewById(R.id.TVTo);
		priceView = (TextView) findViewById(R.id.TVPrice);

		((Button) findViewById(R.id.BTSelesai)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new FinishOrderTask().execute();
			}
		});

		loadingLayout = (RelativeLayout) findViewById(R.id.DialogLoading);
		// Tapping the overlay only hides it; the running task is not cancelled and its result is
		// still applied.
		loadingLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadingLayout.setVisibility(View.GONE);
			}
		});

		new OrderInfoTask().execute();
	}

	@Override
	public void onDestroy() {
		try {
			// Throws IllegalArgumentException when onCreate returned early without registering;
			// the catch absorbs it.
			unregisterReceiver(refreshReceiver);
		} catch (Exception e) { }
		super.onDestroy();
	}
}
