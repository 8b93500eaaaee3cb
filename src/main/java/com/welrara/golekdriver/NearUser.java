/*
 * Shows a map centred on the driver with a marker for each nearby point returned by the server.
 * onCreate takes a position from the intent extras, overrides it with any last known fix, and
 * registers a one-shot network listener that fills the position if it is still unknown. onMapReady
 * styles and centres the map and triggers the first fetch once. After that, the refresh button can
 * fetch again. NearUsersTask sends the driver id, token and position scaled to micro-degrees,
 * parses the "data_lokasi" array back into degrees, and redraws the markers. A position of exactly
 * 0.0 is treated as "no position yet".
 */
package com.welrara.golekdriver;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONObject;

public class NearUser extends AppCompatActivity implements OnMapReadyCallback {
    private ApiClient apiClient = new ApiClient(this);
    private DatabaseHelper sessionDb = new DatabaseHelper(this);

    /**
     * Current position in degrees; 0.0 means not yet known.
     */
    double currentLatitude;
    double currentLongitude;
    /**
     * Kept between fetches. It is set to null when the server returns an empty array. If a
     * response lacks "data_lokasi", the previous points stay and are redrawn.
     */
    private NearUser.LatLngPoint[] nearUsers;
    RelativeLayout loadingView;

    LocationManager locationManager;
    /**
     * Non-null only once registered; onDestroy and onLocationChanged use it to unregister.
     */
    LocationListener locationListener = null;
    private GoogleMap map = null;

    private String driverId;
    private String driverToken;

    /**
     * Makes sure the automatic first fetch from onMapReady happens only once.
     */
    Boolean refreshRequested = false;

    /**
     * Plain holder for one point in degrees.
     */
    private final class LatLngPoint {
        double latitude;
        double longitude;

        LatLngPoint(double lat, double lng) {
            latitude = lat;
            longitude = lng;
        }
    }

    @SuppressLint("StaticFieldLeak")
    private final class NearUsersTask extends AsyncTask {
        @Override
        protected final void onPreExecute() {
            // Shows the loading overlay on the main thread before the request starts.
            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return requestNearUsers();
        }

        @Override
        protected final void onPostExecute(Object result) {
            String strResult = (String) result;

            try {
                // The overlay is hidden before parsing, so a bad response still clears it.
                loadingView.setVisibility(View.GONE);

                // An empty string from a failed request throws here and is caught below, so
                // nothing is redrawn.
                JSONObject jsonResult = new JSONObject(strResult);
                if (jsonResult.has("data_lokasi")) {
                    JSONArray jsonArray = jsonResult.getJSONArray("data_lokasi");
                    if (jsonArray.length() != 0) {
                        nearUsers = new NearUser.LatLngPoint[jsonArray.length()];

                        for (int i = 0; i < jsonArray.length(); i++) {
                            // The server sends micro-degrees as strings, e.g. "-6200000" / 1e6
                            // gives -6.2.
                            double nearUserLat = Double.parseDouble(jsonArray.getJSONObject(i).getString("latitude")) / 1e6;
                            double nearUserLng = Double.parseDouble(jsonArray.getJSONObject(i).getString("longitude")) / 1e6;
                            nearUsers[i] = new NearUser.LatLngPoint(nearUserLat, nearUserLng);
                        }

                    } else {
                        nearUsers = null;
                    }
                }

                if (nearUsers != null) {
                    // Old markers are removed and the camera is recentred at zoom 12 before the
                    // new ones are added.
                    map.clear();

                    LatLng curLatLng = new LatLng(currentLatitude, currentLongitude);
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(curLatLng, 12.0f));

                    for (NearUser.LatLngPoint nearUser : nearUsers) {
                        BitmapDescriptor nearUserIcon = BitmapDescriptorFactory.fromResource(R.mipmap.marker_near_user);
                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.position(new LatLng(nearUser.latitude, nearUser.longitude));
                        markerOptions.title("");
                        markerOptions.snippet("");
                        markerOptions.icon(nearUserIcon);
                        map.addMarker(markerOptions);

                    }
                }

            } catch (Exception e) {
            }

        }

