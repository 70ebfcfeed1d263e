/*
 * Drives the current-order screen. It reads the stored current order and its calculation, turns
 * them into display models (button texts and visibility, a status line, the next stop, an
 * edit-button flag and a one-time alert), and runs the button actions that move the order through
 * its states. Local actions change the status in CurrentOrderStorage and queue that change.
 * Network actions first flush the order status history and location history, then call the order
 * APIs, and finally save the server data or clear the stored order. The path runs INPROGRESS,
 * PENDING, LOADING, then ONROUTE and LOADING again for each intermediate stop, then TOPAY at the
 * last stop; there a server calculation unlocks the payment buttons and paymentAction completes
 * the order.
 */
package pro.bratedor.gruzer.usecases.current_order;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import pro.bratedor.gruzer.entities.AdvancedService;
import pro.bratedor.gruzer.entities.AuthCredentials;
import pro.bratedor.gruzer.entities.CargoCategory;
import pro.bratedor.gruzer.entities.CurrentOrder;
import pro.bratedor.gruzer.entities.CurrentOrderCalculation;
import pro.bratedor.gruzer.entities.LastOrderEditStatus;
import pro.bratedor.gruzer.entities.LocationTrack;
import pro.bratedor.gruzer.entities.OrderCost;
import pro.bratedor.gruzer.entities.OrderStatus;
import pro.bratedor.gruzer.entities.VehicleType;
import pro.bratedor.gruzer.logic.location.LocationLogic;
import pro.bratedor.gruzer.logic.order_history.OrderHistoryLogic;
import pro.bratedor.gruzer.network.currentorder.CurrentOrderAPI;
import pro.bratedor.gruzer.network.exception.DeauthorizedException;
import pro.bratedor.gruzer.network.exception.InvalidStatusCodeException;
import pro.bratedor.gruzer.network.exception.NetworkException;
import pro.bratedor.gruzer.network.orders.OrderDetailsAPI;
import pro.bratedor.gruzer.storage.current_order.CurrentOrderStorage;
import pro.bratedor.gruzer.storage.exception.StorageException;
import pro.bratedor.gruzer.storage.location.LocationStorage;
import pro.bratedor.gruzer.storage.session.AuthStorage;
import pro.bratedor.gruzer.usecases.R;
import pro.bratedor.gruzer.usecases.exception.UCException;
import pro.bratedor.gruzer.usecases.tools.UnauthorizedHelper;

public class CurrentOrderUC {

    /**
     * Drawable ids for the status icon. There are four icons, so getStatusLine reuses them: an
     * order being edited shares the pending icon, and INPROGRESS and unknown statuses share the
     * on-route icon.
     */
    private static final int DRAWABLE_CURRENT_ORDER_STATUS_PENDING =
            R.drawable.current_order_status_pending;

    private static final int DRAWABLE_CURRENT_ORDER_STATUS_LOADING =
            R.drawable.current_order_status_loading;

    private static final int DRAWABLE_CURRENT_ORDER_STATUS_ONROUTE =
            R.drawable.current_order_status_onroute;

    private static final int DRAWABLE_CURRENT_ORDER_STATUS_TOPAY =
            R.drawable.current_order_status_topay;

    /**
     * Application context, used to resolve localized strings and plurals and to pass to the
     * deauthorization helper.
     */
    private Context appContext;
    private AuthStorage authStorage;
    private CurrentOrderStorage currentOrderStorage;
    private LocationStorage locationStorage;
    private OrderHistoryLogic orderHistoryLogic;
    private LocationLogic locationLogic;
    private CurrentOrderAPI currentOrderAPI;
    private OrderDetailsAPI orderDetailsAPI;

    public CurrentOrderUC(Context appContext,
                          AuthStorage authStorage,
                          CurrentOrderStorage currentOrderStorage,
                          LocationStorage locationStorage,
                          OrderHistoryLogic orderHistoryLogic,
                          LocationLogic locationLogic,
                          CurrentOrderAPI currentOrderAPI,
                          OrderDetailsAPI orderDetailsAPI) {
        this.appContext = appContext;
        this.authStorage = authStorage;
        this.currentOrderStorage = currentOrderStorage;
        this.locationStorage = locationStorage;
        this.orderHistoryLogic = orderHistoryLogic;
        this.locationLogic = locationLogic;
        this.currentOrderAPI = currentOrderAPI;
        this.orderDetailsAPI = orderDetailsAPI;
    }

    /**
     * Returns null when no order is stored, so callers must treat null as "no active order". The
     * calculation may still be null because it exists only after the to-pay request has saved one.
     * getActionButtonStatuses uses that null to choose between the retry button and the payment
     * panel. Reading the on-load alert here does not clear it; resetOnLoadAlert does.
     */
    public OrderInfo getCurrentOrder() {
        CurrentOrder currentOrder = currentOrderStorage.getCurrentOrder();
        if (currentOrder == null)
            return null;

        CurrentOrderCalculation calculation = currentOrderStorage.getCalculation();
        return new OrderInfo(currentOrder,
                getActionButtonStatuses(currentOrder, calculation),
                getStatusLine(currentOrder),
                getNextStop(currentOrder),
                doWeNeedToShowEditButton(currentOrder),
                getOnLoadAlert());
    }

    public LocationTrack getCurrentLocation() {
        return locationStorage.getNewestLocation();
    }

    /**
     * Sends queued status changes to the server before an edit starts. On DeauthorizedException
     * the RuntimeException after the helper call runs only if the helper returns normally, so the
     * catch block can never end without throwing. Network and storage failures are wrapped in
     * UCException for the UI.
     */
    public void flushStatusChangesBeforeEdit() throws UCException {
        try {
            orderHistoryLogic.flushOrderStatusHistoryToServer();
        } catch (DeauthorizedException e) {
            UnauthorizedHelper.handleDeauthorizedException(appContext, e, authStorage);
            throw new RuntimeException("Why handleDeauthorizedException didn't throw an Exception?");
        } catch (NetworkException e) {
            throw new UCException(e);
        } catch (StorageException e) {
            throw new UCException(e);
        }
    }

