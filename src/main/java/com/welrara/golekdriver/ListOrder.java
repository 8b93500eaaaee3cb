/*
 * Shows a driver the open orders near their position and lets them pick one. onCreate reads stored
 * settings and jumps to DoOrder when the first value is not "0"; otherwise it loads the driver id
 * and token, wires the header buttons and calls requestLocation. requestLocation fills latitude
 * and longitude from last known fixes, or waits for one network update, then starts
 * FetchOrdersTask. That task posts the id, token and scaled coordinates to the GetListOrder
 * command, then fills the list through OrderAdapter or handles the error and invalid-token codes.
 * The orders array is shared between the task and the item click handler, which opens GetOrder for
 * the tapped row.
 */
package com.welrara.golekdriver;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * State lives in fields so that the task, the location listener and the click handlers, all inner
 * classes, read and write the same coordinates, credentials and order rows.
 */
public class ListOrder extends AppCompatActivity {
    RelativeLayout loadingDialog;
    private ListView orderList;
    /**
     * Replaced only after a whole response has parsed; the click handler indexes it by list
     * position, so it must hold the same rows as the current adapter.
     */
    Order[] orders;
    private String driverId;
    private ApiClient apiClient = new ApiClient(this);
    private DatabaseHelper sessionStore = new DatabaseHelper(this);
    /**
     * Created on the first call to requestLocation and reused after that.
     */
    private LocationManager locationManager = null;
    /**
     * Kept in a field so that both the listener itself and onDestroy can unregister it.
     */
    private LocationListener locationListener = null;
    private String token = "";
    /**
     * Zero in either coordinate means no fix yet; requestLocation and the refresh button fetch
     * only when both are nonzero.
     */
    double latitude;
    double longitude = 0;

