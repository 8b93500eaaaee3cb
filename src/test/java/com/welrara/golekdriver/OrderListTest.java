/*
 * Robolectric tests for ListOrder and NearUser, which query the fixture's server with the device
 * position taken from the location manager. They cover the sorted order list and its row contents,
 * the toasts for an empty list and for a missing position, the nearby-customer markers on the map,
 * and the sign-out that follows when the server holds a different token for the driver.
 */
package com.welrara.golekdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OrderListTest {
    @Rule
    public final Fixture fixture = new Fixture(true);

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsNearbyOpenOrdersOfTheDriversKindNearestFirstAndOpensTheTappedOne() throws Exception {
        ListOrder screen = Fixture.open(ListOrder.class);
        ListView list = screen.findViewById(R.id.LIOrder);
        // The adapter is set only after the server reply is handled, so the test polls until it
        // exists.
        assertTrue(Fixture.until(() -> list.getAdapter() != null));

        // Three orders are listed, with food order 104 first as the nearest; prices use "Rp." with
        // dot-grouped thousands, and only the priority row shows IVPrioritas.
        assertEquals(3, list.getAdapter().getCount());
        View nearest = list.getAdapter().getView(0, null, list);
        assertEquals("Dari 104", text(nearest, R.id.TVFrom));
        assertEquals("Ke 104", text(nearest, R.id.TVTo));
        assertEquals("Rp.12.000", text(nearest, R.id.TVPrice));
        assertEquals(R.mipmap.tipe_makanan, shadowOf(((ImageView) nearest.findViewById(R.id.IVGambar)).getDrawable()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, nearest.findViewById(R.id.IVPrioritas).getVisibility());
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("2026-12-12 08:10", text(second, R.id.TVTanggal));
        View priority = list.getAdapter().getView(2, null, list);
        assertEquals("Rp.1.500", text(priority, R.id.TVPrice));
        assertEquals(View.VISIBLE, priority.findViewById(R.id.IVPrioritas).getVisibility());

        // Tapping the second row opens GetOrder for order 101 of type "1" with act_from 1 and
        // finishes the list.
        list.performItemClick(second, 1, 1);
        Intent offer = fixture.next();
        assertEquals(GetOrder.class.getName(), offer.getComponent().getClassName());
        assertEquals("101", offer.getStringExtra("id_transaction"));
        assertEquals("1", offer.getStringExtra("tipe_transaction"));
        assertEquals(1, offer.getIntExtra("act_from", 0));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void noOrdersShowsTheMessageAndBackGoesHome() throws Exception {
        // Moving the GPS position one degree north puts the orders out of range, so the list stays
        // empty and the unavailable toast appears.
        fixture.position(LocationManager.GPS_PROVIDER, Fixture.LAT + 1, Fixture.LNG);
        ListOrder screen = Fixture.open(ListOrder.class);

        assertTrue(Fixture.until(() -> ShadowToast.getLatestToast() != null));
        assertEquals(screen.getString(R.string.ListOrderNewOrderUnavailable), ShadowToast.getTextOfLatestToast());
        screen.onBackPressed();
        assertEquals(Home.class.getName(), fixture.next().getComponent().getClassName());
    }

    @Test
    public void withoutAPositionRefreshAsksForOneAndSendsNothing() throws Exception {
        // With no last known GPS fix, refresh shows the location toast and sends no command to the
        // server at all.
        shadowOf((LocationManager) fixture.app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        ListOrder screen = Fixture.open(ListOrder.class);
        screen.findViewById(R.id.BTRefresh).performClick();
        Fixture.settle();

        assertEquals(screen.getString(R.string.ListOrderLocationUnavailable), ShadowToast.getTextOfLatestToast());
        assertTrue(fixture.server.commands.isEmpty());
    }

    @Test
    public void nearbyCustomersAreMarkedAroundTheDevice() throws Exception {
        NearUser screen = Fixture.open(NearUser.class);
        // The fragment's map object exposes its markers, camera and polylines as fields, which the
        // tests read after polling.
        GoogleMap map = ((SupportMapFragment) screen.getFragmentManager().findFragmentById(R.id.map)).map;

        // Three nearby customers give three markers; the camera centres on the device latitude,
        // and the first marker sits 0.005 degrees south of it.
        assertTrue(Fixture.until(() -> map.markers.size() == 3));
        assertEquals(Fixture.LAT, map.camera.target.latitude, 1e-9);
        assertEquals(Fixture.LAT - 0.005, map.markers.get(0).getPosition().latitude, 1e-6);
        assertEquals(R.mipmap.marker_near_user, map.markers.get(0).getIcon().resourceId);
    }

    @Test
    public void aRejectedTokenSignsOut() throws Exception {
        // A different token on the server makes ListOrder's request be refused, which sets the
        // first session field to "0", routes to SignIn and finishes the list.
        fixture.server.driver("1").put("token", "renewed");
        ListOrder screen = Fixture.open(ListOrder.class);

        assertEquals(SignIn.class.getName(), fixture.next().getComponent().getClassName());
        assertEquals("0", fixture.session()[0]);
        assertTrue(screen.isFinishing());
    }
}
