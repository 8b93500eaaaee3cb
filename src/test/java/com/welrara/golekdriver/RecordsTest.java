/*
 * Robolectric tests for the driver's record screens Invoice, InfoOrder, History and Wallet, each
 * of which loads its data from the fixture's server. Before each test, order 104 gets status "2"
 * and driver "1", so it counts among this driver's records as a food order. Screens that need an
 * order go through open(), which puts the id in the id_transaction extra.
 */
package com.welrara.golekdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RecordsTest {
    @Rule
    public final Fixture fixture = new Fixture(true);

    @Before
    public void setUp() throws Exception {
        fixture.server.order("104").put("status", "2").put("driver", "1");
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Same lookup as above, but on a list row view rather than an activity.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Starts the given activity class with id_transaction set; the type parameter keeps the
     * returned screen typed for its assertions.
     */
    private <T extends Activity> T open(Class<T> screen, String id) {
        return Fixture.open(screen, new Intent(fixture.app, screen).putExtra("id_transaction", id));
    }

    @Test
    public void invoiceAddsTheGoodsPriceOfAFoodOrderAndLinksToItsDetails() throws Exception {
        Invoice screen = open(Invoice.class, "104");
        assertTrue(Fixture.until(() -> text(screen, R.id.TVTotal).length() > 0));

        assertEquals("Kepada : Pelanggan 104", text(screen, R.id.TVNama));
        assertEquals(screen.getString(R.string.Layanan4), text(screen, R.id.TVLayanan));
        // The total adds the goods price to the delivery price: 12.000 + 55.000 = 67.000 for food
        // order 104.
        assertEquals("Rp. 12.000", text(screen, R.id.TVPrice));
        assertEquals("Rp. 55.000", text(screen, R.id.TVHargaBarang));
        assertEquals("Rp. 67.000", text(screen, R.id.TVTotal));
        screen.findViewById(R.id.TVLihatDetail).performClick();
        Intent details = fixture.next();
        assertEquals(InfoOrder.class.getName(), details.getComponent().getClassName());
        assertEquals("104", details.getStringExtra("id_transaction"));
        // Back from the invoice goes to Home.
        screen.onBackPressed();
        assertEquals(Home.class.getName(), fixture.next().getComponent().getClassName());
    }

    @Test
    public void invoiceOfARideHasNoGoodsPrice() throws Exception {
        Invoice screen = open(Invoice.class, "90");
        assertTrue(Fixture.until(() -> text(screen, R.id.TVTotal).length() > 0));

        // Ride order 90 has no goods, so that line reads "Rp. 0" and the total equals the 12.000
        // delivery price.
        assertEquals("Rp. 0", text(screen, R.id.TVHargaBarang));
        assertEquals("Rp. 12.000", text(screen, R.id.TVTotal));
    }

    @Test
    public void detailsDrawTheRouteFromTheServersDirectionsAndBothEnds() throws Exception {
        InfoOrder screen = open(InfoOrder.class, "104");
        GoogleMap map = ((SupportMapFragment) screen.getFragmentManager().findFragmentById(R.id.map)).map;
        assertTrue(Fixture.until(() -> map.markers.size() == 2));

        assertEquals(": Pelanggan 104", text(screen, R.id.TVNamaUser));
        assertEquals(": 1.6 Km", text(screen, R.id.TVDistance));
        assertTrue(shadowOf((WebView) screen.findViewById(R.id.WVKonten)).getLastLoadDataWithBaseURL().data.contains("background-color:#FFFFEC;"));
        // The route comes from the GetDataJarak command; its four points include the pickup 0.005
        // south of the fixture position and the drop-off 0.005 north and 0.01 east of it.
        assertTrue(fixture.server.commands.contains("GetDataJarak"));
        List<LatLng> line = map.polylines.get(0).points;
        assertEquals(4, line.size());
        assertEquals(Fixture.LAT - 0.005, line.get(1).latitude, 1e-5);
        assertEquals(Fixture.LNG, line.get(1).longitude, 1e-5);
        assertEquals(Fixture.LAT + 0.005, line.get(2).latitude, 1e-5);
        assertEquals(Fixture.LNG + 0.01, line.get(2).longitude, 1e-5);
        // The first marker uses the from icon, and the second, at the drop-off, uses the to icon.
        assertEquals(R.mipmap.marker_from, map.markers.get(0).getIcon().resourceId);
        assertEquals(Fixture.LAT + 0.005, map.markers.get(1).getPosition().latitude, 1e-6);
        assertEquals(R.mipmap.marker_to, map.markers.get(1).getIcon().resourceId);
    }

    @Test
    public void detailsOfAnotherDriversOrderShowTheMessageAndClose() throws Exception {
        // Order 102 belongs to another driver, so InfoOrder shows the server's message and
        // finishes; the test polls isFinishing.
        InfoOrder screen = open(InfoOrder.class, "102");

        assertTrue(Fixture.until(screen::isFinishing));
        assertEquals("Order sudah tidak tersedia.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void historyListsNewestFirstWithStatusAndRatingOnlyWhenScored() throws Exception {
        History screen = Fixture.open(History.class);
        ListView list = screen.findViewById(R.id.LIHistory);
        assertTrue(Fixture.until(() -> list.getAdapter() != null));

        assertEquals(3, list.getAdapter().getCount());
        // Row 1 is a cancelled order with the status 9 text, no rating bar and an invisible line
        // image; row 2 is a status 2 order scored 4 with its review text.
        View cancelled = list.getAdapter().getView(1, null, list);
        assertEquals(screen.getString(R.string.StatusLayanan9), text(cancelled, R.id.TVStatus));
        assertEquals(View.GONE, cancelled.findViewById(R.id.RBReview).getVisibility());
        assertEquals(View.INVISIBLE, cancelled.findViewById(R.id.IVLine1).getVisibility());
        View scored = list.getAdapter().getView(2, null, list);
        assertEquals(screen.getString(R.string.StatusLayanan2), text(scored, R.id.TVStatus));
        assertEquals(4f, ((RatingBar) scored.findViewById(R.id.RBReview)).getRating(), 0f);
        assertEquals("Ramah", text(scored, R.id.TVReview));
        assertEquals("Rp.12.000", text(scored, R.id.TVPrice));

        // Tapping a row opens InfoOrder with that row's order id, here 90.
        list.performItemClick(scored, 2, 2);
        Intent details = fixture.next();
        assertEquals(InfoOrder.class.getName(), details.getComponent().getClassName());
        assertEquals("90", details.getStringExtra("id_transaction"));
    }

    @Test
    public void emptyHistoryShowsTheMessage() throws Exception {
        fixture.signedIn();
        // Assigning orders 90, 91 and 104 to driver "3" leaves this driver with no history, so a
        // toast reports the empty list.
        for (String id : new String[] {"90", "91", "104"}) fixture.server.order(id).put("driver", "3");
        History screen = Fixture.open(History.class);

        assertTrue(Fixture.until(() -> ShadowToast.getLatestToast() != null));
        assertEquals(screen.getString(R.string.HistoryToastDataUnavailable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void walletShowsTheFiguresAndBuysOverSmsOrWhatsApp() throws Exception {
        Wallet screen = Fixture.open(Wallet.class);
        ListView list = screen.findViewById(R.id.LIPerfoma);
        assertTrue(Fixture.until(() -> list.getAdapter() != null));

        // The three performance rows show a currency amount, a count and a rating with one
        // decimal.
        assertEquals("Rp. 10.000", text(list.getAdapter().getView(0, null, list), R.id.TVNilai));
        assertEquals("2", text(list.getAdapter().getView(1, null, list), R.id.TVNilai));
        assertEquals("4.0", text(list.getAdapter().getView(2, null, list), R.id.TVNilai));

        // Without WhatsApp installed, the confirm button opens an SMS intent to the fixed number,
        // with the driver id in the body.
        screen.findViewById(R.id.IBKonfirmasi).performClick();
        Intent sms = fixture.next();
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals("+620000000000", sms.getStringExtra("address"));
        assertTrue(sms.getStringExtra("sms_body").contains("ID Driver :  1."));

        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        // Once a com.whatsapp package is installed, the same button opens a WhatsApp send link for
        // that number instead.
        shadowOf(fixture.app.getPackageManager()).installPackage(whatsApp);
        screen.findViewById(R.id.IBKonfirmasi).performClick();
        assertTrue(fixture.next().getData().toString().startsWith("https://api.whatsapp.com/send?phone=+620000000000&text="));
    }
}
