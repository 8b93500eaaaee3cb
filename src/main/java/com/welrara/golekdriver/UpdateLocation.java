/*
 * Runs as an unbound service that keeps sending the driver's position to the server while it runs.
 * onCreate reads the driver id and token from the local database. It takes a first position from
 * the passive provider's last fix and registers a GPS listener that overwrites latitude and
 * longitude. onStart starts a worker thread once. Every 15 seconds that thread launches a
 * SendLocationTask, which posts the current coordinates. onDestroy interrupts the thread and
 * removes the GPS listener. The coordinates are shared state: the listener writes them, and the
 * thread and the task read them.
 */
package com.welrara.golekdriver;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

public class UpdateLocation extends Service {

	private ApiClient apiClient = new ApiClient(this);

	private LocationUpdateThread updateThread = null;
	private boolean running = false;
	/**
	 * A value of 0.0 means no fix yet. Sending is skipped while both values are zero.
	 */
	double latitude = 0.0;
	double longitude = 0.0;
	private String driverId;
	/**
	 * Filled from the third value of the primary row. The driver id is taken from the first value.
	 */
	private String token = "";
	
	private LocationManager locationManager = null;
	private LocationListener locationListener = null;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		final DatabaseHelper gp = new DatabaseHelper(this);
		try {
			gp.checkAndCopyDatabase();
		} catch (Exception e) {
		}
		latitude = 0.0;
		longitude = 0.0;
		gp.openDatabase();
		// The database is closed right after this read, because the service needs only these two
		// strings.
		final String[] valz = gp.readPrimaryRow();
		gp.close();
		driverId = valz[0];
		token = valz[2];
		// The thread is created here but not started. onStart starts it.
		updateThread = new LocationUpdateThread();
		try {
			if (locationManager == null)
				locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			try {
				if (locationManager != null) {
					if (locationManager
							.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
						// The last passive fix fills in a position before GPS reports one, so the
						// first post need not wait for a GPS fix.
						Location firstLoc = locationManager
								.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
						if (firstLoc != null) {
							latitude = firstLoc.getLatitude();
							longitude = firstLoc.getLongitude();
						}
					}
				}
			} catch (Exception e) {
			}
			// Without GPS enabled, no listener is registered and the position stays at the last
			// passive fix.
			if (locationManager != null) {
				if (locationManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					locationListener = new LocationListener() {
						public final void onLocationChanged(Location loc) {
							try {
								latitude = loc.getLatitude();
								longitude = loc.getLongitude();
							} catch (Exception e) {
							}
						}

						public final void onProviderEnabled(String provider) {
						}

						public final void onProviderDisabled(String provider) {
						}

						public final void onStatusChanged(String provider,
								int status, Bundle extras) {
						}
					};
					// A minimum time of 0 and a minimum distance of 0 ask for every GPS fix.
					locationManager.requestLocationUpdates(
							LocationManager.GPS_PROVIDER, 0L, 0.0F,
							locationListener);
				}
			}
		} catch (Exception e) {
		}
	}
	
	@SuppressLint("StaticFieldLeak")
	private final class SendLocationTask extends
			AsyncTask<Object, Void, String> {
		@Override
		protected final void onPreExecute() {
			
		}

		@Override
		protected final String doInBackground(Object... args) {
			return postLocation();
		}

		@Override
		protected final void onPostExecute(final String response) {
			
		}

		private String postLocation() {
			String response = "";
			try {
				// This is checked again here because the coordinates may change between the
				// thread's check and the task running.
				if (latitude != 0.0 && longitude != 0.0) {
					final MultipartEntity postEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
					postEntity.addPart("id_driver", new StringBody(driverId));
					postEntity.addPart("token", new StringBody(token));
					// Degrees are scaled by one million and truncated toward zero, for example
					// -6.2000004 becomes -6200000. 180 degrees gives 180000000, which fits in an
					// int.
					postEntity.addPart("latitude", new StringBody(String.valueOf((int) (latitude * 1000000.0))));
					postEntity.addPart("longitude", new StringBody(String.valueOf((int) (longitude * 1000000.0))));
					response = apiClient.postRequest("?cmd=UpdateDriverLocation", postEntity);
				}
			} catch (final Exception e) {
			}
			return response;
		}
	}

	@Override
	public void onDestroy() {
		// Interrupting wakes the thread from its sleep. The catch then clears running, and the
		// loop ends.
		updateThread.interrupt();
		try {
			if (locationManager != null && locationListener != null)
				locationManager.removeUpdates(locationListener);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	@Override
	public synchronized void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// onStart can be delivered many times, but a Thread may be started only once. The flag
		// keeps start() to the first call, and is set first so the thread's loop sees it.
		if (!running) {
			running = true;
			updateThread.start();
		}
	}

	final class LocationUpdateThread extends Thread {
		@Override
		public final void run() {
			while (running) {
				try {
					if (latitude != 0.0 && longitude != 0.0) {
						SendLocationTask sendLocation = new SendLocationTask();
						sendLocation.execute();
					}
					// Sets the 15-second gap between sends.
					Thread.sleep(15000L);
				} catch (InterruptedException e) {
					running = false;
				}
			}
		}
	}

}
