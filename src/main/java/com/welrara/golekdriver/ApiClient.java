/*
 * Wraps the app's network calls to the driver API: multipart POSTs whose response body comes back
 * as one string, image downloads decoded into bitmaps, and a circular crop with a white ring.
 * Relative paths are appended to the base address from apiUrl, while fetchBitmap and
 * fetchBitmapInsecure take complete URLs. The POST helpers read the body through readResponse.
 * postRequest and postOverHttp turn failures into the errorJson text, and postErrorLog returns an
 * empty string instead. Once the URL has been built, the bitmap fetchers return null on any
 * failure.
 */
package com.welrara.golekdriver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

final class ApiClient {
    /**
     * Used only to look up the localized connection-error message in errorJson.
     */
    private final Context context;

    public ApiClient(Context context) {
        this.context = context;
    }

    // Crops the bitmap to a circle and draws an 8px white ring around it
    public static Bitmap toCircle(Bitmap bitmap) {
        try {
            int height = bitmap.getHeight();
            int width = bitmap.getWidth();

            // The radius is half the shorter side so the circle fits inside the bitmap; e.g.
            // 100x60 gives radius 30, and an odd side of 61 also gives 30 by integer division.
            int radius;
            if (width > height) {
                radius = height / 2;
            } else {
                radius = width / 2;
            }

            // The output is 8 pixels larger in each direction to leave room for the ring, so
            // 100x60 becomes 108x68.
            Bitmap output = Bitmap.createBitmap(width + 8, height + 8, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            Paint paint = new Paint();
            Rect rect = new Rect(0, 0, width, height);
            paint.setAntiAlias(true);
            // Clears the new canvas to fully transparent so everything outside the circle stays
            // see-through.
            canvas.drawARGB(0, 0, 0, 0);
            // This fill only acts as a mask, because with SRC_IN below just its alpha decides
            // where bitmap pixels are kept.
            paint.setColor(-12434878);

            canvas.drawCircle(1+width / 2, 1+height / 2, radius, paint);
            // From here on, drawing keeps source pixels only where the destination already has
            // alpha, that is, inside the circle just drawn.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            // Source and destination rects are both the original bounds, so the image is copied
            // unscaled into the top-left area.
            canvas.drawBitmap(bitmap, rect, rect, paint);
            Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            circlePaint.setStyle(Paint.Style.STROKE);
            // The stroke is centred on the circle's edge, so the 8px ring spans 4px inside and 4px
            // outside the radius; with radius 30 it covers 26 to 34 from the centre.
            circlePaint.setStrokeWidth(8);
            circlePaint.setColor(Color.WHITE);
            canvas.drawCircle(4 + width / 2, 4 + height / 2, radius, circlePaint);

            return output;

        } catch (NullPointerException e) {
            // A null input fails at getHeight and is returned unchanged as null.
            return bitmap;
        } catch (OutOfMemoryError e) {
            // If the larger output bitmap cannot be allocated, the original image is returned
            // uncropped.
            return bitmap;
        }
    }

    /** The driver API's address: the golekdriver.api setting, or the given server. */
    private static String apiUrl() {
        // The built-in address is used only when the system property is unset.
        return System.getProperty("golekdriver.api", "https://www.driver-api.example/adfjkashd73fghddsv3and/androiddriver.php");
    }

    public static Bitmap downloadBitmap(String imgPath) throws MalformedURLException {
        // imgPath is appended as-is to the API address, so the combined text must form a valid
        // URL; a malformed one throws before any network call.
        URL url = new URL(apiUrl() + imgPath);
        try {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(true);
            // Cached responses may be reused, and only connecting is limited to 10 seconds.
            connection.setConnectTimeout(10000);
            // getContent must yield an InputStream, or the cast fails and ends in the null return;
            // decodeStream itself returns null for data it cannot decode.
            try (InputStream stream = (InputStream) connection.getContent()) {
                return BitmapFactory.decodeStream(stream);
            }

        } catch (Exception err) {
            // no handling
        }
        // Reached on any I/O, cast or decode exception, so null means the image could not be
        // loaded.
        return null;

    }

    private String errorJson() {
        // Builds a JSON object with res_code "0" and the localized connection-unavailable message,
        // the text that readResponse, postRequest and postOverHttp return on failure.
        JSONObject err = new JSONObject();
        try {
            err.put("res_code", "0");
            err.put("res_message", context.getResources().getString(R.string.ErrConnectionUnavailable));
            return err.toString();
        } catch (JSONException e) {

        }
        // Only reached if building the JSON throws, leaving an empty string.
        return "";

    }

    private String readResponse(HttpResponse response) {
        // try-with-resources closes the entity stream whether or not reading succeeds.
        try (InputStream inStream = response.getEntity().getContent()) {
            // With no charset given, the reader decodes using the platform default charset.
            BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
            StringBuilder builder = new StringBuilder();
            String line = null;
            // readLine strips line terminators, so a multi-line body is joined into one line; e.g.
            // lines "a" and "b" become "ab".
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            return builder.toString();
        } catch (Exception err) {
            // A missing entity or read error becomes the error JSON instead of propagating.
            return errorJson();
        }
    }

    public static Bitmap fetchBitmap(String imgPath) throws MalformedURLException {
        // Unlike downloadBitmap, imgPath here is a complete URL and is used unchanged.
        URL url = new URL(imgPath);
        try {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(true);
            connection.setConnectTimeout(10000);
            try (InputStream stream = (InputStream) connection.getContent()) {
                return BitmapFactory.decodeStream(stream);
            }
        } catch (Exception err) {

        }

        return null;
    }

    private String postOverHttp(String pageName, MultipartEntity data) {
        String baseURL = apiUrl() + pageName;
        // replace swaps every occurrence of "https" in the address, so an https address is
        // requested over plain http.
        String httpURL = baseURL.replace("https", "http");

        try {
            // A new client is created for each call, so no connections or cookies carry over
            // between requests.
            HttpClient client = new DefaultHttpClient();
            HttpContext context = new BasicHttpContext();
            HttpPost request = new HttpPost(httpURL);
            request.setHeader("Cache-Control", "no-cache");
            request.setHeader("Cache-Control", "no-store");

            request.setEntity(data);
            HttpResponse response = client.execute(request, context);
            return readResponse(response);

        } catch (Exception httpErr) {
            return errorJson();
        }
    }

    private static Bitmap fetchBitmapOverHttp(String imgPath) throws MalformedURLException {
        // The scheme swap is done on the base address before imgPath is appended, so the path
        // itself is left as given.
        String httpURL = apiUrl().replace("https", "http");
        URL url = new URL(httpURL + imgPath);

        try {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(true);
            connection.setConnectTimeout(10000);
            try (InputStream stream = (InputStream) connection.getContent()) {
                return BitmapFactory.decodeStream(stream);
            }
        } catch (Exception err) {
            // nothing to do
        }
        return null;
    }

    private static Bitmap fetchBitmapInsecure(String imgPath) throws MalformedURLException {
        // Here the swap is applied to the whole URL passed in, path included.
        String httpURL = imgPath.replace("https", "http");
        URL url = new URL(httpURL);

        try {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(true);
            connection.setConnectTimeout(10000);
            try (InputStream stream = (InputStream) connection.getContent()) {
                return BitmapFactory.decodeStream(stream);
            }
        } catch (Exception err) {
            // nothing to do
        }
        return null;
    }

    public final String postRequest(String pageName, MultipartEntity data) {

        // Same flow as postOverHttp, but the configured scheme is kept.
        String fullURL = apiUrl() + pageName;

        try {
            HttpClient client = new DefaultHttpClient();
            HttpContext context = new BasicHttpContext();
            HttpPost request = new HttpPost(fullURL);
            request.setHeader("Cache-Control", "no-cache");
            request.setHeader("Cache-Control", "no-store");
            request.setEntity(data);
            HttpResponse response = client.execute(request, context);
            return readResponse(response);
        } catch (Exception err) {
            // Connection and protocol failures give the same error JSON as a failed read, so the
            // caller sees one failure shape.
            return errorJson();
        }
    }

    public final String postErrorLog(MultipartEntity data) {
        // Returned on failure; unlike postRequest, no error JSON is produced here.
        String jsonString = "";
        // The error-log endpoint has its own system property and default, independent of apiUrl.
        String fullURL = System.getProperty("golekdriver.errorlog", "http://www.error-log.example/saveerror/saveerror.php");

        try {
            HttpClient client = new DefaultHttpClient();
            HttpContext context = new BasicHttpContext();
            HttpPost request = new HttpPost(fullURL);
            request.setHeader("Cache-Control", "no-cache");
            request.setHeader("Cache-Control", "no-store");

            request.setEntity(data);
            HttpResponse response = client.execute(request, context);

            return readResponse(response);
        } catch (Exception err) {
            return jsonString;
        }
    }
}
