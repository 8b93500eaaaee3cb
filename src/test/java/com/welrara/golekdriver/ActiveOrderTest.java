/*
 * Robolectric tests for the active-order flow against the Fixture's DriverApiServer with driver 1
 * signed in: DoOrder showing and finishing order 101, DoOrder leaving when no order is stored,
 * UpdateLocation's reporting rhythm, and GCM pushes handled by GcmBroadcastReceiver and
 * GCMNotificationIntentService. takenOrder prepares both the server and the local settings before
 * DoOrder opens, and push drives a push through receiver and service on the test thread and
 * returns the resulting notification.
 */
package com.welrara.golekdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class ActiveOrderTest {
    @Rule
    public final Fixture fixture = new Fixture(true);

    /**
     * Order 101 must be taken by driver 1 on the server and stored locally, or DoOrder would leave
     * for Home; the wait lasts until OrderInfoTask has filled the customer name.
     */
    private DoOrder takenOrder() throws Exception {
        fixture.server.order("101").put("status", "1").put("driver", "1");
        fixture.activeOrder("101", "1");
        DoOrder screen = Fixture.open(DoOrder.class);
        TextView name = screen.findViewById(R.id.TVNamaUser);
        assertTrue(Fixture.until(() -> name.getText().length() > 0));
        return screen;
    }

    @Test
    public void activeOrderIsShownTrackedAndFinishedIntoItsInvoice() throws Exception {
        DoOrder screen = takenOrder();
        assertEquals(": Pelanggan 101", ((TextView) screen.findViewById(R.id.TVNamaUser)).getText().toString());
        assertEquals("Dari 101", ((TextView) screen.findViewById(R.id.TVFrom)).getText().toString());
        // The server's price "12000" comes out grouped with a dot.
        assertEquals(": Rp. 12.000", ((TextView) screen.findViewById(R.id.TVPrice)).getText().toString());
        // DoOrder's onCreate must have started UpdateLocation.
        assertEquals(UpdateLocation.class.getName(), shadowOf(fixture.app).getNextStartedService().getComponent().getClassName());

        screen.findViewById(R.id.BTSelesai).performClick();
        Intent invoice = fixture.next();
        assertEquals(Invoice.class.getName(), invoice.getComponent().getClassName());
        assertEquals("101", invoice.getStringExtra("id_transaction"));
        assertEquals(UpdateLocation.class.getName(), shadowOf(fixture.app).getNextStoppedService().getComponent().getClassName());
        // FinishOrderTask's updateColumnsGHI("0", "0", "0") shows up as the first three settings
        // columns.
        assertEquals("0", fixture.settings()[0]);
        assertEquals("0", fixture.settings()[1]);
        assertEquals("0", fixture.settings()[2]);
        assertEquals("2", fixture.server.order("101").getString("status"));
        // 22000 equals driver 1's starting balance of 10000 plus the order's price of 12000.
        assertEquals("22000", fixture.server.driver("1").getString("balance"));
    }

    @Test
    public void withoutAnActiveOrderGoesHome() throws Exception {
        // No activeOrder call here, so DoOrder should find no order, open Home and finish at once.
        DoOrder screen = Fixture.open(DoOrder.class);

        assertEquals(Home.class.getName(), fixture.next().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    private long reports() {
        // Counts UpdateDriverLocation commands the server has received so far.
        return fixture.server.commands.stream().filter("UpdateDriverLocation"::equals).count();
    }

    @Test
    public void trackingReportsAtOnceThenEveryFifteenSecondsUntilStoppedAndNothingWithoutAPosition() throws Exception {
        LocationManager locations = (LocationManager) fixture.app.getSystemService(LocationManager.class);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        // Started and destroyed at once with the GPS last-known position cleared and no passive
        // fix yet; no report may follow.
        Robolectric.buildService(UpdateLocation.class).create().startCommand(0, 1).destroy();
        Fixture.settle();
        assertEquals(0, reports());

        Location fix = new Location(LocationManager.PASSIVE_PROVIDER);
        fix.setLatitude(-6.2088);
        fix.setLongitude(106.8456);
        // Only the passive provider now has a position, so the report must come from it.
        shadowOf(locations).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, fix);
        ServiceController<UpdateLocation> service = Robolectric.buildService(UpdateLocation.class).create().startCommand(0, 1);
        assertTrue(Fixture.until(() -> reports() == 1));
        // Coordinates travel as micro-degrees: -6.2088 becomes -6208800.
        assertEquals("-6208800", fixture.server.driver("1").getString("latitude"));
        assertEquals("106845600", fixture.server.driver("1").getString("longitude"));
        long first = System.currentTimeMillis();
        // Polls up to 20 seconds for the second report, settling the main looper between 100 ms
        // sleeps.
        for (long end = first + 20000; reports() < 2 && System.currentTimeMillis() < end; Thread.sleep(100)) {
            Fixture.settle();
        }
        assertEquals(2, reports());
        // At least 14 seconds must pass, a one-second margin under the 15-second period in the
        // test name.
        assertTrue(System.currentTimeMillis() - first >= 14000);

        service.destroy();
        // Waiting longer than one period after destroy must bring no third report.
        Thread.sleep(16000);
        Fixture.settle();
        assertEquals(2, reports());
    }

    @Test
    public void pushedCancellationClearsTheOrderStopsTrackingNotifiesAndSendsDoOrderHome() throws Exception {
        DoOrder screen = takenOrder();
        ActivityManager.RunningServiceInfo tracking = new ActivityManager.RunningServiceInfo();
        tracking.service = new ComponentName(fixture.app, UpdateLocation.class);
        // The activity manager is made to list UpdateLocation as running, and earlier service
        // starts are cleared, so the assertions see only what the push does.
        shadowOf((ActivityManager) fixture.app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(tracking));
        shadowOf(fixture.app).clearStartedServices();

        // Status "9" is the cancellation push for order 101.
        Notification notification = push("9", "101");
        assertEquals(fixture.app.getString(R.string.GCMTitleCancelOrder), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(fixture.app.getString(R.string.GCMTextCancelOrder, "101"), notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("0", fixture.settings()[0]);
        assertEquals(UpdateLocation.class.getName(), shadowOf(fixture.app).getNextStoppedService().getComponent().getClassName());
        assertEquals(Home.class.getName(), fixture.next().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void pushedReviewNotifiesAndOpensHistory() throws Exception {
        Notification notification = push("10", "90");

        assertEquals(fixture.app.getString(R.string.GCMTextReview, "90"), notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(History.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // A review push must not store order 90 as the active order.
        assertFalse(fixture.settings()[0].equals("90"));
    }

    @Test
    public void aPushWithoutAStatusIsIgnoredAndReleasesItsWakeLock() throws Exception {
        // With no status extra no notification with id 9001 appears and no activity starts.
        assertNull(push(null, "101"));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertNull(shadowOf(fixture.app).getNextStartedActivity());
    }

    private Notification push(String status, String id) throws Exception {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(fixture.app.getPackageName())
                .putExtra("status_transaction", status).putExtra("tipe_transaction", "1").putExtra("id_transaction", id);
        // The receiver is expected to hand the push on by starting GCMNotificationIntentService,
        // whose start intent is taken next.
        new GcmBroadcastReceiver().onReceive(fixture.app, push);
        Intent service = shadowOf(fixture.app).getNextStartedService();
        // onHandleIntent runs directly on the test thread, so its effects are complete when it
        // returns.
        Robolectric.buildIntentService(GCMNotificationIntentService.class, service).create().get().onHandleIntent(service);
        NotificationManager manager = (NotificationManager) fixture.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service posts its notifications under id 9001.
        return shadowOf(manager).getNotification(9001);
    }
}
