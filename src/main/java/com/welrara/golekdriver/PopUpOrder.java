/*
 * Shows one incoming order offer to a driver and lets them take it, skip it or, for a subscription
 * order, refuse it. onCreate reads settings and credentials from the local database, takes a last
 * known location, reads the transaction id and type from the launching intent, wires the views and
 * then starts OfferInfoTask. OfferInfoTask fills the views from the server reply and starts a tone
 * and a looping vibration. The take button runs TakeOrderTask and the refuse path runs
 * AvoidOrderTask. Each task treats res_code 9 as a forced logout, and stopAlert is shared by every
 * path that ends the alert.
 */
package com.welrara.golekdriver;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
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

public class PopUpOrder extends Activity {
	
	/**
	 * Starts empty and is replaced in onCreate by the intent extra; requests send it as
	 * id_transaction, and updateTitle prints it after '#'.
	 */
	private String transactionId = "";
	/**
	 * Set from the intent in onCreate (0 when missing or not a number), then overwritten by the
	 * server's "tipe" in OfferInfoTask; 4 and 5 show the item table, and 1 to 5 pick the title in
	 * updateTitle.
	 */
	private Integer transactionType;
    private TextView titleView;
	
	private String token;
	private String driverId;

    /**
     * Both are non-null only while an alert runs; stopAlert releases them and sets them back to
     * null.
     */
    private MediaPlayer alertPlayer = null;
    private Vibrator vibrator = null;
	
	private TextView nameView;
	private TextView distanceView;
	private TextView priceView;
	private TextView fromView;
	private TextView toView;
	private TextView noteView;
    private RelativeLayout detailLayout;
    private WebView detailWebView;
    private Button actionButton;

	/**
	 * Overlay shown in each task's onPreExecute; it must be assigned before any task executes,
	 * which onCreate does just before starting OfferInfoTask.
	 */
	RelativeLayout loadingLayout;
	
	/**
	 * 1 marks a subscription order: the action button becomes a confirm-and-refuse button and back
	 * no longer closes the screen; any other value means a plain skip.
	 */
	Integer subscriptionStatus = 0;

	/**
	 * Both helpers are built with this activity while the instance is being constructed, before
	 * onCreate runs.
	 */
	private ApiClient apiClient = new ApiClient(this);
	private DatabaseHelper database = new DatabaseHelper(this);
	
	LocationManager locationManager = null;
	LocationListener locationListener = null;
	/**
	 * 0,0 means no fix yet; onLocationChanged only fills them while both are still zero.
	 */
	double latitude = 0, longitude = 0;
	
	/**
	 * Fetches the offer and renders it: shows the overlay, posts through requestOfferInfo off the
	 * UI thread, then parses res_code on the UI thread (0 message, 1 show offer, 9 logout).
	 */
	@SuppressLint("StaticFieldLeak")
	/*
	 * get data order task
	 */
	final class OfferInfoTask extends AsyncTask {
		@Override
		protected void onPreExecute() {
			loadingLayout.setVisibility(View.VISIBLE);
		}// onPreExecute

		@Override
		protected Object doInBackground(Object... arg0) {
			return requestOfferInfo();
		}// doInBackground
		