    /**
     * Requires fine location permission; without it, it asks with request code 1 and returns, and
     * onRequestPermissionsResult calls it again once granted.
     */
    private void requestLocation() {
        // ask location permission
        if (ContextCompat.checkSelfPermission(ListOrder.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(ListOrder.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            return;
        }

        // getting location
        try {
            if (locationManager == null) {
                locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            }
            // The providers are read in the order network, GPS, passive, and each fix found
            // overwrites the previous one, so a passive fix wins over GPS, which wins over
            // network.
            try {
                if (locationManager != null) {
                    if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        Location networkLoc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (networkLoc != null) {
                            latitude = networkLoc.getLatitude();
                            longitude = networkLoc.getLongitude();
                        }
                    }
                }
            } catch (Exception ex) {/*ignore*/}
            try {
                if (locationManager != null) {
                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        Location gpsLoc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        if (gpsLoc != null) {
                            latitude = gpsLoc.getLatitude();
                            longitude = gpsLoc.getLongitude();
                        }
                    }
                }
            } catch (Exception ex) {/*ignore*/}
            try {
                if (locationManager != null) {
                    if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                        Location passiveLoc = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                        if (passiveLoc != null) {
                            latitude = passiveLoc.getLatitude();
                            longitude = passiveLoc.getLongitude();
                        }
                    }
                }
            } catch (Exception ex) {/*ignore*/}

            // With a fix already known, orders are fetched at once; otherwise one network update
            // is awaited.
            if (latitude != 0 && longitude != 0) {
                // fetch order list
                new FetchOrdersTask().execute();
            } else if (locationManager != null) {
                // Only the network provider is used for waiting; if it is disabled, nothing is
                // fetched and the refresh button reports that the location is unavailable.
                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    locationListener = new LocationListener() {
                        @Override
                        public void onLocationChanged(Location location) {
                            // The first update fetches orders and then unregisters this listener,
                            // so it leads to a single fetch.
                            try {
                                latitude = location.getLatitude();
                                longitude = location.getLongitude();
                                // fetch order list
                                new FetchOrdersTask().execute();
                                if (locationListener != null) {
                                    locationManager.removeUpdates(locationListener);
                                }
                            } catch (Exception ex) {/*ignore*/}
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
                    // A zero minimum time and distance asks for the next update as soon as one
                    // arrives.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                }
            }
        } catch (Exception ex) {/*ignore*/}
    }

    /**
     * doInBackground runs on a worker thread, while onPreExecute and onPostExecute run on the UI
     * thread and touch the views.
     */
    @SuppressLint("StaticFieldLeak")
    final class FetchOrdersTask extends AsyncTask {
        /**
         * Any failure while building or sending the request returns "", which onPostExecute then
         * fails to parse as JSON, so nothing changes on screen.
         */
        private String fetchOrders() {
            String resData = "";

            try {
                MultipartEntity postData = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                postData.addPart("id_driver", new StringBody(driverId));
                postData.addPart("token", new StringBody(token));
                // Coordinates are sent as millionths of a degree, truncated to int; for example
                // 106.5 becomes "106500000". Plus or minus 180 degrees scales to 180000000, which
                // fits in an int.
                postData.addPart("latitude", new StringBody(String.valueOf((int) (latitude * 1000000))));
                postData.addPart("longitude", new StringBody(String.valueOf((int) (longitude * 1000000))));
                resData = apiClient.postRequest("?cmd=GetListOrder", postData);
            } catch (Exception ex) {/*ignore*/}

            return resData;
        }

        @Override
        protected final Object doInBackground(final Object[] params) {
            return fetchOrders();
        }

        @Override
        protected final void onPreExecute() {
            // Shows the loading overlay before the request starts.
            loadingDialog.setVisibility(View.VISIBLE);
        }

        @Override
        protected final void onPostExecute(final Object result) {
            String resData = (String) result;
            try {
                // Hidden before parsing, so the overlay also goes away when the response is not
                // valid JSON.
                loadingDialog.setVisibility(View.GONE);
                JSONObject jsonResArr = new JSONObject(resData);

                // Only when "data_order" is absent is "res_code" looked at.
                if (jsonResArr.has("data_order")) {
                    JSONArray dataOrder = jsonResArr.getJSONArray("data_order");
                    if (dataOrder.length() != 0) {
                        // The list is parsed into its own array, so a failed parse leaves the
                        // shown rows and "orders" matching.
                        Order[] parsed = new Order[dataOrder.length()];
                        for (int x = 0; x < dataOrder.length(); x++) {
                            String id_transaction = dataOrder.getJSONObject(x).getString("id_transaction");
                            String tanggal = dataOrder.getJSONObject(x).getString("tanggal");
                            String tipe = dataOrder.getJSONObject(x).getString("tipe");
                            String from_address = dataOrder.getJSONObject(x).getString("from_address");
                            String to_address = dataOrder.getJSONObject(x).getString("to_address");
                            String price = dataOrder.getJSONObject(x).getString("price");
                            String status_langganan = dataOrder.getJSONObject(x).getString("status_langganan");
                            // set values
                            parsed[x] = new Order(id_transaction, tipe, from_address, to_address, price, tanggal, status_langganan);
                        }
                        orders = parsed;
                        OrderAdapter orderAdapter = new OrderAdapter(ListOrder.this, orders);
                        // The old adapter is cleared before the new one is set.
                        orderList.setAdapter(null);
                        orderList.setAdapter(orderAdapter);
                        orderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Reads the orders field when the row is tapped, which holds the
                                // same array that was passed to the adapter.
                                String transactionID = orders[position].transactionId;
                                String transTypeStr = orders[position].type;
                                // menuju get order
                                Intent intentGOrder = new Intent(ListOrder.this, GetOrder.class);
                                intentGOrder.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                intentGOrder.putExtra("id_transaction", transactionID);
                                intentGOrder.putExtra("tipe_transaction", transTypeStr);
                                intentGOrder.putExtra("act_from", 1);
                                startActivity(intentGOrder);
                                // Closing this screen leaves GetOrder in its place; going back
                                // from there will not return to this list.
                                finish();
                            }
                        });
                    } else {
                        // An empty "data_order" array clears the rows and shows a notice.
                        orderList.setAdapter(null);
                        Toast.makeText(ListOrder.this, getResources().getString(R.string.ListOrderNewOrderUnavailable), Toast.LENGTH_LONG).show();
                    }
                } else {
                    if (jsonResArr.has("res_code")) {
                        // "res_code" must be an integer string; a value that fails to parse is
                        // dropped by the outer catch. Codes other than 0 and 9 do nothing.
                        switch (Integer.parseInt(jsonResArr.getString("res_code"))) {
                            case 0:
                                // error
                                orderList.setAdapter(null);
                                Toast.makeText(ListOrder.this, jsonResArr.getString("res_message"), Toast.LENGTH_LONG).show();
                                break;
                            case 9:
                                // invalid token
                                sessionStore.openDatabase();
                                sessionStore.resetValues();
                                sessionStore.close();
                                Intent intentCrash = new Intent(ListOrder.this, SignIn.class);
                                startActivity(intentCrash);
                                finish();
                                break;
                        }
                    }
                }
            } catch (Exception ex) {/*ignore*/}
        }
    }

    /**
     * Builds one row per Order, reusing row views through a holder stored in each view's tag.
     */
    private final class OrderAdapter extends ArrayAdapter<Order> {

        Context context;
        int layoutResourceId = R.layout.inc_row_order;
        Order[] items = null;

        /**
         * The same array goes to the base class for the item count and to items for getView.
         */
        private OrderAdapter(Context context, Order[] items) {
            super(context, R.layout.inc_row_order, items);

            this.context = context;
            this.items = items;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            OListViewHolder viewHolder = null;
            // A new row is inflated only when there is no view to recycle; its child lookups are
            // cached in the holder so they are done once per row view.
            if (convertView == null) {
                Activity activity = (Activity) context;
                LayoutInflater inflater = activity.getLayoutInflater();
                convertView = inflater.inflate(layoutResourceId, parent, false);

                // record into holder
                viewHolder = new OListViewHolder();
                viewHolder.priorityIcon = (ImageView) convertView.findViewById(R.id.IVPrioritas);
                viewHolder.typeIcon = (ImageView) convertView.findViewById(R.id.IVGambar);
                viewHolder.dateText = (TextView) convertView.findViewById(R.id.TVTanggal);
                viewHolder.fromText = (TextView) convertView.findViewById(R.id.TVFrom);
                viewHolder.toText = (TextView) convertView.findViewById(R.id.TVTo);
                viewHolder.priceText = (TextView) convertView.findViewById(R.id.TVPrice);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (OListViewHolder) convertView.getTag();
            }

            // receive object
            Order order = this.items[position];

            // The type must be an integer string; 1 to 5 each choose an icon, and any other value
            // leaves whatever image the reused row already had.
            switch (Integer.parseInt(order.type)) {
                case 1:
                    viewHolder.typeIcon.setImageResource(R.mipmap.tipe_ojek);
                    break;
                case 2:
                    viewHolder.typeIcon.setImageResource(R.mipmap.tipe_taxi);
                    break;
                case 3:
                    viewHolder.typeIcon.setImageResource(R.mipmap.tipe_kurir);
                    break;
                case 4:
                    viewHolder.typeIcon.setImageResource(R.mipmap.tipe_makanan);
                    break;
                case 5:
                    viewHolder.typeIcon.setImageResource(R.mipmap.tipe_belanja);
                    break;
            }

            // check subscription
            if (order.subscriptionStatus.equals("1")) {
                // The priority icon shows only when the status is "1"; INVISIBLE keeps its space
                // so the row layout does not shift.
                viewHolder.priorityIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.priorityIcon.setVisibility(View.INVISIBLE);
            }

            viewHolder.dateText.setText(order.date);
            viewHolder.fromText.setText(order.fromAddress);
            viewHolder.toText.setText(order.toAddress);
            // The price must be an integer string. US grouping gives commas, which are then
            // swapped for dots; for example 15000 becomes "15,000", then "Rp.15.000".
            int price = Integer.parseInt(order.price);
            String formattedPrice = String.format("Rp.%s", String.format(Locale.US, "%,d", price).replace(',', '.'));
            viewHolder.priceText.setText(formattedPrice);

            return convertView;
        }

        /**
         * Holds the child views of one row so that recycled rows skip the findViewById calls.
         */
        private final class OListViewHolder {
            ImageView priorityIcon;
            ImageView typeIcon;
            TextView dateText;
            TextView fromText;
            TextView toText;
            TextView priceText;
        }

    }

    /**
     * Holds the string fields of one "data_order" entry; type and price are parsed only when the
     * row is drawn.
     */
    final class Order {
        String transactionId;
        String type;
        String fromAddress;
        String toAddress;
        String price;
        String date;
        String subscriptionStatus;

        private Order(String transactionId, String type, String fromAddress, String toAddress, String price, String date, String status_langganan) {
            this.transactionId = transactionId;
            this.type = type;
            this.fromAddress = fromAddress;
            this.toAddress = toAddress;
            this.price = price;
            this.date = date;
            this.subscriptionStatus = status_langganan;
        }
    }

    /**
     * Brings an existing Home to the front when there is one in the task, and closes this screen.
     */
    final void goHome() {
        Intent intentHome = new Intent(ListOrder.this, Home.class);
        intentHome.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intentHome);
        finish();
    }

    /**
     * Back leaves through goHome, the same as the header back button.
     */
    @Override
    public void onBackPressed() {
        goHome();
    }

    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // uncaught exception
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

        setContentView(R.layout.list_order_layout);

        // allow network calls on the main thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Check existing database
        try {
            // A failed copy is ignored and the database is opened anyway.
            sessionStore.checkAndCopyDatabase(); // copy db
        } catch (Exception ex) {
            /*ignore*/
        }
        sessionStore.openDatabase();
        String[] orderStatus = sessionStore.readSettings();
        sessionStore.close();

        // A first setting other than "0" sends the driver to DoOrder, and none of the views,
        // credentials or location setup below is done.
        if (!orderStatus[0].equals("0")) {
            // driver has active order
            Intent intentDOrder = new Intent(ListOrder.this, DoOrder.class);
            intentDOrder.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intentDOrder);
            finish();
        } else {
            //get driver credential
            sessionStore.openDatabase();
            String[] credential = sessionStore.readPrimaryRow();
            sessionStore.close();
            // The driver id and token are read from positions 0 and 2 of the primary row.
            driverId = credential[0];
            token = credential[2];

            // Resets to the no-fix state that requestLocation and the refresh button test for.
            latitude = 0;
            longitude = 0;

            // set header
            RelativeLayout headerView = (RelativeLayout) findViewById(R.id.inc_header);
            TextView titleView = (TextView) headerView.findViewById(R.id.TVJudul);
            titleView.setText(getResources().getString(R.string.ListOrderTVJudul));

            // back event
            ImageButton backBtn = (ImageButton) headerView.findViewById(R.id.BTBack);
            backBtn.setOnClickListener(new View.OnClickListener() {
                public final void onClick(final View view) {
                    goHome();
                }
            });

            // refresh event
            ImageButton refreshBtn = (ImageButton) headerView.findViewById(R.id.BTRefresh);
            refreshBtn.setOnClickListener(new View.OnClickListener() {
                public final void onClick(final View view) {
                    // Refresh fetches only when a fix is known; it does not ask for a new
                    // location.
                    if (latitude != 0 && longitude != 0) {
                        new FetchOrdersTask().execute();
                    } else {
                        Toast.makeText(ListOrder.this, getResources().getString(R.string.ListOrderLocationUnavailable), Toast.LENGTH_LONG).show();
                    }
                }
            });

            loadingDialog = (RelativeLayout) findViewById(R.id.DialogLoading);
            // Tapping the overlay hides it, but a running fetch still goes on and updates the list
            // when it finishes.
            loadingDialog.setOnClickListener(new View.OnClickListener() {
                public final void onClick(final View view) {
                    loadingDialog.setVisibility(View.GONE);
                }
            });

            // get listview
            orderList = (ListView) findViewById(R.id.LIOrder);
            orderList.setClickable(true);

            // request location
            requestLocation();
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters a listener that is still waiting, so no update arrives for a destroyed
        // screen.
        try {
            if (locationManager != null) {
                if (locationListener != null) {
                    locationManager.removeUpdates(locationListener);
                }
            }
        } catch (Exception ex) {
            /*ignore*/
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Code 1 matches the request made in requestLocation; if permission is denied, no location
        // is read and the list stays empty.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestLocation();
                }
        }
    }
}
