package pro.bratedor.gruzer.activities.order;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import pro.bratedor.gruzer.R;
import pro.bratedor.gruzer.activities.base.ToolBarActivity;
import pro.bratedor.gruzer.app.GApp;
import pro.bratedor.gruzer.broadcasts.LocationTrackUpdatedBroadcast;
import pro.bratedor.gruzer.broadcasts.OrderUpdatedBroadcast;
import pro.bratedor.gruzer.entities.AdvancedService;
import pro.bratedor.gruzer.entities.LocationTrack;
import pro.bratedor.gruzer.entities.OrderCost;
import pro.bratedor.gruzer.entities.OrderStatus;
import pro.bratedor.gruzer.tools.DateFormatHelper;
import pro.bratedor.gruzer.tools.TimeFormatHelper;
import pro.bratedor.gruzer.tools.views.costview.CostView;
import pro.bratedor.gruzer.usecases.exception.UCException;
import pro.bratedor.gruzer.usecases.order_details.OrderDetailsUC;

import ru.ixtalia.tools.string.StringHelper;
import ru.ixtalia.uitools.alert.AlertHelper;
import ru.ixtalia.uitools.error.ErrorHelper;
import ru.ixtalia.uitools.progress.MultitaskProgressbarHelper;
import ru.ixtalia.uitools.progress.ProgressBarHelper;
import ru.ixtalia.uitools.progress_taskfragment.IndeterminateProgressTaskFragment;
import ru.ixtalia.uitools.progress_taskfragment.IndeterminateProgressTaskFragmentFactory;
import ru.ixtalia.uitools.progress_taskfragment.ProgressTaskFragmentCallback;
import ru.ixtalia.uitools.taskfragment.TaskFragment;
import ru.ixtalia.uitools.textview.TextViewHelper;
import ru.ixtalia.uitools.view.ViewHelper;