		@SuppressLint("SetTextI18n")
		protected void onPostExecute(Object result) {
			// An empty reply from a failed request makes the JSONObject constructor throw; the
			// catch below then leaves the screen as it is, with the overlay already hidden.
			String responseResult = (String) result;
			try {
				loadingLayout.setVisibility(View.GONE);
				JSONObject responseJSON = new JSONObject(responseResult);

				if (responseJSON.has("res_code")) {
					switch (Integer.parseInt(responseJSON
							.getString("res_code"))) {
						case 0:
							// A "status" key marks the offer as no longer valid, so the screen
							// closes after the message; without it the message shows and the
							// screen stays.
							if (responseJSON.has("status")) {
								Toast.makeText(PopUpOrder.this,
										responseJSON.getString("res_message"),
										Toast.LENGTH_LONG).show();
								finish();
							} else {
								// error message
								Toast.makeText(PopUpOrder.this,
										responseJSON.getString("res_message"),
										Toast.LENGTH_LONG).show();
							}
							break;
						case 1:
						    // The server type replaces the intent's type, so the table visibility
						    // and the title below follow the reply.
						    transactionType = Integer.parseInt(responseJSON.getString("tipe"));
							
							String id_user = responseJSON.getString("name_user");
							String from = responseJSON.getString("from_address");
							String to = responseJSON.getString("to_address");
							String distance = responseJSON.getString("distance");
							String price = responseJSON.getString("price");
                            String order_detail = responseJSON.getString("detail");
                            String note = responseJSON.getString("note");
                            subscriptionStatus  = Integer.parseInt(responseJSON.getString("status_langganan"));
                            // Only subscription orders take the server's transaction id and redraw
                            // the title; other orders keep the intent's id and title.
                            if (subscriptionStatus == 1) {
                                id_user = id_user + " (PRIORITAS)";
                                transactionId = responseJSON.getString("id_transaction");
                                updateTitle();

                                actionButton.setBackgroundResource(R.drawable.bt_red);
                                actionButton.setText("TOLAK");
                            } else {
                                actionButton.setBackgroundResource(R.drawable.bt_yellow);
                                actionButton.setText("LEWATI");
                            }

							nameView.setText(String.format(": %s", id_user));
							distanceView.setText(String.format(": %s Km", distance));
							// If price is not an integer, parseInt throws and the outer catch
							// skips the remaining views and the alert.
							int price_int = Integer.parseInt(price);
							// Example: 15000 formats as "15,000" under Locale.US and becomes
							// "15.000" after the comma swap.
							String price_formated = String.format(Locale.US,"%,d", price_int).replace(',', '.');
							priceView.setText(String.format(": Rp. %s", price_formated));
							fromView.setText(from);
							toView.setText(to);
							if (note.equals("")){
							    noteView.setText("-");
                            } else {
                                noteView.setText(note);
                            }
							if (transactionType == 4 || transactionType == 5){
                                // The intent's type may have hidden the table, so the server's
                                // type shows it again.
                                detailLayout.setVisibility(View.VISIBLE);
                                try {
                                    String strHTML = "<html><body style='font-size:16px'>";
                                    strHTML = String.format("%s<table width='100%%' border='1' cellspacing='0'>", strHTML);
                                    strHTML = String.format("%s <tr style='background-color:#FFFFEC;'>", strHTML);
                                    strHTML = String.format("%s <td align='center'><b>Jumlah</b></td>", strHTML);
                                    strHTML = String.format("%s <td align='center'><b>Nama</b></td>", strHTML);
                                    strHTML = String.format("%s <td align='center' style='white-space: nowrap'><b>Harga</b></td></tr>", strHTML);
                                    // first entry holds the total, the rest are "?:qty:name:price" items
                                    String[] loginArray = order_detail.split("\\|");
                                    String[] temp = loginArray[0].split(":");
                                    String totalHarga = temp[0];
                                    for (int x = 1; x < loginArray.length; ++x) {
                                        temp = loginArray[x].split(":");
                                        // Quantity and name are HTML-escaped because they are
                                        // placed inside the markup; prices go through parseInt, so
                                        // they can only hold digits.
                                        String order_qty = TextUtils.htmlEncode(temp[1]);
                                        String order_name = TextUtils.htmlEncode(temp[2]);
                                        String order_price = temp[3];
                                        int order_price_int = Integer.parseInt(order_price);
                                        String order_price_formated = String.format(Locale.US,"%,d", order_price_int).replace(',', '.');
                                        strHTML = String.format("%s<tr><td align='center' valign='top'>%s</td><td>%s</td><td align='right'  valign='top' style='white-space: nowrap'>%s</td></tr>", strHTML, order_qty, order_name, order_price_formated);
                                    }
                                    int totalHarga_int = Integer.parseInt(totalHarga);
                                    String totalHarga_formated = String.format(Locale.US,"%,d", totalHarga_int).replace(',', '.');
                                    strHTML = String.format("%s<tr><td colspan='2' align='right'><b>Total</b></td><td align='right' style='white-space: nowrap'><b>Rp. %s</b></td></tr></table>",strHTML, totalHarga_formated);
                                    strHTML = String.format("%s</body></html>", strHTML);

                                    // Loaded only after the whole table is built; if any item is
                                    // malformed, the catch swallows it and no table is loaded,
                                    // though detailLayout stays visible.
                                    detailWebView.loadDataWithBaseURL(null, strHTML, "text/html", "UTF-8", null);
                                }catch (Exception ignored) {}
							}else{
                                detailLayout.setVisibility(View.GONE);
                            }

                            //startAlert
                            stopAlert();
                            alertPlayer = MediaPlayer.create(PopUpOrder.this, R.raw.tone);
                            alertPlayer.start();
                            // When the tone ends, completionListener calls stopAlert, which also
                            // cancels the vibration, so both stop together.
                            alertPlayer.setOnCompletionListener(completionListener);
                            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

                            // Wait 0 ms, vibrate 1000 ms, pause 1000 ms; repeat index 0 loops this
                            // until vibrator.cancel in stopAlert.
                            long[] pattern = { 0, 1000, 1000 };
                            if (vibrator != null){
                                vibrator.vibrate(pattern, 0);
                            }

							break;
						case 9:
							// kick out user
							database.openDatabase();
							database.resetValues();
							database.close();
			
							Intent alarmIntent = new Intent(PopUpOrder.this,
									SignIn.class);
							startActivity(alarmIntent);
							finish();
							break;
					}
				}
			} catch (Exception ignored) {
			}
		}// onPostExecute

	}// get data order task
	
