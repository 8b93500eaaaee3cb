/*
 * Home screen of a driver app. onCreate reads the stored session from a local database and sends
 * the driver on to DoOrder if an order is recorded; otherwise it stops the UpdateLocation service
 * and sets up the map, the status button, the sliding menu and the cached photo and QR images.
 * requestLocation fills the shared latitude and longitude fields from last known fixes and
 * one-shot listeners, and showLocationOnMap then draws the driver's own marker and starts
 * NearDriverTask, which adds markers for nearby drivers. The background tasks read the activity's
 * fields (driverId, token, status, bitmaps) and talk to the server through ApiClient; a res_code
 * of 9 in a reply clears the session and returns to SignIn. The static MenuFragment reads the same
 * fields to fill its header and dispatches menu picks by entry id.
 */
package com.welrara.golekdriver;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementing OnMapReadyCallback lets getMapAsync in onCreate hand the map to onMapReady. The map
 * field stays null until then, so every drawing path checks it first.
 */
public class Home extends AppCompatActivity implements OnMapReadyCallback {
	/**
	 * Both helpers are built with the activity as context when the instance is created. sessionDb
	 * is opened and closed around each single read or write below rather than kept open.
	 */
	private ApiClient apiClient = new ApiClient(this);
	private DatabaseHelper sessionDb = new DatabaseHelper(this);

	/* persitent dataholder */
	private String driverType, driverId, token, driverName;
	/**
	 * These bitmaps are filled either by decoding cached files in onCreate or by the download
	 * tasks. MenuFragment reads them once while it builds its header, so an image that arrives
	 * after that view exists is not shown until the view is built again.
	 */
	private Bitmap driverPhoto, qrCodeBitmap;
	/**
	 * Only longitude carries the explicit 0, but latitude as a field also starts at 0. Throughout
	 * the class, a zero in either coordinate counts as "no fix yet", so a fix with an exact zero
	 * coordinate is treated as missing.
	 */
	private double latitude, longitude = 0;
	private Bitmap promoBitmap = null;
	/**
	 * Filled from the session row in onCreate and appended as-is to the QR chart query in
	 * QrCodeTask.
	 */
	private String qrContent = "";
	/**
	 * 1 means active and 0 inactive. The value is flipped on tap before the server call, so
	 * StatusUpdateTask sends the wanted state and flips it back if the call fails or is refused.
	 */
	int status = 0;
	private Button statusButton;

	private GoogleMap map;
	/**
	 * Both icons are chosen by driver type in onCreate before any marker is drawn.
	 */
	private BitmapDescriptor myMarkerIcon, driverMarkerIcon = null;

	/* dialog loading data dari server */
	RelativeLayout loadingLayout;

	/* menu */
	static SlidingMenu slidingMenu; /* slidingMenu. static krn diakses dari inner calss lain */
	/**
	 * Overlay that the menu fade animations show while the sliding menu is open and hide when it
	 * closes.
	 */
	ImageView blackTransView;

	/* gps listener */
	private LocationManager locationManager = null;

	/**
	 * Each listener is non-null only while its one-shot update request is registered. The null
	 * checks in requestLocation keep a second call, from the refresh button or the permission
	 * callback, from registering a duplicate.
	 */
	private LocationListener networkListener = null, gpsListener = null;