public class OrderActivity
        extends ToolBarActivity
        implements OnMapReadyCallback,
        ProgressTaskFragmentCallback<View, Object> {

    private static final int LOAD_TASK_REQUEST_CODE = 1003;
    private static final int ACCEPT_TASK_REQUEST_CODE = 1004;
    private static final int CANCEL_TASK_REQUEST_CODE = 1005;
    private static final int BEGIN_TASK_REQUEST_CODE = 1006;

    private OrderActivityMapSetupper mapSetupper;

    private SlidingUpPanelLayout slidingUpPanelLayout;
    private View buttonAccept, buttonBeginExecution, buttonCancel;
    private TextView textStatus;
    private View buttonDial;
    private View layoutError;
    private TextView textError;
    private View buttonTryAgain;

    private View layoutMapOverlay;
    private ScrollView scrollOrderDetails;
    private View layoutScrollOrderDetailsContent;

    private MultitaskProgressbarHelper<View> loadOrderProgressBarHelper;
    private ProgressBarHelper<View> acceptOrderProgressBarHelper;
    private ProgressBarHelper<View> cancelOrderProgressBarHelper;
    private ProgressBarHelper<View> beginOrderProgressBarHelper;
    private LoadOrderTaskFragment loadOrderTaskFragment;
    private AcceptOrderTaskFragment acceptOrderTaskFragment;
    private CancelOrderTaskFragment cancelOrderTaskFragment;
    private BeginOrderTaskFragment beginOrderTaskFragment;
    private long orderId = -1;



    public static void startActivity(Context src, long orderId) {
        Intent i = createIntent(src, orderId);
        src.startActivity(i);
    }

    public static Intent createIntent(Context src, long orderId) {
        // Each order ID becomes a distinct data URI, so intents for different orders are not
        // treated as equal; the ID travels as the scheme-specific part and is read back by
        // getOrderIdFromIntent.
        Uri uri = Uri.fromParts("gruzerorderid", Long.toString(orderId), null);
        Intent i = new Intent(src, OrderActivity.class);
        i.setData(uri);
        // SINGLE_TOP reuses an existing instance at the top of the stack, so a second order
        // arrives through onNewIntent instead of stacking another screen.
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return i;
    }

    /**
     * Expects an intent built by createIntent; a missing data URI or a non-numeric part throws
     * instead of falling back to a default ID.
     */
    private static long getOrderIdFromIntent(Intent i) {
        return Long.parseLong(i.getData().getSchemeSpecificPart());
    }

    @Override
    protected int getLayoutId() { return R.layout.order_activity; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextViewHelper.setVectorDrawableLeft((TextView) findViewById(R.id.text_arrival_date), R.drawable.order_details_date);
        TextViewHelper.setVectorDrawableLeft((TextView) findViewById(R.id.text_passengers_count), R.drawable.order_details_passengers);

        slidingUpPanelLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        slidingUpPanelLayout.setPanelSlideListener(panelSlideListener);
        scrollOrderDetails = (ScrollView) findViewById(R.id.scroll_order_details);
        layoutScrollOrderDetailsContent = findViewById(R.id.layout_scroll_order_details_content);
        buttonAccept = findViewById(R.id.button_accept);
        buttonBeginExecution = findViewById(R.id.button_begin_execution);
        buttonCancel = findViewById(R.id.button_cancel);
        textStatus = (TextView)findViewById(R.id.text_status);
        buttonDial = findViewById(R.id.button_dial);
        layoutError = findViewById(R.id.layout_error);
        textError = (TextView)findViewById(R.id.text_error);
        buttonTryAgain = findViewById(R.id.button_try_again);
        layoutMapOverlay = findViewById(R.id.layout_map_overlay);

        buttonAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonAcceptClicked();
            }
        });

        buttonBeginExecution.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonBeginExecutionClicked();
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonCancelClicked();
            }
        });

        buttonDial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonDialClick();
            }
        });

        buttonTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButtonTryAgainClicked();
            }
        });

        setupSBPanelHeight();

        // When the sliding panel is expanded the overlay consumes every touch so the map
        // underneath does not pan; when collapsed, touches pass through to the map.
        layoutMapOverlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return isLayoutMapOverlayHandlingTouches;
            }});

        mapSetupper = new OrderActivityMapSetupper(this);
        MapFragment mapFragment = (MapFragment)getFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        // The load helper is multitask and covers the whole frame; the action helpers each disable
        // only their own button while running.
        loadOrderProgressBarHelper = new MultitaskProgressbarHelper<>(findViewById(R.id.progress_frame), null, null);
        loadOrderTaskFragment = IndeterminateProgressTaskFragmentFactory.createAndAttachInstance(this, LoadOrderTaskFragment.class, LOAD_TASK_REQUEST_CODE);
        acceptOrderProgressBarHelper = new ProgressBarHelper<>(findViewById(R.id.progress_accept), null, new View[] { buttonAccept } );
        acceptOrderTaskFragment = IndeterminateProgressTaskFragmentFactory.createAndAttachInstance(this, AcceptOrderTaskFragment.class, ACCEPT_TASK_REQUEST_CODE);
        cancelOrderProgressBarHelper = new ProgressBarHelper<>(findViewById(R.id.progress_cancel), null, new View[] { buttonCancel } );
        cancelOrderTaskFragment = IndeterminateProgressTaskFragmentFactory.createAndAttachInstance(this, CancelOrderTaskFragment.class, CANCEL_TASK_REQUEST_CODE);
        beginOrderProgressBarHelper = new ProgressBarHelper<>(findViewById(R.id.progress_begin_execution), null, new View[] { buttonBeginExecution } );
        beginOrderTaskFragment = IndeterminateProgressTaskFragmentFactory.createAndAttachInstance(this, BeginOrderTaskFragment.class, BEGIN_TASK_REQUEST_CODE);

        // Both receivers are registered here and unregistered in onDestroy, so they stay active
        // while the activity is stopped but not yet destroyed.
        OrderUpdatedBroadcast.registerReceiver(this, orderUpdatedBroadcastReceiver);
        LocationTrackUpdatedBroadcast.registerReceiver(this, locationUpdatedBroadcastReceiver);

        updateAsync();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        OrderUpdatedBroadcast.unregisterReceiver(this, orderUpdatedBroadcastReceiver);
        LocationTrackUpdatedBroadcast.unregisterReceiver(this, locationUpdatedBroadcastReceiver);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come before updateAsync, which reads the order ID from getIntent();
        // without it the previous order would be reloaded.
        setIntent(intent);
        updateAsync();
    }

    private void updateAsync() {
        // orderId stays -1 until this runs; the broadcast receiver and the action buttons compare
        // against or send whatever value is stored here.
        orderId = getOrderIdFromIntent(getIntent());
        setToolbarTitle(getString(R.string.order_title, orderId));
        // Cancels any load still running so a result for the previous order ID cannot arrive after
        // the new one and overwrite it.
        loadOrderTaskFragment.cancel();
        loadOrderTaskFragment.executeInPost(orderId);
    }

    private void onButtonTryAgainClicked() {
        layoutError.setVisibility(View.GONE);
        updateAsync();
    }

    private void setupSBPanelHeight() {
        // The overlay panel takes three quarters of the screen height, e.g. 1920 px gives 1440 px.
        int panelHeight = (int)(getResources().getDisplayMetrics().heightPixels * 0.75);
        findViewById(R.id.layout_overlay).getLayoutParams().height = panelHeight;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mapSetupper.setMap(googleMap);
        mapSetupper.setupMapIfCan();
    }

    private void fillData(OrderDetailsUC.OrderInfo orderInfo) {

        setToolbarTitle(getString(R.string.order_title, orderInfo.getId()));

        TextView textArrivalDate = (TextView)findViewById(R.id.text_arrival_date);
        DateFormatHelper.formatOrderArrivalDate(textArrivalDate, orderInfo.getArrivalDate());

        TextView textPassengersCount = (TextView)findViewById(R.id.text_passengers_count);
        textPassengersCount.setText(getString(R.string.order_passengers_count, orderInfo.getPassengersCount()));

        TextView textLoadermenCount = (TextView)findViewById(R.id.text_loadermen_count);
        textLoadermenCount.setText(getString(R.string.order_loadermen_count, orderInfo.getLoadermenCount()));

        TextView textRouteTitle = (TextView)findViewById(R.id.text_route_title);
        textRouteTitle.setText(getString(R.string.order_route_title, orderInfo.getRouteLength()));

        ViewGroup layoutRoute = (ViewGroup)findViewById(R.id.layout_route);
        // With one address it is both first and last; index 0 is checked first, so it is drawn as
        // First. An empty list adds no views.
        int addressListLastIndex = orderInfo.getAddresses().size() - 1;
        // Views are cleared before refilling because fillData runs again on each reload of the
        // same screen.
        layoutRoute.removeAllViews();
        for (int i=0; i <= addressListLastIndex; i++) {
            String addr = orderInfo.getAddresses().valueAt(i).getName();
            RoutePointView v = new RoutePointView(this);
            v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            v.set(addr, i == 0? PointType.First : i == addressListLastIndex? PointType.Last : PointType.Middle);
            layoutRoute.addView(v);
        }

        ViewGroup layoutVehicleTypes = (ViewGroup)findViewById(R.id.layout_vehicle_type);
        layoutVehicleTypes.removeAllViews();
        VehicleTypeView vtv = new VehicleTypeView(this);
        vtv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        vtv.setTitle(orderInfo.getVehicleType().getParentTypeName() + " - " + orderInfo.getVehicleType().getTypeName());
        layoutVehicleTypes.addView(vtv);

        ViewGroup layoutCargoCategories = (ViewGroup)findViewById(R.id.layout_cargo_categories);
        layoutCargoCategories.removeAllViews();
        CargoCategoryView ccv = new CargoCategoryView(this);
        ccv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ccv.setTitle(orderInfo.getCargoCategory().getName() + " - " + orderInfo.getCargoSubCategory().getName());
        layoutCargoCategories.addView(ccv);

        ViewGroup layoutAdvancedServices = (ViewGroup)findViewById(R.id.layout_advanced_services);
        View layoutAdvancedServicesTitle = findViewById(R.id.layout_advanced_services_title);
        // Both the list and its title are hidden when there are no advanced services.
        ViewHelper.makeGoneOrVisible(orderInfo.getAdvancedServices().isEmpty(), layoutAdvancedServices, layoutAdvancedServicesTitle);
        layoutAdvancedServices.removeAllViews();
        for (AdvancedService a: orderInfo.getAdvancedServices()) {
            AdvancedServicesView v = new AdvancedServicesView(this);
            v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            v.set(a.getName());
            layoutAdvancedServices.addView(v);
        }

        ViewGroup layoutCommentTitle = (ViewGroup)findViewById(R.id.layout_comment_title);
        View layoutComment = findViewById(R.id.layout_comment);
        TextView textComment = (TextView)findViewById(R.id.text_comment);
        // The comment block is hidden for a null or empty comment; emptyIfNull keeps the text view
        // from receiving null.
        ViewHelper.makeGoneOrVisible(StringHelper.isNullOrEmpty(orderInfo.getComment()), layoutComment, layoutCommentTitle);
        textComment.setText(StringHelper.emptyIfNull(orderInfo.getComment()));

        TextView textCalculationType = (TextView)findViewById(R.id.text_calculation_type);
        final OrderCost.Scheme scheme = orderInfo.getOrderCost().getScheme();
        // Any scheme other than these three throws, so adding a new scheme requires a new branch
        // here.
        if (scheme == OrderCost.Scheme.Distance) {
            textCalculationType.setText(R.string.order_calculation_type_distance);
        } else if (scheme == OrderCost.Scheme.Time) {
            // Only the time scheme shows a duration, taken from the time calculation in minutes.
            String leaseTimeString = TimeFormatHelper.formatMinutes(orderInfo.getOrderCost().getCalculation().getTimeCalculation().timeMins);
            textCalculationType.setText(getString(R.string.order_calculation_type_time, leaseTimeString));
        } else if (scheme == OrderCost.Scheme.Fixed) {
            textCalculationType.setText(R.string.order_calculation_type_fixed);
        } else {
            throw new RuntimeException("Invalid OrderCost.Scheme");
        }

        CostView driverCostView = (CostView)findViewById(R.id.driver_cost_view);
        driverCostView.setData(orderInfo.getOrderCost().getDriverShareCost());
        // Orders with a client organization show only the driver share; the final cost is shown
        // only for clients without one.
        if (orderInfo.getClientOrganization() != null) {
            findViewById(R.id.layout_final_cost).setVisibility(View.GONE);
        } else {
            findViewById(R.id.layout_final_cost).setVisibility(View.VISIBLE);
            CostView finalCostView = (CostView)findViewById(R.id.final_cost_view);
            finalCostView.setData(orderInfo.getOrderCost().getFinalCost());
        }

        ((TextView)findViewById(R.id.text_client_name)).setText(orderInfo.getClientFirstName() + " " + orderInfo.getClientLastName());
        ((TextView)findViewById(R.id.text_client_phone)).setText("+" + orderInfo.getClientPhoneNumber());

        // The dial button reads its number from this tag; before the first successful load the tag
        // is null and a click does nothing.
        buttonDial.setTag("+" + orderInfo.getClientPhoneNumber());

        if (orderInfo.getClientOrganization() != null) {
            ((TextView)findViewById(R.id.text_client_organization)).setText(orderInfo.getClientOrganization().name);
            findViewById(R.id.layout_client_organization).setVisibility(View.VISIBLE);
        } else
            findViewById(R.id.layout_client_organization).setVisibility(View.GONE);

        updateStatusDependentItems(orderInfo.getStatus());

        mapSetupper.setOrderStatus(orderInfo.getStatus());
        updateLocation(orderInfo.getLastLocation());
    }

    private void updateLocation(LocationTrack newLocation) {
        mapSetupper.updateMyLocation(newLocation);
    }

    /**
     * Exactly one of the three button groups is visible after this call, since all are hidden
     * first.
     */
    private void updateStatusDependentItems(int status) {
        View layoutButtonsStatusAvailable = findViewById(R.id.layout_action_buttons_status_available);
        View layoutButtonsStatusAccepted = findViewById(R.id.layout_action_buttons_status_accepted);
        View layoutButtonsStatusOther = findViewById(R.id.layout_action_buttons_status_other);

        layoutButtonsStatusAvailable.setVisibility(View.GONE);
        layoutButtonsStatusAccepted.setVisibility(View.GONE);
        layoutButtonsStatusOther.setVisibility(View.GONE);

        // 1, 11, 12: order can be accepted; 2, 3: order accepted by driver
        if (status == OrderStatus.NEW ||
            status == OrderStatus.REFUSED ||
            status == OrderStatus.PRIORITY) {
            layoutButtonsStatusAvailable.setVisibility(View.VISIBLE);
        } else if (status == OrderStatus.ASSIGNED || status == OrderStatus.APPOINTED) {
            layoutButtonsStatusAccepted.setVisibility(View.VISIBLE);
        } else {
            layoutButtonsStatusOther.setVisibility(View.VISIBLE);
            if (status == OrderStatus.COMPLETED) {
                textStatus.setText(R.string.order_status_completed);
            } else if (status == OrderStatus.EXCEEDED) {
                textStatus.setText(R.string.order_status_exceeded);
            }else if (status == OrderStatus.NOTPAYED) {
                textStatus.setText(R.string.order_status_notpayed);
            } else if (status == OrderStatus.CANCELED) {
                textStatus.setText(R.string.order_status_canceled);
            } else if (status == OrderStatus.EMERGENCY_CANCELED) {
                textStatus.setText(R.string.order_status_emergency_canceled);
            } else {
                textStatus.setText(R.string.order_status_invalid);
            }
        }

        // Client name, phone and organization are shown only while the order is accepted by this
        // driver (status 2 or 3).
        boolean showClientInfo = true;
        if (status != OrderStatus.ASSIGNED && status != OrderStatus.APPOINTED)
            showClientInfo = false;

        ViewHelper.makeGoneOrVisible(!showClientInfo, findViewById(R.id.layout_client_title), findViewById(R.id.layout_client));
    }

    private void onButtonAcceptClicked() {
        // Every state-changing action asks for confirmation first; the task starts only on yes.
        AlertHelper.yesNoAlert(this, R.string.order_accept_confirm, new AlertHelper.YesNoDefaultCallback() {
            @Override
            public void yesClicked() {
                acceptOrderTaskFragment.execute(orderId);
            }});
    }

    private void onButtonBeginExecutionClicked() {
        AlertHelper.yesNoAlert(this, R.string.order_begin_execution_confirm, new AlertHelper.YesNoDefaultCallback() {
            @Override
            public void yesClicked() {
                beginOrderTaskFragment.execute(orderId);
            }});
    }

    private void onButtonCancelClicked() {
        AlertHelper.yesNoAlert(this, R.string.order_cancel_confirm, new AlertHelper.YesNoDefaultCallback() {
            @Override
            public void yesClicked() {
                cancelOrderTaskFragment.execute(orderId);
            }});
    }

    private void onButtonDialClick() {
        String phone = (String)buttonDial.getTag();
        if (phone != null) {
            Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
            startActivity(callIntent);
        }
    }



    /**
     * Each request code maps to its own progress helper, so the load, accept, cancel and begin
     * tasks show progress independently; an unknown code throws.
     */
    @Override
    public ProgressBarHelper<View> getProgressBarHelper(int requestCode) {
        if (requestCode == LOAD_TASK_REQUEST_CODE) {
            return loadOrderProgressBarHelper;
        } else if (requestCode == ACCEPT_TASK_REQUEST_CODE) {
            return acceptOrderProgressBarHelper;
        } else if (requestCode == BEGIN_TASK_REQUEST_CODE) {
            return beginOrderProgressBarHelper;
        } else if (requestCode == CANCEL_TASK_REQUEST_CODE) {
            return cancelOrderProgressBarHelper;
        } else {
            throw new RuntimeException("WTF");
        }
    }

    @Override
    public void taskFragmentCompleted(int requestCode, Object result) {
        if (requestCode == LOAD_TASK_REQUEST_CODE) {
            OrderTaskResult orderTaskResult = (OrderTaskResult)result;
            if (orderTaskResult.exception != null) {
                // Runtime-type failures are handled by ErrorHelper; only the remaining errors show
                // the inline error panel with its try-again button.
                if (!ErrorHelper.handleExceptionIfRuntime(this, orderTaskResult.exception)) {
                    textError.setText(orderTaskResult.exception.getMessage());
                    layoutError.setVisibility(View.VISIBLE);
                }
            } else {
                // Addresses and polyline are handed to the map before fillData; setupMapIfCan does
                // nothing useful until the map itself is ready as well.
                mapSetupper.setAddresses(orderTaskResult.orderInfo.getAddresses());
                mapSetupper.setRoutePolyline(orderTaskResult.orderInfo.getRoutePolyLine());
                mapSetupper.setupMapIfCan();
                fillData(orderTaskResult.orderInfo);
            }
        } else if (requestCode == ACCEPT_TASK_REQUEST_CODE) {
            // Action tasks return null on success or the caught exception, so a null result means
            // the action succeeded.
            if (!ErrorHelper.handleCommonException(this, (Exception)result, null)) {
                // After a successful accept the buttons switch to the accepted state locally,
                // without reloading the order.
                updateStatusDependentItems(OrderStatus.ASSIGNED);
                scrollOrderDetailsDown();
            }
        } else if (requestCode == CANCEL_TASK_REQUEST_CODE) {
            if (!ErrorHelper.handleCommonException(this, (Exception)result, null)) {
                // After a successful cancel the buttons fall back to status 1, the available
                // state.
                updateStatusDependentItems(OrderStatus.NEW);
            }
        } else if (requestCode == BEGIN_TASK_REQUEST_CODE) {
            if (!ErrorHelper.handleCommonException(this, (Exception)result, null)) {
                // A started order is continued on the current-order screen, and this one closes so
                // Back does not return to it.
                CurrentOrderActivity.startActivity(this);
                finish();
            }
        } else {
            throw new RuntimeException("WTF");
        }
    }

    private void scrollOrderDetailsDown() {
        // Posted so the scroll happens after layout, when the newly shown buttons have their final
        // height.
        scrollOrderDetails.post(new Runnable() {
            @Override
            public void run() {
                scrollOrderDetails.setVerticalScrollBarEnabled(false);
                scrollOrderDetails.fullScroll(View.FOCUS_DOWN);
            }});
    }

    /**
     * Only a change to the order currently shown prompts the user; reloading happens only if they
     * agree.
     */
    private BroadcastReceiver orderUpdatedBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final long updatedOrderId = OrderUpdatedBroadcast.getOrderIdFromIntent(intent);
            if (updatedOrderId == orderId) {
                AlertHelper.yesNoAlert(OrderActivity.this, R.string.order_changed_alert, new AlertHelper.YesNoDefaultCallback() {
                    @Override
                    public void yesClicked() {
                        updateAsync();
                    }});
            }
        }
    };

    private boolean isLayoutMapOverlayHandlingTouches;

    private SlidingUpPanelLayout.PanelSlideListener panelSlideListener = new SlidingUpPanelLayout.PanelSlideListener() {
        @Override
        public void onPanelSlide(View panel, float slideOffset) { }

        @Override
        public void onPanelCollapsed(View panel) {
            isLayoutMapOverlayHandlingTouches = false;
        }

        @Override
        public void onPanelExpanded(View panel) {
            isLayoutMapOverlayHandlingTouches = true;
        }

        @Override
        public void onPanelAnchored(View panel) { }

        @Override
        public void onPanelHidden(View panel) { }
    };


    private BroadcastReceiver locationUpdatedBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The location is read from the use case rather than from the broadcast intent.
            updateLocation(GApp.cnt().getOrderDetailsUC().getLastLocation());
        }
    };



    /**
     * Exactly one of orderInfo and exception is set: orderInfo on success, exception on failure.
     */
    public static class OrderTaskResult {
        private OrderDetailsUC.OrderInfo orderInfo;
        private Exception exception;
        public OrderTaskResult(OrderDetailsUC.OrderInfo orderInfo, Exception exception) {
            this.orderInfo = orderInfo;
            this.exception = exception;
        }
    }

    /**
     * Static nested classes so the task fragments hold no reference to a specific activity
     * instance and can be re-attached after recreation.
     */
    public static class LoadOrderTaskFragment
            extends IndeterminateProgressTaskFragment<OrderActivity, Long, Void, Object> {

        @Override
        protected OrderTaskResult doInBackground(TaskFragment<OrderActivity, Long, Void, Object>.ICanPublishProgress iCanPublishProgress, Long... params) {
            OrderTaskResult result;
            try {
                OrderDetailsUC.OrderInfo orderInfo = GApp.cnt().getOrderDetailsUC().getOrderDetails(params[0]);
                result = new OrderTaskResult(orderInfo, null);
            } catch (UCException e) {
                result = new OrderTaskResult(null, e);
            }
            return result;
        }
    }

    /**
     * Returns null on success or the caught UCException, which taskFragmentCompleted treats as the
     * outcome.
     */
    public static class AcceptOrderTaskFragment
            extends IndeterminateProgressTaskFragment<OrderActivity, Long, Void, Object> {

        @Override
        protected Object doInBackground(TaskFragment<OrderActivity, Long, Void, Object>.ICanPublishProgress iCanPublishProgress, Long... params) {
            UCException e;
            try {
                GApp.cnt().getOrderDetailsUC().acceptOrder(params[0]);
                e = null;
            } catch (UCException e1) {
                e = e1;
            }
            return e;
        }
    }

    public static class CancelOrderTaskFragment
            extends IndeterminateProgressTaskFragment<OrderActivity, Long, Void, Object> {

        @Override
        protected Object doInBackground(TaskFragment<OrderActivity, Long, Void, Object>.ICanPublishProgress iCanPublishProgress, Long... params) {
            UCException e;
            try {
                GApp.cnt().getOrderDetailsUC().refuseOrder(params[0]);
                e = null;
            } catch (UCException e1) {
                e = e1;
            }
            return e;
        }
    }

    public static class BeginOrderTaskFragment
            extends IndeterminateProgressTaskFragment<OrderActivity, Long, Void, Object> {

        @Override
        protected Object doInBackground(TaskFragment<OrderActivity, Long, Void, Object>.ICanPublishProgress iCanPublishProgress, Long... params) {
            UCException e;
            try {
                GApp.cnt().getOrderDetailsUC().beginOrderExecution(params[0]);
                e = null;
            } catch (UCException e1) {
                e = e1;
            }
            return e;
        }
    }
}