        /**
         * Runs on the background thread. Coordinates are multiplied by 1e6 and truncated to int,
         * e.g. -6.2000009 becomes "-6200000". Any exception returns the empty string.
         */
        private String requestNearUsers() {
            String returnString = "";

            try {
                MultipartEntity requestParams = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                requestParams.addPart("id_driver", new StringBody(driverId));
                requestParams.addPart("token", new StringBody(driverToken));
                requestParams.addPart("latitude", new StringBody(String.valueOf((int) (currentLatitude * 1e6))));
                requestParams.addPart("longitude", new StringBody(String.valueOf((int) (currentLongitude * 1e6))));

                returnString = apiClient.postRequest("?cmd=GetNearOrder", requestParams);

            } catch (Exception e) {
            }

            return returnString;
        }

    } //NearUsersTask

    /**
     * Only the exact (0, 0) position is skipped. A position with just one zero coordinate is still
     * fetched.
     */
    final void fetchNearUsers() {
        if (currentLatitude != 0.0 || currentLongitude != 0.0) {
            new NearUser.NearUsersTask().execute();
        }
    }

    @Override
    public final void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;

        try {
            this.map.b();
            this.map.c();
            this.map.getUiSettings().a(true);
            this.map.getUiSettings().a();

            // Style the base map from a JSON string resource.
            MapStyleOptions mapStyle = new MapStyleOptions(getResources().getString(R.string.mapstyle_nopoi));
            this.map.setMapStyle(mapStyle);

            // Unlike fetchNearUsers, this needs both coordinates to be non-zero before centring
            // and fetching.
            if (currentLatitude != 0.0 && currentLongitude != 0.0) {
                LatLng curLatLng = new LatLng(currentLatitude, currentLongitude);
                this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(curLatLng, 12.0f));

                if (!refreshRequested) {
                    refreshRequested = true;

                    fetchNearUsers();
                }
            }

        } catch (SecurityException se) {
        }
    }

    //------------------------------------------------------//
    //---------------------EVENT LISTENER-------------------//
    //------------------------------------------------------//

    @Override
    public void onBackPressed() {
        // Back closes the screen; onDestroy then unregisters any pending listener.
        finish();
    }

    @Override
    public void onDestroy() {
        try {
            // The listener removes itself only on its first update, so it is removed here if none
            // came.
            if (locationManager != null && locationListener != null) {
                locationManager.removeUpdates(locationListener);
            }
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.near_user_layout);

        // Lifts StrictMode limits for the main thread, so disk or network work there is not
        // flagged.
        android.os.StrictMode.ThreadPolicy policy = new android.os.StrictMode.ThreadPolicy.Builder().permitAll().build();
        android.os.StrictMode.setThreadPolicy(policy);

        // The map is always null at creation; onMapReady arrives later through this callback.
        if (this.map == null) {
            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        try {
            sessionDb.checkAndCopyDatabase();
        } catch (Exception e) {
        }

        Intent intent = this.getIntent();
        // A missing extra defaults to 0, which the code treats as an unknown position.
        currentLatitude = intent.getDoubleExtra("curlat", 0);
        currentLongitude = intent.getDoubleExtra("curlng", 0);

        sessionDb.openDatabase();
        String[] dataSession = sessionDb.readPrimaryRow();
        sessionDb.close();

        // The driver id and token are taken from columns 0 and 2 of the primary session row and
        // sent with every fetch.
        driverId = dataSession[0];
        driverToken = dataSession[2];

        RelativeLayout header = (RelativeLayout) findViewById(R.id.inc_header);

        TextView jTitle = (TextView) header.findViewById(R.id.TVJudul);
        jTitle.setText(getResources().getString(R.string.NearUserTVJudul));

        ImageButton BTBack = (ImageButton) header.findViewById(R.id.BTBack);
        BTBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });

        ImageButton BTRefresh = (ImageButton) header.findViewById(R.id.BTRefresh);
        BTRefresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The flag is left to onMapReady: a refresh before the map has nothing to draw on,
                // so onMapReady still makes its own fetch.
                fetchNearUsers();
            }
        });

        loadingView = (RelativeLayout) findViewById(R.id.DialogLoading);
        // Tapping the overlay only hides it; a running task still finishes and draws.
        loadingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadingView.setVisibility(View.GONE); //Hide loading dialog
            }
        });

        // Without location permission, only the intent extras supply the position.
        if (ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            try {
                if (locationManager == null) {
                    locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                }

                // The network, GPS and passive providers are read in that order, each in its own
                // try. Every non-null fix overwrites the previous one, so passive beats GPS, which
                // beats network.
                try { //Use the last known location.
                    if (locationManager != null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (location != null) {
                            currentLatitude = location.getLatitude();
                            currentLongitude = location.getLongitude();
                        }
                    }
                } catch (Exception e3) {
                }

                try { //Use the last known location.
                    if (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        if (location != null) {
                            currentLatitude = location.getLatitude();
                            currentLongitude = location.getLongitude();
                        }
                    }
                } catch (Exception e4) {
                }

                try { //Use the last known location.
                    if (locationManager != null && locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                        Location location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                        if (location != null) {
                            currentLatitude = location.getLatitude();
                            currentLongitude = location.getLongitude();
                        }
                    }
                } catch (Exception e5) {
                }

                // The listener is registered only when the network provider is enabled.
                if (locationManager != null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    locationListener = new LocationListener() {

                        @Override
                        public void onStatusChanged(String provider, int status, Bundle extras) {

                        }

                        @Override
                        public void onProviderEnabled(String provider) {

                        }

                        @Override
                        public void onProviderDisabled(String provider) {

                        }

                        @Override
                        public void onLocationChanged(Location location) {
                            try {
                                // A fix is used only while the position is still (0, 0), so a last
                                // known location already set is kept. Filling it in here does not
                                // start a fetch; that waits for onMapReady or the refresh button.
                                if (currentLatitude == 0 && currentLongitude == 0) {
                                    currentLatitude = location.getLatitude();
                                    currentLongitude = location.getLongitude();
                                }

                                if (locationListener != null) {
                                    // The listener unregisters itself after its first update,
                                    // making it one-shot.
                                    locationManager.removeUpdates(locationListener);
                                }

                            } catch (Exception e1) {
                            }
                        }
                    };
                    // A minimum time of 0 and a minimum distance of 0 ask for updates as soon as
                    // the provider has them.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0f, locationListener);
                }

            } catch (Exception e) {
            }
        }

    }

}