    /**
     * Clears the stored edit outcome. The next getCurrentOrder then gets a null alert, so the
     * confirmed or declined message shows once per outcome.
     */
    public void resetOnLoadAlert() {
        currentOrderStorage.setLastEditStatus(null);
    }


    /**
     * The stop name comes from the stop whose priority equals the order's next-stop priority.
     * PENDING, LOADING and TOPAY get the "current" label. INPROGRESS, ONROUTE and any other status
     * get the "next" label.
     */
    private NextStop getNextStop(CurrentOrder currentOrder) {
        NextStop res = new NextStop();
        res.stopName = currentOrder.getStopWithPriority(currentOrder.getNextStopPriority()).getName();
        int orderStatus = currentOrder.getStatus();
        if (orderStatus == OrderStatus.PENDING || orderStatus == OrderStatus.LOADING
                || orderStatus == OrderStatus.TOPAY) {
            res.labelText = appContext.getString(R.string.current_order_next_stop_label_current);
        } else {
            res.labelText = appContext.getString(R.string.current_order_next_stop_label_next);
        }

        return res;
    }

    /**
     * The edit button is shown when all three hold: no edit is waiting for confirmation, the
     * calculation type is not Fixed, and the status is INPROGRESS, PENDING, LOADING or ONROUTE.
     * TOPAY and any other status hide it.
     */
    private boolean doWeNeedToShowEditButton(CurrentOrder currentOrder) {
        boolean needed = false;

        if (!currentOrder.isEditing()
                && currentOrder.getCalculationType() != CurrentOrder.CalculationType.Fixed) {

            int orderStatus = currentOrder.getStatus();

            if (orderStatus == OrderStatus.INPROGRESS || orderStatus == OrderStatus.PENDING
                    || orderStatus == OrderStatus.LOADING || orderStatus == OrderStatus.ONROUTE)
                needed = true;
        }

        return needed;
    }

    /**
     * Chooses button state by status in a fixed branch order. Each visible button matches a branch
     * in positiveActionLocal, positiveActionWithNetwork, negativeActionWithNetwork or
     * paymentAction, so every shown button has an action that accepts the current state. A status
     * matching no branch keeps the defaults, with no buttons visible. LOADING is split on the last
     * stop: with next-stop priority 3 and last priority 5 it shows local continue and network
     * cancel buttons; with both at 5 it shows only the network button that moves to TOPAY.
     */
    private ActionButtonStatuses getActionButtonStatuses(CurrentOrder currentOrder,
                                                         CurrentOrderCalculation calculation) {

        ActionButtonStatuses res = new ActionButtonStatuses();

        int orderStatus = currentOrder.getStatus();

        // While an edit awaits confirmation only the network button is shown. Pressing it runs the
        // confirmation check in positiveActionWithNetwork, and no status change is offered.
        if (currentOrder.isEditing()) {
            // current order is edited
            res.positiveNetworkButtonText = appContext.getString(R.string.current_order_status_isediting_button_positive_text);
            res.positiveNetworkButtonVisible = true;
        } else {
            if (orderStatus == OrderStatus.INPROGRESS) {
                res.positiveLocalButtonText = appContext.getString(R.string.current_order_status_inprogress_button_positive_text);
                res.positiveActionConfirmString = appContext.getString(R.string.current_order_status_inprogress_button_positive_confirm);
                res.positiveLocalButtonVisible = true;
                res.negativeNetworkButtonText = appContext.getString(R.string.current_order_status_inprogress_button_negative_text);
                res.negativeActionConfirmString = appContext.getString(R.string.current_order_status_inprogress_button_negative_confirm);
                res.negativeNetworkButtonVisible = true;
            } else if (orderStatus == OrderStatus.PENDING) {
                res.positiveLocalButtonText = appContext.getString(R.string.current_order_status_pending_button_positive_text);
                res.positiveActionConfirmString = appContext.getString(R.string.current_order_status_pending_button_positive_confirm);
                res.positiveLocalButtonVisible = true;
                res.negativeNetworkButtonText = appContext.getString(R.string.current_order_status_pending_button_negative_text);
                res.negativeActionConfirmString = appContext.getString(R.string.current_order_status_pending_button_negative_confirm);
                // PENDING is the only pre-payment branch that sets an extra negative alert. Its
                // negative action completes the order as EXCEEDED rather than EMERGENCY_CANCELED.
                res.negativeActionAdditionalAlertString = appContext.getString(R.string.current_order_status_pending_button_negative_additional_alert);
                res.negativeNetworkButtonVisible = true;
            } else if (orderStatus == OrderStatus.LOADING &&
                    currentOrder.getNextStopPriority() != currentOrder.getLastStopPriority()) {
                res.positiveLocalButtonText = appContext.getString(R.string.current_order_status_loading_button_positive_text);
                res.positiveActionConfirmString = appContext.getString(R.string.current_order_status_loading_button_positive_confirm);
                res.positiveLocalButtonVisible = true;
                res.negativeNetworkButtonText = appContext.getString(R.string.current_order_status_loading_button_negative_text);
                res.negativeActionConfirmString = appContext.getString(R.string.current_order_status_loading_button_negative_confirm);
                res.negativeNetworkButtonVisible = true;
            } else if (orderStatus == OrderStatus.ONROUTE) {
                res.positiveLocalButtonText = appContext.getString(R.string.current_order_status_onroute_button_positive_text);
                res.positiveActionConfirmString = appContext.getString(R.string.current_order_status_onroute_button_positive_confirm);
                res.positiveLocalButtonVisible = true;
                res.negativeNetworkButtonText = appContext.getString(R.string.current_order_status_onroute_button_negative_text);
                res.negativeActionConfirmString = appContext.getString(R.string.current_order_status_onroute_button_negative_confirm);
                res.negativeNetworkButtonVisible = true;
            } else if ((orderStatus == OrderStatus.LOADING &&
                    currentOrder.getNextStopPriority()==currentOrder.getLastStopPriority()) ||
                    (orderStatus == OrderStatus.TOPAY && calculation == null)) {
                // last stop reached or calculation not loaded yet
                res.positiveNetworkButtonText = appContext.getString(R.string.current_order_status_loading_button_positive_text_last_stop);
                // TOPAY without a calculation reuses the last-stop button. If the calculation
                // request fails after the local switch to TOPAY, this branch shows the button
                // again, and it calls the same network transition as a retry.
                res.positiveActionConfirmString = appContext.getString(R.string.current_order_status_loading_button_positive_confirm_last_stop);
                res.positiveNetworkButtonVisible = true;
            } else if (orderStatus == OrderStatus.TOPAY && calculation != null) {
                // calculation is ready - show payment panel
                res.showPaymentButtonsPanel = true;

                // The final cost is formatted once as plain text and inserted into the
                // confirmation texts of payment codes 1 and 3.
                String costStr = appContext.getString(R.string.rub_format_oldschool,
                        calculation.getOrderCost().getFinalCost().getValue().toPlainString());

                // Client payment details are shown only when the order has no organization.
                if (currentOrder.getOrganization() != null) {
                    res.showClientPayment = false;
                } else {
                    res.showClientPayment = true;
                }

                // set calculation object
                res.paymentCost = calculation.getOrderCost();

                // The three lists are parallel. Index i holds the tag later passed to
                // paymentAction, the label and the confirmation for one button, in the order of
                // calculation.getPaymentCodes(). Code 2 stores a null confirmation to keep the
                // indices aligned, and it hides the no-payment button. Codes other than 1, 2 and 3
                // add nothing, and a repeated code adds a second button. Example: codes [3, 2]
                // give tags [3, 2], confirmations [text, null] and noPaymentButtonVisible false.
                res.paymentButtonsTags = new ArrayList<>();
                res.paymentButtonsLabels = new ArrayList<>();
                res.paymentButtonsConfirmations = new ArrayList<>();
                for (Integer code : calculation.getPaymentCodes()) {
                    // add buttons
                    if (code == 1) {
                        res.paymentButtonsTags.add(1);
                        res.paymentButtonsLabels.add(appContext.getString(R.string.current_order_payment_type_1));
                        res.paymentButtonsConfirmations.add(appContext.getString(R.string.current_order_payment_type_1_confirmation, costStr));
                    }
                    if (code == 2) {
                        res.paymentButtonsTags.add(2);
                        res.paymentButtonsLabels.add(appContext.getString(R.string.current_order_payment_type_2));
                        res.paymentButtonsConfirmations.add(null);
                        res.noPaymentButtonVisible = false;
                    }
                    if (code == 3) {
                        res.paymentButtonsTags.add(3);
                        res.paymentButtonsLabels.add(appContext.getString(R.string.current_order_payment_type_3));
                        res.paymentButtonsConfirmations.add(appContext.getString(R.string.current_order_payment_type_3_confirmation, costStr));
                    }
                }

                // The no-payment texts are filled in this branch even when code 2 has hidden the
                // button. paymentAction treats any negative code as no payment.
                res.noPaymentButtonLabel = appContext.getString(R.string.current_order_no_payment);
                res.noPaymentButtonConfirmation = appContext.getString(R.string.current_order_no_payment_confirmation);

                res.negativeActionAdditionalAlertString = appContext.getString(R.string.current_order_status_topay_button_negative_additional_alert);
            }
        }

        return res;
    }

