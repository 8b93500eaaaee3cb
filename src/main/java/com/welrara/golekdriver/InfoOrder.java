/*
 * Shows one order's details to a driver and draws the order's route on a map. onCreate reads the
 * driver id and token from the local database and the transaction id from the launching intent,
 * then starts OrderInfoLoadTask. That task posts them to the GetInfoOrder command, fills the text
 * views and, for order types 4 and 5, an HTML item table. The map and the order can arrive in
 * either order, so onMapReady and the order result each start RouteLoadTask when the map and all
 * four coordinates are present. The coordinate fields are the state the tasks share, and
 * RouteLoadTask builds the route off the main thread before redrawing markers and camera.
 */
package com.welrara.golekdriver;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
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
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class InfoOrder extends AppCompatActivity implements OnMapReadyCallback {

    private ApiClient apiClient = new ApiClient(InfoOrder.this);
    private TextView passengerNameView, distanceView, priceView, fromAddressView, toAddressView, noteView;
    private RelativeLayout orderDetailLayout;
    private WebView contentWebView;

    private String driverId, driverToken, transactionId;
    /**
     * Only toLongitude starts as an empty string; the other three coordinates stay null until an
     * order result is parsed.
     */
    private String fromLatitude, fromLongitude, toLatitude, toLongitude = "";

    /**
     * Stays null until onMapReady runs, and both route triggers test it before drawing.
     */
    private GoogleMap map = null;
    private DatabaseHelper localDatabase = new DatabaseHelper(InfoOrder.this);
    RelativeLayout loadingDialog;

    @Override
    public void onBackPressed() {
        // Closes only this screen, returning to whatever launched it.
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The default handler covers every thread in the process that has no handler of its own,
        // not only this activity.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        setContentView(R.layout.info_order_layout);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // With permitAll on the main thread, StrictMode reports no disk or network access made
        // there.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);



        // load map
        if (map == null) {
            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
        }


        // A failure here is ignored, and openDatabase below runs regardless.
        try {
            localDatabase.checkAndCopyDatabase();
        } catch (Exception e) {
        }
        Intent prevIntent = getIntent();
        // Null when the extra is absent; fetchOrder then sends it through String.valueOf, which
        // gives the text "null".
        transactionId = prevIntent.getStringExtra("id_transaction");
        localDatabase.openDatabase();
        // Index 0 is used as the driver id and index 2 as the token, so the array needs at least
        // three entries.
        String[] primaryData = localDatabase.readPrimaryRow();
        // The database is closed at once; the id and token live on in fields read by both tasks.
        localDatabase.close();
        driverId = primaryData[0];
        driverToken = primaryData[2];



        final RelativeLayout RLHeader = (RelativeLayout) findViewById(R.id.inc_header);
        TextView header = (TextView) RLHeader.findViewById(R.id.TVJudul);
        header.setText(getResources().getString(R.string.InfoOrderTVJudul, transactionId));
        ImageButton imageButton = (ImageButton) RLHeader.findViewById(R.id.BTBack);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ImageButton refreshImage = (ImageButton) RLHeader.findViewById(R.id.BTRefresh);
        refreshImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refresh reruns the whole fetch, and a successful result draws the route again
                // once the map is ready.
                loadOrder();
            }
        });


        passengerNameView = (TextView) findViewById(R.id.TVNamaUser);
        distanceView = (TextView) findViewById(R.id.TVDistance);
        priceView = (TextView) findViewById(R.id.TVPrice);
        fromAddressView = (TextView) findViewById(R.id.TVFrom);
        toAddressView = (TextView) findViewById(R.id.TVTo);
        noteView = (TextView) findViewById(R.id.TVUsrNote);
        orderDetailLayout = (RelativeLayout) findViewById(R.id.RLDO);
        contentWebView = (WebView) findViewById(R.id.WVKonten);
        // tel: links are handed to the dialer rather than loaded in the page; returning false for
        // other URLs lets the WebView load them itself.
        contentWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The request-based overload is only called from API 21 on; older devices go
                // through the String overload below, which applies the same tel: rule.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    String url = request.getUrl().toString();
                    if (url.startsWith("tel:")) {
                        try{
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            intent.setData(Uri.parse(url));
                            startActivity(intent);
                        } catch (Exception ex){}
                        // True is returned even when no dialer could be started, so the WebView
                        // never tries to load a tel: URL.
                        return true;
                    }
                    return false;
                } else {
                    return false;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("tel:")) {
                    try{
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception ex){}
                    return true;
                }
                return false;
            }
        });



        // The loading overlay is hidden either when a task finishes or when the user taps it.
        loadingDialog = (RelativeLayout) findViewById(R.id.DialogLoading);
        loadingDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingDialog.setVisibility(View.GONE);
            }
        });



        this.loadOrder();
    }



    @Override
    public void onMapReady(GoogleMap googleMap) {
        try {
            map = googleMap;
            map.b();
            map.c();
            map.getUiSettings().a(false);
            map.getUiSettings().a();
            // The style resource is a JSON map style applied on top of the calls above.
            map.setMapStyle(new MapStyleOptions(getResources().getString(R.string.mapstyle_nopoi)));
            // An order that arrived before the map skipped its route, so the route starts here.
            // toLatitude is set after both from coordinates, so all four are read by then.
            if (toLatitude != null && !(fromLatitude.equals("")) && !(fromLongitude.equals("")) && !(toLatitude.equals("")) && !(toLongitude.equals(""))) {
                new RouteLoadTask().execute();
            }
        } catch (SecurityException ex) {
        }
    }



    /**
     * Raw AsyncTask: the background step returns the server text, and onPostExecute parses it on
     * the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    private final class OrderInfoLoadTask extends AsyncTask {

        private OrderInfoLoadTask() {}

        @Override
        protected Object doInBackground(Object[] params) {
            return this.fetchOrder();
        }

        @Override
        protected void onPreExecute() {
            loadingDialog.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is an empty string when the request failed; JSONObject then throws, the
            // catch below swallows it, and nothing but the hidden overlay changes.
            final String serverResult = (String) result;
            try {
                // The overlay is hidden before parsing so that it also goes away when parsing
                // fails.
                loadingDialog.setVisibility(View.GONE);
                JSONObject jsonObject = new JSONObject(serverResult);
                // A reply without res_code is ignored, and codes other than 0, 1 and 9 fall
                // through the switch with no effect.
                if (jsonObject.has("res_code")) {
                    int responseCode = Integer.parseInt(jsonObject.getString("res_code"));
                    switch (responseCode) {
                        case 0:
                            // Code 0 shows the server's message, and the screen also closes when
                            // the reply carries a status key.
                            Toast.makeText(InfoOrder.this, jsonObject.getString("res_message"), Toast.LENGTH_LONG).show();
                            if (jsonObject.has("status")) {
                                finish();
                            }
                            break;
                        case 1:
                            // Parsed before any coordinate is stored, so a non-numeric type skips
                            // the rest of this case and leaves the coordinate fields unchanged.
                            int order_tipe = Integer.parseInt(jsonObject.getString("tipe"));
                            String passengerName = jsonObject.getString("name_user");
                            String fromAddress = jsonObject.getString("from_address");
                            // Kept in fields rather than locals because RouteLoadTask reads them,
                            // possibly later through onMapReady.
                            fromLatitude = jsonObject.getString("from_latitude");
                            fromLongitude = jsonObject.getString("from_longitude");
                            String toAddress = jsonObject.getString("to_address");
                            toLatitude = jsonObject.getString("to_latitude");
                            toLongitude = jsonObject.getString("to_longitude");
                            String jarak = jsonObject.getString("distance");
                            String harga = jsonObject.getString("price");
                            String details = jsonObject.getString("detail");
                            String note = jsonObject.getString("note");


                            passengerNameView.setText(String.format(": %s", passengerName));
                            distanceView.setText(String.format(": %s Km", jarak));
                            // Price "25000" becomes "25,000" under the US locale, then "25.000"
                            // after the replace, and shows as ": Rp. 25.000"; a non-integer price
                            // throws and skips the rest of this case, addresses and route
                            // included.
                            priceView.setText(String.format(": Rp. %s", String.format(Locale.US, "%,d", Integer.parseInt(harga)).replace(',', '.')));
                            fromAddressView.setText(fromAddress);
                            toAddressView.setText(toAddress);
                            // An empty note is shown as a dash.
                            if (note.equals("")) {
                                noteView.setText("-");
                            } else {
                                noteView.setText(note);
                            }




                            // Order types 4 and 5 carry an item list shown as an HTML table
                            if (order_tipe == 4 || order_tipe == 5) {
                                try {
                                    String pageContent = "<html><body style='font-size:20px'>";
                                    String tableHead = "<table width='100%' border='1' cellspacing='0'> <tr style='background-color:#FFFFEC;'> <td align='center'><b>Jumlah</b></td> <td align='center'><b>Nama</b></td> <td align='center' style='white-space: nowrap'><b>Harga</b></td></tr>";
                                    pageContent += tableHead;
                                    // Segments are split on "|"; the first part of the first
                                    // segment is taken as the total, and each later segment is
                                    // split on ":" with parts 1, 2 and 3 filling the quantity,
                                    // name and price columns. For example "30000|a:2:Tea:15000"
                                    // gives the row 2, Tea, 15.000 and a total of Rp. 30.000.
                                    String[] detailList = details.split("\\|");
                                    String[] prices = detailList[0].split(":");
                                    String price = prices[0];
                                    for (int i = 1; i < detailList.length; i++) {
                                        String[] itemDetail = detailList[i].split(":");
                                        String itemPrice = String.format(Locale.US, "%,d", Integer.parseInt(itemDetail[3])).replace(',', '.');
                                        // Quantity and name are HTML-escaped; a segment with fewer
                                        // than four parts or a non-integer price throws, and the
                                        // catch leaves the WebView without content.
                                        pageContent = String.format("%s<tr><td align='center' valign='top'>%s</td><td>%s</td><td align='right'  valign='top' style='white-space: nowrap'>%s</td></tr>", pageContent, TextUtils.htmlEncode(itemDetail[1]), TextUtils.htmlEncode(itemDetail[2]), itemPrice);
                                    }
                                    pageContent += "<tr><td colspan='2' align='right'><b>Total</b></td><td align='right' style='white-space: nowrap'><b>Rp. " + String.format(Locale.US, "%,d", Integer.parseInt(price)).replace(',', '.') + "</b></td></tr>";
                                    pageContent += "</table></body></html>";
                                    contentWebView.loadDataWithBaseURL(null, pageContent, "text/html", "UTF-8", null);
                                } catch (Exception ex) {
                                }
                            } else {
                                // Other order types have no item list, so the whole detail block
                                // is hidden.
                                orderDetailLayout.setVisibility(View.GONE);
                            }


                            try {
                                // The route is requested here once the map is ready and all four
                                // coordinates are non-empty; else onMapReady requests it.
                                if (!(map == null) && !(fromLatitude.equals("")) && !(fromLongitude.equals("")) && !(toLatitude.equals("")) && !(toLongitude.equals(""))) {
                                    new RouteLoadTask().execute();
                                }
                            } catch (Exception ex) {
                            }
                            break;
                        case 9:
                            // Clear the stored login and return to sign-in
                            localDatabase.openDatabase();
                            localDatabase.resetValues();
                            localDatabase.close();
                            // SignIn is started before this screen finishes, so the user lands on
                            // the sign-in screen.
                            Intent intent = new Intent(InfoOrder.this, SignIn.class);
                            startActivity(intent);
                            finish();
                            break;
                    }
                }

            } catch (Exception ex) {
            }
        }



        /**
         * Sends driver id, token and transaction id as a multipart form and returns an empty
         * string on any failure, which onPostExecute then fails to parse.
         */
        private String fetchOrder() {
            String serverResult = "";

            try {
                MultipartEntity params = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                params.addPart("id_driver", new StringBody(driverId));
                params.addPart("token", new StringBody(driverToken));
                params.addPart("id_transaction", new StringBody(String.valueOf(transactionId)));
                serverResult = apiClient.postRequest("?cmd=GetInfoOrder", params);
            } catch (Exception e) {}

            return serverResult;
        }
    }


    /**
     * Builds the route polyline in the background and draws it on the main thread with start and
     * end markers.
     */
    @SuppressLint("StaticFieldLeak")
    private final class RouteLoadTask extends AsyncTask {

        private RouteLoadTask() {}

        @Override
        protected Object doInBackground(Object[] params) {
            return this.buildRoute();
        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected void onPostExecute(Object result) {
            // Null when buildRoute failed; the markers and camera are still set without a line.
            final PolylineOptions point = (PolylineOptions) result;

            try {
                // Clearing first removes the previous line and markers, so a refresh does not
                // stack copies.
                map.clear();

                // The same millionths-of-a-degree conversion as in buildRoute, for example
                // -6200000 becoming -6.2.
                LatLng fromCoordinate = new LatLng(Double.parseDouble(fromLatitude) / Math.pow(10, 6), Double.parseDouble(fromLongitude) / Math.pow(10, 6));
                LatLng toCoordinate = new LatLng(Double.parseDouble(toLatitude) / Math.pow(10, 6), Double.parseDouble(toLongitude) / Math.pow(10, 6));
                if (point != null) {
                    map.addPolyline(point);
                }

                BitmapDescriptor fromMarkerImage = BitmapDescriptorFactory.fromResource(R.mipmap.marker_from);
                BitmapDescriptor toMarkerImage = BitmapDescriptorFactory.fromResource(R.mipmap.marker_to);
                MarkerOptions fromMarker = new MarkerOptions();
                fromMarker.position(fromCoordinate);
                fromMarker.icon(fromMarkerImage);
                map.addMarker(fromMarker);
                MarkerOptions toMarker = new MarkerOptions();
                toMarker.position(toCoordinate);
                toMarker.icon(toMarkerImage);
                map.addMarker(toMarker);
                // The camera jumps to the pickup point at zoom 15, then animates out to zoom 13
                // around the same centre.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(fromCoordinate, 15f));
                map.animateCamera(CameraUpdateFactory.zoomTo(13f));

            } catch (Exception ex) {
            }
        }


        /**
         * Tries RouteHelper's directions first and falls back to the server; any parse or network
         * failure yields null.
         */
        private PolylineOptions buildRoute() {
            PolylineOptions polyOptions = null;
            try {
                // Coordinates arrive as integers in millionths of a degree
                LatLng fromCoordinate = new LatLng(Double.parseDouble(fromLatitude) / Math.pow(10, 6), Double.parseDouble(fromLongitude) / Math.pow(10, 6));
                LatLng toCoordinate = new LatLng(Double.parseDouble(toLatitude) / Math.pow(10, 6), Double.parseDouble(toLongitude) / Math.pow(10, 6));
                RouteHelper routeHelper = new RouteHelper();
                ArrayList<LatLng> latLongArray = routeHelper.parseRoute(routeHelper.fetchDirections(fromCoordinate, toCoordinate));
                // No route found: ask the server for one instead
                if (latLongArray.size() == 0) {
                    MultipartEntity params = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                    params.addPart("id_driver", new StringBody(driverId));
                    params.addPart("token", new StringBody(driverToken));
                    // Asking for xml lets the reply go through the same parseRoute used for the
                    // directions result.
                    params.addPart("mode", new StringBody("xml"));
                    params.addPart("from_latitude", new StringBody(String.valueOf(Double.parseDouble(fromLatitude) / Math.pow(10, 6))));
                    params.addPart("from_longitude", new StringBody(String.valueOf(Double.parseDouble(fromLongitude) / Math.pow(10, 6))));
                    params.addPart("to_latitude", new StringBody(String.valueOf(Double.parseDouble(toLatitude) / Math.pow(10, 6))));
                    params.addPart("to_longitude", new StringBody(String.valueOf(Double.parseDouble(toLongitude) / Math.pow(10, 6))));
                    String serverResult = apiClient.postRequest("?cmd=GetDataJarak", params);
                    // The server text is parsed into a DOM document; a reply that is not XML
                    // throws and ends in a null result.
                    Document handler = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(serverResult)));
                    latLongArray = routeHelper.parseRoute(handler);
                }

                // The polyline is built even when the fallback also returns no points, so the line
                // can be empty.
                polyOptions = new PolylineOptions();
                polyOptions.width(6f);
                polyOptions.color(Color.parseColor("#178FFC"));
                for (int i = 0; i < latLongArray.size(); i++) {
                    polyOptions.add(latLongArray.get(i));
                }

            } catch (Exception x) {
                // Null here tells onPostExecute to draw only the markers.
                polyOptions = null;
            }

            return polyOptions;
        }
    }


    /**
     * Each call starts a fresh task; it is called from onCreate and from the refresh button.
     */
    final void loadOrder() {
        new OrderInfoLoadTask().execute();
    }

}
