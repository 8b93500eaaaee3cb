/*
 * Robolectric tests for the two order-offer screens. GetOrder is opened with id, type and act_from
 * extras, and PopUpOrder is reached from a push broadcast through GcmBroadcastReceiver and
 * GCMNotificationIntentService. The tests check the order details taken from the fixture's server,
 * what accepting stores in the fixture's settings and on the server, and how skip, reject and back
 * behave for plain and priority orders. Both helpers wait until TVNamaUser is filled before
 * handing the screen to a test, because the details arrive after the screen opens.
 */
package com.welrara.golekdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class OfferTest {
    @Rule
    public final Fixture fixture = new Fixture(true);

    /**
     * Opens GetOrder for the given id and type with act_from 1, then polls until TVNamaUser has
     * text and asserts that this condition was met.
     */
    private GetOrder offer(String id, String type) throws Exception {
        Intent intent = new Intent(fixture.app, GetOrder.class).putExtra("id_transaction", id)
                .putExtra("tipe_transaction", type).putExtra("act_from", 1);
        GetOrder screen = Fixture.open(GetOrder.class, intent);
        TextView name = screen.findViewById(R.id.TVNamaUser);
        assertTrue(Fixture.until(() -> name.getText().length() > 0));
        return screen;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Returns the resource id the view's background drawable was created from, so a test can tell
     * which button drawable was applied.
     */
    private static int background(Activity screen, int id) {
        return shadowOf(screen.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void takeStoresTheOrderAndOpensDoOrder() throws Exception {
        GetOrder screen = offer("101", "1");
        assertEquals(": Pelanggan 101", text(screen, R.id.TVNamaUser));
        assertEquals(": 1.6 Km", text(screen, R.id.TVDistance));
        assertEquals(": Rp. 12.000", text(screen, R.id.TVPrice));
        assertEquals("Depan toko", text(screen, R.id.TVUsrNote));
        // For a plain order BTTolak carries the skip label on bt_yellow; the priority test below
        // expects the reject label on bt_red instead.
        assertEquals(screen.getString(R.string.GetOrderBTLewati), text(screen, R.id.BTTolak));
        assertEquals(R.drawable.bt_yellow, background(screen, R.id.BTTolak));

        screen.findViewById(R.id.BTTerima).performClick();
        assertEquals(DoOrder.class.getName(), fixture.next().getComponent().getClassName());
        // Accepting stores the order id, its type and a third value of "1" in the fixture's
        // settings, and the server records driver "1" on order 101.
        assertEquals("101", fixture.settings()[0]);
        assertEquals("1", fixture.settings()[1]);
        assertEquals("1", fixture.settings()[2]);
        assertEquals("1", fixture.server.order("101").getString("driver"));
    }

    @Test
    public void foodOrderShowsItsItemTable() throws Exception {
        GetOrder screen = offer("104", "4");
        // The item table is HTML loaded into the WebView through loadDataWithBaseURL; the item
        // name arrives with its angle brackets escaped, and sums use a dot as the thousands
        // separator.
        String html = shadowOf((WebView) screen.findViewById(R.id.WVKonten)).getLastLoadDataWithBaseURL().data;

        assertTrue(html.contains("<td>Gudeg &lt;Komplit&gt;</td>"));
        assertTrue(html.contains(">2</td>"));
        assertTrue(html.contains(">40.000</td>"));
        assertTrue(html.contains("<b>Rp. 55.000</b>"));
        assertTrue(html.contains("background-color:#FFFFEC;"));
    }

    @Test
    public void takingAnOrderAnotherDriverTookShowsTheMessageAndLeaves() throws Exception {
        GetOrder screen = offer("101", "1");
        // Assigning the order to driver "3" after the screen loaded makes the accept fail: the
        // screen returns to ListOrder, shows the server's message, leaves the stored order id at
        // "0" and finishes.
        fixture.server.order("101").put("status", "1").put("driver", "3");
        screen.findViewById(R.id.BTTerima).performClick();

        assertEquals(ListOrder.class.getName(), fixture.next().getComponent().getClassName());
        assertEquals("Order sudah tidak tersedia.", ShadowToast.getTextOfLatestToast());
        assertEquals("0", fixture.settings()[0]);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void skipLeavesWithoutTellingTheServer() throws Exception {
        GetOrder screen = offer("101", "1");
        screen.findViewById(R.id.BTTolak).performClick();

        assertEquals(ListOrder.class.getName(), fixture.next().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        // Skipping a plain order only navigates back to the list; no AvoidOrder command reaches
        // the server.
        assertFalse(fixture.server.commands.contains("AvoidOrder"));
    }

    @Test
    public void rejectingAPriorityOrderAsksThenAvoidsIt() throws Exception {
        GetOrder screen = offer("103", "3");
        assertEquals(": Pelanggan 103 (PRIORITAS)", text(screen, R.id.TVNamaUser));
        assertEquals("Kurir #103", text(screen, R.id.TVJudul));
        assertEquals(screen.getString(R.string.GetOrderBTTolak), text(screen, R.id.BTTolak));
        assertEquals(R.drawable.bt_red, background(screen, R.id.BTTolak));

        // On a priority order the back key asks for confirmation; confirming rejects the order,
        // after which the server lists driver "1" in rejected_by.
        screen.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(ListOrder.class.getName(), fixture.next().getComponent().getClassName());
        assertEquals("Order ditolak.", ShadowToast.getTextOfLatestToast());
        assertTrue(fixture.server.order("103").getJSONArray("rejected_by").toString().contains("\"1\""));
    }

    private PopUpOrder pushed(String id, String type) throws Exception {
        // Registers a one-second media entry for the raw tone resource so ShadowMediaPlayer can
        // prepare and play it when the popup rings.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + fixture.app.getPackageName() + "/" + R.raw.tone),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Builds the push the receiver handles, with status "0" and the order extras; one test
        // passes null as the type.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(fixture.app.getPackageName())
                .putExtra("status_transaction", "0").putExtra("tipe_transaction", type).putExtra("id_transaction", id);
        new GcmBroadcastReceiver().onReceive(fixture.app, push);
        Intent service = shadowOf(fixture.app).getNextStartedService();
        assertEquals(GCMNotificationIntentService.class.getName(), service.getComponent().getClassName());
        // The intent service is driven by hand: built, created, and onHandleIntent called directly
        // with the started intent, which then starts PopUpOrder.
        Robolectric.buildIntentService(GCMNotificationIntentService.class, service).create().get().onHandleIntent(service);

        Intent popUp = fixture.next();
        assertEquals(PopUpOrder.class.getName(), popUp.getComponent().getClassName());
        PopUpOrder screen = Fixture.open(PopUpOrder.class, popUp);
        TextView name = screen.findViewById(R.id.TVNamaUser);
        assertTrue(Fixture.until(() -> name.getText().length() > 0));
        return screen;
    }

    @Test
    public void pushedOrderRingsAndVibratesUntilTaken() throws Exception {
        PopUpOrder screen = pushed("101", "1");
        Vibrator vibrator = (Vibrator) fixture.app.getSystemService(Context.VIBRATOR_SERVICE);
        // The popup vibrates while the offer is open, and the vibration stops once it is accepted.
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(": Pelanggan 101", text(screen, R.id.TVNamaUser));

        screen.findViewById(R.id.BTTerima).performClick();
        assertFalse(shadowOf(vibrator).isVibrating());
        assertEquals(DoOrder.class.getName(), fixture.next().getComponent().getClassName());
        assertEquals("101", fixture.settings()[0]);
    }

    @Test
    public void pushedFoodOrderWithoutItsTypeShowsTheItemTableOnTheServersType() throws Exception {
        // With no type in the push, PopUpOrder uses the type from the server's order data, so
        // order 104 still shows the RLDO panel and its item table.
        PopUpOrder screen = pushed("104", null);

        assertEquals(View.VISIBLE, screen.findViewById(R.id.RLDO).getVisibility());
        String html = shadowOf((WebView) screen.findViewById(R.id.WVKonten)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<td>Es Teh</td>"));
        assertTrue(html.contains("background-color:#FFFFEC;"));
    }

    @Test
    public void pushedPriorityOrderStaysOnBackAndSkipOfAnOtherLeaves() throws Exception {
        PopUpOrder priority = pushed("103", "3");
        // Back on a priority popup leaves it open and does not keep it vibrating.
        priority.onBackPressed();
        assertFalse(priority.isFinishing());
        assertFalse(shadowOf((Vibrator) fixture.app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        PopUpOrder plain = pushed("104", "4");
        ((Button) plain.findViewById(R.id.BTTolak)).performClick();
        // Skipping a pushed plain order closes the popup without starting any other activity.
        assertTrue(plain.isFinishing());
        assertNull(shadowOf(fixture.app).getNextStartedActivity());
    }
}
