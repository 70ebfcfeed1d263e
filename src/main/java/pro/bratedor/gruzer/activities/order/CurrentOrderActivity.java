package pro.bratedor.gruzer.activities.order;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;

import java.util.List;

import pro.bratedor.gruzer.R;
import pro.bratedor.gruzer.activities.base.ToolBarActivity;
import pro.bratedor.gruzer.activities.feedback.FeedbackActivity;
import pro.bratedor.gruzer.activities.order.edit_route.EditCurrentOrderRouteActivity;
import pro.bratedor.gruzer.activities.order.notifications.NotificationAlarmReceiver;
import pro.bratedor.gruzer.activities.order.notifications.NotificationHelper;
import pro.bratedor.gruzer.app.GApp;
import pro.bratedor.gruzer.broadcasts.LocationTrackUpdatedBroadcast;
import pro.bratedor.gruzer.services.current_order.FlushOrderStatusHistoryService;
import pro.bratedor.gruzer.tools.views.GreenRaisedButton;
import pro.bratedor.gruzer.tools.views.RedRaisedButton;
import pro.bratedor.gruzer.tools.views.costview.CostView;
import pro.bratedor.gruzer.usecases.current_order.CurrentOrderUC;
import pro.bratedor.gruzer.usecases.exception.UCException;

import ru.ixtalia.uitools.alert.AlertHelper;
import ru.ixtalia.uitools.error.ErrorHelper;
import ru.ixtalia.uitools.progress.ProgressBarHelper;
import ru.ixtalia.uitools.progress_taskfragment.IndeterminateProgressTaskFragment;
import ru.ixtalia.uitools.progress_taskfragment.IndeterminateProgressTaskFragmentFactory;
import ru.ixtalia.uitools.progress_taskfragment.ProgressTaskFragmentCallback;
import ru.ixtalia.uitools.taskfragment.TaskFragment;
import ru.ixtalia.uitools.view.ViewHelper;

/**
 * The order being carried out. Everything it shows comes from CurrentOrderUC.getCurrentOrder:
 * status, next stop, the action buttons and, when the order waits for payment, the payment panel.
 */
