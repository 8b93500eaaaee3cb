/*
 * An Android screen that shows one offered transaction to a driver and lets them take it, skip it
 * or, for a priority order, reject it after confirming. onCreate first checks local settings and
 * may jump straight to DoOrder; otherwise it reads the driver's id and token, the intent extras
 * and a last known location, wires the buttons and starts GetInfoOfferTask. Each of the three
 * AsyncTasks posts a multipart form through ApiClient, shows the loading overlay while it runs,
 * then branches on the reply's res_code, where 9 clears the local database and sends the driver to
 * SignIn. The tasks, updateTitle and the click handlers share transactionId, orderType,
 * priorityFlag and the coordinates through the activity's fields.
 */
package com.welrara.golekdriver;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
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

public class GetOrder extends AppCompatActivity {

	@SuppressLint("StaticFieldLeak")
	final class GetInfoOfferTask extends AsyncTask<Object, Object, Object> {
		/**
		 * Any exception here, including one from postRequest, leaves the empty string, which makes
		 * the JSONObject constructor in onPostExecute throw; that is swallowed, so the only
		 * visible effect is the overlay disappearing.
		 */
		private String getInfoRequest()
		{
			String httpContent = "";
			try {
				MultipartEntity getOfferInfoPost = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				getOfferInfoPost.addPart("id_driver", new StringBody(driverId));
				getOfferInfoPost.addPart("token", new StringBody(driverToken));
				// coordinates are sent as microdegrees
				getOfferInfoPost.addPart("latitude", new StringBody(String.valueOf((int)(latitude * 1E6))));
				// Example: a latitude of 1.5 becomes 1500000; the int cast truncates toward zero,
				// so digits beyond the sixth decimal place are dropped rather than rounded.
				getOfferInfoPost.addPart("longitude", new StringBody(String.valueOf((int)(longitude * 1E6))));
				// transactionId is already a String; String.valueOf turns a null id into the text
				// "null" instead of throwing.
				getOfferInfoPost.addPart("id_transaction", new StringBody(String.valueOf(transactionId)));
				httpContent = api.postRequest("?cmd=GetInfoOffer", getOfferInfoPost);
			} catch (Exception ignored) {}
			return httpContent;
		}
		@Override
		protected Object doInBackground(Object... params) {
			return getInfoRequest();
		}
		@Override
		protected void onPostExecute(Object result) {
			String returnString = (String) result;
			try {
				// The overlay is hidden before parsing, so it goes away even when the reply is
				// empty or malformed.
				loadingLayout.setVisibility(View.GONE);
				JSONObject resObj = new JSONObject(returnString);
				// A reply without res_code changes nothing else on screen.
				if(resObj.has("res_code")) {
					// res_code arrives as a string; a non-numeric value throws and the whole reply
					// is ignored.
					int responseCode = Integer.parseInt(resObj.getString("res_code"));
					switch (responseCode) {
						case 0:
							// With a status key the message is shown and the screen is left;
							// without it the message is shown and the driver stays here.
							if (resObj.has("status")) {
								Toast.makeText(GetOrder.this, resObj.getString("res_message"), Toast.LENGTH_LONG).show();
								Intent goHome;
								// A launchSource of 1 returns to ListOrder; otherwise Home is
								// started only when this activity is the task root, and when it is
								// not, finish() simply reveals the activity beneath it.
								if(launchSource == 1) {
									goHome = new Intent(GetOrder.this, ListOrder.class);
									startActivity(goHome);
								} else {
									if(isTaskRoot()) {
										goHome = new Intent(GetOrder.this, Home.class);
										startActivity(goHome);
									}
								}
								finish();
							} else {
								Toast.makeText(GetOrder.this, resObj.getString("res_message"), Toast.LENGTH_LONG).show();
							}
							break;
						case 1: {
							String username = null, addressFrom = null, addressTo = null, distance = null, price = null, detail = null, note = null, detailTA[] = null;
							int ii, price_all = 0;
							// The server's type replaces the one taken from the intent and is what
							// TakeOrderTask later stores.
							orderType = Integer.parseInt(resObj.getString("tipe"));
							username = resObj.getString("name_user");
							addressFrom = resObj.getString("from_address");
							addressTo = resObj.getString("to_address");
							distance = resObj.getString("distance");
							price = resObj.getString("price");
							detail = resObj.getString("detail");
							note = resObj.getString("note");
							// priorityFlag decides, from here on, whether the back and action
							// buttons open the reject dialog or just leave.
							priorityFlag = Integer.parseInt(resObj.getString("status_langganan"));

							// For a priority order the title is rebuilt with the server's
							// transaction id and the action button turns into a reject button;
							// otherwise it is a skip button that only calls exitOrder.
							if (priorityFlag == 1) {
								username = username + " (PRIORITAS)";
								transactionId = resObj.getString("id_transaction");
								updateTitle();
								actionButton.setBackgroundResource(R.drawable.bt_red);
								actionButton.setText(R.string.GetOrderBTTolak);
							} else {
								actionButton.setBackgroundResource(R.drawable.bt_yellow);
								actionButton.setText(R.string.GetOrderBTLewati);
							}
							nameView.setText(String.format(": %s", username));
							distanceView.setText(String.format(": %s Km", distance));
							// Example: price "1500000" is formatted as "1,500,000" and then shown
							// as "1.500.000"; a non-integer price throws here, so the address,
							// note and detail fields below are not updated.
							String price64 = String.format(Locale.US, "%,d", Integer.parseInt(price)).replace(',', '.');
							priceView.setText(String.format(": Rp. %s", price64));
							fromView.setText(addressFrom);
							toView.setText(addressTo);
							// getString never returns null, so an empty note is the only case
							// shown as "-".
							if (note.equals(""))
								noteView.setText("-");
							else
								noteView.setText(note);

							if (orderType == 4 || orderType == 5) {
								// The intent's type may have hidden the table, so the server's
								// type shows it again.
								detailLayout.setVisibility(View.VISIBLE);
								String html = "<html><body style='font-size:20px'>";
								html += "<table width='100%' border='1' cellspacing='0'> <tr style='background-color:#FFFFEC;'> <td align='center'><b>Jumlah</b></td> <td align='center'><b>Nama</b></td> <td align='center' style='white-space: nowrap'><b>Harga</b></td></tr>";
								// Example: detail "30000|x:2:Rice:30000" gives a total of 30000
								// and one row with "2", "Rice" and "30.000"; the first field of
								// each item segment is not displayed.
								String[] TheArrayItems = detail.split("\\|");

								// first item holds the total, the rest are the ordered items
								String allPrice[] = TheArrayItems[0].split(":");
								price_all = Integer.parseInt(allPrice[0]);

								for (ii = 1; ii < TheArrayItems.length; ii++) {
									// A segment with fewer than four ":" fields, or a non-numeric
									// field 3, throws. The outer catch then skips loading the page, so the
									// table is never shown.
									detailTA = TheArrayItems[ii].split(":");
									String price_item = String.format(Locale.US, "%,d", Integer.parseInt(detailTA[3])).replace(',', '.');
									// Quantity and name are HTML-escaped so that their text cannot
									// change the table markup; the price column is a formatted
									// number and is inserted as is.
									html += String.format("<tr><td align='center' valign='top'>%s</td><td>%s</td><td align='right'  valign='top' style='white-space: nowrap'>%s</td></tr>", TextUtils.htmlEncode(detailTA[1]), TextUtils.htmlEncode(detailTA[2]), price_item);
								}
								String price_all64 = String.format(Locale.US, "%,d", price_all).replace(',', '.');
								html += String.format("<tr><td colspan='2' align='right'><b>Total</b></td><td align='right' style='white-space: nowrap'><b>Rp. %s</b></td></tr></table></body></html>", price_all64);
								// Links in this page go through the WebViewClient set in onCreate,
								// which sends tel: links to the dialer.
								contentView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
							} else {
								detailLayout.setVisibility(View.GONE);
							}
						}	break;
						// res_code 9 wipes the stored values, then replaces this screen with
						// SignIn.
						case 9: {
							driverDb.openDatabase();
							driverDb.resetValues();
							driverDb.close();

							Intent signIn = new Intent(GetOrder.this, SignIn.class);
							startActivity(signIn);
							finish();
						}	break;
						default:
							break;
					}
				}
			} catch (Exception ignored) {}
		}
		@Override
		protected void onPreExecute() {
			loadingLayout.setVisibility(View.VISIBLE);
		}
	}