	/* request lokasi, minta izin lokasi dulu jika belum diberikan */
	void requestLocation() {
		/* auto return kalau permission not yet granted */
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			// Request code 1 is matched in onRequestPermissionsResult, which calls this method
			// again once permission is granted. Until then the method returns without touching
			// location.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
			return;
		} /* permission is granted, continue */
		try {
			/* attach location manager */
			if (locationManager == null)
				locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			/* req loc update dari network */
			try {
				// Registers with a zero minimum time and distance so the first network fix arrives
				// as soon as possible. This listener only stores the coordinates; it does not draw
				// the map.
				if (locationManager != null && networkListener == null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
					networkListener = new LocationListener() {
						@Override
						public void onLocationChanged(Location location) {
							try {
								/* dapat lokasi */
								latitude = location.getLatitude();
								longitude = location.getLongitude();
								/* matikan update lokasi dari network */
								if (networkListener != null) {
									// The listener unregisters itself after its first fix, which
									// makes it one-shot; the next call to requestLocation can
									// register a new one.
									locationManager.removeUpdates(networkListener);
									networkListener = null;
								}
							} catch (Exception e) { }
						}

						@Override
						public void onStatusChanged(String provider, int status, Bundle extras) {
						}

						@Override
						public void onProviderEnabled(String provider) {
						}

						@Override
						public void onProviderDisabled(String provider) {
						}
					};
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkListener);
				}
			} catch (Exception e) { }
			/* ambil lokasi terakhir dari network */
			try {
				// The last known fixes are read in the order network, GPS, passive, and each one
				// found overwrites the previous. For example, with network and GPS fixes but no
				// passive fix, the GPS position is kept.
				if (locationManager != null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
					Location mlocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					if (mlocation != null) {
						latitude = mlocation.getLatitude();
						longitude = mlocation.getLongitude();
					}
				}
			} catch (Exception e) {}
			/* ambil lokasi terakhir dari gps */
			try {
				if (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					Location mlocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					if (mlocation != null) {
						latitude = mlocation.getLatitude();
						longitude = mlocation.getLongitude();
					}
				}
			} catch (Exception e) {}
			/* ambil lokasi terakhir dari passive */
			try {
				if (locationManager != null && locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
					Location mlocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
					if (mlocation != null) {
						latitude = mlocation.getLatitude();
						longitude = mlocation.getLongitude();
					}
				}
			} catch (Exception e) {}
			/* menampilkan lokasi di map */
			if (latitude != 0 && longitude != 0 && map != null) showLocationOnMap();
			/* req loc update dari gps */
			if (locationManager != null && gpsListener == null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				// Unlike the network listener, the GPS listener draws its first fix on the map and
				// then unregisters, so a map that was empty at the last-known step still gets a
				// marker.
				gpsListener = new LocationListener() {
					@Override
					public void onLocationChanged(Location location) {
						try {
							/* dapat lokasi */
							latitude = location.getLatitude();
							longitude = location.getLongitude();
							/* menampilkan lokasi di map */
							if (map != null) showLocationOnMap();
							/* matikan update lokasi dari gps */
							if (gpsListener != null) {
								locationManager.removeUpdates(gpsListener);
								gpsListener = null;
							}
						} catch (Exception e) { }
					}

					@Override
					public void onStatusChanged(String provider, int status, Bundle extras) {
					}

					@Override
					public void onProviderEnabled(String provider) {
					}

					@Override
					public void onProviderDisabled(String provider) {
					}
				};
				// As with the network listener, the zero time and distance minimums ask for a fix
				// immediately. The whole method swallows exceptions, so a provider error just
				// leaves the earlier coordinates in place.
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListener);
			}
		} catch (Exception e) {}
	}

	/* menampilkan lokasi di map */
	private void showLocationOnMap() {
		if (map != null && latitude != 0 && longitude != 0) {
			// Clearing removes every marker, including the nearby-driver markers from a previous
			// NearDriverTask. Each call therefore redraws from scratch: first the driver's own
			// marker, then the fresh nearby list.
			map.clear();
			/* variable lokasi */
			final LatLng thisLatLng = (new LatLng(latitude, longitude));
			/* marker my location */
			final MarkerOptions markerOptions = new MarkerOptions();
			markerOptions.title("");
			markerOptions.position(thisLatLng);
			markerOptions.snippet("");
			markerOptions.icon(myMarkerIcon);
			map.addMarker(markerOptions);
			/* geser map */
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(thisLatLng, 15.0f));
			// moveCamera jumps to the position at zoom 15, and animateCamera then settles at the
			// same level. After this, every call to the method starts one NearDriverTask request
			// to the server.
			map.animateCamera(CameraUpdateFactory.zoomTo(15.0f));
			/* ambil data driver terdekat */
			new NearDriverTask().execute();
		}
	}

	/* process pengaktifan dan penonaktifan status */
	@SuppressLint("StaticFieldLeak")
	private final class StatusUpdateTask extends AsyncTask<String, String, String> {

		/**
		 * Sends the driver id, the token and the already-flipped status as multipart string
		 * fields. Any exception while building or sending leaves the result as an empty string.
		 */
		@Override
		protected String doInBackground(String... params) {
			String mResult = "";
			try {
				MultipartEntity mMultiPart = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE
				);
				mMultiPart.addPart("id_driver",
						new StringBody(driverId)
				);
				mMultiPart.addPart("token",
						new StringBody(token)
				);
				mMultiPart.addPart("status_driver",
						new StringBody(String.valueOf(status))
				);
				mResult = apiClient.postRequest(
						"?cmd=UpdateDriverStatus",
						mMultiPart
				);
			} catch (Exception e) { }
			return mResult;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// Hidden before parsing so the overlay also goes away when the reply cannot be
				// read.
				loadingLayout.setVisibility(View.GONE); // close loading

				// An empty result from a failed request makes the JSON parse throw. The catch
				// below then undoes the status flip, after the loading overlay has been hidden.
				final JSONObject joHasil = new JSONObject(result);
				// A reply without res_code changes nothing here, so status stays flipped while the
				// button keeps its previous look.
				if (joHasil.has("res_code")) {
					// res_code arrives as a string. A non-numeric value throws and falls into the
					// catch, which undoes the flip.
					int resCode = Integer.parseInt(joHasil.getString("res_code"));
					switch (resCode) {
						case 0: // tampilkan jika ada error
							Toast.makeText(
									Home.this,
									joHasil.getString("res_message"),
									Toast.LENGTH_LONG
							).show();
							// The server kept the old status, so the flip made on the tap is undone.
							if (status == 0) status = 1; else status = 0;
							break;
						case 1: // update berhasil
							// The session's status column is stored as the text "1" or "0", which
							// onCreate later reads back as the sixth field of the primary row.
							if (status == 1) { // want to be active
								// tampilan dan variable status diubah
								statusButton.setBackgroundResource(R.drawable.bt_main_rect);
								statusButton.setText(getResources().getString(R.string.HomeStatusAktif)); // update variable & db
								sessionDb.openDatabase();
								sessionDb.updateStatus("1");
								sessionDb.close();
							} else {
								statusButton.setBackgroundResource(R.drawable.bt_grey_dark);
								statusButton.setText(getResources().getString(R.string.HomeStatusNonaktif)); // update variable & db
								sessionDb.openDatabase();
								sessionDb.updateStatus("0");
								sessionDb.close();
							}
							break;
						case 9: // token masuk salah
							// reset isi sqlite
							sessionDb.openDatabase();
							sessionDb.resetValues();
							sessionDb.close();
							// After the stored session is cleared, the driver is sent to SignIn,
							// and finish removes Home from the back stack so Back cannot return to
							// it.
							Intent mIntent = new Intent(Home.this, SignIn.class);
							startActivity(mIntent);
							finish();
							break;
					}
				}
			} catch (Exception e) {
				if (status == 0) status = 1; else status = 0;
			}
		}

		@Override
		protected void onPreExecute() {
			// Shows the loading overlay for the request's duration; the click listener set in
			// onCreate lets the user dismiss it earlier.
			loadingLayout.setVisibility(View.VISIBLE);
		}
	}

	/* download foto driver */
	@SuppressLint("StaticFieldLeak")
	private final class DriverPhotoTask extends AsyncTask<String, String, String> {

		/**
		 * Runs on the background thread and fills driverPhoto directly; the returned empty string
		 * is not used by onPostExecute.
		 */
		private String downloadDriverPhoto() {
			try {
				driverPhoto = ApiClient.downloadBitmap(
						"?cmd=GetDriverPic&id_driver=" + driverId + "&token=" + token
				);
			} catch (Exception e) { }
			return "";
		}

		@Override
		protected String doInBackground(String... params) {
			return downloadDriverPhoto();
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				if (driverPhoto != null) {
					// onCreate checks this same file name and decodes it instead of downloading,
					// so once it is written the photo is not fetched again while the file exists.
					File mFile = new File(CacheConfig.cacheDirectory + "FotoDriver.ojk");
					// The old file is deleted and the directory created before the stream opens,
					// so the write starts on a fresh file inside an existing folder.
					if (mFile.exists()) mFile.delete();
					new File(CacheConfig.cacheDirectory).mkdirs();
					// try-with-resources closes the stream even if compression fails. Errors are
					// swallowed, so a failed write leaves the bitmap in memory only and the next
					// launch downloads it again.
					try (FileOutputStream mOutStream = new FileOutputStream(mFile)) {
						driverPhoto.compress(Bitmap.CompressFormat.JPEG, 90, mOutStream);
						mOutStream.flush();
					}
				}
			} catch (Exception e) { }
		}

		@Override
		protected void onPreExecute() {
		}
	}

	/* download qr-code dr google chart api */
	@SuppressLint("StaticFieldLeak")
	private final class QrCodeTask extends AsyncTask<String, String, String> {
		private String downloadQrCode() {
			try {
				// The chart base URL comes from the system property golekdriver.chart, with a
				// built-in default. A 200x200 QR image of qrContent is requested through the chl
				// parameter.
				qrCodeBitmap = ApiClient.fetchBitmap(System.getProperty("golekdriver.chart", "https://chart.googleapis.com/chart") + "?cht=qr&chs=200x200&chl=" + qrContent);
			} catch (Exception e) { }
			return "";
		}

		@Override
		protected String doInBackground(String... params) {
			return downloadQrCode();
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				if (qrCodeBitmap != null) {
					// Same cache scheme as the driver photo: onCreate decodes this file when it
					// exists and skips the download.
					File mFile = new File(CacheConfig.cacheDirectory + "QRCode.ojk");
					if (mFile.exists()) mFile.delete();
					new File(CacheConfig.cacheDirectory).mkdirs();
					try (FileOutputStream mOutStream = new FileOutputStream(mFile)) {
						qrCodeBitmap.compress(Bitmap.CompressFormat.JPEG, 90, mOutStream);
						mOutStream.flush();
					}
				}
			} catch (Exception e) { }
		}

		@Override
		protected void onPreExecute() {
		}
	}

	/* download gambar promo */
	@SuppressLint("StaticFieldLeak")
	private final class PromoTask extends AsyncTask<String, String, String> {

		private String downloadPromoPic() {
			try {
				// The promo image is not cached. Menu entry 104 clears promoBitmap and runs this
				// task again on every pick.
				promoBitmap = ApiClient.downloadBitmap(
						"?cmd=GetPromoPic&id_driver=" + driverId + "&token=" + token
				);
			} catch (Exception e) { }
			return "";
		}

		@Override
		protected String doInBackground(String... params) {
			return downloadPromoPic();
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// When the download gives no bitmap, the else branch shows a bundled placeholder
				// in the same dialog layout. A dialog is therefore shown in both cases unless
				// building it throws.
				if (promoBitmap != null) {
					try {
						final Dialog mDialog = new Dialog(Home.this);
						mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						// The transparent window background means only the inc_promo layout's own
						// drawing is visible around the image.
						mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
						mDialog.setContentView(R.layout.inc_promo);
						ImageView PromoPic = (ImageView) mDialog.findViewById(R.id.IVPromo);
						PromoPic.setImageBitmap(promoBitmap);
						ImageButton ButtonTutup = (ImageButton) mDialog.findViewById(R.id.BTBack);
						ButtonTutup.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The layout's close button cancels the dialog; the dialog holds
								// no other state.
								mDialog.cancel();
							}
						});
						mDialog.show();
					} catch (Exception e) { }
				} else {
					promoBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_no_promo);
					try {
						final Dialog mDialog = new Dialog(Home.this);
						mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
						mDialog.setContentView(R.layout.inc_promo);
						ImageView PromoPic = (ImageView) mDialog.findViewById(R.id.IVPromo);
						PromoPic.setImageBitmap(promoBitmap);
						ImageButton ButtonTutup = (ImageButton) mDialog.findViewById(R.id.BTBack);
						ButtonTutup.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mDialog.cancel();
							}
						});
						mDialog.show();
					} catch (Exception e) {
					}
				}
			} catch (Exception e) { }
		}

		@Override
		protected void onPreExecute() {
		}
	}

	/* download list driver terdekat */
	@SuppressLint("StaticFieldLeak")
	private final class NearDriverTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			// Besides id, token and driver type, it sends the coordinates as integers scaled by
			// 1e6. For example, a latitude of -6.2 is sent as -6200000; the int cast drops any
			// digits past the sixth decimal place.
			String mResult = "";
			try {
				MultipartEntity mMultiPart = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE
				);
				mMultiPart.addPart("id_driver",
						new StringBody(driverId)
				);
				mMultiPart.addPart("token",
						new StringBody(token)
				);
				// driverType is the same value that chose the marker icons in onCreate.
				mMultiPart.addPart("tipe",
						new StringBody(driverType)
				);
				mMultiPart.addPart("latitude",
						new StringBody(String.valueOf((int) (latitude * 1E6)))
				);
				mMultiPart.addPart("longitude",
						new StringBody(String.valueOf((int) (longitude * 1E6)))
				);
				mResult = apiClient.postRequest(
						"?cmd=GetNearDriver",
						mMultiPart
				);
			} catch (Exception e) { }
			return mResult;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// The reply carries either a data_driver array, which becomes markers, or a
				// res_code that decides a redirect or a message. An empty or unparsable reply
				// throws and is ignored.
				final JSONObject joHasil = new JSONObject(result);
				if (joHasil.has("data_driver")) {
					final JSONArray jaData = joHasil.getJSONArray("data_driver");
					if (jaData.length() != 0) {
						double dLatitude, dLongitude;
						for (int index = 0; index < jaData.length(); index++) {
							// Server coordinates are also strings in millionths of a degree, so
							// dividing by 1e6 undoes the scaling. For example, "-6200000" becomes
							// -6.2.
							dLatitude = Double.parseDouble(
									jaData.getJSONObject(index).getString("latitude")) / 1e6;
							dLongitude = Double.parseDouble(
									jaData.getJSONObject(index).getString("longitude")) / 1e6;
							// marker driver
							if (map != null) {
								// Markers are added on top of the own marker; showLocationOnMap
								// cleared the map before starting this task.
								final MarkerOptions markerOptions = new MarkerOptions();
								markerOptions.position(new LatLng(dLatitude, dLongitude));
								markerOptions.title("");
								markerOptions.snippet("");
								markerOptions.icon(driverMarkerIcon);
								map.addMarker(markerOptions);
							}
						}
					}
				} else if (joHasil.has("res_code")) {
					switch (Integer.parseInt(joHasil.getString("res_code"))) {
						case 0: // trx dalam proses
							// res_code 0 with active_transaction means an order is in progress.
							// The transaction id is stored through updateColumnsGHI, the same call
							// onCreate uses with three "0" values to reset, and the app then
							// switches to DoOrder.
							if (joHasil.has("active_transaction")) {
								// update sqlite
								sessionDb.openDatabase();
								sessionDb.updateColumnsGHI(
										joHasil.getString("active_transaction"),
										"0", "0"
								);
								sessionDb.close();

								// pindah ke menu orderkendaraan
								Intent mIntent = new Intent(Home.this, DoOrder.class);
								// REORDER_TO_FRONT brings an existing DoOrder instance in this
								// task forward instead of stacking a second one.
								mIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								startActivity(mIntent);
								finish();
							} else { // tampilkan jika ada error
								Toast.makeText(
										Home.this,
										joHasil.getString("res_message"),
										Toast.LENGTH_LONG
								).show();
							}
							break;
						case 9: // token masuk salah
							// reset isi sqlite
							sessionDb.openDatabase();
							sessionDb.resetValues();
							sessionDb.close();
							// Same handling of a rejected token as in StatusUpdateTask: the
							// session is cleared, SignIn is opened and Home is finished.
							Intent mIntent = new Intent(Home.this, SignIn.class);
							startActivity(mIntent);
							finish();
							break;
					}
				}
			} catch (Exception e) { }
		}

		@Override
		protected void onPreExecute() {
		}
	}

	/* cek running service */
	private boolean isUpdateServiceRunning() {
		// Compares each running service's class name with UpdateLocation; Integer.MAX_VALUE as the
		// limit places no cap on the list.
		final ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		if (manager != null) {
			for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
				if (UpdateLocation.class.getName().equals(service.service.getClassName())) {
					return true;
				}
			}
		}
		return false;
	}

	/* dipanggil jika map tersedia */
	@Override
	public void onMapReady(GoogleMap mMap) {
		// Only SecurityException is caught, so other failures during map setup propagate.
		try {
			/* init map */
			map = mMap;
			/* map setting */
			map.b(); map.c();
			map.getUiSettings().a(true);
			map.getUiSettings().a();
			/* styling map */
			final MapStyleOptions mapStyle = new MapStyleOptions(getResources().getString(R.string.mapstyle_nopoi));
			// If a fix arrived before the map was ready, it is drawn now; otherwise the location
			// code draws it once the map exists.
			map.setMapStyle(mapStyle);
			/* if variable location ready, show location on map */
			if (latitude != 0 && longitude != 0) showLocationOnMap();
		} catch (SecurityException e) { }
	}

	/* event tombol back */
	@Override
	public void onBackPressed() {
		/* tutup sliding menu kalau sliding menu sedang dibuka */
		if (slidingMenu.isActivated()) {
			// toggle closes the open menu instead of leaving the screen.
			slidingMenu.toggle();
		} else { /* konfirmasi user untuk close aplikasi */
			// Otherwise asks for confirmation: the positive button finishes Home, and the negative
			// button only dismisses the dialog.
			final AlertDialog.Builder mADialog = new AlertDialog.Builder(
					this,
					android.R.style.Theme_Holo_Light_Dialog
			);
			mADialog.setMessage(getResources().getString(R.string.HomeDialogCloseApp));
			mADialog.setPositiveButton(
					getResources().getString(R.string.DialogPositiveBT),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}
			);
			mADialog.setNegativeButton(
					getResources().getString(R.string.DialogNegativeBT),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					}
			);
			final AlertDialog mDialog = mADialog.create();
			/* transparan background */
			mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			/* munculkan dialog */
			mDialog.show();
		}
	}

	/* akhir event tombol back */

	/* dipanggil pertama kali saat activity dibuat */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters here. The crash handler and layout come first, then the session check,
		// which can redirect to DoOrder and return before any widget, task or location request is
		// set up.
		super.onCreate(savedInstanceState);
		/* force close listener */
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
		setContentView(R.layout.home_layout);

		/* paksa load data */
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		// A permitAll thread policy lifts StrictMode checks on the main thread, including network
		// access.
		StrictMode.setThreadPolicy(policy);

		/* cek apakah map sudah ready */
		if (map == null) ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);

		/* cek jika db belum dibuat */
		try {
			// Failures are ignored, so reading the session below assumes the database is already
			// in place.
			sessionDb.checkAndCopyDatabase();
		} catch (Exception e) { }
		/* ambil data order dari database */
		sessionDb.openDatabase();
		// A first settings field of "0" means no running order. Any other value sends the driver
		// straight to DoOrder.
		final String[] sData = sessionDb.readSettings(); // get from db session
		sessionDb.close();
		/* cek order */
		if (!sData[0].equals("0")) { // jika ada order berjalan
			final Intent mIntent = new Intent(this, DoOrder.class);
			mIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(mIntent);
			finish();
			return;
		}

		/* matikan service jika ada */
		try {
			// UpdateLocation is stopped whenever Home opens without a running order.
			if (isUpdateServiceRunning()) { // cek apakah service sedang berjalan
				final Intent mIntent = new Intent(getApplicationContext(), UpdateLocation.class);
				getApplicationContext().stopService(mIntent);
			}
		} catch (Exception e) { }

		/* ambil data driver dari database */
		sessionDb.openDatabase();
		// The primary row is read by index: 0 driver id, 1 driver type, 2 token, 3 name, 4 QR
		// content, 5 status.
		final String[] sSQLData = sessionDb.readPrimaryRow();
		sessionDb.close();

		driverId = sSQLData[0];
		driverType = sSQLData[1];
		token = sSQLData[2];
		driverName = sSQLData[3];
		qrContent = sSQLData[4];
		// update if for first time load
		sessionDb.openDatabase();
		// Resets these three session columns to "0" on every creation that gets past the order
		// check.
		sessionDb.updateColumnsGHI("0", "0", "0");
		sessionDb.close();
		status = 0;
		try {
			// A missing or non-numeric status keeps the 0 set above, so the button starts as
			// inactive.
			status = Integer.parseInt(sSQLData[5]);
		} catch (Exception e) { }

		// init variable
		latitude = longitude = 0;
		// Clears the location state so the requestLocation call at the end of onCreate starts
		// fresh.
		locationManager = null; gpsListener = null;

		// Type "2" selects the car icons and any other value the other pair; MenuFragment's header
		// text uses the same test.
		if (driverType.equals("2")) {
			myMarkerIcon = BitmapDescriptorFactory.fromResource(R.mipmap.marker_iam_car);
			driverMarkerIcon = BitmapDescriptorFactory.fromResource(R.mipmap.marker_driver_car);
		} else {
			myMarkerIcon = BitmapDescriptorFactory.fromResource(R.mipmap.marker_iam_ojek);
			driverMarkerIcon = BitmapDescriptorFactory.fromResource(R.mipmap.marker_driver_ojek);
		}

		/* header widget listener */
		final RelativeLayout headerLayout = (RelativeLayout) findViewById(R.id.inc_header);
		/* tombol menu */
		final ImageButton mBTMenu = (ImageButton) headerLayout.findViewById(R.id.BTMenu);
		mBTMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				slidingMenu.toggle();
			}
		});
		/* tombol refresh */
		final ImageButton mBTRefresh = (ImageButton) headerLayout.findViewById(R.id.BTRefresh);
		mBTRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listeners unregister after their first fix, so a refresh registers them
				// again and rereads the last known fixes.
				requestLocation();
			}
		});

		/* initialize blacktransview */
		blackTransView = (ImageView) findViewById(R.id.IVBlackTrans);

		/* button status */
		statusButton = (Button) findViewById(R.id.IBSetStatus);
		statusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flipped before the task runs so doInBackground sends the state the driver wants.
				if (status == 0) status = 1; else status = 0;
				new StatusUpdateTask().execute();
			}
		});

		/* inisialisasi status */
		if (status == 1) {
			statusButton.setBackgroundResource(R.drawable.bt_main_rect);
			statusButton.setText(getResources().getString(R.string.HomeStatusAktif));
		} else {
			statusButton.setBackgroundResource(R.drawable.bt_grey_dark);
			statusButton.setText(getResources().getString(R.string.HomeStatusNonaktif));
		}

		/* initialize loading layout & on click listener */
		loadingLayout = (RelativeLayout) findViewById(R.id.DialogLoading);
		loadingLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Lets the user dismiss the loading overlay before a reply arrives.
				loadingLayout.setVisibility(View.GONE);
			}
		});

		// cek file sudah di cache atau blm
		if (new File(CacheConfig.cacheDirectory + "FotoDriver.ojk").exists()) { // ready decode
			// A cached file skips the download; DriverPhotoTask writes this file after a
			// successful download.
			driverPhoto = BitmapFactory.decodeFile(CacheConfig.cacheDirectory + "FotoDriver.ojk");
		} else { // download foto driver
			new DriverPhotoTask().execute();
		}

		// cek file sudah di cache atau blm
		if (new File(CacheConfig.cacheDirectory + "QRCode.ojk").exists()) { // ready decode
			qrCodeBitmap = BitmapFactory.decodeFile(CacheConfig.cacheDirectory + "QRCode.ojk");
		} else { // download qr code
			new QrCodeTask().execute();
		}

		try {
			/* referensi animasi */
			final Animation fadein, fadeout;
			// fadein makes the overlay visible when it starts and fadeout hides it when it ends,
			// so the overlay shows only while the menu is open or animating.
			fadein = AnimationUtils.loadAnimation(this, R.anim.fadein);
			fadein.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					blackTransView.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationEnd(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			fadeout = AnimationUtils.loadAnimation(this, R.anim.fadeout);
			fadeout.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					blackTransView.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});

			/* view detail */
			final FragmentManager mManager = getFragmentManager(); // get fragment
			@SuppressLint("CommitTransaction")
			Fragment menuFragment = mManager.findFragmentByTag("task_fragment");
			// The fragment is looked up by tag "task_fragment" so a retained instance is reused
			// after recreation. Otherwise a new one is added and marked as retained.
			if (menuFragment == null) {
				menuFragment = new MenuFragment();
				mManager.beginTransaction().add(
						R.id.slidingmenu,
						menuFragment,
						"task_fragment"
				).commit();
				/*
				Retain this fragment across configuration changes when required, enabling it
				to continue running even during Activity instance state transitions.
				*/
				menuFragment.setRetainInstance(true);
			} else { // replace / update
				mManager.beginTransaction().replace(
						R.id.slidingmenu,
						menuFragment,
						"task_fragment"
				).commit();
			}

			/* set sliding menu */
			slidingMenu = new SlidingMenu(this);
			slidingMenu.setMode(0);
			slidingMenu.setTouchModeAbove(0);
			slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
			slidingMenu.setShadowDrawable(R.drawable.slidemenu_shadow);
			slidingMenu.setBehindOffset(140);
			slidingMenu.setFadeEnabled(true);
			slidingMenu.setFadeDegree(0.65f);
			slidingMenu.attachToActivity(this, 1);
			slidingMenu.setMenu(R.layout.slidingmenu);
			// The open and close listeners run the overlay fades built above. Any failure in this
			// block is swallowed, which leaves slidingMenu unset.
			slidingMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
				@Override
				public void onOpen() {
					blackTransView.startAnimation(fadein);
				}
			});
			slidingMenu.setOnCloseListener(new SlidingMenu.OnCloseListener() {
				@Override
				public void onClose() {
					blackTransView.startAnimation(fadeout);
				}
			});
		} catch (Exception e) { }

		/* ambil lokasi posisi saya skrg */
		requestLocation();
	}

	/* dipanggil saat activity dihancurkan */
	@Override
	public void onDestroy() {
		/* remove gps listener */
		try {
			// Unregisters whichever one-shot listeners are still pending, so the manager stops
			// calling into a destroyed activity.
			if (locationManager != null) {
				if (gpsListener != null)
					locationManager.removeUpdates(gpsListener);
				if (networkListener != null)
					locationManager.removeUpdates(networkListener);
			}
		} catch (Exception e) { }
		super.onDestroy();
	}

	/* reminder untuk mengecek user sudah menekan izinkan gps */
	@Override
	public void onRequestPermissionsResult(
			int aRequestCode,
			String[] aPermissions,
			int[] aTokens
	) {
		switch (aRequestCode) {
			case 1:
				// Request code 1 matches the request in requestLocation; on a grant, location is
				// requested again, and a denial does nothing.
				if (aTokens.length > 0 && aTokens[0] == PackageManager.PERMISSION_GRANTED) {
					requestLocation();
				}
				break;
		}
	}

	/* fragment untuk slidingmenu */
	public static final class MenuFragment extends Fragment
			implements ExpandableListView.OnChildClickListener {
		private ExpandableListView menuList;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// Kept across configuration changes so the activity's tag lookup finds the same
			// instance.
			setRetainInstance(true); // Retain this fragment across configuration changes
		}

		@SuppressLint("SetTextI18n")
		@Override
		public View onCreateView(
				LayoutInflater inflater,
				ViewGroup container,
				Bundle savedInstanceState
		) {
			// Builds one group with six entries. The ids 101 to 106 become the child ids that
			// onChildClick switches on, and they are listed in a different order than their
			// numbers (106 comes before 104).
			final List<MenuItem> mMenuItems = new ArrayList<>();

			/* group menu setting (memberi nama & request gambar) */
			// group menu array
			final MenuItem mainMenu = new MenuItem("");
			/* inisialisasi tombol list */
			// orderkendaraan
			mainMenu.addEntry(
					101L,
					getResources().getString(R.string.HomeMenuA),
					"bt_aa"
			);
			// Riwayat perjalanan
			mainMenu.addEntry(
					102L,
					getResources().getString(R.string.HomeMenuB),
					"bt_ab"
			);
			// Saldo
			mainMenu.addEntry(
					103L,
					getResources().getString(R.string.HomeMenuC),
					"bt_ac"
			);
			/* near user */
			mainMenu.addEntry(
					106L,
					getResources().getString(R.string.HomeMenuF),
					"bt_af"
			);
			// Promo
			mainMenu.addEntry(
					104L,
					getResources().getString(R.string.HomeMenuD),
					"bt_ad"
			);
			// TAC
			mainMenu.addEntry(
					105L,
					getResources().getString(R.string.HomeMenuE),
					"bt_ae"
			);

			// add group to menu
			mMenuItems.add(mainMenu);

			/* kita definisikan expandandablelayout listview and adapter inside its container */
			final View mView = inflater.inflate(R.layout.slidingmenu_fragment, container, false);
			/* get listview widget */
			menuList = (ExpandableListView) mView.findViewById(R.id.slidingmenu_view);
			/* remove group indicator (panah saat parent diklik) */
			menuList.setGroupIndicator(null);
			/* panggil dan definisikan adapter */
			final MenuAdapter mAdapter = new MenuAdapter(getActivity(), mMenuItems);
			menuList.setAdapter(mAdapter);
			/* process on click event */
			menuList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
				@Override
				public boolean onGroupClick(
						ExpandableListView expandableListView,
						View view,
						int i,
						long l
				) {
					// Returning true consumes group clicks, so the single group cannot be
					// collapsed after the loop below expands it.
					return true;
				}
			});
			/* process child click */
			menuList.setOnChildClickListener(this);
			/* method memanggil process expand listview */
			final int groupCount = mAdapter.getGroupCount();
			// Expands every group so the entries are visible as soon as the menu opens.
			for (int i = 0; i < groupCount; i++) {
				menuList.expandGroup(i);
			}

			/* widget menu header */
			/* tombol header */
			try {
				/* reffer to home activity */
				Home actHome;
				/* merefer tombol di xml widget */
				final ImageButton mBTLogo = (ImageButton) mView.findViewById(R.id.BTLogo);
				final TextView mTVJudul = (TextView) mView.findViewById(R.id.TVJudul);
				final TextView mTVIsi = (TextView) mView.findViewById(R.id.TVKeterangan);
				final ImageButton mBTQRCode = (ImageButton) mView.findViewById(R.id.IBQRCode);
				// jika gambar sudah ada, tampilkan
				if ((actHome = (Home) getActivity()).driverPhoto != null) {
					actHome = (Home) getActivity();
					// The driver photo is passed through ApiClient.toCircle before it is shown.
					mBTLogo.setImageBitmap(ApiClient.toCircle(actHome.driverPhoto));
				}
				// jika qrcodebitmap sudah ada, tampilkan
				if ((actHome = (Home) getActivity()).qrCodeBitmap != null) {
					actHome = (Home) getActivity();
					mBTQRCode.setImageBitmap(actHome.qrCodeBitmap);
				}
				// definisikan nama driver
				final Home hHome = (Home) getActivity();
				// driverName comes from the session row that onCreate read before adding this
				// fragment.
				mTVJudul.setText(hHome.driverName);
				// definisikan driver type
				if ((actHome = (Home) getActivity()).driverType.equals("2"))
					mTVIsi.setText("Driver Taxi Online");
				else
					mTVIsi.setText("Driver Ojek Online");
			} catch (Exception e) { }
			/* return view dari inflated expandandablelistview atau dapat dikatakan melakukan intisialisasi */
			return mView;
		}

		@Override
		public boolean onChildClick(
				ExpandableListView expandableListView,
				View view,
				int groupPosition,
				int childPosition,
				long id
		) {
			Intent mIntent;
			// Menu actions are keyed by the child ids given in addEntry, not by list position, so
			// reordering the items keeps their actions.
			switch ((int) id) {
				case 101: // orderkendaraan
					// Only this entry finishes Home after starting its activity; the others leave
					// Home on the back stack.
					mIntent = new Intent(getActivity(), ListOrder.class);
					startActivity(mIntent);
					getActivity().finish();
					break;
				case 102: // riwayat perjalanan
					mIntent = new Intent(getActivity(), History.class);
					startActivity(mIntent);
					break;
				case 103: // saldo
					mIntent = new Intent(getActivity(), Wallet.class);
					startActivity(mIntent);
					break;
				case 106: // near user
					mIntent = new Intent(getActivity(), NearUser.class);
					startActivity(mIntent);
					break;
				case 104: // promo
					// hapus dulu bitmap lama
					try {
						// panggil activity home
						final Home hHome = (Home) getActivity();
						// Clearing the old bitmap means PromoTask shows the placeholder if the new
						// download fails, rather than a stale image.
						hHome.promoBitmap = null;
						// PromoTask is a non-static inner class, so it must be created through a
						// Home instance.
						hHome.new PromoTask().execute();
					} catch (Exception e) { }
					break;
				case 105: // tac
					mIntent = new Intent(getActivity(), About.class);
					startActivity(mIntent);
					break;
				default:
					/* kosong jd belum apa2 */
					break;
			}
			/* tutup menu terus tunggu user berpindah activity */
			slidingMenu.toggle();
			// The menu is toggled after every pick, including unknown ids. slidingMenu is the
			// static field set in Home.onCreate.
			return false;
		}
	}
}
