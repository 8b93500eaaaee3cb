/*
 * Acts as the app's launch screen: it either reports an error handed in through the "Error" extra,
 * or makes sure permissions and location providers are in place, and then opens one of three
 * screens. On the error path, ErrorReportTask posts the URL-encoded message in the background and
 * then routes in onPostExecute. On the normal path, checkPermissions asks for anything missing,
 * onRequestPermissionsResult hands over to checkLocationServices, and a delayed thread routes.
 * Both paths read the first column of the primary session row and of the settings row from
 * sessionDb to choose SignIn, Home or DoOrder, stopping the UpdateLocation service for the first
 * two.
 */
package com.welrara.golekdriver;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Main extends AppCompatActivity {
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private final static int ALL_PERMISSIONS = 1;

    private ApiClient apiClient = new ApiClient(this);
    DatabaseHelper sessionDb   = new DatabaseHelper(this);
    /**
     * Holds the "Error" extra, replaced by its URL-encoded form before ErrorReportTask reads it in
     * postErrorReport.
     */
    private String errorMessage = null;

    /**
     * Collects each of the five permissions that is not yet granted and asks for all of them in a
     * single request. It returns true only when nothing is missing. On false the caller must wait
     * for onRequestPermissionsResult. For example, with location and SMS denied, a two-entry array
     * is requested and false is returned.
     */
    final boolean checkPermissions() {
        int getLocation = ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION);
        int getAccounts = ContextCompat.checkSelfPermission(this,Manifest.permission.GET_ACCOUNTS);
        int callPhone   = ContextCompat.checkSelfPermission(this,Manifest.permission.CALL_PHONE);
        int sendSMS     = ContextCompat.checkSelfPermission(this,Manifest.permission.SEND_SMS);
        int writeStorage= ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE);

        List<String> PermissionToCheck = new ArrayList<>();
        if (getLocation != PackageManager.PERMISSION_GRANTED) {
            PermissionToCheck.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (getAccounts != PackageManager.PERMISSION_GRANTED) {
            PermissionToCheck.add(Manifest.permission.GET_ACCOUNTS);
        }
        if (callPhone != PackageManager.PERMISSION_GRANTED) {
            PermissionToCheck.add(Manifest.permission.CALL_PHONE);
        }
        if (sendSMS != PackageManager.PERMISSION_GRANTED) {
            PermissionToCheck.add(Manifest.permission.SEND_SMS);
        }
        if (writeStorage != PackageManager.PERMISSION_GRANTED) {
            PermissionToCheck.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (!PermissionToCheck.isEmpty()) {
            ActivityCompat.requestPermissions(this,PermissionToCheck.toArray(new String[PermissionToCheck.size()]), ALL_PERMISSIONS);
            return false;
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults){
        switch (requestCode){

            case ALL_PERMISSIONS: {

                // Every permission starts as granted, so ones granted before this request (and
                // thus absent from the result arrays) still pass the check below.
                Map<String,Integer> perms = new HashMap<>();

                perms.put(Manifest.permission.ACCESS_FINE_LOCATION,PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.GET_ACCOUNTS,PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.CALL_PHONE,PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.SEND_SMS,PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE,PackageManager.PERMISSION_GRANTED);

                // An empty result array, as for an interrupted request, leaves the screen open
                // without routing or prompting.
                if (grantResults.length>0) {

                    for (int i = 0; i < permissions.length ; i++){
                        // Only the permissions the system reported on overwrite the defaults.
                        perms.put(permissions[i],grantResults[i]);
                    }

                    if ( perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            && perms.get(Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED
                            && perms.get(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED
                            && perms.get(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED
                            && perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED ){

                        checkLocationServices();

                    } else {

                        // The system still allows a rationale for at least one permission, so the
                        // user gets a dialog to try again. Otherwise, such as after a permanent
                        // denial, a toast is shown and the screen closes.
                        if ( ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.ACCESS_FINE_LOCATION)
                                || ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.GET_ACCOUNTS)
                                || ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.CALL_PHONE)
                                || ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.SEND_SMS)
                                || ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                            AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Holo_Light_Dialog);
                            builder.setMessage(getResources().getString(R.string.MainDialogReqPermission))
                                    .setPositiveButton(getResources().getString(R.string.DialogPositiveBT), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();

                                            // Asks again, which leads back into this callback.
                                            checkPermissions();
                                        }
                                    });
                            builder.setNegativeButton(getResources().getString(R.string.DialogNegativeBT), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    finish();
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            alert.show();

                        } else {
                            Toast.makeText(Main.this, getResources().getString(R.string.MainToastPermissionDenied), Toast.LENGTH_LONG).show();
                            finish();
                        }

                    }
                }
            }
        }
    }

    /**
     * Posts the pending error report and then routes exactly as the delayed thread in
     * checkLocationServices does. The server's reply is ignored.
     */
    @SuppressLint("StaticFieldLeak")
    private final class ErrorReportTask extends AsyncTask {
        @Override
        protected final void onPreExecute() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return postErrorReport();
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The session row is read on the main thread after the upload; its first column
            // decides the target.
            sessionDb.openDatabase();
            String[] session = sessionDb.readPrimaryRow();
            sessionDb.close();

            Intent intent;

            // A first column of "0" sends the user to SignIn, after stopping the location service.
            if(session[0].equals("0")) {
                stopLocationService();

                intent = new Intent(Main.this, SignIn.class);

            } else {
                sessionDb.openDatabase();
                String[] settings = sessionDb.readSettings();
                sessionDb.close();

                // With a session present, the first settings column picks Home ("0", service
                // stopped) or DoOrder (service left running).
                if(settings[0].equals("0")) {
                    stopLocationService();

                    intent = new Intent(Main.this, Home.class);

                } else {
                    intent = new Intent(Main.this, DoOrder.class);
                    // REORDER_TO_FRONT brings an existing DoOrder instance forward instead of
                    // stacking a new one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                }
            }

            startActivity(intent);
            // Closing this screen keeps it out of the back stack.
            finish();
        }

        /**
         * Runs on the background thread. It builds a browser-compatible multipart form with "tipe"
         * set to "2" and "keterangan" set to the encoded message. Any failure, including a null
         * message, yields the empty string.
         */
        private String postErrorReport() {
            String returnString = "";

            try {
                MultipartEntity requestParams = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                requestParams.addPart("tipe", new StringBody("2"));
                requestParams.addPart("keterangan", new StringBody(errorMessage));

                returnString = apiClient.postErrorLog(requestParams);
            } catch (Exception e) {
            }

            return returnString;
        }

    }

    /**
     * Requires both the network and GPS providers to exist on the device and GPS to be enabled
     * before routing. Every dialog on a failing path ends by closing this screen.
     */
    private void checkLocationServices() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if(locationManager == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Holo_Light_Dialog);
            builder.setMessage(getResources().getString(R.string.MainToastHasNoGPS))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            alert.show();
            return ;
        }

        if(locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)&&
                locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)   ) {

            // Looks up the same system service a second time, with its own null check.
            final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if(manager == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Holo_Light_Dialog);
                builder.setMessage(getResources().getString(R.string.MainToastHasNoGPS))
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                alert.show();
                return ;
            }

            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Holo_Light_Dialog);
                builder.setMessage(getResources().getString(R.string.MainDialogActivateGPS))
                        .setPositiveButton(getResources().getString(R.string.DialogPositiveBT), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, final int id) {
                                final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(intent);
                                // This screen closes after opening the settings, so routing does
                                // not resume when the user comes back.
                                finish();
                            }
                        });
                builder.setNegativeButton(getResources().getString(R.string.DialogNegativeBT), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        finish();
                    }
                });
                AlertDialog alert = builder.create();
                alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                alert.show();

            } else {

                // A plain thread does the two-second wait and the database reads off the main
                // thread; startActivity is then called from that thread.
                new Thread() {
                    @Override
                    public final void run() {
                        try {
                            // Two-second pause before routing.
                            sleep(2000);  //Delay 2 seconds

                            Intent intent;

                            sessionDb.openDatabase();
                            String[] session = sessionDb.readPrimaryRow();
                            sessionDb.close();

                            if(session[0].equals("0")) {
                                stopLocationService();

                                intent = new Intent(Main.this, SignIn.class);

                            } else {
                                sessionDb.openDatabase();
                                String[] settings = sessionDb.readSettings();
                                sessionDb.close();

                                if(settings[0].equals("0")) {
                                    stopLocationService();

                                    intent = new Intent(Main.this, Home.class);

                                } else {
                                    intent = new Intent(Main.this, DoOrder.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                                }
                            }

                            // Back during the wait has already closed this screen, so nothing
                            // more opens.
                            if (isFinishing()) return;
                            startActivity(intent);
                            finish();

                        } catch (InterruptedException e) {
                        }

                    }
                }.start();
            }

        } else {
            // Reached when the device lacks either the network or the GPS provider.
            AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Holo_Light_Dialog);
            builder.setMessage(getResources().getString(R.string.MainToastHasNoGPS))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            alert.show();
        }

    }

    /**
     * Scans every running service (Integer.MAX_VALUE as the limit) for the UpdateLocation class
     * name. It stops the service through the application context only if a match is found. Any
     * exception is swallowed, which also lets this run from the routing thread.
     */
    final void stopLocationService() {
        try {
            boolean serviceRunning = false;
            ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager != null) {
                for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                    if (UpdateLocation.class.getName().equals(service.service.getClassName())) {
                        //Service is running...
                        serviceRunning = true;
                        break;
                    }
                }
            }
            if (serviceRunning) {
                Intent stopService = new Intent(getApplicationContext(),UpdateLocation.class);
                getApplicationContext().stopService(stopService);
            }
        } catch (Exception ex) {
        }
    }

    //------------------------------------------------------//
    //---------------------EVENT LISTENER-------------------//
    //------------------------------------------------------//

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_layout);

        try {
            // The database must be in place before any session read; a failure here is ignored.
            sessionDb.checkAndCopyDatabase();
        } catch(Exception e) {
        }

        // A non-null "Error" extra selects the report path, which skips both the permission and
        // location checks.
        errorMessage = this.getIntent().getStringExtra("Error");

        if(errorMessage != null) {
            try {
                stopLocationService();
                // Encoded as UTF-8 form text before it is put into the multipart body.
                errorMessage = URLEncoder.encode(errorMessage,"UTF-8");

                new ErrorReportTask().execute();
            } catch (Exception e) {
                // If encoding or starting the task throws, the code falls back to the permission
                // request.
                checkPermissions();
            }

        } else {
            // On false, checkLocationServices runs later from onRequestPermissionsResult instead.
            if (checkPermissions()) {
                checkLocationServices();
            }
        }

    }

}
