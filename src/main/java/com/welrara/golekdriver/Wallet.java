/*
 * Shows a driver's performance list, fetched from the server, and offers a button that sends a
 * message about buying driver balance. onCreate first reads the local settings row. If its first
 * value is not "0", it brings DoOrder forward and finishes this screen. It then loads the driver
 * id and token and wires the header buttons and the loading overlay. Finally it starts
 * WalletInfoTask. That task shows the overlay, posts the id and token with the GetInfoWallet
 * command, and turns the JSON array data_perfoma into rows for the ListView. The buy button tries
 * a WhatsApp chat link first. It falls back to two kinds of SMS intent, and shows a toast when no
 * app can take any of them.
 */
package com.welrara.golekdriver;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;

public class Wallet extends AppCompatActivity {
	private ApiClient apiClient = new ApiClient(this);
	/**
	 * Created with this activity as context. It is opened and closed around each read in onCreate.
	 */
	private DatabaseHelper dbHelper = new DatabaseHelper(this);
	private String token = "";
	String driverId;
	RelativeLayout loadingLayout;
	private ListView listView;
	Button buyButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Installs a crash handler for every thread of the process, not just this screen.
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this)); 
		setContentView(R.layout.wallet_layout);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Lifts all thread policy checks for the main thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		try {
			dbHelper.checkAndCopyDatabase();
		} catch (Exception e) {
		}
		dbHelper.openDatabase();
		final String[] settings = dbHelper.readSettings();
		dbHelper.close();
		// "0" is the default readSettings returns, so a missing row or a failed read keeps this
		// screen. finish does not end onCreate, so the setup below still runs after the redirect.
		if (!settings[0].equals("0")) {
			final Intent intent = new Intent(this, DoOrder.class);
			// An existing DoOrder instance is brought forward instead of a new one being created.
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
			finish();
		}
		dbHelper.openDatabase();
		final String[] primaryRow = dbHelper.readPrimaryRow();
		dbHelper.close();
		// The first and third values of the primary row are used as the driver id and the token.
		driverId = primaryRow[0];
		token = primaryRow[2];
		final RelativeLayout header = (RelativeLayout) findViewById(R.id.inc_header);
		        final TextView label = (TextView) header.findViewById(R.id.TVJudul);
		label.setText(getResources().getString(R.string.WalletTVJudul));
		
		        final ImageButton btnBack = (ImageButton) header
				.findViewById(R.id.BTBack);
		btnBack.setOnClickListener(new OnClickListener() {
			public final void onClick(View v) {
				finish();
			}
		});
		        final ImageButton btnRefresh = (ImageButton) header
				.findViewById(R.id.BTRefresh);
		btnRefresh.setOnClickListener(new OnClickListener() {
			@Override
			public final void onClick(View v) {
				// Each refresh makes a new task, because an AsyncTask instance can run only once.
				WalletInfoTask walletInfoTask = new WalletInfoTask();
				walletInfoTask.execute();
			}
		});
		listView = (ListView) findViewById(R.id.LIPerfoma);
		buyButton = (Button) findViewById(R.id.IBKonfirmasi);
		// WhatsApp Chat Buy Pulsa
		buyButton.setText("Beli Pulsa Saldo Driver");
		buyButton.setOnClickListener(new OnClickListener() {
			@SuppressLint("SetTextI18n")
			public final void onClick(View view) {
				try {
					buyButton.setText("Beli Pulsa Saldo Driver");
					// The message includes the driver id, so the receiver can tell which account
					// the transfer is for.
					String sms = "Assalamu'alaikum, Berikut Cara Pembelian Pulsa Saldo Driver CONTOH :"
							+ "\n1. Transfer ke Rek BSM (Bank Syariah Mandiri) 0000000000 An.  PT.  Contoh Niaga Makmur. Kode bank 451 atau \n2. Setor Tunai ke Kantor POS ke Rek MPOSPAY  00000000000 an. PT. CONTOH NIAGA MAKMUR (Gratis, tidak ada biaya transfer)."
							+ "\nSetelah transfer, kirimkan bukti transfer Beli Pulsa Saldo Driver untuk ID Driver :  " + driverId
							+ ". Ke No WA ini. Terimakasih.";
					// The URL-encoded text goes into the WhatsApp link; the SMS body takes the
					// plain text.
					String encoded = URLEncoder.encode(sms, "utf-8");
					// The consumer WhatsApp package is tried first, then the business one. If both
					// are missing, the second lookup throws, and the outer catch records false.
					boolean isWhatsAppInstalled;
					try {
						try {
							getPackageManager().getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES);
						} catch (PackageManager.NameNotFoundException e) {
							getPackageManager().getPackageInfo("com.whatsapp.w4b", PackageManager.GET_ACTIVITIES);
						}
						isWhatsAppInstalled = true;
					} catch (Exception e) {
						isWhatsAppInstalled = false;
					}
					if (isWhatsAppInstalled)
						try {
							// The phone number and the encoded text go into a WhatsApp web link
							// opened with ACTION_VIEW. If no app handles it, the SMS fallbacks
							// below run.
							String url = "https://api.whatsapp.com/send?phone=+620000000000&text=" + encoded;
						    Intent i = new Intent("android.intent.action.VIEW", Uri.parse(url));
						    startActivity(i);
						} catch (ActivityNotFoundException e) {
							try {
								Intent i = new Intent(android.content.Intent.ACTION_VIEW);

								// First SMS attempt: the number and message are passed through the
								// address and sms_body extras.
								i.setData(Uri.parse("smsto:"));
								i.setType("vnd.android-dir/mms-sms");
								i.putExtra("address", "+620000000000");
								i.putExtra("sms_body", sms);
								startActivity(i);
							} catch (ActivityNotFoundException ex) {
								// Last fallback: a SENDTO intent to the number alone, with no
								// message text. A toast reports that none of the intents could be
								// handled.
								try {Intent SMSIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode("+620000000000")));
								startActivity(SMSIntent);} catch (ActivityNotFoundException ey) {
									Toast.makeText(Wallet.this, getResources().getString(R.string.DoOrderToastSMSFailed), Toast.LENGTH_SHORT).show();
								}
							}
						}
					else
						try {
							// Without WhatsApp, the same two SMS attempts run directly.
							Intent i = new Intent(android.content.Intent.ACTION_VIEW);

							i.setData(Uri.parse("smsto:"));
							i.setType("vnd.android-dir/mms-sms");
							i.putExtra("address", "+620000000000");
							i.putExtra("sms_body", sms);
							startActivity(i);
						} catch (ActivityNotFoundException ex) {
							try {Intent SMSIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode("+620000000000")));
							startActivity(SMSIntent);} catch (ActivityNotFoundException ey) {
								Toast.makeText(Wallet.this, getResources().getString(R.string.DoOrderToastSMSFailed), Toast.LENGTH_SHORT).show();
							}
						}
				} catch (Exception e) {
				}
			}
		});
		loadingLayout = (RelativeLayout) findViewById(R.id.DialogLoading);
		// Tapping the overlay hides it, so the user is not blocked while a request is still
		// running.
		loadingLayout.setOnClickListener(new OnClickListener() {
			public final void onClick(final View view) {
				loadingLayout.setVisibility(View.GONE);
			}
		});
		// The list loads once when the screen opens. Later loads come only from the refresh
		// button.
		WalletInfoTask walletInfoTask = new WalletInfoTask();
		walletInfoTask.execute();
	}

	@SuppressLint("StaticFieldLeak")
	final class WalletInfoTask extends
			AsyncTask<Void, Void, String> {
		@Override
		protected final void onPreExecute() {
			// Shown on the main thread before the request runs in the background.
			loadingLayout.setVisibility(View.VISIBLE);
		}

		@Override
		protected final String doInBackground(Void... arg0) {
			return fetchWalletInfo();
		}

		@Override
		protected final void onPostExecute(String walletInfo) {
			try {
				// The overlay is hidden before parsing. An empty or non-JSON response from a
				// failed request then throws, and the list stays as it was without any message.
				loadingLayout.setVisibility(View.GONE);
				JSONObject json = new JSONObject(walletInfo);
				// Three outcomes: a non-empty data_perfoma fills the list, an empty one clears the
				// list and shows a fixed toast, and a missing key clears the list and shows the
				// server's res_message.
				if (json.has("data_perfoma")) {
					JSONArray result = json.getJSONArray("data_perfoma");
					if (result.length() != 0) {
						// Each element needs parameter, nilai and keterangan. One missing key
						// throws, and the whole update is dropped.
						PerformanceRow[] perforColumn = new PerformanceRow[result.length()];
						for (int i = 0; i < result.length(); i++) {
							final String performanceTitle = result.getJSONObject(i).getString("parameter");
							final String performanceValue = result.getJSONObject(i).getString("nilai");
							final String performanceDesc = result.getJSONObject(i).getString("keterangan");
							PerformanceRow performRow = new PerformanceRow(performanceTitle, performanceValue,
									performanceDesc);
							perforColumn[i] = performRow;
						}
						PerformanceAdapter performAdapter = new PerformanceAdapter(
								Wallet.this, perforColumn);
						// The new adapter replaces any list shown by an earlier refresh.
						listView.setAdapter(null);
						listView.setAdapter(performAdapter);
					} else {
						listView.setAdapter(null);
						Toast.makeText(
								Wallet.this,
								"Maaf, tidak dapat mengakses server. Cobalah beberapa saat lagi!",
								Toast.LENGTH_LONG).show();
					}
				} else {
					listView.setAdapter(null);
					String errMessage = json.getString("res_message");
					Toast.makeText(Wallet.this, errMessage, Toast.LENGTH_LONG)
							.show();
				}
			} catch (Exception e) {
			}
		}

		private String fetchWalletInfo() {
			String response = "";
			try {
				final MultipartEntity appendValues = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE);
				// The id and token are sent as multipart form fields. Any failure returns an empty
				// string, which onPostExecute cannot parse.
				appendValues.addPart("id_driver", new StringBody(driverId));
				appendValues.addPart("token", new StringBody(token));
				response = apiClient.postRequest("?cmd=GetInfoWallet",appendValues);
			} catch (Exception e) {
			}
			return response;
		}
	}

	/**
	 * Holds the three strings shown on one list row.
	 */
	private final class PerformanceRow {
		String parameter;
		String value;
		String description;

		private PerformanceRow(String parameter, String value,
				String description) {
			this.parameter = parameter;
			this.value = value;
			this.description = description;
		}
	}

	private final class PerformanceAdapter extends
			ArrayAdapter<PerformanceRow> {
		Context context;
		int layoutId = R.layout.inc_row_perfoma;
		/**
		 * The same array is handed to the superclass. getView reads rows from this field by
		 * position.
		 */
		PerformanceRow[] rowz;

		private PerformanceAdapter(Context context, PerformanceRow[] rowz) {
			super(context, R.layout.inc_row_perfoma, rowz);
			this.context = context;
			this.rowz = rowz;
		}

		@Override
		public final View getView(int position, View convertView,
				ViewGroup parent) {

			ViewHolder holder = null;
			View row = convertView;
			// A holder is made only when a row is inflated. Recycled rows take their holder back
			// from the tag, which avoids new findViewById lookups.
			if (row == null) {
				// The cast needs an Activity context. Wallet.this is passed when the adapter is
				// built.
				LayoutInflater inflater = ((Activity) context)
						.getLayoutInflater();
				// Inflating with attach set to false takes layout parameters from the list without
				// adding the row. The ListView adds it itself.
				row = inflater.inflate(layoutId, parent, false);
				holder = new ViewHolder();
				holder.parameterView = (TextView) row
						.findViewById(R.id.TVParameter);
				holder.valueView = (TextView) row.findViewById(R.id.TVNilai);
				holder.descriptionView = (TextView) row
						.findViewById(R.id.TVKeterangan);
				row.setTag(holder);
			} else {
				holder = (ViewHolder) row.getTag();
			}
			PerformanceRow performRow = rowz[position];
			holder.parameterView.setText(performRow.parameter);
			holder.valueView.setText(performRow.value);
			holder.descriptionView.setText(performRow.description);

			return row;
		}

		private final class ViewHolder {
			TextView parameterView;
			TextView valueView;
			TextView descriptionView;

			private ViewHolder() {
			}
		}
	}

}
