/*
 * Draws the current order on a Google map: the route line, a marker for each stop, and a rotated
 * car marker with an accuracy circle that follows location updates. The map, stops and encoded
 * route arrive separately through the setters, and basicSetup draws nothing until all three are
 * set. After that, each location update moves the car marker and circle, and in lock-on-car mode
 * it also moves the camera. clearMap drops the stored marker and circle along with the map
 * contents, so the next refresh re-creates them on the cleared map.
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
import pro.bratedor.gruzer.entities.CurrentOrder;
import pro.bratedor.gruzer.entities.LocationTrack;

public class CurrentOrderActivityMapSetupper
{
	//- External params
	private Context context;
	private GoogleMap map;
	/**
	 * Stops are drawn in SparseArray index order, which is ascending key order; the last one gets
	 * the finish icon.
	 */
	private SparseArray<CurrentOrder.Stop> addresses;

	//- Runtime variables
	private List<LatLng> routeCoordsList = null;
	/**
	 * myPrevLocation is the last fix at a different spot; the car marker's heading is worked out
	 * from it and myLocation.
	 */
	private LocationTrack myLocation;
	private LocationTrack myPrevLocation;
	private Marker myLocationMarker;
	private Circle myLocationCircle;
	private boolean lockOnCarEnabled = false;
	/**
	 * Makes basicSetup fit the camera to the route only the first time the markers are drawn;
	 * later setups keep the user's view.
	 */
	private boolean zoomedOnce = false;

	//- Setup constructor
	public CurrentOrderActivityMapSetupper(Context context) {
		this.context = context;
	}

	//- Set params methods
	public void setMap(GoogleMap map)
	{
		this.map = map;
	}

	public void setAddresses(SparseArray<CurrentOrder.Stop> addresses)
	{
		this.addresses = addresses;
	}

	public void setRoutePolyline(String routePolyline)
	{
		// Decodes an encoded-polyline string into the route points used for the line and for the
		// zoom bounds.
		this.routeCoordsList = PolyUtil.decode(routePolyline);
	}

	public void updateMyLocation(LocationTrack myLocation)
	{
		// The previous fix is kept so the marker can be rotated along the direction of travel; a
		// fix at the same place keeps the heading.
		if (this.myLocation == null || myLocation.getLat() != this.myLocation.getLat() || myLocation.getLng() != this.myLocation.getLng())
			this.myPrevLocation = this.myLocation;
		this.myLocation = myLocation;
		refreshMyLocationMarker();
	}

	public CurrentOrderActivityMapSetupper(LocationTrack myLocation)
	{
		this.myLocation = myLocation;
	}

	//- Performing methods
	public void basicSetup()
	{
		// Map toolbar and first zoom are applied only after markers were drawn, which needs map,
		// stops and route all set.
		if(setupMapMarkersIfCan())
		{
			map.getUiSettings().setMapToolbarEnabled(false);
			if(!zoomedOnce && setZoomToFitAllIfCan(false))
			{
				zoomedOnce = true;
			}
		}
	}

	public boolean setupMapMarkersIfCan()
	{
		boolean result = false;

		if (map != null && addresses != null && routeCoordsList != null)
		{
			clearMap();

			float dpiFactor = context.getResources().getDisplayMetrics().density;

			PolylineOptions p = new PolylineOptions();
			p.addAll(routeCoordsList);
			// 4dp line width in pixels; at density 3.0 it is 12px.
			p.width(4F * dpiFactor);
			p.color(context.getResources().getColor(R.color.gruzer_green_base));
			map.addPolyline(p);

			for (int i = 0; i < addresses.size(); i++) {
				CurrentOrder.Stop stop = addresses.valueAt(i);
				MarkerOptions m = new MarkerOptions();
				if (i == addresses.size() - 1) {
					m.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_finish_marker));
				} else {
					m.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker));
				}
				m.position(new LatLng(stop.getLat(), stop.getLng()));
				m.title(stop.getName());
				map.addMarker(m);
			}

			// Re-adds the car marker and circle, because clearMap removed them from the map.
			refreshMyLocationMarker();

			result = true;
		}

		return result;
	}

	private void clearMap()
	{
		map.clear();
		myLocationMarker = null;
		myLocationCircle = null;
	}

	private void refreshMyLocationMarker()
	{
		if(map != null && myLocation != null)
		{
			LatLng latLng = new LatLng(myLocation.getLat(), myLocation.getLng());
			float azimut = (float) getAzimutBetweenPrevAndMyLocation();

			if(myLocationMarker == null)
			{
				MarkerOptions m = new MarkerOptions();
				m.icon(BitmapDescriptorFactory.fromResource(R.drawable.location_marker));
				// Centre anchor and flat mode make the marker turn around its middle, with its
				// rotation measured from map north rather than from the screen.
				m.anchor(0.5F, 0.5F);
				m.flat(true);
				m.rotation(azimut);
				m.position(latLng);
				myLocationMarker = map.addMarker(m);
			}
			else
			{
				myLocationMarker.setRotation(azimut);
				myLocationMarker.setPosition(latLng);
			}

			if(myLocationCircle == null)
			{
				CircleOptions c = new CircleOptions();
				// ARGB colours: the fill is black at alpha 0x33, about 20% opaque, and the outline
				// is fully transparent.
				c.fillColor(0x33000000);
				c.strokeColor(0x00000000);
				c.center(latLng);
				// Circle radius is in metres, so the circle shows the fix accuracy to scale.
				c.radius(myLocation.getAccuracy());
				myLocationCircle = map.addCircle(c);
			}
			else
			{
				myLocationCircle.setCenter(latLng);
				myLocationCircle.setRadius(myLocation.getAccuracy());
			}

			if (lockOnCarEnabled)
			{
				map.moveCamera(CameraUpdateFactory.newLatLng(latLng));
			}
		}
	}

	private double getAzimutBetweenPrevAndMyLocation()
	{
		double azimut;
		if(myPrevLocation == null)
		{
			azimut = 0D;
		}
		else
		{
			double deltaLng = myLocation.getLng() - myPrevLocation.getLng();
			// atan2(dLat, dLng) is an angle counterclockwise from east; 90 minus it gives a
			// bearing clockwise from north. Moving due north (dLng 0, dLat > 0) gives 90 − 90 = 0;
			// moving due east gives 90 − 0 = 90. Degrees are treated as flat x/y, and a result can
			// fall below zero, e.g. −90 for due west.
			azimut = 90D - Math.toDegrees(Math.atan2(myLocation.getLat() - myPrevLocation.getLat(), deltaLng));
		}
		return azimut;
	}

	public boolean setPositionToMyLocationIfCan()
	{
		boolean result = false;

		if(map != null && myLocation != null)
		{
			// Pans over 300 ms at the current zoom; returns false if the map or location is not
			// set yet.
			map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(myLocation.getLat(), myLocation.getLng())), 300, null);
			result = true;
		}

		return result;
	}

	public boolean setZoomToFitAllIfCan(final boolean animate)
	{
		boolean result = false;

		if(map != null && routeCoordsList != null)
		{
			// The bounds update is posted to run later, so true means only that it was scheduled.
			// The Handler uses the calling thread's looper, so this must be called from a looper
			// thread such as the UI thread.
			Handler h = new Handler();
			h.post(new Runnable() {
				@Override
				public void run() {
					LatLngBounds.Builder builder = new LatLngBounds.Builder();
					for (LatLng latLng : routeCoordsList) {
						builder.include(latLng);
					}

					if(myLocation != null)
					{
						builder.include(new LatLng(myLocation.getLat(), myLocation.getLng()));
					}

					LatLngBounds bounds = builder.build();
					// 60dp padding around the bounds keeps the route ends and car away from the
					// screen edges.
					int padding = (int) (60 * GApp.getApp().getResources().getDisplayMetrics().density);
					CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds, padding);
					if (animate) {
						map.animateCamera(update, 300, null);
					} else {
						map.moveCamera(update);
					}
				}
			});

			result = true;
		}

		return result;
	}

	public void setLockOnCarEnabled(boolean enabled)
	{
		// Requires setMap first; the gesture settings below need the map.
		if(map == null) throw new RuntimeException("Map not ready state for setLockOnCarEnabled");

		lockOnCarEnabled = enabled;
		// While locked on the car, rotate, scroll and tilt gestures are off so the user cannot
		// drag the view away from it.
		map.getUiSettings().setRotateGesturesEnabled(!enabled);
		map.getUiSettings().setScrollGesturesEnabled(!enabled);
		map.getUiSettings().setTiltGesturesEnabled(!enabled);
		refreshMyLocationMarker();
		if(enabled)
		{
			// Only enabling zooms to level 15; disabling keeps the current zoom.
			map.moveCamera(CameraUpdateFactory.zoomTo(15F));
		}
	}
}