    /**
     * The editing flag takes precedence over the status, so an order being edited reads as editing
     * at whatever stage it is.
     */
    private StatusLine getStatusLine(CurrentOrder currentOrder) {
        StatusLine res = new StatusLine();

        if (currentOrder.isEditing()) {
            res.statusText = appContext.getString(R.string.current_order_status_isediting);
            res.statusIconResource = DRAWABLE_CURRENT_ORDER_STATUS_PENDING;

        } else {
            int status = currentOrder.getStatus();
            if (status == OrderStatus.PENDING) {
                res.statusText = appContext.getString(R.string.current_order_status_pending);
                res.statusIconResource = DRAWABLE_CURRENT_ORDER_STATUS_PENDING;
            } else if (status == OrderStatus.LOADING) {
                res.statusText = appContext.getString(R.string.current_order_status_loading);
                res.statusIconResource = DRAWABLE_CURRENT_ORDER_STATUS_LOADING;

            } else if (status == OrderStatus.ONROUTE) {
                res.statusText = appContext.getString(R.string.current_order_status_onroute);
                res.statusIconResource = DRAWABLE_CURRENT_ORDER_STATUS_ONROUTE;

            } else if (status == OrderStatus.TOPAY) {
                res.statusText = appContext.getString(R.string.current_order_status_topay);
                res.statusIconResource = DRAWABLE_CURRENT_ORDER_STATUS_TOPAY;

            } else if (status == OrderStatus.INPROGRESS) {
                res.statusText = appContext.getString(R.string.current_order_status_inprogress);
                res.statusIconResource = DRAWABLE_CURRENT_ORDER_STATUS_ONROUTE;

            }  else {
                // unknown status
                res.statusText = appContext.getString(R.string.current_order_status_unknown);
                res.statusIconResource = DRAWABLE_CURRENT_ORDER_STATUS_ONROUTE;
            }
        }

        return res;
    }

    /**
     * Turns the stored edit outcome into alert text; null means there is nothing to show. Any
     * other LastOrderEditStatus value throws an unchecked exception, so a new enum value needs its
     * own branch here.
     */
    private String getOnLoadAlert() {
        LastOrderEditStatus lastOrderEditStatus = currentOrderStorage.getLastEditStatus();
        if (lastOrderEditStatus == null) {
            return null;
        } else if (lastOrderEditStatus == LastOrderEditStatus.CONFIRMED) {
            return appContext.getString(R.string.current_order_last_edit_confirmed);
        } else if (lastOrderEditStatus == LastOrderEditStatus.DECLINED) {
            return appContext.getString(R.string.current_order_last_edit_declined);
        } else {
            throw new RuntimeException("Invalid lastOrderEditStatus");
        }
    }


