/*
 * Draws an order's route on a Google map: the decoded route line, one marker per stop with a
 * finish icon on the last stop, and a rotating own-location marker with an accuracy circle. The
 * map, stops and encoded polyline come in through setters in any order, and setupMapIfCan does
 * nothing until all three are present, so it can be called after each setter. Location fixes are
 * accepted only for certain order statuses. Each accepted fix moves the marker, which is rotated
 * by the heading from the previous fix.
 */
package pro.bratedor.gruzer.activities.order;

import android.content.Context;
import android.os.Handler;
import android.util.SparseArray;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;

import java.util.List;

import pro.bratedor.gruzer.R;
import pro.bratedor.gruzer.app.GApp;
import pro.bratedor.gruzer.entities.LocationTrack;
import pro.bratedor.gruzer.entities.OrderFull;
import pro.bratedor.gruzer.entities.OrderStatus;

public class OrderActivityMapSetupper {

    private Context context;
    private GoogleMap map;
    /**
     * Keys are never read for drawing. Stops are visited by index through valueAt, so the
     * SparseArray's ascending key order decides which stop counts as last.
     */
    private SparseArray<OrderFull.Stop> addresses;
    private String routePolyline;
    private Marker myLocationMarker;
    private Circle myLocationCircle;

    /**
     * Starts at 0 until setOrderStatus runs, and updateMyLocation filters on it, so it should be
     * set before fixes arrive.
     */
    private int orderStatus;

    /**
     * The two most recent accepted fixes. The previous one is used only to compute the marker's
     * heading.
     */
    private LocationTrack myLocation;
    private LocationTrack myPrevLocation;

    public OrderActivityMapSetupper(Context context) {
        this.context = context;
    }

    public void setMap(GoogleMap googleMap) {
        this.map = googleMap;
    }

    public void setAddresses(SparseArray<OrderFull.Stop> addresses) {
        this.addresses = addresses;
    }

    public void setRoutePolyline(String routePolyline) {
        this.routePolyline = routePolyline;
    }

    public void setOrderStatus(int orderStatus) {
        this.orderStatus = orderStatus;
    }

    public void updateMyLocation(LocationTrack myLocation) {
        // Own location is tracked only for these order statuses
        if (orderStatus == OrderStatus.NEW || orderStatus == OrderStatus.APPOINTED
                || orderStatus == OrderStatus.ASSIGNED
                || orderStatus == OrderStatus.REFUSED
                || orderStatus == OrderStatus.PRIORITY) {
            // Shifting before assigning keeps the heading based on the last two accepted fixes. On
            // the first fix the previous fix is null and the heading is 0.
            myPrevLocation = this.myLocation;
            this.myLocation = myLocation;
            refreshMyLocationMarker();
        }
    }

    public void setupMapIfCan() {
        // Every call that passes this guard adds another polyline and another full set of stop
        // markers to the map.
        if (map != null && addresses != null && routePolyline != null) {
            // Converts dp to pixels. For example, the 4 dp route width becomes 8 px at density 2.
            final float dpiFactor = context.getResources().getDisplayMetrics().density;

            // PolyUtil turns the Google encoded-polyline string into the list of points. The same
            // list is reused later for the camera bounds.
            final List<LatLng> routeCoordsList = PolyUtil.decode(routePolyline);
            final PolylineOptions routePolylineOptions = new PolylineOptions();
            routePolylineOptions.addAll(routeCoordsList);
            routePolylineOptions.width(4f * dpiFactor);
            routePolylineOptions.color(context.getResources().getColor(R.color.gruzer_green_base));
            map.addPolyline(routePolylineOptions);
            map.getUiSettings().setMapToolbarEnabled(false);
            for (int i = 0; i < addresses.size(); i++) {
                final OrderFull.Stop addr = addresses.valueAt(i);
                MarkerOptions options = new MarkerOptions();
                // Only the stop at the highest index gets the finish icon. With a single stop,
                // that stop is both first and last and gets the finish icon.
                if (i == addresses.size() - 1) {
                    options.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_finish_marker));
                } else {
                    options.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker));
                }
                options.position(new LatLng(addr.getLat(), addr.getLng()));
                options.title(addr.getName());
                map.addMarker(options);
            }
            // The no-argument Handler posts to the current thread's looper. Deferring the camera
            // move gives the map view time to be laid out, which newLatLngBounds without an
            // explicit size requires.
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    for (LatLng latLng : routeCoordsList) {
                        builder.include(latLng);
                    }
                    // myLocation is read when the runnable runs, so a fix that arrives before then
                    // is included in the bounds. If the route is empty and there is no fix,
                    // build() throws because no point was included.
                    if (myLocation != null) {
                        builder.include(new LatLng(myLocation.getLat(), myLocation.getLng()));
                    }
                    LatLngBounds bounds = builder.build();
                    // The padding is 50 dp, for example 100 px at density 2.
                    int padding = (int) (GApp.getApp().getResources().getDisplayMetrics().density * 50f);
                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                    map.moveCamera(cu);
                }
            });

            // Shows a fix that arrived before the map, stops and polyline were all available.
            refreshMyLocationMarker();
        }
    }

    /**
     * Creates the marker and the accuracy circle on the first fix and moves them on later fixes.
     * Nothing happens until both a map and a fix exist.
     */
    private void refreshMyLocationMarker() {
        if (map != null && myLocation != null) {
            LatLng target = new LatLng(myLocation.getLat(), myLocation.getLng());
            final float azimut = (float) getAzimutBetweenPrevAndMyLocation();
            if (myLocationMarker == null) {
                MarkerOptions options = new MarkerOptions();
                options.icon(BitmapDescriptorFactory.fromResource(R.drawable.location_marker));
                // A centre anchor makes the rotation pivot on the icon's middle. A flat marker
                // lies on the map surface, so its rotation stays relative to north.
                options.anchor(.5f, .5f);
                options.flat(true);
                options.rotation(azimut);
                options.position(target);
                myLocationMarker = map.addMarker(options);
            } else {
                myLocationMarker.setRotation(azimut);
                myLocationMarker.setPosition(target);
            }
            if (myLocationCircle == null) {
                CircleOptions options = new CircleOptions();
                // ARGB values: black fill at alpha 0x33 (about 20%), and a fully transparent
                // outline.
                options.fillColor(0x33000000);
                options.strokeColor(0x00000000);
                options.center(target);
                // The fix's accuracy becomes the circle radius, which the Maps API measures in
                // metres.
                options.radius(myLocation.getAccuracy());
                myLocationCircle = map.addCircle(options);
            } else {
                myLocationCircle.setCenter(target);
                myLocationCircle.setRadius(myLocation.getAccuracy());
            }
        }
    }

    /**
     * Returns degrees clockwise from north, treating the lat/lng differences as flat x/y. Since
     * atan2 gives the angle counter-clockwise from east, subtracting it from 90 converts it.
     * Examples: a move due east gives atan2 = 0, so 90. Due north gives 0. Due west gives 90 - 180
     * = -90, which is the same as 270. Two identical fixes give atan2(0, 0) = 0, so 90.
     */
    private double getAzimutBetweenPrevAndMyLocation() {
        if (myPrevLocation == null) {
            return 0;
        }
        double lngDiff = myLocation.getLng() - myPrevLocation.getLng();
        double latDiff = myLocation.getLat() - myPrevLocation.getLat();
        return 90d - Math.toDegrees(Math.atan2(latDiff, lngDiff));
    }
}
