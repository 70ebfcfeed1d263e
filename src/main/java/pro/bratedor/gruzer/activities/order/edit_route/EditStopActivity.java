/*
 * Lets the user pick a route stop by centring a map, so the chosen point is always the camera's
 * target when the user confirms. Callers launch it through startActivityForResultOnEdit (priority
 * plus existing StopOptions, which place the first camera view) or startActivityForResultOnAdd,
 * and read the outcome with getStopOptionsFromResultIntent and getPriorityFromResultIntentIfExist.
 * Address search runs in a background task fragment and moves the camera to the found point.
 * Choosing the point runs reverse geocoding in a second task fragment, then a title dialog, then
 * returns the stop. Both tasks report to taskFragmentCompleted keyed by request code; map stays
 * null until onMapReady, which also shows the choose and search buttons.
 */
package pro.bratedor.gruzer.activities.order.edit_route;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import pro.bratedor.gruzer.R;
import pro.bratedor.gruzer.activities.base.ToolBarActivity;
import pro.bratedor.gruzer.app.GApp;
import pro.bratedor.gruzer.entities.LocationTrack;
import pro.bratedor.gruzer.usecases.current_order.EditCurrentOrderRouteUC;
import pro.bratedor.gruzer.usecases.exception.UCException;

import ru.ixtalia.tools.string.StringHelper;
import ru.ixtalia.uitools.alert.AlertHelper;
import ru.ixtalia.uitools.edittext.EditTextHelper;
import ru.ixtalia.uitools.error.ErrorHelper;
import ru.ixtalia.uitools.progress.ProgressBarHelper;
import ru.ixtalia.uitools.progress_taskfragment.IndeterminateProgressTaskFragment;
import ru.ixtalia.uitools.progress_taskfragment.IndeterminateProgressTaskFragmentFactory;
import ru.ixtalia.uitools.progress_taskfragment.ProgressTaskFragmentCallback;
import ru.ixtalia.uitools.taskfragment.TaskFragment;
import ru.ixtalia.uitools.taskfragment.TaskFragmentResult;
import ru.ixtalia.uitools.toast.ToastHelper;

