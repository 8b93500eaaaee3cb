/*
 * Turns a Google Directions API XML reply into an ordered list of map coordinates. fetchDirections
 * posts the origin and destination to the directions service and parses the reply into a DOM
 * Document, or returns null on any failure. parseRoute walks each step element, locating children
 * by name with findChildIndex and expanding each step's encoded points with decodePolyline; for a
 * null document it returns an empty list. All methods are static and share no state between calls.
 */
package com.welrara.golekdriver;

import com.google.android.gms.maps.model.LatLng;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class RouteHelper {
    /**
     * Linear scan of direct children by node name, returning the first match's position or -1;
     * whitespace text nodes count toward positions, which works because the index is only used on
     * the same list.
     */
    private static int findChildIndex(NodeList nodes, String targetName) {
        int i = 0;
        while (true) {
            if (i >= nodes.getLength()) {
                return -1;
            }
            if (nodes.item(i).getNodeName().equals(targetName)) {
                return i;
            }
            i++;
        }
    }

    /**
     * Decodes the encoded polyline text format: each coordinate is a delta from the previous
     * point, scaled by 1E5, zigzag-signed and split into 5-bit chunks, each stored as a character
     * offset by 63.
     */
    private static ArrayList<LatLng> decodePolyline(String encoded) {
        int lat = 0;
        int lng = 0;
        int b;
        int shift;
        int result;

        int len = encoded.length();
        int index;
        index = 0;
        ArrayList<LatLng> points = new ArrayList();
        while (index < len) {
            // parsing latitude
            shift = 0;
            result = 0;
            while (true) {
                // Subtracting 63 gives a 6-bit chunk whose low 5 bits are added least-significant
                // first; a string that ends mid-value makes charAt throw
                // StringIndexOutOfBoundsException.
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
                // b below 32 means the continuation bit 0x20 is clear, ending this value.
                if (b < 32)
                    break;
            }
            // An odd result is a negative delta: '@' (64) gives b=1 and ~0 = -1, while 'A' (65)
            // gives b=2 and +1; the running sum makes each point relative to the one before.
            lat += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));

            // parsing longitude
            shift = 0;
            result = 0;
            while (true) {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
                if (b < 32)
                    break;
            }
            lng += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));

            // Dividing by 1E5 restores degrees, so a summed value of 1234567 becomes 12.34567.
            LatLng p = new LatLng((double) lat / 1E5, (double) lng / 1E5);
            points.add(p);
        }

        return points;
    }

    static ArrayList<LatLng> parseRoute(Document document) {
        // some data validation
        ArrayList<LatLng> route = new ArrayList<LatLng>();
        // A null document from a failed fetch yields an empty route instead of an exception.
        if (document != null) {
            NodeList stepList = document.getElementsByTagName("step");
            if (stepList.getLength() > 0) {
                for (int i = 0; i < stepList.getLength(); i++) {
                    Node node = stepList.item(i);
                    NodeList stepSublist = node.getChildNodes();

                    // Each step must hold start_location, polyline and end_location with lat, lng
                    // or points children; if one is missing, findChildIndex returns -1, item(-1)
                    // returns null and the next call throws NullPointerException to the caller.
                    Node start_location = stepSublist.item(findChildIndex(stepSublist,
                            "start_location"));
                    NodeList location_details = start_location.getChildNodes();
                    Node lat = location_details.item(findChildIndex(location_details, "lat"));
                    // parseDouble throws NumberFormatException if the element text is not a
                    // number.
                    double lat_value = Double.parseDouble(lat.getTextContent());
                    Node lng = location_details.item(findChildIndex(location_details, "lng"));
                    double lng_value = Double.parseDouble(lng.getTextContent());
                    LatLng pt = new LatLng(lat_value, lng_value);
                    // Each step contributes its start point, then its decoded polyline points,
                    // then its end point, in that order.
                    route.add(pt);

                    Node polyline = stepSublist.item(findChildIndex(stepSublist, "polyline"));
                    NodeList polyline_details = polyline.getChildNodes();
                    Node points = polyline_details.item(findChildIndex(polyline_details, "points"));
                    ArrayList<LatLng> pl = RouteHelper.decodePolyline(points.getTextContent());
                    for (int n = 0; n < pl.size(); n++) {
                        route.add(new LatLng(pl.get(n).latitude, pl.get(n).longitude));
                    }

                    Node end_location = stepSublist.item(findChildIndex(stepSublist,
                            "end_location"));
                    NodeList final_location_details = end_location.getChildNodes();
                    Node final_location_lat = final_location_details.item(findChildIndex(
                            final_location_details, "lat"));
                    double final_lat_value = Double.parseDouble(final_location_lat
                            .getTextContent());
                    Node final_location_lng = final_location_details.item(findChildIndex(
                            final_location_details, "lng"));
                    double final_lng_value = Double.parseDouble(final_location_lng
                            .getTextContent());
                    LatLng finalPt = new LatLng(final_lat_value, final_lng_value);
                    route.add(finalPt);
                }
            }
        }
        return route;
    }

    static Document fetchDirections(LatLng originPosition, LatLng destinationPosition) {
        Document doc = null;

        // Coordinates are concatenated with Java's default double formatting, and units=metric
        // with mode=driving fix the route type.
        final String URL_GOOGLE = "https://maps.googleapis.com/maps/api/directions/xml"
                + "?origin=" + originPosition.latitude + "," + originPosition.longitude
                + "&destination=" + destinationPosition.latitude + "," + destinationPosition.longitude
                + "&sensor=false&units=metric"
                + "&mode=driving";
        try {

            HttpClient httpClient = new DefaultHttpClient();
            HttpContext localContext = new BasicHttpContext();

            // The request is a POST with no body, and every parameter travels in the URL.
            HttpPost httpPost = new HttpPost(URL_GOOGLE);
            HttpResponse response = httpClient.execute(httpPost, localContext);

            try (InputStream in = response.getEntity().getContent()) {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // Entity references are left unexpanded while parsing the reply.
                dbf.setExpandEntityReferences(false);
                DocumentBuilder db = dbf.newDocumentBuilder();
                // doc stays null if the request, the stream or the XML parse fails, because every
                // exception is caught below.
                doc = db.parse(in);
            }
        } catch (Exception e) {
        }
        // A null result here becomes an empty route in parseRoute.
        return doc;
    }
}