    // buttons

    public ActionResult positiveActionWithNetwork() throws UCException {
        // Network half of the positive button. While editing it only polls the edit confirmation.
        // At LOADING on the last stop, or at TOPAY with no saved calculation, it switches to TOPAY
        // if needed and fetches the calculation. Any other state is rejected with UCException, so
        // it must be called only when getActionButtonStatuses made the positive network button
        // visible. Every path returns a result without a timed notification.
        try {

        CurrentOrder currentOrder = currentOrderStorage.getCurrentOrder();
        int orderStatus = currentOrder.getStatus();
        AuthCredentials credentials = authStorage.getCredentials();

            // The editing check comes first, so an order waiting for edit confirmation is never
            // moved to TOPAY here, even at the last stop.
            if (currentOrder.isEditing()) {
                // just check confirmation status
                doCheckEditingConfirmation(credentials);

                return new NothingSpecificActionResult(null);
            } else if (orderStatus == OrderStatus.LOADING &&
                    currentOrder.getNextStopPriority()==currentOrder.getLastStopPriority()) {
                // order status change + calculation request
                doOrderToPayTransitionAndPaymentCheck(credentials);
                return new NothingSpecificActionResult(null);
            } else if (orderStatus == OrderStatus.TOPAY && currentOrderStorage.getCalculation()==null) {
                // calculation request
                doOrderToPayTransitionAndPaymentCheck(credentials);
                return new NothingSpecificActionResult(null);
            } else {
                throw new UCException("Invalid status");

            }

        } catch (DeauthorizedException e) {
            // The RuntimeException after the helper runs only if the helper returns normally, so
            // this catch block always ends by throwing.
            UnauthorizedHelper.handleDeauthorizedException(appContext, e, authStorage);
            throw new RuntimeException("Why handleDeauthorizedException didn't throw an Exception?");
        } catch (StorageException e) {
            throw new UCException(e);
        } catch (NetworkException e) {
            throw new UCException(e);
        }
    }


    /**
     * Local half of the positive button; it makes no network calls. Each branch queues one status
     * change. For PENDING and LOADING targets it reads the order back from storage so the
     * notification sees the updated status and stop. Trace with priorities 1, 2, 3: INPROGRESS to
     * PENDING at stop 1, PENDING to LOADING, LOADING to ONROUTE with next stop 2, ONROUTE to
     * LOADING at 2, and so on. LOADING at stop 3 is rejected here because that move needs the
     * network.
     */
    public ActionResult positiveActionLocal() throws UCException {
        CurrentOrder currentOrder = currentOrderStorage.getCurrentOrder();
        int orderStatus = currentOrder.getStatus();
        int nextStopPriority = currentOrder.getNextStopPriority();

        if (orderStatus == OrderStatus.INPROGRESS) {
            // The pending notice comes from the order-level free pending intervals. It is null
            // unless the calculation type is Distance.
            doLocalStatusChange(OrderStatus.PENDING, nextStopPriority);

            CurrentOrder updatedOrder = currentOrderStorage.getCurrentOrder();
            return new NothingSpecificActionResult(createPendingTimedNotification(updatedOrder));
        } else if (orderStatus == OrderStatus.PENDING) {
            doLocalStatusChange(OrderStatus.LOADING, nextStopPriority);

            CurrentOrder updatedOrder = currentOrderStorage.getCurrentOrder();
            return new NothingSpecificActionResult(createLoadingTimedNotification(updatedOrder));


        } else if (orderStatus == OrderStatus.LOADING &&
                nextStopPriority != currentOrder.getLastStopPriority()) {
            // loading at an intermediate stop finished - move on to the next stop
            doLocalStatusChangeToOnRoute(currentOrder.getPriorityNextTo(nextStopPriority));
            return new NothingSpecificActionResult(null);

        } else if (orderStatus == OrderStatus.ONROUTE) {
            // arrived at the next stop
            doLocalStatusChange(OrderStatus.LOADING, nextStopPriority);

            CurrentOrder updatedOrder = currentOrderStorage.getCurrentOrder();
            return new NothingSpecificActionResult(createLoadingTimedNotification(updatedOrder));
        }

        throw new UCException("Invalid status");
    }

    /**
     * Cancels the order on the server. PENDING completes as EXCEEDED; INPROGRESS, LOADING and
     * ONROUTE complete as EMERGENCY_CANCELED. The client's names and avatar bitmap are captured
     * before the call because a successful completion clears the stored order. The caller receives
     * the bitmap in the result and can release it with recycle().
     */
    public ActionResult negativeActionWithNetwork() throws UCException {
        try {

            CurrentOrder currentOrder = currentOrderStorage.getCurrentOrder();
            int orderStatus = currentOrder.getStatus();
            long currentOrderId = currentOrder.getId();

            String clientFirstName = currentOrder.getClientFirstName();
            String clientLastName = currentOrder.getClientLastName();
            Bitmap clientAvatar = currentOrderStorage.createClientPhotoBitmap();

            AuthCredentials credentials = authStorage.getCredentials();

            // This method does not check isEditing, and it accepts LOADING at any stop, including
            // the last one.
            if (orderStatus == OrderStatus.INPROGRESS) {
                doCompleteOrderFail(credentials, OrderStatus.EMERGENCY_CANCELED, currentOrderId);
                return new OrderIsCompletedActionResult(currentOrderId, clientFirstName, clientLastName, clientAvatar);
            } else if (orderStatus == OrderStatus.PENDING) {
                doCompleteOrderFail(credentials, OrderStatus.EXCEEDED, currentOrderId);
                return new OrderIsCompletedActionResult(currentOrderId, clientFirstName, clientLastName, clientAvatar);
            } else if (orderStatus == OrderStatus.LOADING) {
                doCompleteOrderFail(credentials, OrderStatus.EMERGENCY_CANCELED, currentOrderId);
                return new OrderIsCompletedActionResult(currentOrderId, clientFirstName, clientLastName, clientAvatar);
            } else if (orderStatus == OrderStatus.ONROUTE) {
                doCompleteOrderFail(credentials, OrderStatus.EMERGENCY_CANCELED, currentOrderId);
                return new OrderIsCompletedActionResult(currentOrderId, clientFirstName, clientLastName, clientAvatar);
            }

            // TOPAY and any status not listed above end here.
            throw new UCException("Invalid status");

        } catch (DeauthorizedException e) {
            UnauthorizedHelper.handleDeauthorizedException(appContext, e, authStorage);
            throw new RuntimeException("Why handleDeauthorizedException didn't throw an Exception?");
        } catch (StorageException e) {
            throw new UCException(e);
        } catch (NetworkException e) {
            throw new UCException(e);
        }
    }