public class EditStopActivity extends ToolBarActivity
        implements OnMapReadyCallback,
        ProgressTaskFragmentCallback<View, TaskFragmentResult<Object>> {

    /**
     * Request codes tell the two task fragments apart in getProgressBarHelper and
     * taskFragmentCompleted, so they must differ from each other.
     */
    private static final int SEARCH_BY_ADDRESS_REQUEST_CODE = 1009;
    private static final int SEARCH_ADDRESS_BY_LATLNG_REQUEST_CODE = 1010;

    /**
     * In the launching intent the priority and stop bundle are nested under OPTIONS_EXTRA_KEY; in
     * the result intent they sit at the top level under their own keys.
     */
    private static final String OPTIONS_EXTRA_KEY = "OPTIONS_EXTRA_KEY";
    private static final String STOP_OPTIONS_EXTRA_KEY = "STOP_OPTIONS_EXTRA_KEY";
    private static final String PRIORITY_EXTRA_KEY = "PRIORITY_EXTRA_KEY";

    private ProgressBarHelper<View> progressBarHelper;

    private View buttonChoosePoint;
    private View buttonSearchBegin;
    private View buttonSearchEnd;

    private AutoCompleteTextView editSearch;

    private SearchByAddressTaskFragment searchByAddressTaskFragment;
    private SearchAddressByLatLngTaskFragment searchAddressByLatLngTaskFragment;

    /**
     * Null in add mode; in edit mode it comes from the launch bundle and is echoed into the result
     * so the caller knows which stop was edited.
     */
    private Integer priority = null;

    /**
     * Non-null only in edit mode and used only to place the initial camera.
     */
    private StopOptions inputOptions = null;

    /**
     * Stays null until onMapReady; getMapPosition and onComplete dereference it without a check.
     */
    private GoogleMap map = null;

    private AddressAutocompleteAdapter addressAutocompleteAdapter;

    public static void startActivityForResultOnEdit(Activity src, int requestCode, int priority, StopOptions stopOptions) {
        Intent i = new Intent(src, EditStopActivity.class);

        Bundle b = new Bundle();
        b.putInt(PRIORITY_EXTRA_KEY, priority);
        b.putBundle(STOP_OPTIONS_EXTRA_KEY, stopOptions.toBundle());
        i.putExtra(OPTIONS_EXTRA_KEY, b);

        src.startActivityForResult(i, requestCode);
    }

    /**
     * No extras are added, so onCreate leaves priority and inputOptions null and the result
     * carries no priority.
     */
    public static void startActivityForResultOnAdd(Activity src, int requestCode) {
        Intent i = new Intent(src, EditStopActivity.class);
        src.startActivityForResult(i, requestCode);
    }

    /**
     * Reads the stop bundle from the top level of the result intent, where createResultIntent put
     * it.
     */
    public static StopOptions getStopOptionsFromResultIntent(Intent resultIntent) {
        return new StopOptions(resultIntent.getBundleExtra(STOP_OPTIONS_EXTRA_KEY));
    }

    /**
     * The hasExtra check separates add from edit: getInt on a missing key returns 0, which would
     * look like priority 0.
     */
    public static Integer getPriorityFromResultIntentIfExist(Intent resultIntent) {
        return resultIntent.hasExtra(PRIORITY_EXTRA_KEY) ? resultIntent.getExtras().getInt(PRIORITY_EXTRA_KEY) : null;
    }

    private static Intent createResultIntent(StopOptions stopOptions, Integer priority) {
        Intent result = new Intent();
        result.putExtra(STOP_OPTIONS_EXTRA_KEY, stopOptions.toBundle());
        if (priority != null) {
            result.putExtra(PRIORITY_EXTRA_KEY, priority);
        }
        return result;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.edit_stop_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only edit launches carry this bundle; add launches keep the null defaults.
        if (getIntent().hasExtra(OPTIONS_EXTRA_KEY)) {
            Bundle optionsBundle = getIntent().getBundleExtra(OPTIONS_EXTRA_KEY);
            priority = optionsBundle.getInt(PRIORITY_EXTRA_KEY);
            inputOptions = new StopOptions(optionsBundle.getBundle(STOP_OPTIONS_EXTRA_KEY));
        }

        buttonChoosePoint = findViewById(R.id.button_choose_point);
        buttonSearchBegin = findViewById(R.id.button_search_begin);
        buttonSearchEnd = findViewById(R.id.button_search_end);

        editSearch = (AutoCompleteTextView) findViewById(R.id.edit_search);
        addressAutocompleteAdapter = new AddressAutocompleteAdapter(this);
        editSearch.setAdapter(addressAutocompleteAdapter);

        buttonChoosePoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonChoosePointClicked();
            }
        });

        // getMapAsync calls onMapReady later, so nothing before then may read map.
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        // Giving initial focus to another view keeps the search field from starting focused.
        findViewById(R.id.focus_stealer).requestFocus();

        // One helper serves both tasks; getProgressBarHelper returns it for either request code.
        progressBarHelper = new ProgressBarHelper<>(
                findViewById(R.id.progress_frame),
                null,
                new View[]{buttonChoosePoint, findViewById(R.id.image_overlay)});

        // Each fragment is attached with its request code, which comes back in
        // getProgressBarHelper and taskFragmentCompleted.
        searchByAddressTaskFragment = IndeterminateProgressTaskFragmentFactory.createAndAttachInstance(this, SearchByAddressTaskFragment.class, SEARCH_BY_ADDRESS_REQUEST_CODE);
        searchAddressByLatLngTaskFragment = IndeterminateProgressTaskFragmentFactory.createAndAttachInstance(this, SearchAddressByLatLngTaskFragment.class, SEARCH_ADDRESS_BY_LATLNG_REQUEST_CODE);

        buttonSearchBegin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonSearchBeginClick();
            }
        });

        buttonSearchEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonSearchEndClick();
            }
        });

        // The keyboard's Done action finishes the search exactly like the end button; other
        // actions are left to the default handling.
        editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    buttonSearchEndClick();
                    return true;
                }
                return false;
            }
        });

    }

    /**
     * Clears and shows the field, swaps begin for end button, and gives the autocomplete adapter
     * the current camera centre.
     */
    private void buttonSearchBeginClick() {
        editSearch.setText("");
        editSearch.setVisibility(View.VISIBLE);
        editSearch.requestFocus();
        EditTextHelper.showKeyboard(editSearch);

        buttonSearchEnd.setVisibility(View.VISIBLE);
        buttonSearchBegin.setVisibility(View.GONE);

        addressAutocompleteAdapter.setLatLng(getMapPosition());
    }

    /**
     * Closes the search UI first, then searches only when text is non-empty, passing the camera
     * centre along with the address; empty text just closes. The found point is applied in
     * taskFragmentCompleted.
     */
    private void buttonSearchEndClick() {
        editSearch.setVisibility(View.GONE);
        EditTextHelper.hideKeyboardWithoutPost(editSearch);

        buttonSearchEnd.setVisibility(View.GONE);
        buttonSearchBegin.setVisibility(View.VISIBLE);

        String address = editSearch.getText().toString();
        if (!StringHelper.isNullOrEmpty(address)) {
            EditCurrentOrderRouteUC.LatLng latLng = getMapPosition();
            searchByAddressTaskFragment.execute(address, latLng);
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;

        // Zoom 12 is used for the first view; a found address is shown at 18.
        int defaultZoom = 12;
        // Edit mode centres on the stop being edited; add mode on the last location track from the
        // use case, and if there is none the camera keeps its default.
        if (inputOptions != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(inputOptions.getLatitude(), inputOptions.getLongitude()), defaultZoom));
        } else {
            LocationTrack lastLocation = GApp.cnt().getEditCurrentOrderRouteUC().getLastLocationTrack();
            if (lastLocation != null) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastLocation.getLat(), lastLocation.getLng()), defaultZoom));
            }
        }

        buttonChoosePoint.setVisibility(View.VISIBLE);
        buttonSearchBegin.setVisibility(View.VISIBLE);
    }


    /**
     * Reverse-geocodes the camera centre; the returned text pre-fills the title dialog.
     */
    private void onButtonChoosePointClicked() {
        EditCurrentOrderRouteUC.LatLng latLng = getMapPosition();
        searchAddressByLatLngTaskFragment.execute(latLng);
    }

    /**
     * Re-opens the same dialog with the same default after a toast whenever OK is pressed with
     * empty input, so only a non-empty title reaches onComplete.
     */
    private void doAddressAlertWithRepeatIfEmpty(final String defaultTitle) {
        AlertHelper.inputAlert(this, getString(R.string.edit_stop_enter_title), defaultTitle,
                new AlertHelper.InputAlertCallback() {
                    @Override
                    public void okClicked(String input) {
                        if (StringHelper.isNullOrEmpty(input)) {
                            ToastHelper.show(EditStopActivity.this, R.string.edit_stop_title_empty_error);
                            doAddressAlertWithRepeatIfEmpty(defaultTitle);
                        } else {
                            onComplete(input);
                        }
                    }
                });
    }

    /**
     * Reads the camera target again at confirm time. With a null title and a target of 55.75,
     * 37.61 the title becomes "(55.75, 37.61)". The result is sent as RESULT_OK and the activity
     * finishes.
     */
    private void onComplete(String title) {
        LatLng point = map.getCameraPosition().target;
        String s = title != null ? title : String.format("(%s, %s)", point.latitude, point.longitude);
        StopOptions stopOptions = new StopOptions(point.latitude, point.longitude, s);

        Intent result = createResultIntent(stopOptions, priority);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public ProgressBarHelper<View> getProgressBarHelper(int requestCode) {
        // Both codes share the one helper; any other code throws.
        switch (requestCode) {
            case SEARCH_BY_ADDRESS_REQUEST_CODE: {
                return progressBarHelper;
            }
            case SEARCH_ADDRESS_BY_LATLNG_REQUEST_CODE: {
                return progressBarHelper;
            }
            default: {
                throw new RuntimeException("WTF?");
            }
        }
    }

    @Override
    public void taskFragmentCompleted(int requestCode, TaskFragmentResult<Object> result) {
        // A result is used only when handleCommonException returns false. Address search yields a
        // Maps LatLng that is animated to at zoom 18; reverse geocoding yields a String title for
        // the dialog.
        switch (requestCode) {
            case SEARCH_BY_ADDRESS_REQUEST_CODE: {
                if (!ErrorHelper.handleCommonException(this, result.getException())) {
                    LatLng latLng = (LatLng) result.getResult();
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18));
                }
                return;
            }
            case SEARCH_ADDRESS_BY_LATLNG_REQUEST_CODE: {
                if (!ErrorHelper.handleCommonException(this, result.getException())) {
                    String title = (String) result.getResult();
                    doAddressAlertWithRepeatIfEmpty(title);
                }
                return;
            }
            default: {
                throw new RuntimeException("WTF?");
            }
        }
    }

    /**
     * Converts the camera target into the use case's own LatLng type.
     */
    private EditCurrentOrderRouteUC.LatLng getMapPosition() {
        LatLng cameraPos = map.getCameraPosition().target;
        return new EditCurrentOrderRouteUC.LatLng(cameraPos.latitude, cameraPos.longitude);
    }

    /**
     * Coordinates and title of one stop, carried between activities as a Bundle; the Bundle
     * constructor and toBundle must use the same three keys.
     */
    public static class StopOptions {

        private double latitude;
        private double longitude;
        private String title;

        public StopOptions(double latitude, double longitude, String title) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.title = title;
        }

        /**
         * Missing keys give Bundle defaults: 0.0 for the coordinates and null for the title.
         */
        private StopOptions(Bundle bundle) {
            latitude = bundle.getDouble(LAT_KEY);
            longitude = bundle.getDouble(LNG_KEY);
            title = bundle.getString(TITLE_KEY);
        }

        private Bundle toBundle() {
            Bundle b = new Bundle();
            b.putDouble(LAT_KEY, latitude);
            b.putDouble(LNG_KEY, longitude);
            b.putString(TITLE_KEY, title);
            return b;
        }

        private static final String LAT_KEY = "LAT_KEY";
        private static final String LNG_KEY = "LNG_KEY";
        private static final String TITLE_KEY = "TITLE_KEY";

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public String getTitle() {
            return title;
        }

    }

    /**
     * Runs reverse geocoding for params[0], the camera centre, and wraps the text with a null
     * exception.
     */
    public static class SearchAddressByLatLngTaskFragment
            extends IndeterminateProgressTaskFragment<EditStopActivity, EditCurrentOrderRouteUC.LatLng, Void, TaskFragmentResult<Object>> {

        @Override
        protected TaskFragmentResult<Object> doInBackground(TaskFragment<EditStopActivity, EditCurrentOrderRouteUC.LatLng, Void, TaskFragmentResult<Object>>.ICanPublishProgress iCanPublishProgress, EditCurrentOrderRouteUC.LatLng... params) {
            String res = GApp.cnt().getEditCurrentOrderRouteUC().searchAddressByLatLng(params[0]);
            return new TaskFragmentResult<Object>(res, null);
        }

    }

    /**
     * Expects params in the order buttonSearchEndClick passes them: address String, then the use
     * case LatLng. A UCException is returned inside the result so taskFragmentCompleted can give
     * it to ErrorHelper, and a found point is converted to a Maps LatLng.
     */
    public static class SearchByAddressTaskFragment
            extends IndeterminateProgressTaskFragment<EditStopActivity, Object, Void, TaskFragmentResult<Object>> {

        @Override
        protected TaskFragmentResult<Object> doInBackground(TaskFragment<EditStopActivity, Object, Void, TaskFragmentResult<Object>>.ICanPublishProgress iCanPublishProgress, Object... params) {
            try {
                EditCurrentOrderRouteUC.LatLng res = GApp.cnt().getEditCurrentOrderRouteUC().searchByAddress((String) params[0], (EditCurrentOrderRouteUC.LatLng) params[1]);
                return new TaskFragmentResult<Object>(new LatLng(res.getLat(), res.getLng()), null);
            } catch (UCException e) {
                return new TaskFragmentResult<Object>(null, e);
            }
        }

    }


}
