/*
 * Draws the edited route on a map and lets the user confirm it. onCreate starts a route
 * calculation task at once. The map and the calculated route arrive independently, and MapSetupper
 * draws only after both are set. A failed calculation shows an error panel with a retry button,
 * while a successful one draws the route and reveals the done button. Done runs a second task that
 * sends the confirmation request and finishes with RESULT_OK. Both tasks share one progress frame.
 */
package pro.bratedor.gruzer.activities.order.edit_route;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;

import java.util.List;

import pro.bratedor.gruzer.R;
import pro.bratedor.gruzer.activities.base.ToolBarActivity;
import pro.bratedor.gruzer.app.GApp;
import pro.bratedor.gruzer.entities.CurrentOrderEditableStop;
import pro.bratedor.gruzer.usecases.current_order.EditCurrentOrderRouteUC;
import pro.bratedor.gruzer.usecases.exception.UCException;

import ru.ixtalia.uitools.error.ErrorHelper;
import ru.ixtalia.uitools.progress.ProgressBarHelper;
import ru.ixtalia.uitools.progress_taskfragment.IndeterminateProgressTaskFragment;
import ru.ixtalia.uitools.progress_taskfragment.IndeterminateProgressTaskFragmentFactory;
import ru.ixtalia.uitools.progress_taskfragment.ProgressTaskFragmentCallback;
import ru.ixtalia.uitools.taskfragment.TaskFragmentResult;