    /**
     * ActionButtonStatuses never makes the local negative button visible, and this method rejects
     * every call.
     */
    public ActionResult negativeActionLocal() throws UCException {
        throw new UCException("Invalid status");
    }

    /**
     * Completes the order with the chosen payment and makes no status check. A code of zero or
     * more is sent as the payment, so 0 counts as a payment. Any negative code completes the order
     * as NOTPAYED. The order object and avatar are read before completion clears storage, so the
     * result can still carry the client's names.
     */
    public ActionResult paymentAction(int paymentCode) throws UCException {
        try {

            AuthCredentials credentials = authStorage.getCredentials();
            CurrentOrder currentOrder = currentOrderStorage.getCurrentOrder();

            long currentOrderId = currentOrder.getId();
            Bitmap clientAvatar = currentOrderStorage.createClientPhotoBitmap();
            if (paymentCode >= 0) {
                doCompleteOrderSuccess(credentials, paymentCode, currentOrderId);
            } else {
                // no payment
                doCompleteOrderFail(credentials, OrderStatus.NOTPAYED, currentOrderId);
            }

            return new OrderIsCompletedActionResult(currentOrder.getId(), currentOrder.getClientFirstName(),
                    currentOrder.getClientLastName(), clientAvatar);

        } catch (DeauthorizedException e) {
            UnauthorizedHelper.handleDeauthorizedException(appContext, e, authStorage);
            throw new RuntimeException("Why handleDeauthorizedException didn't throw an Exception?");
        } catch (StorageException e) {
            throw new UCException(e);
        } catch (NetworkException e) {
            throw new UCException(e);
        }
    }

    // notifications

    private TimedNotification createLoadingTimedNotification(CurrentOrder updatedOrder) {
        // free loading notice -- only for distance calculation
        if (updatedOrder.getCalculationType() != CurrentOrder.CalculationType.Distance)
            return null;

        // The intervals come from the stop the order is now loading at. The notification's
        // interval is the notice interval. Its text holds both the full free-loading interval and
        // the notice interval, each formatted by formatTime.
        CurrentOrder.Stop nextStop =
                updatedOrder.getStopWithPriority(updatedOrder.getNextStopPriority());
        int freeLoadingNoticeInterval = nextStop.getFreeLoadingNoticeInterval();
        int freeLoadingInterval = nextStop.getFreeLoadingInterval();

        String noticeIntervalString = formatTime(freeLoadingNoticeInterval);
        String intervalString = formatTime(freeLoadingInterval);

        return new TimedNotification(freeLoadingNoticeInterval,
                appContext.getString(R.string.current_order_timed_notification_loading,
                        intervalString, noticeIntervalString));
    }

    private TimedNotification createPendingTimedNotification(CurrentOrder updatedOrder) {
        // free pending notice -- only for distance calculation
        if (updatedOrder.getCalculationType() != CurrentOrder.CalculationType.Distance)
            return null;

        // Same shape as the loading notice, but it uses the order-level pending intervals instead
        // of per-stop ones.
        int freePendingNoticeInterval = updatedOrder.getFreePendingNoticeInterval();
        int freePendingInterval = updatedOrder.getFreePendingInterval();

        String noticeIntervalString = formatTime(freePendingNoticeInterval);
        String intervalString = formatTime(freePendingInterval);

        return new TimedNotification(freePendingNoticeInterval,
                appContext.getString(R.string.current_order_timed_notification_pending,
                        intervalString, noticeIntervalString));
    }

    /**
     * Formats a number of seconds with plural resources. Values up to 59 use seconds only, whole
     * minutes use minutes only, and anything else combines both through minutes_seconds. Examples:
     * 45 gives the seconds plural for 45, 120 gives the minutes plural for 2, and 125 splits into
     * 2 minutes and 5 seconds. Zero and negative values fall into the seconds branch.
     */
    private String formatTime(int seconds) {
        String noticeIntervalString;
        if (seconds <= 59) {
            noticeIntervalString = appContext.getResources().getQuantityString(R.plurals.seconds, seconds, seconds);
        } else {
            int minutes = seconds / 60;
            int pureSeconds = seconds % 60;
            if (pureSeconds == 0) {
                noticeIntervalString = appContext.getResources().getQuantityString(R.plurals.minutes, minutes, minutes);
            } else {
                noticeIntervalString = appContext.getResources().getString(R.string.minutes_seconds,
                        appContext.getResources().getQuantityString(R.plurals.minutes, minutes, minutes),
                        appContext.getResources().getQuantityString(R.plurals.seconds, pureSeconds, pureSeconds));
            }
        }
        return noticeIntervalString;
    }


    // network stuff

    private void doOrderToPayTransitionAndPaymentCheck(AuthCredentials credentials) throws NetworkException, StorageException, DeauthorizedException {

        // The local change is skipped when the status is already TOPAY, so a retry does not queue
        // a second TOPAY entry. Status history and locations are flushed before the calculation is
        // requested. If any network step fails, the order stays TOPAY with no calculation, which
        // getActionButtonStatuses shows as the retry button.
        CurrentOrder currentOrder = currentOrderStorage.getCurrentOrder();
        int orderStatus = currentOrder.getStatus();
        if (orderStatus != OrderStatus.TOPAY) {
            doLocalStatusChange(OrderStatus.TOPAY, currentOrder.getNextStopPriority());
        }

        // flushing to server
        orderHistoryLogic.flushOrderStatusHistoryToServer();
        locationLogic.flushLocationsHistoryToServer(true);

        // Once the calculation is saved, getActionButtonStatuses shows the payment panel on the
        // next getCurrentOrder.
        CurrentOrderCalculation calculation = currentOrderAPI.getCalculation(credentials);
        currentOrderStorage.saveCalculation(calculation);
    }