	/*
	 * get data order request
	 */
	private String requestOfferInfo() {
		// Sends the driver id, token, current coordinates and transaction id to GetInfoOffer; any
		// exception yields the empty string, which onPostExecute cannot parse.
		String httpResponse = "";

		try {
			MultipartEntity httpParam = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			httpParam.addPart("id_driver", new StringBody(driverId));
			httpParam.addPart("token", new StringBody(token));
			// Coordinates are sent as millionths of a degree, truncated toward zero by the cast;
			// for example -6.1234567 becomes -6123456.
			int latitude_int = (int) (latitude * 1000000);
			int longitude_int = (int) (longitude * 1000000);
			httpParam.addPart("latitude", new StringBody(String.valueOf(latitude_int)));
			httpParam.addPart("longitude", new StringBody(String.valueOf(longitude_int)));
			httpParam.addPart("id_transaction", new StringBody(String.valueOf(transactionId)));
			httpResponse = apiClient.postRequest("?cmd=GetInfoOffer", httpParam);
		} catch (Exception ignored) {
		}
		return httpResponse;
	}// requestOfferInfo
	
	/**
	 * Refuses a subscription order through requestAvoidOrder; res_code 1 shows the message and
	 * closes the screen, 0 shows the message and keeps it open, and 9 logs out.
	 */
	@SuppressLint("StaticFieldLeak")
	/*
     * avoid order task
     */
    final class AvoidOrderTask extends AsyncTask {
		@Override
		protected void onPreExecute() {
			loadingLayout.setVisibility(View.VISIBLE);
		}// onPreExecute

		@Override
		protected Object doInBackground(Object... args0) {
			return requestAvoidOrder();
		}// doInBackground

		protected void onPostExecute(Object result) {
			String responseResult = (String) result;
			try {
                loadingLayout.setVisibility(View.GONE);
                JSONObject responseJSON = new JSONObject(responseResult);
                if (responseJSON.has("res_code")) {
                    // A reply without res_code, or with a code other than 0, 1 or 9, only hides
                    // the overlay.
                    switch (Integer.parseInt(responseJSON
                            .getString("res_code"))) {
                        case 0:
                            Toast.makeText(PopUpOrder.this,
                                    responseJSON.getString("res_message"),
                                    Toast.LENGTH_LONG).show();
                            break;
                        case 1:
                            Toast.makeText(PopUpOrder.this,
                                    responseJSON.getString("res_message"),
                                    Toast.LENGTH_LONG).show();
                            finish();
                            break;
                        case 9:
                            // logout
                            database.openDatabase();
                            database.resetValues();
                            database.close();

                            Intent alarmIntent = new
                                    Intent(PopUpOrder.this,
                                    SignIn.class);
                            startActivity(alarmIntent);
                            finish();
                            break;
                    }
                }
            } catch (Exception ignored){}
		}// onPostExecute

	}// avoid order task

	/*
	 * avoid order request
	 */
	private String requestAvoidOrder() {
		// Same credentials and transaction id as the other requests, without coordinates, posted
		// to AvoidOrder; failures return the empty string.
		String httpResponse = "";

		try {
			MultipartEntity httpParam = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			httpParam.addPart("id_driver", new StringBody(driverId));
			httpParam.addPart("token", new StringBody(token));
			httpParam.addPart("id_transaction", new StringBody(String.valueOf(transactionId)));
			httpResponse = apiClient.postRequest("?cmd=AvoidOrder", httpParam);
		} catch (Exception ignored) {
		}
		return httpResponse;
	}// requestAvoidOrder
	
