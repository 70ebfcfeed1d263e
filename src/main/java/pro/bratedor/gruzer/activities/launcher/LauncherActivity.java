/*
 * Runs start-up work before login: a task fragment performs data migration and then app
 * initialisation in the background, and the activity reacts to its single completion callback. The
 * progress frame shows while the task runs. On success the login screen opens; on an error not
 * handled by ErrorHelper, the message and a retry button appear.
 */
package pro.bratedor.gruzer.activities.launcher;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import pro.bratedor.gruzer.R;
import pro.bratedor.gruzer.activities.login.LoginActivity;
import pro.bratedor.gruzer.app.GApp;
import pro.bratedor.gruzer.usecases.migration.MigrationUC;

import ru.ixtalia.tools.uncaught_exception.UncaughtExceptionHandler;
import ru.ixtalia.uitools.error.ErrorHelper;
import ru.ixtalia.uitools.progress.ProgressBarHelper;
import ru.ixtalia.uitools.taskfragment.ExceptionResultTaskFragment;
import ru.ixtalia.uitools.taskfragment.TaskFragmentCallback;
import ru.ixtalia.uitools.taskfragment.TaskFragmentFactory;

public class LauncherActivity extends FragmentActivity implements TaskFragmentCallback<Exception> {

    /**
     * Identifies the init task in taskFragmentCompleted; any other request code there throws.
     */
    private final int INIT_TASK_REQUEST_CODE = 1001;

    private View buttonTryAgain;
    private TextView textError;
    private ProgressBarHelper<View> progressBarHelper;
    private InitTaskFragment taskFragment;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher_activity);
        buttonTryAgain = findViewById(R.id.button_try_again);
        textError = (TextView) findViewById(R.id.text_error);
        progressBarHelper = new ProgressBarHelper<>(findViewById(R.id.progress_frame),null,null);

        buttonTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonTryAgainClicked();
            }
        });

        // The progress frame is shown before the task starts. Only the unhandled-error branch of
        // taskFragmentCompleted hides it again.
        progressBarHelper.showProgressBar();
        taskFragment = TaskFragmentFactory.createAndAttachInstance(this, InitTaskFragment.class, INIT_TASK_REQUEST_CODE);
        taskFragment.executeInPost();
    }

    /**
     * Runs the same task fragment again, so a retry repeats both migration and init from the
     * start.
     */
    private void buttonTryAgainClicked() {
        progressBarHelper.showProgressBar();
        taskFragment.execute();
    }

    private void goToLoginActivity() {
        LoginActivity.startActivity(this);
    }

    @Override
    public void taskFragmentCompleted(int requestCode, Exception exception) {
        if (requestCode == INIT_TASK_REQUEST_CODE) {
            if (exception != null) {
                // If ErrorHelper handles the exception, nothing else changes here, including the
                // progress frame.
                if (!ErrorHelper.handleExceptionIfRuntime(this, exception)) {
                    textError.setText(exception.getMessage());
                    progressBarHelper.hideProgressBar();

                    // A migration failure hides the retry button, so the error message becomes the
                    // final state of the screen.
                    if (exception instanceof MigrationUC.MigrationException) {
                        // Report the migration failure; retrying makes no sense
                        UncaughtExceptionHandler.trackImplicitly(exception);
                        buttonTryAgain.setVisibility(View.GONE);
                    }
                }
            } else {
                goToLoginActivity();
            }
        } else {
            throw new RuntimeException("WTF?");
        }
    }

    /**
     * Migration runs first, so if it throws, init is not reached; whatever exception comes out is
     * the result passed to taskFragmentCompleted.
     */
    public static class InitTaskFragment extends ExceptionResultTaskFragment<LauncherActivity, Void, Void> {
        @Override
        protected void doInBackgroundWithException(ICanPublishProgress iCanPublishProgress, Void[] nothing) throws Exception {
            GApp.cnt().getMigrationUC().doMigrationIfNeeded();
            GApp.cnt().getLauncherUC().init();
        }
    }

}
