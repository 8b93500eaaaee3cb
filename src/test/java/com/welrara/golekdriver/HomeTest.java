/*
 * Robolectric tests for Home with driver 1 signed in against the Fixture's server: the map
 * markers, routing to DoOrder or SignIn from server state, the status toggle including a failed
 * request, the cached menu header, the side-menu entries and promo dialog, and the back-button
 * order. Each test waits with Fixture.until, settle or next after acting, since Home's data
 * arrives from background requests.
 */
package com.welrara.golekdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Rule
    public final Fixture fixture = new Fixture(true);

    private static GoogleMap map(Home home) {
        // The map object held by the fragment records added markers in a markers list, which the
        // tests read.
        return ((SupportMapFragment) home.getFragmentManager().findFragmentById(R.id.map)).map;
    }

    @Test
    public void mapShowsOwnMarkerAndNearbyActiveDriversOfTheSameType() throws Exception {
        Home home = Fixture.open(Home.class);
        GoogleMap map = map(home);

        // Two markers: driver 1's own and driver 3, the only nearby active driver of the same
        // type.
        assertTrue(Fixture.until(() -> map.markers.size() == 2));
        MarkerOptions own = map.markers.get(0);
        // The 1e-9 tolerance means the own marker sits exactly on the device's GPS fix.
        assertEquals(Fixture.LAT, own.getPosition().latitude, 1e-9);
        assertEquals(Fixture.LNG, own.getPosition().longitude, 1e-9);
        assertEquals(R.mipmap.marker_iam_ojek, own.getIcon().resourceId);
        MarkerOptions other = map.markers.get(1);
        // A looser tolerance for other drivers, whose positions come back from the server as whole
        // micro-degrees.
        assertEquals(Fixture.LAT + 0.01, other.getPosition().latitude, 1e-6);
        assertEquals(R.mipmap.marker_driver_ojek, other.getIcon().resourceId);
    }

    @Test
    public void anActiveOrderOnTheServerOpensDoOrder() throws Exception {
        // Order 101 is marked as taken by driver 1 only on the server; Home must store it as
        // settings column 0 and open DoOrder.
        fixture.server.order("101").put("status", "1").put("driver", "1");
        Fixture.open(Home.class);

        assertEquals(DoOrder.class.getName(), fixture.next().getComponent().getClassName());
        assertEquals("101", fixture.settings()[0]);
    }

    @Test
    public void aRejectedTokenSignsOut() throws Exception {
        // The server's token changes, so the stored "tok1" no longer matches and Home must sign
        // out and set session column 0 to "0".
        fixture.server.driver("1").put("token", "renewed");
        Home home = Fixture.open(Home.class);

        assertEquals(SignIn.class.getName(), fixture.next().getComponent().getClassName());
        assertEquals("0", fixture.session()[0]);
        assertTrue(home.isFinishing());
    }

    @Test
    public void statusButtonSwitchesOnAndOff() throws Exception {
        Home home = Fixture.open(Home.class);
        Button status = home.findViewById(R.id.IBSetStatus);
        // Starts inactive because driver 1's status in the data is "0".
        assertEquals(home.getString(R.string.HomeStatusNonaktif), status.getText().toString());

        status.performClick();
        assertTrue(Fixture.until(() -> status.getText().toString().equals(home.getString(R.string.HomeStatusAktif))));
        // Both the stored session column 5 and the server record must follow each switch.
        assertEquals("1", fixture.session()[5]);
        assertEquals("1", fixture.server.driver("1").getString("status"));

        status.performClick();
        assertTrue(Fixture.until(() -> status.getText().toString().equals(home.getString(R.string.HomeStatusNonaktif))));
        assertEquals("0", fixture.session()[5]);
        assertEquals("0", fixture.server.driver("1").getString("status"));
    }

    @Test
    public void aStatusChangeTheServerDidNotTakeIsUndoneSoTheNextTapAsksForItAgain() throws Exception {
        Home home = Fixture.open(Home.class);
        Fixture.settle();
        Button status = home.findViewById(R.id.IBSetStatus);
        // With the server down the tap fails: the connection toast appears and the button keeps
        // its old text.
        fixture.server.stop();
        status.performClick();
        assertTrue(Fixture.until(() -> home.findViewById(R.id.DialogLoading).getVisibility() == View.GONE));
        assertEquals(home.getString(R.string.ErrConnectionUnavailable), ShadowToast.getTextOfLatestToast());
        assertEquals(home.getString(R.string.HomeStatusNonaktif), status.getText().toString());

        // A fresh start rebuilds the data, so the session is stored again to match the new server.
        fixture.start(true);
        fixture.signedIn();
        status.performClick();
        assertTrue(Fixture.until(() -> status.getText().toString().equals(home.getString(R.string.HomeStatusAktif))));
        assertEquals("1", fixture.server.driver("1").getString("status"));
    }

    @Test
    public void menuHeaderShowsTheCachedRoundPhotoNameTypeAndQrCode() throws Exception {
        Fixture.open(Home.class);
        // The first Home open must leave both the photo and the QR code cached.
        assertTrue(Fixture.until(() -> new File(CacheConfig.cacheDirectory, "FotoDriver.ojk").exists()
                && new File(CacheConfig.cacheDirectory, "QRCode.ojk").exists()));

        // The second open is served from the cache: across both opens the server sees GetDriverPic
        // and chart only once each.
        Home again = Fixture.open(Home.class);
        Fixture.settle();
        ImageButton photo = again.findViewById(R.id.BTLogo);
        Bitmap round = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        // The 40-pixel photo is shown at 48 pixels, and its fully transparent corner pixel 0 shows
        // the round crop.
        assertEquals(48, round.getWidth());
        assertEquals(0, round.getPixel(0, 0));
        assertEquals(1, fixture.server.commands.stream().filter("GetDriverPic"::equals).count());
        assertEquals(1, fixture.server.commands.stream().filter("chart"::equals).count());
        assertEquals("Driver budi", ((TextView) again.findViewById(R.id.TVJudul)).getText().toString());
        assertEquals("Driver Ojek Online", ((TextView) again.findViewById(R.id.TVKeterangan)).getText().toString());
        // The QR image is shown 200 pixels wide.
        assertEquals(200, ((BitmapDrawable) ((ImageButton) again.findViewById(R.id.IBQRCode)).getDrawable()).getBitmap().getWidth());
    }

    /**
     * Scans the list's flat positions for the entry whose id, cast to int, matches; the cast keeps
     * the low 32 bits of the combined id, where BaseExpandableListAdapter puts the child id.
     */
    private static void tapMenu(Home home, long id) {
        ExpandableListView list = home.findViewById(R.id.slidingmenu_view);
        for (int position = 0; position < list.getCount(); position++) {
            if ((int) list.getAdapter().getItemId(position) == id) {
                list.performItemClick(new View(home), position, list.getAdapter().getItemId(position));
                return;
            }
        }
        throw new AssertionError("no menu item " + id);
    }

    @Test
    public void menuItemsOpenTheirScreens() throws Exception {
        Home home = Fixture.open(Home.class);
        Fixture.settle();
        // Ids and screens pair up by position: 102 opens History, 103 Wallet, 106 NearUser, 105
        // About and 101 ListOrder.
        long[] ids = {102, 103, 106, 105, 101};
        Class<?>[] screens = {History.class, Wallet.class, NearUser.class, About.class, ListOrder.class};
        for (int i = 0; i < ids.length; i++) {
            // The menu is reopened each round, since a tap must close it again.
            home.findViewById(R.id.BTMenu).performClick();
            assertTrue(Home.slidingMenu.isActivated());
            tapMenu(home, ids[i]);
            assertFalse(Home.slidingMenu.isActivated());
            assertEquals(screens[i].getName(), fixture.next().getComponent().getClassName());
        }
        // Opening these screens leaves Home finishing.
        assertTrue(home.isFinishing());
    }

    @Test
    public void promoShowsTheServersPicture() throws Exception {
        Home home = Fixture.open(Home.class);
        Fixture.settle();
        // Entry 104 shows the promo in a dialog instead of opening a screen.
        tapMenu(home, 104);

        assertTrue(Fixture.until(() -> ShadowDialog.getLatestDialog() != null));
        Dialog promo = ShadowDialog.getLatestDialog();
        Bitmap shown = ((BitmapDrawable) ((ImageView) promo.findViewById(R.id.IVPromo)).getDrawable()).getBitmap();
        // 60 is the width of the promo.png the Fixture wrote.
        assertEquals(60, shown.getWidth());
        promo.findViewById(R.id.BTBack).performClick();
        assertFalse(promo.isShowing());
    }

    @Test
    public void promoWithoutPictureShowsTheNoPromoImage() throws Exception {
        // The server is rebuilt without pictures, so promo is empty.
        fixture.server.stop();
        fixture.start(false);
        fixture.signedIn();
        Home home = Fixture.open(Home.class);
        Fixture.settle();
        tapMenu(home, 104);

        assertTrue(Fixture.until(() -> ShadowDialog.getLatestDialog() != null));
        ImageView shown = ShadowDialog.getLatestDialog().findViewById(R.id.IVPromo);
        // A width of 300 marks the app's own no-promo image, not a server picture.
        assertEquals(300, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void backClosesTheMenuFirstThenAsksToCloseTheApp() throws Exception {
        Home home = Fixture.open(Home.class);
        Fixture.settle();
        home.findViewById(R.id.BTMenu).performClick();

        // The first back only closes the open menu: Home stays and no dialog appears.
        home.onBackPressed();
        assertFalse(Home.slidingMenu.isActivated());
        assertNotNull(home.findViewById(R.id.IBSetStatus));
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        home.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.HomeDialogCloseApp), shadowOf(ask).getMessage().toString());
        // Confirming the close dialog finishes Home.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Fixture.settle();
        assertTrue(home.isFinishing());
    }
}
