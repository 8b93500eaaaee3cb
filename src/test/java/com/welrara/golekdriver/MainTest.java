/*
 * Robolectric tests for the Main start-up screen. They cover where Main routes depending on the
 * stored session and any active order, how it handles a denied location permission and a disabled
 * GPS provider, and how an uncaught exception restarts Main with the error text, which is then
 * sent to the server. Each test gets its own Fixture through the JUnit rule, built here with
 * false; the first test, which sets nothing up, expects the SignIn route. route() opens Main and
 * reads the target class of the next intent the fixture yields.
 */
package com.welrara.golekdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * The five permissions the denial test withholds; that test also checks that Main asks for
     * exactly five in one request.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    @Rule
    public final Fixture fixture = new Fixture(false);

    /**
     * Returns the class name of the first screen Main hands off to, so any delay Main applies
     * before routing is included in the caller's timing.
     */
    private String route() throws Exception {
        Fixture.open(Main.class);
        return fixture.next().getComponent().getClassName();
    }

    @Test
    public void freshInstallRoutesToSignInAfterTheWait() throws Exception {
        long start = System.currentTimeMillis();
        assertEquals(SignIn.class.getName(), route());
        // Routing must take at least 2000 ms of wall-clock time, so a shortened splash delay fails
        // here.
        assertTrue(System.currentTimeMillis() - start >= 2000);
    }

    @Test
    public void sessionRoutesToHomeAndActiveOrderToDoOrder() throws Exception {
        fixture.signedIn();
        assertEquals(Home.class.getName(), route());

        // The same fixture keeps the session from signedIn, so adding an active order "101" of
        // type "1" moves the route from Home to DoOrder.
        fixture.activeOrder("101", "1");
        assertEquals(DoOrder.class.getName(), route());
    }

    @Test
    public void deniedPermissionExplainsWhenItMayAskAgainElseCloses() throws Exception {
        shadowOf(fixture.app).denyPermissions(PERMISSIONS);
        Main main = Fixture.open(Main.class);
        assertEquals(5, shadowOf(main).getLastRequestedPermission().requestedPermissions.length);
        int[] denied = {PackageManager.PERMISSION_DENIED};
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION};

        // Request code 1 with location denied and no rationale available makes Main show the
        // denial toast and finish.
        main.onRequestPermissionsResult(1, location, denied);
        assertEquals(main.getString(R.string.MainToastPermissionDenied), ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());

        Main again = Fixture.open(Main.class);
        // Once the package manager allows a rationale, the same denial opens an explanation dialog
        // instead; its negative button finishes the screen after the looper settles.
        shadowOf(fixture.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        again.onRequestPermissionsResult(1, location, denied);
        AlertDialog explain = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(again.getString(R.string.MainDialogReqPermission), shadowOf(explain).getMessage().toString());
        explain.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Fixture.settle();
        assertTrue(again.isFinishing());
    }

    @Test
    public void gpsOffOffersTheLocationSettings() throws Exception {
        // With the GPS provider disabled, Main shows a dialog at creation; its positive button
        // opens the location-source settings and finishes Main.
        shadowOf((LocationManager) fixture.app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Main main = Fixture.open(Main.class);

        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.MainDialogActivateGPS), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Fixture.settle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        assertTrue(main.isFinishing());
    }

    @Test
    public void crashRestartsMainWhichReportsTheErrorAndRoutesOn() throws Exception {
        About screen = Fixture.open(About.class);
        // Calling the default handler directly simulates a crash while About is in front.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));

        Intent restart = fixture.next();
        assertEquals(Main.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.getStringExtra("Error").contains("IllegalStateException: boom"));
        // The restart intent clears the task and starts a new one, and carries the exception text
        // in the "Error" extra.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        assertTrue(screen.isFinishing());

        // Reopening Main with that intent sends the error exactly once before routing on; the
        // logged request holds it form-encoded, so ": " appears as %3A followed by +.
        Fixture.open(Main.class, restart);
        assertEquals(SignIn.class.getName(), fixture.next().getComponent().getClassName());
        assertEquals(1, fixture.server.errorLog.size());
        assertTrue(fixture.server.errorLog.get(0).contains("IllegalStateException%3A+boom"));
    }
}
