/*
 * First login step: collects a phone number, requests an SMS code for it in a background task
 * fragment and, on success, opens the code-entry screen with that number. If the login use case
 * says no login is needed, the screen skips its layout and forwards to the post-login launcher.
 * Task progress and completion come back through getProgressBarHelper and taskFragmentCompleted by
 * request code.
 */
package pro.bratedor.gruzer.activities.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import pro.bratedor.gruzer.R;
import pro.bratedor.gruzer.app.GApp;
import pro.bratedor.gruzer.tools.phoneview.PhoneEditView;

import ru.ixtalia.uitools.alert.AlertHelper;
import ru.ixtalia.uitools.error.ErrorHelper;
import ru.ixtalia.uitools.progress.ProgressBarHelper;
import ru.ixtalia.uitools.progress_taskfragment.IndeterminateProgressExceptionResultTaskFragment;
import ru.ixtalia.uitools.progress_taskfragment.IndeterminateProgressTaskFragmentFactory;
import ru.ixtalia.uitools.progress_taskfragment.ProgressTaskFragmentCallback;

public class LoginActivity extends FragmentActivity implements ProgressTaskFragmentCallback<View, Exception> {

    /**
     * The only request code this activity expects; any other code makes the callbacks throw.
     */
    private final int SMS_TASK_REQUEST_CODE = 1001;

    private ProgressBarHelper<View> progressBarHelper;
    private View buttonOk;
    private PhoneEditView phoneEditView;
    private RequestSMSCodeTaskFragment taskFragment;
    /**
     * Number sent with the latest request, captured when OK is clicked.
     */
    private String requestedPhoneNumber;


    public static void startActivity(Context src) {
        Intent intent = new Intent(src, LoginActivity.class);
        // Starts a new task and clears the existing one, so earlier screens are not left on the
        // back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        src.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When login is not needed, no views, listeners or task fragment are set up, so those
        // fields stay null for this instance.
        if (!GApp.cnt().getLoginUC().doWeNeedToLogin()) {
            PostLoginLauncherActivity.startActivity(this);
        } else {
            setContentView(R.layout.login_login_activity);
            buttonOk = findViewById(R.id.button_ok);
            phoneEditView = (PhoneEditView) findViewById(R.id.phone_edit_view);
            progressBarHelper = new ProgressBarHelper<>(findViewById(R.id.progress_frame), null, new View[]{buttonOk});

            // The phone view's own OK action and the button both lead to the same handler.
            phoneEditView.setOkClickListener(new PhoneEditView.OkClickListener() {
                @Override
                public void okClicked() {
                    buttonOkClicked();
                }
            });
            buttonOk.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    buttonOkClicked();
                }
            });

            taskFragment = IndeterminateProgressTaskFragmentFactory.createAndAttachInstance(this, RequestSMSCodeTaskFragment.class, SMS_TASK_REQUEST_CODE);
        }
    }

    private void buttonOkClicked() {
        // An empty field raises an alert and sends no request.
        if (phoneEditView.getText().length() == 0) {
            AlertHelper.alert(LoginActivity.this, R.string.login_error_enter_phone);
        } else {
            requestedPhoneNumber = getPhoneNumberFromEditText();
            taskFragment.execute(requestedPhoneNumber);
        }
    }

    private void goToEnterSMSCodeActivity() {
        EnterSMSCodeActivity.startActivity(this, requestedPhoneNumber);
    }

    private String getPhoneNumberFromEditText() {
        // Prepends the country prefix to the field's text, e.g. "123" becomes "+7123".
        return "+7" + phoneEditView.getText().toString();
    }

    @Override
    public ProgressBarHelper<View> getProgressBarHelper(int requestCode) {
        if (requestCode == SMS_TASK_REQUEST_CODE) {
            return progressBarHelper;
        } else {
            throw new RuntimeException("WTF?");
        }
    }

    @Override
    public void taskFragmentCompleted(int requestCode, Exception exception) {
        if (requestCode == SMS_TASK_REQUEST_CODE) {
            // A false result means there was no error to handle, which is treated as success.
            if (!ErrorHelper.handleCommonException(LoginActivity.this, exception, null)) {
                // The number the code was requested for is passed on, even if the field was
                // edited while the request ran.
                goToEnterSMSCodeActivity();
            }
        } else {
            throw new RuntimeException("WTF?");
        }
    }

    public static class RequestSMSCodeTaskFragment extends IndeterminateProgressExceptionResultTaskFragment<LoginActivity, String, Void> {
        @Override
        protected void doInBackgroundWithException(ICanPublishProgress iCanPublishProgress, String[] params) throws Exception {
            String phoneNumber = params[0];
            GApp.cnt().getLoginUC().requestSMSCode(phoneNumber);
        }
    }

}
