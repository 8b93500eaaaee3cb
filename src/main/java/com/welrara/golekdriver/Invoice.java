/*
 * Shows the fare summary for one transaction. onCreate reads the driver id and token from the
 * local database and the transaction id from the intent, then starts InvoiceLoadTask, which posts
 * them to the GetInvoice command. The result fills the customer name, a service label chosen by
 * order type, distance, fare, goods price and total. Both the back key and the back button go to
 * Home through goHome rather than to the previous screen, and the detail link opens InfoOrder for
 * the same transaction.
 */
package com.welrara.golekdriver;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

public class Invoice extends AppCompatActivity {

    private ApiClient apiClient = new ApiClient(Invoice.this);
    private TextView customerView, serviceView, distanceView, priceView, extraPriceView, totalView;
    private String driverId, driverToken;
    /**
     * The empty default is replaced in onCreate by the intent extra, which can be null.
     */
    String transactionId = "";
    private DatabaseHelper localDatabase = new DatabaseHelper(Invoice.this);
    RelativeLayout loadingDialog;

    @Override
    public void onBackPressed() {
        // Back goes to Home rather than returning to the previous screen.
        goHome();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        setContentView(R.layout.invoice_layout);

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);



        try {
            localDatabase.checkAndCopyDatabase();
        } catch (Exception ex) {
        }
        Intent prevIntent = getIntent();
        transactionId = prevIntent.getStringExtra("id_transaction");
        localDatabase.openDatabase();
        String[] primaryData = localDatabase.readPrimaryRow();
        localDatabase.close();
        // Index 0 is used as the driver id and index 2 as the token, so the array needs at least
        // three entries.
        driverId = primaryData[0];
        driverToken = primaryData[2];


        
        final RelativeLayout RLHeader = (RelativeLayout) findViewById(R.id.inc_header);
        TextView header = (TextView) RLHeader.findViewById(R.id.TVJudul);
        // The header shows the transaction id, which reads "null" when the extra was absent.
        header.setText(getResources().getString(R.string.InvoiceTVJudul, transactionId));
        ImageButton imageButton = (ImageButton) RLHeader.findViewById(R.id.BTBack);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goHome();
            }
        });

        ImageButton refreshImage = (ImageButton) RLHeader.findViewById(R.id.BTRefresh);
        refreshImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadInvoice();
            }
        });

        customerView = (TextView) findViewById(R.id.TVNama);
        serviceView = (TextView) findViewById(R.id.TVLayanan);
        distanceView = (TextView) findViewById(R.id.TVDistance);
        priceView = (TextView) findViewById(R.id.TVPrice);
        extraPriceView = (TextView) findViewById(R.id.TVHargaBarang);

        TextView lihatDetailView = (TextView) findViewById(R.id.TVLihatDetail);
        lihatDetailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the transaction on under the same extra key InfoOrder reads.
                Intent intent = new Intent(Invoice.this, InfoOrder.class);
                intent.putExtra("id_transaction", transactionId);
                startActivity(intent);
            }
        });

        totalView = (TextView) findViewById(R.id.TVTotal);

        loadingDialog = (RelativeLayout) findViewById(R.id.DialogLoading);
        loadingDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingDialog.setVisibility(View.GONE);
            }
        });


        this.loadInvoice();
    }


    /**
     * Each call starts a fresh task; it is called from onCreate and from the refresh button.
     */
    final void loadInvoice() {
        new InvoiceLoadTask().execute();
    }


    @SuppressLint("StaticFieldLeak")
    private final class InvoiceLoadTask extends AsyncTask {

        private InvoiceLoadTask() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return this.fetchInvoice();
        }

        @Override
        protected void onPreExecute() {
            loadingDialog.setVisibility(View.VISIBLE);
        }

        @SuppressLint("SetTextI18n")
        @Override
        protected void onPostExecute(Object result) {
            final String serverResult = (String) result;
            try {
                // The overlay is hidden before parsing so a failed or empty reply still removes
                // it.
                loadingDialog.setVisibility(View.GONE);
                JSONObject jsonObject = new JSONObject(serverResult);
                if (jsonObject.has("res_code")) {
                    int responseCode = Integer.parseInt(jsonObject.getString("res_code"));
                    switch (responseCode) {
                        case 0:
                            // Code 0 only shows the message; unlike InfoOrder, this screen stays
                            // open.
                            Toast.makeText(Invoice.this, jsonObject.getString("res_message"), Toast.LENGTH_LONG).show();
                            break;
                        case 1:
                            // getInt accepts the type as a JSON number or as a numeric string.
                            int tipe = jsonObject.getInt("tipe");
                            String nama = jsonObject.getString("name_user");
                            String jarak = jsonObject.getString("distance");
                            String harga = jsonObject.getString("price");
                            String hargaBrg = jsonObject.getString("product_price");

                            customerView.setText(String.format("Kepada : %s", nama));
                            // Types outside 1 to 5 leave the service text as it was.
                            switch (tipe) {
                                case 1:
                                    serviceView.setText(getResources().getString(R.string.Layanan1));
                                    break;
                                case 2:
                                    serviceView.setText(getResources().getString(R.string.Layanan2));
                                    break;
                                case 3:
                                    serviceView.setText(getResources().getString(R.string.Layanan3));
                                    break;
                                case 4:
                                    serviceView.setText(getResources().getString(R.string.Layanan4));
                                    break;
                                case 5:
                                    serviceView.setText(getResources().getString(R.string.Layanan5));
                                    break;
                            }

                            distanceView.setText(String.format("%s Km", jarak));
                            // A fare of "15000" is shown as Rp. 15.000; a non-integer fare throws
                            // and leaves the remaining views unfilled.
                            priceView.setText(String.format("Rp. %s", String.format(Locale.US, "%,d", Integer.parseInt(harga)).replace(',', '.')));

                            // An empty goods price counts as 0, so the parse below does not throw.
                            if (hargaBrg.equals("")) {
                                hargaBrg = "0";
                            }
                            // Only order types 4 and 5 include a goods price
                            if (tipe == 4 || tipe == 5) {
                                extraPriceView.setText(String.format("Rp. %s", String.format(Locale.US, "%,d", Integer.parseInt(hargaBrg)).replace(',', '.')));
                            } else {
                                extraPriceView.setText("Rp. 0");
                                // Reset so that, for other types, the total is the fare alone.
                                hargaBrg = "0";
                            }
                            // The total adds the goods price shown: a price of 20000 and a
                            // product_price of 5000 give Rp. 25.000. Together the two must stay
                            // within int range.
                            int totalHarga = Integer.parseInt(harga) + Integer.parseInt(hargaBrg);
                            totalView.setText(String.format("Rp. %s", String.format(Locale.US, "%,d", totalHarga).replace(',', '.')));

                            break;
                        case 9:
                            // Clear the stored login and return to sign-in
                            localDatabase.openDatabase();
                            localDatabase.resetValues();
                            localDatabase.close();
                            // The stored login has just been cleared, so the user is sent to sign
                            // in again.
                            Intent intent = new Intent(Invoice.this, SignIn.class);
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
        private String fetchInvoice() {
            String serverResult = "";

            try {
                MultipartEntity params = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                params.addPart("id_driver", new StringBody(driverId));
                params.addPart("token", new StringBody(driverToken));
                params.addPart("id_transaction", new StringBody(String.valueOf(transactionId)));
                serverResult = apiClient.postRequest("?cmd=GetInvoice", params);
            } catch (Exception e) {}

            return serverResult;
        }
    }

    /**
     * REORDER_TO_FRONT brings an existing Home already in the task to the front instead of
     * stacking a new one, and finish then closes this screen.
     */
    final void goHome() {
        Intent intent = new Intent(Invoice.this, Home.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finish();
    }
}