	@SuppressLint("StaticFieldLeak")
	final class TakeOrderTask extends AsyncTask<Object, Object, Object> {
		private String takeRequest()
		{
			String httpContent = "";
			try {
				MultipartEntity takeOrderPost = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				takeOrderPost.addPart("id_driver", new StringBody(driverId));
				takeOrderPost.addPart("token", new StringBody(driverToken));
				takeOrderPost.addPart("id_transaction", new StringBody(String.valueOf(transactionId)));
				httpContent = api.postRequest("?cmd=TakeOrder", takeOrderPost);
			} catch (Exception ignored) {}
			return httpContent;
		}
		@Override
		protected Object doInBackground(Object... params) {
			return takeRequest();
		}
		@Override
		protected void onPostExecute(Object result) {
			String returnString = (String) result;
			try {
				loadingLayout.setVisibility(View.GONE);
				JSONObject resObj = new JSONObject(returnString);
				if(resObj.has("res_code")) {
					int responseCode = Integer.parseInt(resObj.getString("res_code"));
					switch (responseCode) {
						case 0: {
							// An active_transaction key sends the driver to DoOrder even though
							// the reply reports no success.
							if (resObj.has("active_transaction")) {
								Intent doOrder = new Intent(GetOrder.this, DoOrder.class);
								// REORDER_TO_FRONT brings an existing DoOrder instance forward
								// instead of stacking a second one.
								doOrder.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								startActivity(doOrder);
								finish();
							} else if (resObj.has("status")) {
								Toast.makeText(GetOrder.this, resObj.getString("res_message"), Toast.LENGTH_LONG).show();
								Intent goHome;
								if(launchSource == 1) {
									goHome = new Intent(GetOrder.this, ListOrder.class);
									startActivity(goHome);
								} else {
									if(isTaskRoot()) {
										goHome = new Intent(GetOrder.this, Home.class);
										startActivity(goHome);
									}
								}
								finish();
							} else {
								Toast.makeText(GetOrder.this, resObj.getString("res_message"), Toast.LENGTH_LONG).show();
							}
							break;
						}
						case 1: {
							driverDb.openDatabase();
							// The transaction id, the order type as text and "1" are stored
							// through updateColumnsGHI before DoOrder is started.
							driverDb.updateColumnsGHI(transactionId, String.valueOf(orderType), "1");
							driverDb.close();

							Intent doOrder = new Intent(GetOrder.this, DoOrder.class);
							doOrder.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							startActivity(doOrder);
							finish();
						}	break;
						case 9: {
							driverDb.openDatabase();
							driverDb.resetValues();
							driverDb.close();

							Intent signIn = new Intent(GetOrder.this, SignIn.class);
							startActivity(signIn);
							finish();
						}	break;
						default:
							break;
					}
				}
			} catch (Exception ignored) {}
		}
		@Override
		protected void onPreExecute() {
			loadingLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Runs only from the positive button of the reject dialog, so only priority orders reach
	 * AvoidOrder.
	 */
	@SuppressLint("StaticFieldLeak")
	private final class AvoidOrderTask extends AsyncTask<Object, Object, Object> {
		private String rejectRequest()
		{
			String httpContent = "";
			try {
				MultipartEntity rejectOrderPost = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				rejectOrderPost.addPart("id_driver", new StringBody(driverId));
				rejectOrderPost.addPart("token", new StringBody(driverToken));
				rejectOrderPost.addPart("id_transaction", new StringBody(String.valueOf(transactionId)));
				httpContent = api.postRequest("?cmd=AvoidOrder", rejectOrderPost);
			} catch (Exception ignored) {}
			return httpContent;
		}
		@Override
		protected Object doInBackground(Object... params) {
			return rejectRequest();
		}
		@Override
		protected void onPostExecute(Object result) {
			String returnString = (String) result;
			try {
				loadingLayout.setVisibility(View.GONE);
				JSONObject resObj = new JSONObject(returnString);
				if(resObj.has("res_code")) {
					int responseCode = Integer.parseInt(resObj.getString("res_code"));
					switch (responseCode) {
						// Code 0 only shows the message and keeps the screen open; code 1 shows it
						// and leaves through exitOrder.
						case 0: {
							Toast.makeText(GetOrder.this, resObj.getString("res_message"), Toast.LENGTH_LONG).show();
						}	break;
						case 1: {
							Toast.makeText(GetOrder.this, resObj.getString("res_message"), Toast.LENGTH_LONG).show();
							exitOrder();
						}	break;
						case 9: {
							driverDb.openDatabase();
							driverDb.resetValues();
							driverDb.close();

							Intent signIn = new Intent(GetOrder.this, SignIn.class);
							startActivity(signIn);
							finish();
						}	break;
						default:
							break;
					}
				}
			} catch (Exception ignored) {}
		}
		@Override
		protected void onPreExecute() {
			loadingLayout.setVisibility(View.VISIBLE);
		}
	}

	private void updateTitle()
	{
		// The generic title is set first and kept for any type outside 1 to 5; for those five, the
		// service name replaces it, e.g. type 3 with id "77" gives the Layanan3 text followed by "
		// #77".
		titleView.setText(getResources().getString(R.string.GetOrderTVJudul, transactionId));
		switch(orderType) {
			case 1:
				titleView.setText(String.format("%s #%s", getResources().getString(R.string.Layanan1), transactionId));
				break;
			case 2:
				titleView.setText(String.format("%s #%s", getResources().getString(R.string.Layanan2), transactionId));
				break;
			case 3:
				titleView.setText(String.format("%s #%s", getResources().getString(R.string.Layanan3), transactionId));
				break;
			case 4:
				titleView.setText(String.format("%s #%s", getResources().getString(R.string.Layanan4), transactionId));
				break;
			case 5:
				titleView.setText(String.format("%s #%s", getResources().getString(R.string.Layanan5), transactionId));
				break;
		}
	}

	final void showRejectDialog()
	{
		// The message warns that rejecting a subscriber's order gives a bad impression of the
		// driver's service and asks whether to continue.
		AlertDialog.Builder DBuilder = new AlertDialog.Builder(GetOrder.this, android.R.style.Theme_Holo_Light_Dialog);
		DBuilder.setMessage("Menolak order dari langganan akan memberikan kesan buruk terhadap pelayanan anda. Lanjutkan proses tolak order?");
		DBuilder.setPositiveButton(getResources().getString(R.string.DialogPositiveBT), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				new AvoidOrderTask().execute();
			}});
		DBuilder.setNegativeButton(getResources().getString(R.string.DialogNegativeBT), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {dialog.cancel();}});
		AlertDialog exitDialog = DBuilder.create();
		// Clearing the window background leaves only the theme's dialog content visible.
		exitDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		exitDialog.show();
	}
	/**
	 * Uses the same navigation as the success paths in the tasks: ListOrder for launchSource 1,
	 * Home only when this is the task root, then finish.
	 */
	final void exitOrder()
	{
		Intent goBack;
		if(launchSource == 1) {
			goBack = new Intent(GetOrder.this, ListOrder.class);
			startActivity(goBack);
		} else {
			if(isTaskRoot()) {
				goBack = new Intent(GetOrder.this, Home.class);
				startActivity(goBack);
			}
		}
		finish();
	}

	@Override
	public void onBackPressed()
	{
		// A priority order cannot be left with the back key without going through the reject
		// confirmation.
		if(priorityFlag == 1) {
			showRejectDialog();
		} else {
			exitOrder();
		}
	}

	/**
	 * Both helpers are built with this activity as context during field initialization, before
	 * onCreate runs.
	 */
	private ApiClient api = new ApiClient(this);
	private DatabaseHelper driverDb = new DatabaseHelper(this);

	private WebView contentView;
	private TextView nameView, distanceView, priceView, fromView, toView, noteView, titleView;
	private Button actionButton;
	private RelativeLayout detailLayout;
	RelativeLayout loadingLayout;

	/**
	 * transactionId starts empty but is replaced in onCreate by the intent extra, which can be
	 * null.
	 */
	private String driverId, driverToken, transactionId = "";
	private Integer orderType, launchSource = 0;
	Integer priorityFlag;

	// Location vars
	private LocationManager locationManager = null;
	private LocationListener locationListener = null;
	/**
	 * The pair 0,0 serves as "no fix yet"; the location listener fills it only while both are
	 * still zero.
	 */
	private double latitude = 0, longitude = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Installed before any other work so that failures during setup also reach CrashHandler.
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
		setContentView(R.layout.get_order_layout);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// permitAll switches off StrictMode's checks for this thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		// A failing database copy is ignored; the reads below run regardless.
		try{driverDb.checkAndCopyDatabase();}catch(Exception ignored){}

		driverDb.openDatabase();
		String Settings[] = driverDb.readSettings();
		driverDb.close();

		// Any first setting other than "0" sends the driver straight to DoOrder, and the return
		// skips all view setup and the info request.
		if(!Settings[0].equals("0")) {
			Intent doOrder = new Intent(GetOrder.this, DoOrder.class);
			doOrder.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(doOrder);
			finish();
			return;
		}

		// Update Location
		startLocationUpdates();

		driverDb.openDatabase();
		String priDriver[] = driverDb.readPrimaryRow();
		driverDb.close();
		driverId = priDriver[0];
		driverToken = priDriver[2];

		Intent intent = getIntent();
		transactionId = intent.getStringExtra("id_transaction");
		orderType = 0;
		priorityFlag = 0;
		try {
			// A missing or non-numeric type leaves orderType at 0, which keeps the detail table
			// hidden.
			orderType = Integer.parseInt(intent.getStringExtra("tipe_transaction"));
		}catch(Exception e){}
		launchSource = intent.getIntExtra("act_from", 0);

		RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.inc_header);
		titleView = (TextView) titleLayout.findViewById(R.id.TVJudul);
		updateTitle();
		ImageButton backBT = (ImageButton) titleLayout.findViewById(R.id.BTBack);
		backBT.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if(priorityFlag == 1) {
					showRejectDialog();
				} else {
					exitOrder();
				}
			}
		});

		ImageButton refreshBT = (ImageButton) titleLayout.findViewById(R.id.BTRefresh);
		refreshBT.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				new GetInfoOfferTask().execute();
			}
		});

		nameView = (TextView)findViewById(R.id.TVNamaUser);
		distanceView = (TextView)findViewById(R.id.TVDistance);
		priceView = (TextView)findViewById(R.id.TVPrice);
		fromView = (TextView)findViewById(R.id.TVFrom);
		toView = (TextView)findViewById(R.id.TVTo);
		noteView = (TextView) findViewById(R.id.TVUsrNote);
		detailLayout = (RelativeLayout)findViewById(R.id.RLDO);
		contentView = (WebView) findViewById(R.id.WVKonten);

		// Both overloads send tel: links to the dialer; the request-based one is used from API 21
		// and the string one on older versions.
		contentView.setWebViewClient(new WebViewClient() {
			@TargetApi(Build.VERSION_CODES.LOLLIPOP)
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				if(Build.VERSION.SDK_INT >= 21)	{
					String url = request.getUrl().toString();
					if(url.startsWith("tel:")) {
						try {
							Intent callIntent = new Intent(Intent.ACTION_DIAL);
							callIntent.setData(Uri.parse(url));
							startActivity(callIntent);
						} catch (Exception ignored) {
						}
						// Returning true stops the WebView from loading the tel: URL even when
						// starting the dialer fails.
						return true;
					}
				}
				return false;
			}
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if(url.startsWith("tel:")) {
					try {
						Intent callIntent = new Intent(Intent.ACTION_DIAL);
						callIntent.setData(Uri.parse(url));
						startActivity(callIntent);
					}catch(Exception ignored){}
					return true;
				}
				return false;
			}
		});

		actionButton = (Button)findViewById(R.id.BTTolak);
		actionButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if(priorityFlag == 1) {
					showRejectDialog();
				} else {
					exitOrder();
				}
			}
		});

		Button takeBT = (Button)findViewById(R.id.BTTerima);
		takeBT.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				new TakeOrderTask().execute();
			}
		});

		// Types 4 and 5 keep the detail table visible; the server's type can still change this in
		// GetInfoOfferTask.
		if(orderType <= 3)
			detailLayout.setVisibility(View.GONE);

		loadingLayout = (RelativeLayout) findViewById(R.id.DialogLoading);
		// Tapping the overlay hides it, so the driver can use the screen while a request is still
		// running.
		loadingLayout.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				loadingLayout.setVisibility(View.GONE);
			}
		});

		// The first info request starts as soon as setup is done; the refresh button repeats it.
		new GetInfoOfferTask().execute();
	}

	@SuppressWarnings("deprecation")
	private void startLocationUpdates() {
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
			return;
		}
		try {
			if(locationManager == null)
				locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			try {
				if(locationManager != null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
					Location lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					if(lastLocation != null) {
						latitude = lastLocation.getLatitude();
						longitude = lastLocation.getLongitude();
					}
				}
			} catch(Exception ignored) {}
			try {
				if(locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					Location lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					if(lastLocation != null) {
						latitude = lastLocation.getLatitude();
						longitude = lastLocation.getLongitude();
					}
				}
			} catch(Exception ignored) {}
			try {
				if(locationManager != null && locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
					Location lastLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
					if(lastLocation != null) {
						latitude = lastLocation.getLatitude();
						longitude = lastLocation.getLongitude();
					}
				}
			} catch(Exception ignored) {}
			if(locationManager != null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				locationListener = new LocationListener() {
					public void onProviderDisabled(String provider) {}
					public void onProviderEnabled(String provider) {}
					public void onStatusChanged(String provider, int status, Bundle extras) {}
					public void onLocationChanged(Location location) {
						try {
							if (latitude == 0 && longitude == 0) {
								latitude = location.getLatitude();
								longitude = location.getLongitude();
							}
							if (locationListener != null) {
								locationManager.removeUpdates(locationListener);
							}
						} catch(Exception ignored) {}
					}
				};
				// Zero minimum time and distance ask for the first available update; the listener
				// removes itself after one call.
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
			}
		} catch (Exception ignored) {}
	}

	@Override
	public void onDestroy() {
		try {
			// Removes the listener if no update ever arrived to unregister it.
			if (locationManager != null && locationListener != null) {
				locationManager.removeUpdates(locationListener);
			}
		} catch (Exception ignored) {}
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// Request code 1 matches the request made in startLocationUpdates; a denial leaves the
			// coordinates at 0,0.
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startLocationUpdates();
				}
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent followed by recreate makes onCreate read the new intent's extras, so a fresh
		// offer replaces the current one.
		setIntent(intent);
		recreate();
		return;
	}
}
