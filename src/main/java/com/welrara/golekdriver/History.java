/*
 * Shows the driver's past orders in a list that is fetched from the server. onCreate reads a
 * settings row and a session row from the local database. If the first setting is not "0", it
 * forwards to DoOrder and stops. Otherwise it keeps the driver id and token and starts
 * FetchHistoryTask, which posts them, parses the JSON reply into Transaction objects and binds
 * them through HistoryAdapter; tapping a row opens InfoOrder. A res_code of 9 clears the stored
 * values and sends the user to SignIn.
 */
package com.welrara.golekdriver;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONObject;

public class History extends AppCompatActivity {

    /**
     * Holds the array that was last bound to the list. The item click listener indexes this field
     * by position, so it is replaced only together with a new adapter.
     */
    Transaction[] transactions;
    RelativeLayout loadingView;
    private ListView listView;

    private ApiClient apiClient;
    private DatabaseHelper sessionDb;
    private String driverId, token;

    /**
     * driverId and token are filled in by onCreate from the session row. Until then token is the
     * empty string.
     */
    public History() {
        apiClient = new ApiClient(this);
        sessionDb = new DatabaseHelper(this);
        token = "";
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the process-wide default handler, which catches uncaught exceptions on any thread
        // that has no handler of its own.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        setContentView(R.layout.history_layout);

        // Relax the StrictMode thread policy
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // permitAll lets disk and network work on the main thread run without StrictMode
        // penalties. The database reads below run on that thread.
        StrictMode.setThreadPolicy(policy);

        // Create the database if it doesn't exist
        try {
            // Any failure here is ignored, and the reads below use whatever database is present.
            sessionDb.checkAndCopyDatabase();
        }catch (Exception ignored) {}

        // Redirect to DoOrder unless the first setting is "0"
        sessionDb.openDatabase();
        String[] logged = sessionDb.readSettings();
        sessionDb.close();
        // readSettings must return at least one element, or this line throws before any view is
        // set up.
        if (!logged[0].equals("0")) {
            Intent mainIntent = new Intent(this, DoOrder.class);
            // If a DoOrder instance already exists in the task, this brings it to the front
            // instead of stacking a new one.
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(mainIntent);

            // Returning here keeps the rest of the setup and the first fetch from running in an
            // activity that is finishing.
            finish();
            return;
        }

        // Get session data
        sessionDb.openDatabase();
        String[] sessionData = sessionDb.readPrimaryRow();
        sessionDb.close();

        // The session row's index 0 is the driver id and index 2 is the token; index 1 is not used
        // here.
        driverId = sessionData[0];
        token = sessionData[2];

        // Header
        RelativeLayout header = (RelativeLayout) findViewById(R.id.inc_header);
        ((TextView) header.findViewById(R.id.TVJudul)).setText(getResources().getString(R.string.HistoryTVJudul));

        // Back button
        ImageButton backButton = (ImageButton) header.findViewById(R.id.BTBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });

        // Refresh Button
        ImageButton btRefresh = (ImageButton) header.findViewById(R.id.BTRefresh);
        btRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap starts its own task, so runs can overlap. Each run rebinds the list
                // when it finishes.
                new FetchHistoryTask().execute(new String[0]);
            }
        });

        // Loading Layout
        loadingView = (RelativeLayout) findViewById(R.id.DialogLoading);
        loadingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the overlay while the request keeps running. onPostExecute hides it again
                // anyway.
                loadingView.setVisibility(View.GONE);
            }
        });

        // History ListView
        listView = (ListView) findViewById(R.id.LIHistory);
        listView.setClickable(true);

        new FetchHistoryTask().execute(new String[0]);
    }

    /**
     * The inner task keeps a reference to the activity; the annotation only silences the lint
     * warning about this.
     */
    @SuppressLint("StaticFieldLeak")
    final class FetchHistoryTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs off the main thread and returns the raw reply, or "" if the request threw.
            return requestHistory();
        }

        @Override
        protected void onPostExecute(Object result) {
            String stringResult = (String) result;

            try {
                // The overlay is hidden before parsing, so it goes away even when the JSONObject
                // constructor throws on an empty or malformed reply.
                loadingView.setVisibility(View.GONE);

                JSONObject response = new JSONObject(stringResult);

                // A reply is handled in one of three ways: a data_history array, a res_code, or
                // neither. In the last case it is silently ignored.
                if (response.has("data_history")) {
                    JSONArray histArray = response.getJSONArray("data_history");

                    if (histArray.length() != 0) {
                        // The rows are parsed into their own array, so a failed parse leaves
                        // the shown list and "transactions" matching.
                        Transaction[] parsed = new Transaction[histArray.length()];

                        for (int i = 0; i < histArray.length(); i++) {
                            String id_transaction = histArray.getJSONObject(i).getString("id_transaction");
                            String date = histArray.getJSONObject(i).getString("tanggal");
                            String type = histArray.getJSONObject(i).getString("tipe");
                            String status = histArray.getJSONObject(i).getString("status");
                            String from = histArray.getJSONObject(i).getString("from_address");
                            String to = histArray.getJSONObject(i).getString("to_address");
                            String price = histArray.getJSONObject(i).getString("price");
                            // getInt also accepts a numeric string. A missing key or a non-numeric
                            // value throws and aborts the whole parse, so the previous list stays
                            // in place.
                            int rating = histArray.getJSONObject(i).getInt("score");
                            String review = histArray.getJSONObject(i).getString("review");

                            parsed[i] = new Transaction(id_transaction, type, status, from, to, price, date, rating, review);
                        }
                        transactions = parsed;

                        HistoryAdapter adapter = new HistoryAdapter(History.this, transactions);
                        listView.setAdapter(null);
                        listView.setAdapter(adapter);

                        // The listener reads the transactions field when the click happens, so it
                        // always follows the most recent successful parse.
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                Intent historyIntent = new Intent(History.this, InfoOrder.class);
                                historyIntent.putExtra("id_transaction", transactions[position].id);
                                startActivity(historyIntent);
                            }
                        });
                    }
                    else {
                        // An empty array clears the rows but leaves the transactions field holding
                        // the old array. No row can be clicked while the list is empty.
                        listView.setAdapter(null);
                        Toast.makeText(History.this, getResources().getString(R.string.HistoryToastDataUnavailable), Toast.LENGTH_LONG).show();
                    }
                }
                else if (response.has("res_code")) {
                    // res_code is parsed from its string form; a non-numeric value throws and is
                    // swallowed. Codes other than 0 and 9 show nothing.
                    int resCode = Integer.parseInt(response.getString("res_code"));

                    switch (resCode) {
                        case 0: {
                            Toast.makeText(History.this, response.getString("res_message"), Toast.LENGTH_LONG).show();
                            break;
                        }
                        case 9: {
                            // Code 9 resets the stored values, opens SignIn and finishes this
                            // activity.
                            sessionDb.openDatabase();
                            sessionDb.resetValues();
                            sessionDb.close();

                            Intent signInIntent = new Intent(History.this, SignIn.class);
                            startActivity(signInIntent);

                            finish();
                            return;
                        }
                    }
                }
            }
            catch (Exception ignored) {}
        }

        /**
         * The path is relative and is handed to postRequest as is. Any exception leaves
         * resultString as "", which onPostExecute then fails to parse.
         */
        private String requestHistory() {
            String resultString = "";

            try {
                // Build the multipart request body
                String url = "?cmd=GetHistory";

                MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                reqEntity.addPart("id_driver", new StringBody(driverId));
                reqEntity.addPart("token", new StringBody(token));

                resultString = apiClient.postRequest(url, reqEntity);
            }
            catch (Exception ignored) {}

            return resultString;
        }
    }

    /**
     * Holds one row of data_history. type, status and price must be integer strings, because
     * HistoryAdapter parses them with Integer.parseInt.
     */
    final class Transaction {
        String id, type, status, fromAddress, toAddress, price, date;
        int rating;
        String review;

        private Transaction(String id, String type, String status, String fromAddress, String toAddress, String price, String date, int rating, String review) {
            this.id = id;
            this.type = type;
            this.status = status;
            this.fromAddress = fromAddress;
            this.toAddress = toAddress;
            this.price = price;
            this.date = date;
            this.rating = rating;
            this.review = review;
        }
    }

    /**
     * Binds Transaction objects to inc_row_history rows. It reuses recycled row views through a
     * ViewHolder stored in each view's tag.
     */
    public final class HistoryAdapter extends ArrayAdapter<Transaction> {

        Transaction[] items;
        Context context;
        int layoutResId;

        private HistoryAdapter(Context context, Transaction[] items) {
            super(context, R.layout.inc_row_history, items);

            this.layoutResId = R.layout.inc_row_history;
            this.context = context;
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                // context must be an Activity for this cast to work; here it is always
                // History.this. attachToRoot is false because the ListView adds the row itself.
                convertView = ((Activity) context).getLayoutInflater().inflate(layoutResId, parent, false);

                holder = new ViewHolder();

                holder.icon = (ImageView) convertView.findViewById(R.id.IVGambar);
                holder.status = (TextView) convertView.findViewById(R.id.TVStatus);
                holder.date = (TextView) convertView.findViewById(R.id.TVTanggal);
                holder.from = (TextView) convertView.findViewById(R.id.TVFrom);
                holder.to = (TextView) convertView.findViewById(R.id.TVTo);
                holder.price = (TextView) convertView.findViewById(R.id.TVPrice);
                holder.line = (ImageView) convertView.findViewById(R.id.IVLine1);
                holder.rating = (RatingBar) convertView.findViewById(R.id.RBReview);
                holder.review = (TextView) convertView.findViewById(R.id.TVReview);

                convertView.setTag(holder);
            } else holder = (ViewHolder) convertView.getTag();

            Transaction transaction = items[position];

            // For a type outside 1 to 5 no image is set, so a recycled row keeps the icon of
            // whatever it showed before.
            switch (Integer.parseInt(transaction.type)) {
                case 1: holder.icon.setImageResource(R.mipmap.tipe_ojek); break;
                case 2: holder.icon.setImageResource(R.mipmap.tipe_taxi); break;
                case 3: holder.icon.setImageResource(R.mipmap.tipe_kurir); break;
                case 4: holder.icon.setImageResource(R.mipmap.tipe_makanan); break;
                case 5: holder.icon.setImageResource(R.mipmap.tipe_belanja); break;
            }

            // A status without a case (for example 3 to 6) leaves the text empty.
            String orderStatus = "";

            switch (Integer.parseInt(transaction.status)) {
                case 0 : orderStatus = getResources().getString(R.string.StatusLayanan0); break;
                case 1 : orderStatus = getResources().getString(R.string.StatusLayanan1); break;
                case 2 : orderStatus = getResources().getString(R.string.StatusLayanan2); break;
                case 7 : orderStatus = getResources().getString(R.string.StatusLayanan7); break;
                case 8 : orderStatus = getResources().getString(R.string.StatusLayanan8); break;
                case 9 : orderStatus = getResources().getString(R.string.StatusLayanan9); break;
            }

            holder.status.setText(orderStatus);

            // A rating of 0 hides the review block. The line uses INVISIBLE, so it keeps its
            // space, while the bar and the text use GONE and collapse. Both branches set every
            // visibility because views are recycled.
            if (transaction.rating == 0) {
                holder.line.setVisibility(View.INVISIBLE);
                holder.rating.setVisibility(View.GONE);
                holder.review.setVisibility(View.GONE);
            }
            else {
                holder.line.setVisibility(View.VISIBLE);
                holder.rating.setVisibility(View.VISIBLE);
                holder.review.setVisibility(View.VISIBLE);
                holder.rating.setRating(transaction.rating);
                holder.review.setText(transaction.review);
            }

            holder.date.setText(transaction.date);
            holder.from.setText(transaction.fromAddress);
            holder.to.setText(transaction.toAddress);

            // Transaction Price, thousands separated by dots
            String priceTransaction;
            // The price must fit in an int and have no decimals, or getView throws
            // NumberFormatException.
            int intPrice = Integer.parseInt(transaction.price);

            // Locale.US groups digits with commas, which are then swapped for dots. For example,
            // 1500000 becomes "1,500,000" and then "Rp.1.500.000", and -2500 becomes "Rp.-2.500".
            priceTransaction = String.format("Rp.%s",
                    String.format(Locale.US, "%,d", intPrice).replace(',','.'));
            holder.price.setText(priceTransaction);

            return convertView;
        }

        /**
         * Caches the child views of one inflated row, so findViewById runs only once per row view.
         */
        private final class ViewHolder {
            ImageView icon, line;
            TextView status, date, from, to, price;
            RatingBar rating;
            TextView review;
        }
    }
}