	/**
	 * Accepts the offer through requestTakeOrder; success stores the transaction locally and opens
	 * DoOrder, and 9 logs out.
	 */
	@SuppressLint("StaticFieldLeak")
	/*
	 * take order task
	 */
	final class TakeOrderTask extends AsyncTask {
		@Override
		protected void onPreExecute() {
			loadingLayout.setVisibility(View.VISIBLE);
		}// onPreExecute

		@Override
		protected Object doInBackground(Object... arg0) {
			return requestTakeOrder();
		}// doInBackground

		protected void onPostExecute(Object result) {
			String responseResult = (String) result;
			try {
				loadingLayout.setVisibility(View.GONE);
				JSONObject responseJSON = new JSONObject(responseResult);

				if (responseJSON.has("res_code")) {
					switch (Integer.parseInt(responseJSON.getString("res_code"))) {
					case 0:
						
						// Even when accepting fails, an active_transaction key sends the driver to
						// DoOrder to carry on with that order.
						if (responseJSON.has("active_transaction")) {
							// active transaction
							Intent alarmIntent = new Intent(PopUpOrder.this, DoOrder.class);
			
							// REORDER_TO_FRONT brings an existing DoOrder instance forward instead
							// of stacking a new one.
							alarmIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							startActivity(alarmIntent);
							finish();
						} else {
							// error message
							if (responseJSON.has("status")) {
								Toast.makeText(PopUpOrder.this,
										responseJSON.getString("res_message"),
										Toast.LENGTH_LONG).show();
								finish();
							} else {
								// error message
								Toast.makeText(PopUpOrder.this,
										responseJSON.getString("res_message"),
										Toast.LENGTH_LONG).show();
							}
						}

						break;
					case 1:
						
						database.openDatabase();
						// Stores the transaction id, the type as a string and "1" through
						// updateColumnsGHI before DoOrder opens.
						database.updateColumnsGHI(transactionId, String.valueOf(transactionType), "1");
						database.close();
						
						Intent alarmIntent = new Intent(PopUpOrder.this, DoOrder.class);
			
						alarmIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivity(alarmIntent);
						finish();
						break;
					case 9:
						// kick out user
						database.openDatabase();
						database.resetValues();
						database.close();

						Intent alarmIntent1 = new Intent(PopUpOrder.this,
								SignIn.class);
						startActivity(alarmIntent1);
						finish();
						break;
					}
				}
			} catch (Exception ignored) {
			}
		}// onPostExecute

	}// take order task

