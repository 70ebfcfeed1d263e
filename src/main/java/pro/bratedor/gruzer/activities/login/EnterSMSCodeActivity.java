/*
 * Second login step: shows the phone number the code was sent to, takes the SMS code and verifies
 * it in a background task fragment. A second task fragment requests the code again. Each task has
 * its own request code, progress helper and completion branch, and getProgressBarHelper and
 * taskFragmentCompleted dispatch on that code. A correct code opens the post-login launcher, a
 * wrong one shows an inline message, and other errors go to ErrorHelper. Leaving with Back needs
 * confirmation.
 */
package pro.bratedor.gruzer.activities.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import pro.bratedor.gruzer.R;
import pro.bratedor.gruzer.app.GApp;
import pro.bratedor.gruzer.usecases.login.LoginUC;

import ru.ixtalia.uitools.alert.AlertHelper;
import ru.ixtalia.uitools.edittext.EditTextHelper;
import ru.ixtalia.uitools.error.ErrorHelper;
import ru.ixtalia.uitools.progress.ProgressBarHelper;
import ru.ixtalia.uitools.progress_taskfragment.IndeterminateProgressExceptionResultTaskFragment;
import ru.ixtalia.uitools.progress_taskfragment.IndeterminateProgressTaskFragmentFactory;
import ru.ixtalia.uitools.progress_taskfragment.ProgressTaskFragmentCallback;
import ru.ixtalia.uitools.toast.ToastHelper;

public class EnterSMSCodeActivity extends FragmentActivity implements ProgressTaskFragmentCallback<View, Exception> {

    /**
     * Distinct codes keep the two tasks apart in the shared callbacks; any other code makes those
     * callbacks throw.
     */
    private final int VERIFY_TASK_REQUEST_CODE = 1002;
    private final int REQUEST_SMS_CODE_AGAIN_CODE = 1003;

    /**
     * Intent extra that carries the phone number from startActivity to onCreate.
     */
    private final static String PHONE_NUMBER_EXTRA_KEY = "PHONE_NUMBER_EXTRA_KEY";

    private String phoneNumber;
    private View buttonOk;
    private View buttonRequestAgain;
    private TextView textTitle;
    private TextView textWrongCode;
    private EditText editSmsCode;
    private VerifySMSCodeAndLoginTaskFragment verifyTaskFragment;
    private RequestSMSCodeAgainTaskFragment requestAgainTaskFragment;
    private ProgressBarHelper<View> verifyProgressBarHelper;
    private ProgressBarHelper<View> requestAgainProgressBarHelper;