    /**
     * Sends a successful completion with the chosen payment; only the location history is flushed
     * first here. On 404 the server's order status is fetched: COMPLETED counts as success, while
     * any other status or a failed fetch rethrows the original 404. On 400 with error code 1004,
     * 1012 or 1013 a localized message holding the code and the server message is thrown; other
     * failures are wrapped. Stored data is cleared only after success or a confirmed 404.
     */
    private void doCompleteOrderSuccess(AuthCredentials credentials,
                                        Integer paymentId, long currentOrderId) throws NetworkException, StorageException, UCException, DeauthorizedException {
        // flushing locations before completing
        locationLogic.flushLocationsHistoryToServer(true);

        try {
            // send success complete to server
            currentOrderAPI.completeCurrentOrderSuccess(credentials, paymentId);
        } catch (InvalidStatusCodeException e0) {
            // on 404 the order may already be completed on the server - check its status
            if (e0.getStatusCode() == 404) {
                try {
                    if (orderDetailsAPI.getOrder(credentials, currentOrderId).getStatus() != OrderStatus.COMPLETED) {
                        throw e0; // wrong order status - complete error!
                    }
                } catch (NetworkException e1) {
                    throw e0; // completing problem is more important than loading problem
                }
            } else {



                if (e0.getStatusCode() == 400) {


                    if (e0.getError().getErrorCode() == 1004
                            || e0.getError().getErrorCode() == 1012
                            || e0.getError().getErrorCode() == 1013) {

                        // Example: error code 1012 with server message M becomes "1012 - M", which
                        // is inserted into current_order_payment_error.
                        String error = e0.getError().getErrorCode() + " - " + e0.getError().getErrorMessage();

                        String msg = appContext.getString(R.string.current_order_payment_error, error);

                        throw new UCException(msg);
                    } else {
                        throw new UCException(e0);
                    }
                } else {
                    throw new UCException(e0);
                }
            }
        }

        currentOrderStorage.clearEverything();
    }

    /**
     * Uses the same 404 recovery as the success path, but the server's status must equal the
     * requested completionStatus. For example, a cancel sent as EXCEEDED is accepted only if the
     * server already reports EXCEEDED. Other HTTP errors are rethrown as is, to be handled by the
     * caller's catch blocks. Both histories are flushed first, and storage is cleared only on
     * success.
     */
    private void doCompleteOrderFail(AuthCredentials credentials,
                                     int completionStatus, long currentOrderId) throws NetworkException, StorageException, DeauthorizedException {
        // flushing status history and locations before completing
        orderHistoryLogic.flushOrderStatusHistoryToServer();
        locationLogic.flushLocationsHistoryToServer(true);

        try {
            // send fail complete to server
            currentOrderAPI.completeCurrentOrderFail(credentials, completionStatus);
        } catch (InvalidStatusCodeException e0) {
            // on 404 the order may already be completed on the server - check its status
            if (e0.getStatusCode() == 404) {
                try {
                    if (orderDetailsAPI.getOrder(credentials, currentOrderId).getStatus() != completionStatus) {
                        throw e0; // wrong order status - complete error!
                    }
                } catch (NetworkException e1) {
                    throw e0; // completing problem is more important than loading problem
                }
            } else {
                throw e0;
            }
        }

        // After this call the stored order is gone, which is why the public actions capture client
        // data before calling this method.
        currentOrderStorage.clearEverything();
    }

    // status changing

    private void doLocalStatusChange(int newStatus, int newNextStop) {
        // Updates the stored status and queues the same status with the next-stop priority. The
        // network actions flush the order status history before their server calls, so each local
        // step is recorded before them.
        currentOrderStorage.setStatus(newStatus);
        currentOrderStorage.putStatusChangeIntoQueue(newStatus, newNextStop);
    }

    // locally changing status when moving on to the next stop
    private void doLocalStatusChangeToOnRoute(int newNextStop) {
        // Uses the two-argument setStatus so the stored next stop moves together with the ONROUTE
        // status.
        currentOrderStorage.setStatus(OrderStatus.ONROUTE, newNextStop);
        currentOrderStorage.putStatusChangeIntoQueue(OrderStatus.ONROUTE, newNextStop);
    }


    /**
     * Polls the server for the outcome of an edit. NO_ANSWER leaves everything unchanged, so the
     * UI stays in the editing state and can poll again. DECLINED records the outcome and clears
     * the editing flag locally. CONFIRMED records the outcome and replaces the stored order with
     * the server's version. getOnLoadAlert turns the recorded outcome into a one-time alert.
     */
    private void doCheckEditingConfirmation(AuthCredentials credentials) throws NetworkException, DeauthorizedException {

        CurrentOrderAPI.ConfirmationInfo confirmationInfo = currentOrderAPI.requestEditingConfirmation(credentials);
        CurrentOrderAPI.ConfirmationStatus status = confirmationInfo.getConfirmationStatus();

        if (status == CurrentOrderAPI.ConfirmationStatus.NO_ANSWER) {
            // nothing to be changed -- just waiting further
        } else {
            if (status == CurrentOrderAPI.ConfirmationStatus.DECLINED) {
                currentOrderStorage.setLastEditStatus(LastOrderEditStatus.DECLINED);
                currentOrderStorage.setIsEditing(false);
            }
            if (status == CurrentOrderAPI.ConfirmationStatus.CONFIRMED) {
                currentOrderStorage.setLastEditStatus(LastOrderEditStatus.CONFIRMED);
                currentOrderStorage.saveCurrentOrder(confirmationInfo.getCurrentOrder());

            }
        }
    }