	/*
	 * take order request
	 */
	private String requestTakeOrder() {
		// Posts the driver id, token and transaction id to TakeOrder; any exception returns the
		// empty string.
		String httpResponse = "";

		try {
			MultipartEntity httpParam = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			httpParam.addPart("id_driver", new StringBody(driverId));
			httpParam.addPart("token", new StringBody(token));
			httpParam.addPart("id_transaction", new StringBody(String.valueOf(transactionId)));
			httpResponse = apiClient.postRequest("?cmd=TakeOrder", httpParam);
		} catch (Exception ignored) {
		}
		return httpResponse;
	}// requestTakeOrder
	
	
	@Override
	public void onBackPressed() {
        stopAlert();

        if (subscriptionStatus == 0) {
            finish();
        }
	}

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		
		// Replaces the default uncaught exception handler for every thread in the process, not
		// just this screen.
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(PopUpOrder.this));
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// 0x000000 has zero alpha, so the window background is fully transparent behind the popup
		// layout.
		ColorDrawable cd = new ColorDrawable(0x000000);
		getWindow().setBackgroundDrawable(cd);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.pop_up_order_layout);
		
		// permitAll lifts StrictMode checks on the UI thread, such as disk or network access
		// there.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

        // Touching outside the popup does not close it, so the offer can only be answered through
        // its buttons or back.
        setFinishOnTouchOutside(false);

		// check database file is ready
		try {
			database.checkAndCopyDatabase();
		} catch (Exception ignored) {
		}

		// open database
		database.openDatabase();

		// scan database for settings
		String[] settings = database.readSettings();

		// close database
		database.close();
		
		// only continue when the first setting is "0"
		if (!settings[0].equals("0")) {
			finish();
		} else {

			/*
			 * GET LOCATION
			 */
			if (ContextCompat.checkSelfPermission(PopUpOrder.this,
					Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				try {
					// initiate
					if (locationManager == null) {
						locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
					}
					
					// The three blocks run in the order network, GPS, passive; each non-null last
					// fix overwrites the one before, so the last provider with a fix wins.
					try {
						// get location from network
						if (locationManager != null) {
							if (locationManager
									.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
								Location location = locationManager
										.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
								if (location != null) {
									latitude = location.getLatitude();
									longitude = location.getLongitude();
								}
							}
						}
					} catch (Exception ignored) {
					}
					try {
						// get location gps
						if (locationManager != null) {
							if (locationManager
									.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
								Location location = locationManager
										.getLastKnownLocation(LocationManager.GPS_PROVIDER);
								if (location != null) {
									latitude = location.getLatitude();
									longitude = location.getLongitude();
								}
							}
						}
					} catch (Exception ignored) {
					}
					try {
						// get location from passive
						if (locationManager != null) {
							if (locationManager
									.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
								Location location = locationManager
										.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
								if (location != null) {
									latitude = location.getLatitude();
									longitude = location.getLongitude();
								}
							}
						}
					} catch (Exception ignored) {
					}
					// register receiver if location changed
					if (locationManager != null) {
						if (locationManager
								.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
							locationListener = new LocationListener() {

								@Override
								public void onLocationChanged(Location location) {
									try {
										if (latitude == 0 && longitude == 0) {
											latitude = location.getLatitude();
											longitude = location.getLongitude();
										}

										// stop the updates after the first fix
										if (locationListener != null) {
											locationManager
													.removeUpdates(locationListener);
										}
									} catch (Exception ignored) {
									}
								}// onLocationChanged

								@Override
								public void onProviderDisabled(String provider) {
								}// OnProviderDisabled

								@Override
								public void onProviderEnabled(String provider) {
								}// onProviderEnabled

								@Override
								public void onStatusChanged(String provider,
															int status, Bundle extras) {
								}// onStatusChanged
							};
							locationManager.requestLocationUpdates(
									LocationManager.NETWORK_PROVIDER, 0, 0,
									locationListener);
						}
					}

				} catch (Exception ignored) {
				}
			}
			
						
			// open database
			database.openDatabase();

			// read driver id and token
			String[] primary = database.readPrimaryRow();

			// close database
			database.close();
			
			// Index 0 of the primary row is the driver id and index 2 the token; index 1 is not
			// used here.
			driverId = primary[0];
			token = primary[2];
			
			/*
			 * get extra variable
			 */
			Intent i = getIntent();
			
			transactionId = i.getStringExtra("id_transaction");
		    transactionType = 0;
		    subscriptionStatus = 0;
			// A missing or non-numeric extra leaves the type at 0, which selects the generic title
			// and hides the table.
			try{
				transactionType = Integer.parseInt(i.getStringExtra("tipe_transaction"));
			}catch (Exception ignored) {}

			ImageButton btnRefresh;
			RelativeLayout actionBar = (RelativeLayout) findViewById (R.id.inc_header);
			titleView = (TextView)actionBar.findViewById(R.id.TVJudul);
			updateTitle();
			btnRefresh = (ImageButton)actionBar.findViewById(R.id.BTRefresh);
			// Refresh reruns the whole fetch, so the views, the title and the alert are all set
			// again from a new reply.
			btnRefresh.setOnClickListener(new View.OnClickListener() {
	            
                @Override
                public void onClick(View view) {
                    new OfferInfoTask().execute();
                }
            });
			
			nameView = (TextView) findViewById(R.id.TVNamaUser);
			distanceView = (TextView) findViewById(R.id.TVDistance);
			priceView = (TextView) findViewById(R.id.TVPrice);
			fromView = (TextView) findViewById(R.id.TVFrom);
			toView = (TextView) findViewById(R.id.TVTo);
			noteView = (TextView) findViewById(R.id.TVUsrNote);

			detailLayout = findViewById(R.id.RLDO);
            detailWebView = findViewById(R.id.WVKonten);
            // Handles tel: links tapped inside the order table: they open the dialer and return
            // true so the WebView does not load them; other URLs load as usual.
            detailWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                    // getUrl on WebResourceRequest exists only from Lollipop, so older platforms
                    // fall through to the String overload below.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        String phoneNo = request.getUrl().toString();
                        if (phoneNo.startsWith("tel:")) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_DIAL);
                                intent.setData(Uri.parse(phoneNo));
                                startActivity(intent);
                            } catch (Exception ignored) {
                            }
                            return true;
                        }
                    }
                    return false;
                }

                //noinspection deprecation
                @Override
                public boolean shouldOverrideUrlLoading(WebView webView, String phoneNo) {
                    if (phoneNo.startsWith("tel:")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            intent.setData(Uri.parse(phoneNo));
                            startActivity(intent);
                        } catch (Exception ignored) {
                        }
                        return true;
                    } else {
                        return false;
                    }
                }
            });

            actionButton = findViewById(R.id.BTTolak);
            // For subscription orders the alert stops and a confirmation dialog asks before
            // AvoidOrderTask runs; otherwise the offer is skipped locally with no server call.
            actionButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (subscriptionStatus == 1) {
                        stopAlert();
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(PopUpOrder.this, android.R.style.Theme_Holo_Light_Dialog);
                        dialogBuilder.setMessage("Menolak order dari langganan akan memberikan kesan buruk terhadap pelayanan anda. Lanjutkan proses tolak order?");

                        dialogBuilder.setPositiveButton(getResources().getString(R.string.DialogPositiveBT), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                new AvoidOrderTask().execute();
                            }
                        });

                        dialogBuilder.setNegativeButton(getResources().getString(R.string.DialogNegativeBT), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                            }
                        });
                        AlertDialog userDialog = dialogBuilder.create();

                        // Transparent dialog background, the same as the activity window's, so
                        // only the Holo dialog content shows.
                        ColorDrawable cd = new ColorDrawable(0x000000);
                        userDialog.getWindow().setBackgroundDrawable(cd);
                        userDialog.show();
                    } else {
                        stopAlert();
                        finish();
                    }
                }
            });
			
			Button takeBTN = (Button) findViewById(R.id.BTTerima);
			// The alert stops before the request, so it is silent however the server answers.
			takeBTN.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    stopAlert();
                    new TakeOrderTask().execute();
                }
            });
			
			// loading overlay, hidden when tapped
			loadingLayout = (RelativeLayout) findViewById(R.id.DialogLoading);
			// Tapping the overlay only hides it; the running task carries on and still handles its
			// reply.
			loadingLayout.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    loadingLayout.setVisibility(View.GONE);
                }
            });
			
			// Types of 3 or less, including the 0 fallback, hide the table until the server's type
			// is known; OfferInfoTask shows it again for 4 and 5.
			if (transactionType <= 3) {
				detailLayout.setVisibility(View.GONE);
			}
			
			new OfferInfoTask().execute();
		}
	}

    /**
     * Removes the location listener if it has not already removed itself, and stops any alert
     * still running.
     */
    @Override
	public void onDestroy() {
		// unregister network or gps listener
		try {
			if (locationManager != null) {
				if (locationListener != null) {
					locationManager.removeUpdates(locationListener);
				}
			}
		} catch (Exception ignored) {
		}
        try {
            stopAlert();
        } catch (Exception ignored) {}
		super.onDestroy();
	}// onDestroy

    /**
     * Stops and frees the player and cancels the vibration; both fields are set to null so
     * repeated calls do nothing and a new alert can start cleanly.
     */
    final void stopAlert(){
        if (alertPlayer != null) {
            try {
                alertPlayer.stop();
                alertPlayer.reset();
                alertPlayer.release();
                alertPlayer = null;
            } catch (Exception ignored) {}
        }

        if (vibrator != null) {
            try {
                vibrator.cancel();
                vibrator = null;
            } catch (Exception ignored) {}
        }
    }
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		setIntent(intent);

		stopAlert();
		
		recreate();
	}

	/**
	 * Instance field set at construction, so it exists before any OfferInfoTask can attach it.
	 */
	private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			stopAlert();
		}
	};

	/**
	 * Sets the generic title first; types 1 to 5 then replace it with their service name and
	 * "#id", for example "<Layanan2 text> #123" for type 2.
	 */
	private void updateTitle(){
        // set respective title
        titleView.setText(getResources().getString(R.string.GetOrderTVJudul, transactionId));
        switch (transactionType) {
            case 1:
                this.titleView.setText(String.format("%s #%s", getResources().getString(R.string.Layanan1), transactionId));
                break;
            case 2:
                this.titleView.setText(String.format("%s #%s", getResources().getString(R.string.Layanan2), transactionId));
                break;
            case 3:
                this.titleView.setText(String.format("%s #%s", getResources().getString(R.string.Layanan3), transactionId));
                break;
            case 4:
                this.titleView.setText(String.format("%s #%s", getResources().getString(R.string.Layanan4), transactionId));
                break;
            case 5:
                this.titleView.setText(String.format("%s #%s", getResources().getString(R.string.Layanan5), transactionId));
                break;
            default:
                break;
        }
    }
}