public class CurrentOrderActivity
        extends ToolBarActivity
        implements OnMapReadyCallback,
        ProgressTaskFragmentCallback<View, Object>,
        NotificationAlarmReceiver.Listener {

    private static final String ALERT_EXTRA_KEY = "ALERT_EXTRA_KEY";

    private static final int ACTION_TASK_REQUEST_CODE = 1007;
    private static final int FLUSH_BEFORE_EDIT_TASK_REQUEST_CODE = 1008;
    private static final int EDIT_ROUTE_REQUEST_CODE = 1009;

    private static final int POSITIVE_ACTION = 0;
    private static final int NEGATIVE_ACTION = 1;
    private static final int PAYMENT_ACTION = 2;

    private CurrentOrderActivityMapSetupper mapSetupper;
    private CurrentOrderUC.OrderInfo info;

    private ImageView imageStatus;
    private TextView textStatus, textNextStopLabel, textNextStopName;
    private GreenRaisedButton buttonPositiveLocal, buttonPositiveNetwork;
    private RedRaisedButton buttonNegativeLocal, buttonNegativeNetwork;
    private View buttonEditRoute, layoutPayment, layoutClientPayment;
    private CompoundButton checkLockOnCar;
    private CostView paymentCostView;
    private LinearLayout layoutPaymentButtons;

    private ProgressBarHelper<View> progressBarHelper;
    private ActionTaskFragment actionTaskFragment;
    private FlushBeforeEditTaskFragment flushBeforeEditTaskFragment;

    public static void startActivity(Context src) {
        src.startActivity(new Intent(src, CurrentOrderActivity.class));
    }

    /**
     * Opens the screen, or brings it back, and shows the message once.
     */
    public static Intent createIntentWithAlert(Context context, String alertMessage) {
        Intent intent = new Intent(context, CurrentOrderActivity.class);
        intent.putExtra(ALERT_EXTRA_KEY, alertMessage);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.current_order_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        imageStatus = (ImageView) findViewById(R.id.image_status);
        textStatus = (TextView) findViewById(R.id.text_status);
        textNextStopLabel = (TextView) findViewById(R.id.text_next_stop_label);
        textNextStopName = (TextView) findViewById(R.id.text_next_stop_name);
        buttonPositiveLocal = (GreenRaisedButton) findViewById(R.id.button_positive_local);
        buttonNegativeLocal = (RedRaisedButton) findViewById(R.id.button_negative_local);
        buttonPositiveNetwork = (GreenRaisedButton) findViewById(R.id.button_positive_network);
        buttonNegativeNetwork = (RedRaisedButton) findViewById(R.id.button_negative_network);
        buttonEditRoute = findViewById(R.id.button_edit_route);
        layoutPayment = findViewById(R.id.layout_payment);
        layoutClientPayment = findViewById(R.id.layout_client_payment);
        paymentCostView = (CostView) findViewById(R.id.payment_cost_view);
        layoutPaymentButtons = (LinearLayout) findViewById(R.id.layout_payment_buttons);
        checkLockOnCar = (CompoundButton) findViewById(R.id.check_lock_on_car);

        buttonPositiveLocal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm(info.getActionButtonStatuses().getPositiveActionConfirmString(), new Runnable() {
                    @Override
                    public void run() {
                        doPositiveActionLocal();
                    }
                });
            }
        });
        buttonNegativeLocal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    handleActionResult(GApp.cnt().getCurrentOrderUC().negativeActionLocal());
                } catch (UCException e) {
                    ErrorHelper.handleCommonException(CurrentOrderActivity.this, e);
                }
            }
        });
        buttonPositiveNetwork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm(info.getActionButtonStatuses().getPositiveActionConfirmString(), new Runnable() {
                    @Override
                    public void run() {
                        actionTaskFragment.execute(POSITIVE_ACTION);
                    }
                });
            }
        });
        buttonNegativeNetwork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CurrentOrderUC.ActionButtonStatuses statuses = info.getActionButtonStatuses();
                // The additional alert is one more confirmation before the order is given up.
                confirm(statuses.getNegativeActionConfirmString(), new Runnable() {
                    @Override
                    public void run() {
                        confirm(statuses.getNegativeActionAdditionalAlertString(), new Runnable() {
                            @Override
                            public void run() {
                                actionTaskFragment.execute(NEGATIVE_ACTION);
                            }
                        });
                    }
                });
            }
        });
        findViewById(R.id.button_no_payment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm(info.getActionButtonStatuses().getNoPaymentButtonConfirmation(), new Runnable() {
                    @Override
                    public void run() {
                        actionTaskFragment.execute(PAYMENT_ACTION, -1);
                    }
                });
            }
        });
        buttonEditRoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flushBeforeEditTaskFragment.execute();
            }
        });
        findViewById(R.id.button_client).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ClientProfileDialogFragment().show(getSupportFragmentManager(), "client");
            }
        });
        findViewById(R.id.button_details).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new CurrentOrderDetailsDialogFragment().show(getSupportFragmentManager(), "details");
            }
        });
        findViewById(R.id.button_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedbackActivity.startActivity(CurrentOrderActivity.this, info.getId());
            }
        });
        findViewById(R.id.button_my_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapSetupper.setPositionToMyLocationIfCan();
            }
        });
        findViewById(R.id.button_fit_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapSetupper.setZoomToFitAllIfCan(true);
            }
        });
        checkLockOnCar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mapSetupper.setLockOnCarEnabled(isChecked);
            }
        });

        mapSetupper = new CurrentOrderActivityMapSetupper(this);
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        progressBarHelper = new ProgressBarHelper<>(findViewById(R.id.progress_frame));
        actionTaskFragment = IndeterminateProgressTaskFragmentFactory.createAndAttachInstance(this, ActionTaskFragment.class, ACTION_TASK_REQUEST_CODE);
        flushBeforeEditTaskFragment = IndeterminateProgressTaskFragmentFactory.createAndAttachInstance(this, FlushBeforeEditTaskFragment.class, FLUSH_BEFORE_EDIT_TASK_REQUEST_CODE);

        LocationTrackUpdatedBroadcast.registerReceiver(this, locationUpdatedBroadcastReceiver);
        showAlertFromIntent();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showAlertFromIntent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        NotificationAlarmReceiver.addListener(this);
        update(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        NotificationAlarmReceiver.removeListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocationTrackUpdatedBroadcast.unregisterReceiver(this, locationUpdatedBroadcastReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The edited route waits for the client's answer; the next load polls for it.
        if (requestCode == EDIT_ROUTE_REQUEST_CODE && resultCode == RESULT_OK) {
            update(true);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mapSetupper.setMap(googleMap);
        mapSetupper.basicSetup();
        checkLockOnCar.setVisibility(View.VISIBLE);
    }

    @Override
    public void notificationAlarmReceived(String message) {
        AlertHelper.alert(this, message);
    }

    private void showAlertFromIntent() {
        String message = getIntent().getStringExtra(ALERT_EXTRA_KEY);
        if (message != null) {
            getIntent().removeExtra(ALERT_EXTRA_KEY);
            NotificationAlarmReceiver.clearNotification(this);
            AlertHelper.alert(this, message);
        }
    }

    /**
     * Shows the order as stored. On a load (not after an action) an order whose edited route
     * waits for the client's answer asks for it at once.
     */
    private void update(boolean isLoad) {
        CurrentOrderUC uc = GApp.cnt().getCurrentOrderUC();
        info = uc.getCurrentOrder();
        if (info == null) {
            finish();
            return;
        }
        setToolbarTitle(getString(R.string.order_title, info.getId()));
        imageStatus.setImageResource(info.getStatusLine().getStatusIconResource());
        textStatus.setText(info.getStatusLine().getStatusText());
        textNextStopLabel.setText(info.getNextStop().getLabelText());
        textNextStopName.setText(info.getNextStop().getStopName());

        mapSetupper.setAddresses(info.getAddresses());
        mapSetupper.setRoutePolyline(info.getRoutePolyLine());
        mapSetupper.basicSetup();
        mapSetupper.updateMyLocation(uc.getCurrentLocation());

        CurrentOrderUC.ActionButtonStatuses statuses = info.getActionButtonStatuses();
        buttonPositiveLocal.setText(statuses.getPositiveLocalButtonText());
        ViewHelper.makeGoneOrVisible(!statuses.isPositiveLocalButtonVisible(), buttonPositiveLocal);
        buttonNegativeLocal.setText(statuses.getNegativeLocalButtonText());
        ViewHelper.makeGoneOrVisible(!statuses.isNegativeLocalButtonVisible(), buttonNegativeLocal);
        buttonPositiveNetwork.setText(statuses.getPositiveNetworkButtonText());
        ViewHelper.makeGoneOrVisible(!statuses.isPositiveNetworkButtonVisible(), buttonPositiveNetwork);
        buttonNegativeNetwork.setText(statuses.getNegativeNetworkButtonText());
        ViewHelper.makeGoneOrVisible(!statuses.isNegativeNetworkButtonVisible(), buttonNegativeNetwork);
        ViewHelper.makeGoneOrVisible(!info.doWeNeedToShowEditButton(), buttonEditRoute);
        updatePaymentPanel(statuses);

        String onLoadAlert = info.getOnLoadAlert();
        if (onLoadAlert != null) {
            AlertHelper.alert(this, onLoadAlert);
            uc.resetOnLoadAlert();
        }
        if (isLoad && info.doWeNeedPositiveNetworkButtonAutoClick()) {
            actionTaskFragment.execute(POSITIVE_ACTION);
        }
    }

    private void updatePaymentPanel(CurrentOrderUC.ActionButtonStatuses statuses) {
        ViewHelper.makeGoneOrVisible(!statuses.showPaymentButtonsPanel(), layoutPayment);
        layoutPaymentButtons.removeAllViews();
        if (!statuses.showPaymentButtonsPanel()) {
            return;
        }
        ViewHelper.makeGoneOrVisible(!statuses.showClientPayment(), layoutClientPayment);
        paymentCostView.setData(statuses.getPaymentCost().getFinalCost());
        List<Integer> tags = statuses.getPaymentButtonsTags();
        for (int i = 0; i < tags.size(); i++) {
            final int paymentCode = tags.get(i);
            final String confirmation = statuses.getPaymentButtonsConfirmations().get(i);
            GreenRaisedButton button = new GreenRaisedButton(this);
            button.setText(statuses.getPaymentButtonsLabels().get(i));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirm(confirmation, new Runnable() {
                        @Override
                        public void run() {
                            actionTaskFragment.execute(PAYMENT_ACTION, paymentCode);
                        }
                    });
                }
            });
            layoutPaymentButtons.addView(button, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (56 * getResources().getDisplayMetrics().density)));
        }
        View buttonNoPayment = findViewById(R.id.button_no_payment);
        ((RedRaisedButton) buttonNoPayment).setText(statuses.getNoPaymentButtonLabel());
        ViewHelper.makeGoneOrVisible(!statuses.isNoPaymentButtonVisible(), buttonNoPayment);
    }

    /**
     * Runs the action at once when there is nothing to confirm, else after "yes".
     */
    private void confirm(String question, final Runnable action) {
        if (question == null) {
            action.run();
            return;
        }
        AlertHelper.yesNoAlert(this, question, new AlertHelper.YesNoDefaultCallback() {
            @Override
            public void yesClicked() {
                action.run();
            }
        });
    }

    private void doPositiveActionLocal() {
        try {
            CurrentOrderUC.ActionResult result = GApp.cnt().getCurrentOrderUC().positiveActionLocal();
            // The queued status change goes to the server now.
            FlushOrderStatusHistoryService.startService();
            handleActionResult(result);
        } catch (UCException e) {
            ErrorHelper.handleCommonException(this, e);
        }
    }

    private void handleActionResult(CurrentOrderUC.ActionResult result) {
        NotificationHelper.unregisterTimer(this);
        if (result.getActionResultType() == CurrentOrderUC.ActionResultType.ORDER_IS_COMPLETED) {
            CurrentOrderUC.OrderIsCompletedActionResult completed = (CurrentOrderUC.OrderIsCompletedActionResult) result;
            NotificationAlarmReceiver.clearNotification(this);
            RatingActivity.startActivity(this, completed.getOrderId(), completed.getClientFirstName(), completed.getClientLastName(), completed.getClientAvatar());
            completed.recycle();
            finish();
        } else {
            CurrentOrderUC.TimedNotification timedNotification = ((CurrentOrderUC.NothingSpecificActionResult) result).getTimedNotification();
            if (timedNotification != null) {
                NotificationHelper.registerTimer(this, timedNotification.getInterval(), timedNotification.getText());
            }
            update(false);
        }
    }

    @Override
    public ProgressBarHelper<View> getProgressBarHelper(int requestCode) {
        return progressBarHelper;
    }

    @Override
    public void taskFragmentCompleted(int requestCode, Object result) {
        if (requestCode == ACTION_TASK_REQUEST_CODE) {
            if (result instanceof CurrentOrderUC.ActionResult) {
                handleActionResult((CurrentOrderUC.ActionResult) result);
            } else {
                ErrorHelper.handleCommonException(this, (Exception) result);
                update(false);
            }
        } else if (requestCode == FLUSH_BEFORE_EDIT_TASK_REQUEST_CODE) {
            if (!ErrorHelper.handleCommonException(this, (Exception) result)) {
                EditCurrentOrderRouteActivity.startActivityForResult(this, EDIT_ROUTE_REQUEST_CODE);
            }
        } else {
            throw new RuntimeException("WTF");
        }
    }

    private BroadcastReceiver locationUpdatedBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mapSetupper.updateMyLocation(GApp.cnt().getCurrentOrderUC().getCurrentLocation());
        }
    };

    /**
     * Params: the action, and for a payment its code. Returns the ActionResult, or the
     * UCException that stopped it.
     */
    public static class ActionTaskFragment
            extends IndeterminateProgressTaskFragment<CurrentOrderActivity, Integer, Void, Object> {

        @Override
        protected Object doInBackground(TaskFragment<CurrentOrderActivity, Integer, Void, Object>.ICanPublishProgress iCanPublishProgress, Integer... params) {
            CurrentOrderUC uc = GApp.cnt().getCurrentOrderUC();
            try {
                if (params[0] == POSITIVE_ACTION) {
                    return uc.positiveActionWithNetwork();
                } else if (params[0] == NEGATIVE_ACTION) {
                    return uc.negativeActionWithNetwork();
                } else {
                    return uc.paymentAction(params[1]);
                }
            } catch (UCException e) {
                return e;
            }
        }
    }

    /**
     * Returns null on success or the caught UCException.
     */
    public static class FlushBeforeEditTaskFragment
            extends IndeterminateProgressTaskFragment<CurrentOrderActivity, Void, Void, Object> {

        @Override
        protected Object doInBackground(TaskFragment<CurrentOrderActivity, Void, Void, Object>.ICanPublishProgress iCanPublishProgress, Void... params) {
            try {
                GApp.cnt().getCurrentOrderUC().flushStatusChangesBeforeEdit();
                return null;
            } catch (UCException e) {
                return e;
            }
        }
    }
}
