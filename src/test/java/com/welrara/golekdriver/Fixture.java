/*
 * JUnit rule that, before each test, writes a fresh data set of four drivers and six orders,
 * serves it from a DriverApiServer over a new temp directory, deletes the cached photo and QR
 * files, grants location, account, phone, SMS and storage permissions and sets a GPS position;
 * after each test it stops the server. Its helpers write and read the app's DatabaseHelper rows
 * the way screens do, and until, settle and next run the main looper in short steps so background
 * requests can answer meanwhile.
 */
package com.welrara.golekdriver;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.welrara.golekdriver.stub.DriverApiServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The stand-in server with data made here, the device's permissions and position, and waits. */
final class Fixture extends ExternalResource {
    /**
     * All drivers and orders are placed at small offsets from this point.
     */
    static final double LAT = -7.782889, LNG = 110.367083;

    final Application app = RuntimeEnvironment.getApplication();
    private final boolean signedIn;
    JSONObject data;
    /**
     * Left package-private and mutable so tests can change records on the server, or stop it,
     * mid-test.
     */
    DriverApiServer server;

    /** signedIn: driver 1's session is stored before each test. */
    Fixture(boolean signedIn) {
        this.signedIn = signedIn;
    }

    @Override
    protected void before() throws Exception {
        start(true);
        // The session is stored after start, so it carries the token of the freshly built driver
        // 1.
        if (signedIn) signedIn();
    }

    @Override
    protected void after() {
        server.stop();
    }

    void start(boolean withPictures) throws Exception {
        // A new directory each call keeps pictures from earlier starts out of this server.
        Path dir = Files.createTempDirectory("driverapi");
        // Only driver 3 shares driver 1's type "1", is active and lies near; driver 2 has type "2"
        // and driver 4 sits 0.2 degrees north, which HomeTest's two-marker map relies on.
        data = new JSONObject()
                .put("drivers", new JSONArray()
                        .put(driver("1", "budi", "1", "0", LAT, LNG).put("picture", withPictures ? "driver.png" : ""))
                        .put(driver("2", "sari", "2", "1", LAT - 0.01, LNG))
                        .put(driver("3", "agus", "1", "1", LAT + 0.01, LNG + 0.01))
                        .put(driver("4", "joko", "1", "1", LAT + 0.2, LNG)))
                .put("orders", new JSONArray()
                        .put(order("101", "1", "0", LAT - 0.01, LNG).put("tanggal", "2026-12-12 08:10").put("note", "Depan toko"))
                        .put(order("102", "2", "0", LAT + 0.01, LNG))
                        .put(order("103", "3", "1", LAT + 0.02, LNG).put("price", "1500"))
                        .put(order("104", "4", "0", LAT - 0.005, LNG).put("product_price", "55000")
                                .put("detail", "55000|?:2:Gudeg <Komplit>:40000|?:1:Es Teh:15000"))
                        .put(order("90", "1", "0", LAT, LNG).put("status", "2").put("driver", "1")
                                .put("tanggal", "2026-12-11 17:45").put("score", "4").put("review", "Ramah"))
                        .put(order("91", "3", "0", LAT, LNG).put("status", "9").put("driver", "1")
                                .put("tanggal", "2026-12-12 07:00")))
                .put("promo", withPictures ? "promo.png" : "");
        if (withPictures) {
            // Plain black images; only their sizes matter, and HomeTest checks the promo's
            // 60-pixel width.
            ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", dir.resolve("driver.png").toFile());
            ImageIO.write(new BufferedImage(60, 30, BufferedImage.TYPE_INT_RGB), "png", dir.resolve("promo.png").toFile());
        }
        server = new DriverApiServer(data, dir);
        server.pointSettings();
        // Deleting the cached photo and QR code makes each test download them again, as HomeTest's
        // single GetDriverPic count needs.
        new File(CacheConfig.cacheDirectory, "FotoDriver.ojk").delete();
        new File(CacheConfig.cacheDirectory, "QRCode.ojk").delete();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        position(LocationManager.GPS_PROVIDER, LAT, LNG);
    }

    private static JSONObject driver(String id, String user, String type, String status, double lat, double lng) throws Exception {
        // Every driver shares one password, has token "tok" plus its id, a balance of "10000" and
        // coordinates in micro-degrees.
        return new JSONObject().put("id", id).put("username", user).put("password", "rahasia").put("name", "Driver " + user)
                .put("tipe", type).put("qrcode", "DRV-" + id).put("status", status).put("token", "tok" + id)
                .put("balance", "10000").put("latitude", micro(lat)).put("longitude", micro(lng));
    }

    private static JSONObject order(String id, String type, String priority, double lat, double lng) throws Exception {
        // A new order is unassigned with status "0" and price "12000", and its destination lies
        // 0.01 degrees north-east of its pickup.
        return new JSONObject().put("id", id).put("tipe", type).put("tanggal", "2026-12-12 09:00").put("status", "0")
                .put("status_langganan", priority).put("name_user", "Pelanggan " + id)
                .put("from_address", "Dari " + id).put("to_address", "Ke " + id)
                .put("from_latitude", micro(lat)).put("from_longitude", micro(lng))
                .put("to_latitude", micro(lat + 0.01)).put("to_longitude", micro(lng + 0.01))
                .put("price", "12000").put("detail", "").put("note", "");
    }

    static String micro(double degrees) {
        // Rounds to whole micro-degrees: LAT -7.782889 gives "-7782889".
        return String.valueOf(Math.round(degrees * 1e6));
    }

    void position(String provider, double lat, double lng) {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).setProviderEnabled(provider, true);
        shadowOf(manager).setLastKnownLocation(provider, location);
    }

    /** Stores driver 1's session (with its server token) as SignIn would. */
    void signedIn() throws Exception {
        // The token is read from the server record, so changing that record afterwards makes the
        // stored token stale, as HomeTest's sign-out case does.
        JSONObject d = server.driver("1");
        DatabaseHelper db = new DatabaseHelper(app);
        db.checkAndCopyDatabase();
        db.saveSession("1", d.getString("tipe"), d.getString("token"), d.getString("name"), d.getString("qrcode"), d.getString("status"));
        db.close();
    }

    void activeOrder(String id, String type) {
        DatabaseHelper db = new DatabaseHelper(app);
        db.checkAndCopyDatabase();
        // The order id lands in settings column 0, which DoOrder reads as its active order.
        db.updateColumnsGHI(id, type, "1");
        db.close();
    }

    String[] session() {
        DatabaseHelper db = new DatabaseHelper(app);
        // Unlike the writers, the readers skip checkAndCopyDatabase and expect the database to
        // exist already.
        String[] row = db.readPrimaryRow();
        db.close();
        return row;
    }

    String[] settings() {
        DatabaseHelper db = new DatabaseHelper(app);
        String[] row = db.readSettings();
        db.close();
        return row;
    }

    /** Runs the main looper until the condition holds (background requests answer meanwhile). */
    static boolean until(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 8 seconds, checking after each idle with 20 ms sleeps between.
        for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
        }
        return false;
    }

    /** Lets running requests answer. */
    static void settle() throws InterruptedException {
        // Always runs the full 600 ms, unlike until, which stops once its condition holds.
        for (long end = System.currentTimeMillis() + 600; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The next activity the app started, waited for. */
    Intent next() throws InterruptedException {
        // A one-element array lets the lambda keep the intent it found; the result is null if none
        // arrives within 8 seconds.
        Intent[] next = new Intent[1];
        until(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup takes the activity through create, start and resume and makes it visible before it
        // is returned.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }
}