    /**
     * Throws UCException when no order is stored. A StorageException from reading the client photo
     * path is wrapped in UCException too.
     */
    public ClientInfo getClientInfo() throws UCException {
        try {

            CurrentOrder o = currentOrderStorage.getCurrentOrder();
            if (o == null)
                throw new UCException("ClientInfo - current order not exist");

            String avatarPath = currentOrderStorage.getClientPhotoPath();

            return new ClientInfo(o.getClientFirstName(), o.getClientLastName(),
                    o.getClientPhoneNumber(), avatarPath);
        } catch (StorageException e) {
            throw new UCException(e);
        }
    }



    /**
     * Only the missing-order case throws here; no other step reads storage that can fail.
     */
    public OrderDetails getOrderDetails() throws UCException {
        CurrentOrder o = currentOrderStorage.getCurrentOrder();
        if (o == null)
            throw new UCException("OrderDetails - current order not exist");

        return new OrderDetails(o.getBeginDate(), o.getPassengersCount(), o.getLoadermenCount(),
                o.getCargoCategory(), o.getCargoSubcategory(), o.getVehicleType(), o.getAdvancedServices(),
                o.getComment());
    }

    /**
     * Snapshot of order fields handed to the details screen; the constructor stores the values as
     * given.
     */
    public static class OrderDetails {
        private Calendar beginDate;
        private int passengersCount;
        private int loadermenCount;
        private CargoCategory cargoCategory;
        /**
         * The subcategory uses the same CargoCategory type as the category.
         */
        private CargoCategory cargoSubcategory;
        private VehicleType vehicleType;
        private List<AdvancedService> advancedServices;
        private String comment;

        public OrderDetails(Calendar beginDate, int passengersCount,
                            int loadermenCount, CargoCategory cargoCategory,
                            CargoCategory cargoSubcategory, VehicleType vehicleType,
                            List<AdvancedService> advancedServices, String comment) {
            this.beginDate = beginDate;
            this.passengersCount = passengersCount;
            this.loadermenCount = loadermenCount;
            this.cargoCategory = cargoCategory;
            this.cargoSubcategory = cargoSubcategory;

            this.vehicleType = vehicleType;
            this.advancedServices = advancedServices;
            this.comment = comment;
        }

        public Calendar getBeginDate() {
            return beginDate;
        }

        public int getPassengersCount() {
            return passengersCount;
        }

        public int getLoadermenCount() {
            return loadermenCount;
        }

        public CargoCategory getCargoCategory() {
            return cargoCategory;
        }

        public CargoCategory getCargoSubcategory() {
            return cargoSubcategory;
        }

        public VehicleType getVehicleType() {
            return vehicleType;
        }

        public List<AdvancedService> getAdvancedServices() {
            return advancedServices;
        }

        public String getComment() {
            return comment;
        }
    }

    /**
     * Holds the avatar as a file path from storage, unlike OrderIsCompletedActionResult, which
     * carries a decoded bitmap.
     */
    public static class ClientInfo {
        private String firstName, lastName, phoneNumber, avatarPath;

        public ClientInfo(String firstName, String lastName,
                          String phoneNumber, String avatarPath) {
            this.firstName = firstName;
            this.lastName = lastName;
            this.phoneNumber = phoneNumber;
            this.avatarPath = avatarPath;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public String getAvatarPath() {
            return avatarPath;
        }
    }

    /**
     * Tells the UI which ActionResult subclass it received. Each subclass constructor passes its
     * own type to the base class.
     */
    public static enum ActionResultType {
        NOTHING_SPECIFIC,
        ORDER_IS_COMPLETED
    }

    public static abstract class ActionResult {
        private ActionResultType actionResultType;
        protected ActionResult(ActionResultType actionResultType) {
            this.actionResultType = actionResultType;
        }

        public ActionResultType getActionResultType() {
            return actionResultType;
        }
    }

    /**
     * Returned after the order has been completed and storage cleared. It carries the client data
     * captured before the clear.
     */
    public static class OrderIsCompletedActionResult extends ActionResult {
        private long orderId;

        private String clientFirstName, clientLastName;
        private Bitmap clientAvatar;

        public OrderIsCompletedActionResult(long orderId, String clientFirstName, String clientLastName,Bitmap clientAvatar) {
            super(ActionResultType.ORDER_IS_COMPLETED);
            this.orderId = orderId;
            this.clientFirstName = clientFirstName;
            this.clientLastName = clientLastName;
            this.clientAvatar = clientAvatar;
        }

        public long getOrderId() {
            return orderId;
        }

        public String getClientFirstName() {
            return clientFirstName;
        }

        public String getClientLastName() {
            return clientLastName;
        }

        public Bitmap getClientAvatar() {
            return clientAvatar;
        }

        /**
         * Call this function when you don't need avatar picture anymore
         */
        public void recycle() {
            // After recycle the bitmap can no longer be drawn, so getClientAvatar must not be used
            // afterwards. The avatar may be null.
            if (clientAvatar != null)
                clientAvatar.recycle();
        }
    }

    /**
     * Returned when the order stays active. timedNotification is null except after local moves
     * into PENDING or LOADING on an order whose calculation type is Distance.
     */
    public static class NothingSpecificActionResult extends ActionResult {
        private TimedNotification timedNotification;

        public NothingSpecificActionResult(TimedNotification timedNotification) {
            super(ActionResultType.NOTHING_SPECIFIC);
            this.timedNotification = timedNotification;
        }

        public TimedNotification getTimedNotification() {
            return timedNotification;
        }
    }

    /**
     * The interval is in seconds, the same unit formatTime formats for the text.
     */
    public static class TimedNotification {
        private int interval;
        private String text;

        public TimedNotification(int interval, String text) {
            this.interval = interval;
            this.text = text;
        }

        public int getInterval() {
            return interval;
        }

        public String getText() {
            return text;
        }
    }

    /**
     * Filled directly by getNextStop through the enclosing class; there are no setters.
     */
    public static class NextStop {
        private String labelText, stopName;

