/*
 * Screen that collects a feedback message and an optional order number and sends them through the
 * feedback use case off the main thread. Callers open it through one of the two startActivity
 * overloads; the one taking an order id pre-fills and locks the order field. Pressing done
 * validates the input in buttonDoneClicked, which hands the values to SendFeedbackTaskFragment.
 * That fragment runs the send in the background and reports back through getProgressBarHelper and
 * taskFragmentCompleted, both keyed by SEND_FEEDBACK_REQUEST_CODE. When the send completes, a
 * toast is shown and the screen closes.
 */
package pro.bratedor.gruzer.activities.feedback;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import pro.bratedor.gruzer.R;
import pro.bratedor.gruzer.activities.base.ToolBarActivity;
import pro.bratedor.gruzer.app.GApp;

import ru.ixtalia.tools.string.StringHelper;
import ru.ixtalia.uitools.alert.AlertHelper;
import ru.ixtalia.uitools.error.ErrorHelper;
import ru.ixtalia.uitools.progress.ProgressBarHelper;
import ru.ixtalia.uitools.progress_taskfragment.IndeterminateProgressTaskFragmentFactory;
import ru.ixtalia.uitools.progress_taskfragment.IndeterminateProgressTaskResultFragment;
import ru.ixtalia.uitools.progress_taskfragment.ProgressTaskFragmentCallback;
import ru.ixtalia.uitools.taskfragment.TaskFragment;
import ru.ixtalia.uitools.taskfragment.TaskFragmentResult;
import ru.ixtalia.uitools.toast.ToastHelper;

public class FeedbackActivity extends ToolBarActivity implements ProgressTaskFragmentCallback<View, TaskFragmentResult<Void>> {

    private static final String ORDER_ID_EXTRA_KEY = "ORDER_ID_EXTRA_KEY";

    private EditText editOrder;
    private EditText editMessage;
    private View buttonDone;

    private ProgressBarHelper<View> progressBarHelper;

    /**
     * Opens the screen bound to one order; the id travels as a long extra, and onCreate makes the
     * order field read-only.
     */
    public static void startActivity(Context src, long orderId) {
        Intent i = new Intent(src, FeedbackActivity.class);
        i.putExtra(ORDER_ID_EXTRA_KEY, orderId);
        src.startActivity(i);
    }

    /**
     * No extra is set, so the order field stays editable and may be left blank.
     */
    public static void startActivity(Context src) {
        Intent i = new Intent(src, FeedbackActivity.class);
        src.startActivity(i);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.feedback_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        editOrder = (EditText)findViewById(R.id.edit_order);
        editMessage = (EditText)findViewById(R.id.edit_message);
        buttonDone = findViewById(R.id.button_done);

        // hasExtra is checked first, so the 0 default of getLongExtra never shows up on a screen
        // opened without an order.
        if (getIntent().hasExtra(ORDER_ID_EXTRA_KEY)) {
            long orderId = getIntent().getLongExtra(ORDER_ID_EXTRA_KEY, 0);
            editOrder.setText(Long.toString(orderId));
            editOrder.setEnabled(false);
        }

        progressBarHelper = new ProgressBarHelper<>(findViewById(R.id.progress_frame), null, null);

        buttonDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonDoneClicked();
            }
        });

        // The task fragment is created and attached here, so it exists before any click can reach
        // buttonDoneClicked.
        sendFeedbackTaskFragment = IndeterminateProgressTaskFragmentFactory.createAndAttachInstance(
                this, SendFeedbackTaskFragment.class, SEND_FEEDBACK_REQUEST_CODE);
    }

    private void buttonDoneClicked() {

        // Only an empty message blocks sending; whitespace-only text has a non-zero length and
        // passes.
        if (editMessage.getText().length() == 0) {
            AlertHelper.alert(this, R.string.feedback_no_message_alert);
        } else {

            // Stays null when the order field is blank, so feedback can be sent without an order.
            Long orderId = null;

            try {
                String orderIdStr = editOrder.getText().toString();
                if (!StringHelper.isNullOrEmpty(orderIdStr)) {
                    // Input that is not a plain decimal long throws NumberFormatException and
                    // stops the send with an alert. Examples are "12a", or "99999999999999999999",
                    // which exceeds Long.MAX_VALUE.
                    orderId = Long.parseLong(orderIdStr);
                }
            } catch (NumberFormatException e) {
                AlertHelper.alert(this, R.string.feedback_invalid_order_id);
                return;
            }

            // The parameters are positional: index 0 is the nullable order id and index 1 the
            // message, matching the casts in doInBackgroundWithException.
            sendFeedbackTaskFragment.execute(orderId, editMessage.getText().toString());
        }
    }


    ////////////////////////////////////////////////////////////////////////////////////////
    ////////////////   TASK FRAGMENT
    ////////////////////////////////////////////////////////////////////////////////////////


    public static class SendFeedbackTaskFragment extends IndeterminateProgressTaskResultFragment<
                    FeedbackActivity, Object, Void, Void> {

        @Override
        protected Void doInBackgroundWithException(TaskFragment<FeedbackActivity, Object, Void, TaskFragmentResult<Void>>.ICanPublishProgress iCanPublishProgress, Object... params)
                throws Exception {

            // Any exception from sendFeedback is not caught here, so it propagates out of this
            // method to the base class.
            GApp.cnt().getFeedbackUC().sendFeedback((Long)params[0], (String)params[1]);

            return null;
        }
    }

    private static final int SEND_FEEDBACK_REQUEST_CODE = 1002;
    private SendFeedbackTaskFragment sendFeedbackTaskFragment;

    /**
     * Only the send request has a progress helper; any other request code throws.
     */
    @Override
    public ProgressBarHelper<View> getProgressBarHelper(int requestCode) {
        if (requestCode == SEND_FEEDBACK_REQUEST_CODE) {
            return progressBarHelper;
        } else {
            throw new RuntimeException("WTF?");
        }
    }

    @Override
    public void taskFragmentCompleted(int requestCode, TaskFragmentResult<Void> result) {

        if (requestCode == SEND_FEEDBACK_REQUEST_CODE) {

            // A false return from handleCommonException is treated as success: the user sees a
            // confirmation toast and the screen closes.
            if (!ErrorHelper.handleCommonException(this, result.getException())) {
                ToastHelper.show(this, R.string.feedback_message_sent);
                finish();
            }

        } else {
            throw new RuntimeException("WTF?");
        }
    }
}