    /**
     * Entry point for callers; the number given here is shown in the title and reused for every
     * resend.
     */
    public static void startActivity(Context src, String phoneNumber) {
        Intent intent = new Intent(src, EnterSMSCodeActivity.class);
        intent.putExtra(PHONE_NUMBER_EXTRA_KEY, phoneNumber);
        src.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once and kept for the title and for resend requests.
        phoneNumber = getIntent().getStringExtra(PHONE_NUMBER_EXTRA_KEY);
        setContentView(R.layout.login_enter_sms_code_activity);
        buttonOk = findViewById(R.id.button_ok);
        buttonRequestAgain = findViewById(R.id.text_request_sms_again);
        textTitle = (TextView) findViewById(R.id.text_title);
        textWrongCode = (TextView) findViewById(R.id.text_wrong_code);
        editSmsCode = (EditText) findViewById(R.id.edit_sms_code);
        // One helper per task, each with its own progress frame and button; getProgressBarHelper
        // hands them out by request code.
        verifyProgressBarHelper = new ProgressBarHelper<>(findViewById(R.id.progress_frame_login), null, new View[]{buttonOk});
        requestAgainProgressBarHelper = new ProgressBarHelper<>(findViewById(R.id.progress_frame_request_sms_again), null, new View[]{buttonRequestAgain});

        editSmsCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action submits the code; other editor actions return false and are
                // left to default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    EditTextHelper.hideKeyboard(editSmsCode);
                    buttonOkClicked();
                    return true;
                }
                return false;
            }
        });

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonOkClicked();
            }
        });
        buttonRequestAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonRequestAgainClicked();
            }
        });

        // Both task fragments are attached once here, and the click handlers later only call
        // execute on them.
        verifyTaskFragment = IndeterminateProgressTaskFragmentFactory.createAndAttachInstance(this, VerifySMSCodeAndLoginTaskFragment.class, VERIFY_TASK_REQUEST_CODE);
        requestAgainTaskFragment = IndeterminateProgressTaskFragmentFactory.createAndAttachInstance(this, RequestSMSCodeAgainTaskFragment.class, REQUEST_SMS_CODE_AGAIN_CODE);

        textTitle.setText(getResources().getString(R.string.login_enter_sms_title, phoneNumber));
        EditTextHelper.showKeyboard(editSmsCode);
    }

    /**
     * Resends to the number received in the intent.
     */
    private void buttonRequestAgainClicked() {
        requestAgainTaskFragment.execute(phoneNumber);
    }

    private void buttonOkClicked() {
        // An empty field shows an alert and starts no task.
        if (editSmsCode.getText().length() == 0) {
            AlertHelper.alert(EnterSMSCodeActivity.this, R.string.login_error_enter_sms_code);
        } else {
            // Clears any earlier wrong-code message before the new attempt.
            textWrongCode.setVisibility(View.GONE);
            verifyTaskFragment.execute(editSmsCode.getText().toString());
        }
    }

    private void goToPostLoginLauncherActivity() {
        PostLoginLauncherActivity.startActivity(this);
    }

    @Override
    public void onBackPressed() {
        // The screen closes only when the user answers yes; otherwise the activity stays.
        AlertHelper.yesNoAlert(this, R.string.login_enter_sms_back_warning, new AlertHelper.YesNoDefaultCallback() {
            @Override
            public void yesClicked() {
                EnterSMSCodeActivity.super.onBackPressed();
            }
        });
    }

    @Override
    public ProgressBarHelper<View> getProgressBarHelper(int requestCode) {
        if (requestCode == VERIFY_TASK_REQUEST_CODE) {
            return verifyProgressBarHelper;
        } else if (requestCode == REQUEST_SMS_CODE_AGAIN_CODE) {
            return requestAgainProgressBarHelper;
        } else {
            throw new RuntimeException("WTF?");
        }
    }

    @Override
    public void taskFragmentCompleted(int requestCode, Exception exception) {
        if (requestCode == VERIFY_TASK_REQUEST_CODE) {
            // With no exception the login succeeded.
            if (!handleVerifyException(exception)) {
                goToPostLoginLauncherActivity();
            }
        } else if (requestCode == REQUEST_SMS_CODE_AGAIN_CODE) {
            // If no error needed handling, a toast confirms that the code was sent again.
            if (!ErrorHelper.handleCommonException(EnterSMSCodeActivity.this, exception, null)) {
                ToastHelper.show(EnterSMSCodeActivity.this, R.string.login_request_sms_again_completed);
            }
        } else {
            throw new RuntimeException("WTF?");
        }
    }

    /**
     * Returns true whenever there was an exception, since it was shown to the user here, and false
     * only for null, which the caller treats as success. A wrong code reveals the inline label;
     * any other exception is logged and alerted.
     */
    private boolean handleVerifyException(Exception exception) {
        boolean isConsumed = false;
        if (exception != null) {
            if (exception instanceof LoginUC.WrongSMSCodeException) {
                textWrongCode.setVisibility(View.VISIBLE);
            } else {
                ErrorHelper.logAndAlert(EnterSMSCodeActivity.this, exception);
            }
            isConsumed = true;
        }
        return isConsumed;
    }

    public static class VerifySMSCodeAndLoginTaskFragment extends IndeterminateProgressExceptionResultTaskFragment<EnterSMSCodeActivity, String, Void> {
        @Override
        protected void doInBackgroundWithException(ICanPublishProgress iCanPublishProgress, String[] params) throws Exception {
            // The code string passed to execute arrives as the single parameter.
            String smsCode = params[0];
            GApp.cnt().getLoginUC().verifySMSCodeAndLogin(smsCode);
        }
    }

    public static class RequestSMSCodeAgainTaskFragment extends IndeterminateProgressExceptionResultTaskFragment<EnterSMSCodeActivity, String, Void> {
        @Override
        protected void doInBackgroundWithException(ICanPublishProgress iCanPublishProgress, String[] params) throws Exception {
            // The number from the activity's intent, passed to execute by the resend handler.
            String phoneNumber = params[0];
            GApp.cnt().getLoginUC().requestSMSCode(phoneNumber);
        }
    }

}