        public String getLabelText() {
            return labelText;
        }

        public String getStopName() {
            return stopName;
        }
    }

    /**
     * statusIconResource holds a drawable resource id taken from the DRAWABLE_ constants.
     */
    public static class StatusLine {
        private int statusIconResource;
        private String statusText;

        public String getStatusText() {
            return statusText;
        }

        public int getStatusIconResource() {
            return statusIconResource;
        }
    }

    /**
     * The defaults mean nothing is shown: empty texts, hidden buttons, null confirmations and null
     * payment lists. getActionButtonStatuses overwrites only what a status needs, so fields a
     * branch leaves alone keep these values.
     */
    public static class ActionButtonStatuses {
        private String positiveLocalButtonText = "";
        private boolean positiveLocalButtonVisible = false;
        private String negativeLocalButtonText = "";
        private boolean negativeLocalButtonVisible = false;
        private String positiveNetworkButtonText = "";
        private boolean positiveNetworkButtonVisible = false;
        private String negativeNetworkButtonText = "";
        private boolean negativeNetworkButtonVisible = false;
        private String negativeActionConfirmString = null;
        private String negativeActionAdditionalAlertString = null;
        private String positiveActionConfirmString = null;
        private String positiveActionAdditionalAlertString = null; // never set

        private boolean showPaymentButtonsPanel = false;
        private OrderCost paymentCost = null;
        private boolean showClientPayment = false;
        private List<Integer> paymentButtonsTags = null;
        private List<String> paymentButtonsLabels = null;
        private List<String> paymentButtonsConfirmations = null;

        /**
         * Visible by default; only payment code 2 in the calculation turns it off.
         */
        private boolean noPaymentButtonVisible = true;
        private String noPaymentButtonLabel = null;
        private String noPaymentButtonConfirmation = null;

        public String getPositiveLocalButtonText() {
            return positiveLocalButtonText;
        }

        public boolean isPositiveLocalButtonVisible() {
            return positiveLocalButtonVisible;
        }

        public String getNegativeLocalButtonText() {
            return negativeLocalButtonText;
        }

        public boolean isNegativeLocalButtonVisible() {
            return negativeLocalButtonVisible;
        }

        public String getPositiveNetworkButtonText() {
            return positiveNetworkButtonText;
        }

        public boolean isPositiveNetworkButtonVisible() {
            return positiveNetworkButtonVisible;
        }

        public String getNegativeNetworkButtonText() {
            return negativeNetworkButtonText;
        }

        public boolean isNegativeNetworkButtonVisible() {
            return negativeNetworkButtonVisible;
        }

        public String getNegativeActionConfirmString() {
            return negativeActionConfirmString;
        }

        public String getPositiveActionConfirmString() {
            return positiveActionConfirmString;
        }

        public String getNegativeActionAdditionalAlertString() {
            return negativeActionAdditionalAlertString;
        }

        public String getPositiveActionAdditionalAlertString() {
            return positiveActionAdditionalAlertString;
        }


        // payment buttons
        public boolean showPaymentButtonsPanel() {
            return showPaymentButtonsPanel;
        }

        public OrderCost getPaymentCost() {
            return paymentCost;
        }

        public List<Integer> getPaymentButtonsTags() {
            return paymentButtonsTags;
        }

        public List<String> getPaymentButtonsLabels() {
            return paymentButtonsLabels;
        }

        public List<String> getPaymentButtonsConfirmations() {
            return paymentButtonsConfirmations;
        }

        public boolean isNoPaymentButtonVisible() {
            return noPaymentButtonVisible;
        }

        public String getNoPaymentButtonLabel() {
            return noPaymentButtonLabel;
        }

        public String getNoPaymentButtonConfirmation() {
            return noPaymentButtonConfirmation;
        }

        public boolean showClientPayment() {
            return showClientPayment;
        }
    }

    /**
     * Bundles everything one render of the current order needs. The stops and polyline come
     * straight from the order. The auto-click flag mirrors the editing flag, because in that state
     * the positive network button only polls the edit confirmation.
     */
    public static class OrderInfo {
        private long id;

        private SparseArray<CurrentOrder.Stop> addresses;

        private String routePolyLine;

        private NextStop nextStop;

        private ActionButtonStatuses actionButtonStatuses;

        private StatusLine statusLine;

        private boolean doWeNeedToShowEditButton;

        private boolean doWeNeedPositiveNetworkButtonAutoClick;

        private String onLoadAlert;

        public OrderInfo(CurrentOrder currentOrder,
                         ActionButtonStatuses actionButtonStatuses,
                         StatusLine statusLine,
                         NextStop nextStop,
                         boolean doWeNeedToShowEditButton,
                         String onLoadAlert) {
            this.id = currentOrder.getId();

            this.addresses = currentOrder.getRouteStops();
            this.routePolyLine = currentOrder.getRoutePolyline();
            this.nextStop = nextStop;

            this.actionButtonStatuses = actionButtonStatuses;
            this.statusLine = statusLine;
            this.doWeNeedToShowEditButton = doWeNeedToShowEditButton;
            this.doWeNeedPositiveNetworkButtonAutoClick = currentOrder.isEditing();
            this.onLoadAlert = onLoadAlert;
        }

        public long getId() {
            return id;
        }

        public SparseArray<CurrentOrder.Stop> getAddresses() {
            return addresses;
        }

        public String getRoutePolyLine() {
            return routePolyLine;
        }

        public NextStop getNextStop() {
            return nextStop;
        }

        public ActionButtonStatuses getActionButtonStatuses() {
            return actionButtonStatuses;
        }

        public StatusLine getStatusLine() {
            return statusLine;
        }

        public boolean doWeNeedToShowEditButton() {
            return doWeNeedToShowEditButton;
        }

        public boolean doWeNeedPositiveNetworkButtonAutoClick() {
            return doWeNeedPositiveNetworkButtonAutoClick;
        }

        public String getOnLoadAlert() {
            return onLoadAlert;
        }
    }


}