public class ConfirmEditedRouteActivity extends ToolBarActivity implements OnMapReadyCallback,
        ProgressTaskFragmentCallback<View, TaskFragmentResult> {

    /**
     * These request codes tell the two task fragments apart in getProgressBarHelper and
     * taskFragmentCompleted.
     */
    private static final int CALCULATE_ROUTE_REQUEST_CODE = 1005;
    private static final int REQUEST_ROUTE_CONFIRMATION_REQUEST_CODE = 1006;
    private View buttonDone;
    private MapSetupper mapSetupper;
    private ProgressBarHelper<View> progressBarHelper;
    private CalculateRouteTaskFragment calculateRouteTaskFragment;
    private RouteConfirmRequestTaskFragment routeConfirmRequestTaskFragment;
    private View layoutError;
    private View buttonTryAgain;
    private TextView textError;


    /**
     * No extras are passed; the route to show comes from the shared route-editing use case.
     */
    public static void startActivityForResult(Activity src, int requestCode) {
        Intent i = new Intent(src, ConfirmEditedRouteActivity.class);
        src.startActivityForResult(i, requestCode);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.confirm_edited_route_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the map is requested, so onMapReady always has a MapSetupper to store the
        // map in.
        mapSetupper = new MapSetupper(this);

        buttonDone = findViewById(R.id.button_done);
        progressBarHelper = new ProgressBarHelper<>(findViewById(R.id.progress_frame));

        layoutError = findViewById(R.id.layout_error);
        textError = (TextView)findViewById(R.id.text_error);
        buttonTryAgain = findViewById(R.id.button_try_again);
        buttonTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calculateRouteAsync();
            }
        });
        buttonDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonDoneClicked();
            }
        });

        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        // Each fragment is attached with its own request code, which comes back in the progress
        // and completion callbacks.
        calculateRouteTaskFragment = IndeterminateProgressTaskFragmentFactory.createAndAttachInstance(
                this, CalculateRouteTaskFragment.class, CALCULATE_ROUTE_REQUEST_CODE);
        routeConfirmRequestTaskFragment = IndeterminateProgressTaskFragmentFactory.createAndAttachInstance(
                this, RouteConfirmRequestTaskFragment.class, REQUEST_ROUTE_CONFIRMATION_REQUEST_CODE);
        // The done button is made visible only after this calculation succeeds.
        calculateRouteAsync();
    }

    public void calculateRouteAsync() {
        // Hides the error from an earlier attempt before a retry.
        layoutError.setVisibility(View.GONE);
        calculateRouteTaskFragment.executeInPost();
    }

    private void onButtonDoneClicked() {
        routeConfirmRequestTaskFragment.execute();
    }


    @Override
    public void onMapReady(GoogleMap map) {
        mapSetupper.map = map;
        // Draws now only if the route has already arrived; otherwise drawing happens when the
        // calculation completes.
        mapSetupper.setupIfCan();
    }

    @Override
    public ProgressBarHelper<View> getProgressBarHelper(int requestCode) {
        // Both tasks use the same progress frame; any other code throws.
        if (requestCode == CALCULATE_ROUTE_REQUEST_CODE) {
            return progressBarHelper;
        } else if (requestCode == REQUEST_ROUTE_CONFIRMATION_REQUEST_CODE) {
            return progressBarHelper;
        } else {
            throw new RuntimeException("WTF?");
        }
    }


    @Override
    public void taskFragmentCompleted(int requestCode, TaskFragmentResult result) {
        if (requestCode == CALCULATE_ROUTE_REQUEST_CODE) {
            if (result.getException() != null) {
                // Exceptions that ErrorHelper handles as runtime errors are left to it; any other
                // exception shows its message with a retry button.
                if (!ErrorHelper.handleExceptionIfRuntime(this, result.getException())) {
                    textError.setText(result.getException().getMessage());
                    buttonTryAgain.setVisibility(View.VISIBLE);
                    layoutError.setVisibility(View.VISIBLE);
                }
            } else {
                // The route is stored before setupIfCan, so it is drawn now if the map is ready,
                // or later from onMapReady.
                mapSetupper.data = (EditCurrentOrderRouteUC.CalculatedRoute) result.getResult();
                mapSetupper.setupIfCan();
                buttonDone.setVisibility(View.VISIBLE);
            }

        } else if (requestCode == REQUEST_ROUTE_CONFIRMATION_REQUEST_CODE) {
            // When handleCommonException returns false the result counts as success, and the
            // caller gets RESULT_OK.
            if (!ErrorHelper.handleCommonException(this, result.getException())) {
                setResult(RESULT_OK);
                finish();
            }
        } else {
            throw new RuntimeException("WTF?");
        }
    }

    /**
     * Holds the map and the route until both are present. onMapReady sets map and a successful
     * calculation sets data; each then calls setupIfCan, and the second of the two calls is the
     * one that draws.
     */
    private static class MapSetupper {

        private Context context;
        private GoogleMap map = null;
        private EditCurrentOrderRouteUC.CalculatedRoute data;

        public MapSetupper(Context context) {
            this.context = context;
        }

        public void setupIfCan() {
            if (map != null && data != null) {
                // Clearing first lets a repeated call redraw without duplicate lines or markers.
                map.clear();

                float dpiFactor = context.getResources().getDisplayMetrics().density;

                // The route arrives as an encoded polyline string, and PolyUtil decodes it into
                // the list of coordinates.
                List<LatLng> routeCoordsList = PolyUtil.decode(data.getRoutePolyLine());
                PolylineOptions p = new PolylineOptions();
                p.addAll(routeCoordsList);

                // A 4 dp line, e.g. 12 px at density 3.0.
                p.width(4 * dpiFactor);
                p.color(context.getResources().getColor(R.color.gruzer_green_base));
                map.addPolyline(p);

                SparseArray<CurrentOrderEditableStop> addresses = data.getStops();
                LatLngBounds.Builder builder = new LatLngBounds.Builder();

                // SparseArray.valueAt walks the keys in ascending order, so the stop with the
                // highest key gets the finish marker and every other stop gets the regular one.
                // Every stop is also added to the camera bounds.
                for (int i=0; i<addresses.size(); i++) {
                    CurrentOrderEditableStop stop = addresses.valueAt(i);
                    MarkerOptions m = new MarkerOptions();
                    if (i == addresses.size()-1) {
                        m.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_finish_marker));
                    } else {
                        m.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker));
                    }
                    LatLng latLng = new LatLng(stop.getLat(), stop.getLng());
                    m.position(latLng);
                    m.title(stop.getName());
                    map.addMarker(m);
                    builder.include(latLng);
                }

                // 60 dp keeps the markers away from the map edges, e.g. 120 px at density 2.0.
                int padding = (int) (60 * GApp.getApp().getResources().getDisplayMetrics().density); // offset from edges of the map in pixels
                // LatLngBounds.Builder.build throws IllegalStateException when no point was
                // included, so data must hold at least one stop.
                CameraUpdate update = CameraUpdateFactory.newLatLngBounds(builder.build(), padding);
                map.moveCamera(update);
            }
        }
    }


    /**
     * Runs the use case's route calculation and wraps either the route or the UCException in a
     * TaskFragmentResult, so the activity gets both outcomes through taskFragmentCompleted.
     */
    public static class CalculateRouteTaskFragment extends IndeterminateProgressTaskFragment<ConfirmEditedRouteActivity, Void, Void, TaskFragmentResult> {

        @Override
        protected TaskFragmentResult<EditCurrentOrderRouteUC.CalculatedRoute> doInBackground(ICanPublishProgress iCanPublishProgress, Void... params) {
            try {
                EditCurrentOrderRouteUC.CalculatedRoute route = GApp.cnt().getEditCurrentOrderRouteUC().calculateRoute();
                return new TaskFragmentResult<>(route, null);
            } catch (UCException e) {
                return new TaskFragmentResult<>(null, e);
            }
        }
    }


    /**
     * Sends the route confirmation request; success gives a result whose value and exception are
     * both null.
     */
    public static class RouteConfirmRequestTaskFragment extends IndeterminateProgressTaskFragment<ConfirmEditedRouteActivity, Void, Void, TaskFragmentResult> {

        @Override
        protected TaskFragmentResult<Void> doInBackground(ICanPublishProgress iCanPublishProgress, Void... params) {
            try {
                GApp.cnt().getEditCurrentOrderRouteUC().requestRouteConfirmation();
                return new TaskFragmentResult<Void>(null, null);
            } catch (UCException e) {
                return new TaskFragmentResult<Void>(null, e);
            }
        }
    }
}
