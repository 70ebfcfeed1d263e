/*
 * Runs the one-time setup after a successful login behind a progress screen, then sends the user
 * to the home screen. onCreate attaches an InitTaskFragment and starts it; its background work
 * loads the driver profile, checks the work shift and current order, and starts WorkshiftService
 * when a shift is already under way. The result returns through taskFragmentCompleted: success
 * starts GCM registration and opens HomeActivity, while an unhandled failure shows its message and
 * hides the progress bar. The user can then retry the same task fragment or log out and return to
 * the login screen.
 */
package pro.bratedor.gruzer.activities.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import pro.bratedor.gruzer.R;
import pro.bratedor.gruzer.activities.home.HomeActivity;
import pro.bratedor.gruzer.app.GApp;
import pro.bratedor.gruzer.gcm.GCMRegistrationService;
import pro.bratedor.gruzer.services.workshift.WorkshiftService;
import pro.bratedor.gruzer.tools.LogoutHelper;
import pro.bratedor.gruzer.usecases.exception.UCException;
import pro.bratedor.gruzer.usecases.postlogin_launcher.PostLoginLauncherUC;

import ru.ixtalia.uitools.error.ErrorHelper;
import ru.ixtalia.uitools.progress.ProgressBarHelper;
import ru.ixtalia.uitools.taskfragment.ExceptionResultTaskFragment;
import ru.ixtalia.uitools.taskfragment.TaskFragment;
import ru.ixtalia.uitools.taskfragment.TaskFragmentCallback;
import ru.ixtalia.uitools.taskfragment.TaskFragmentFactory;

/**
 * Активити загрузчика, который включается после логина
 * <p/>
 */
public class PostLoginLauncherActivity extends FragmentActivity implements TaskFragmentCallback<Exception>
{
	//- Static

	public static void startActivity(Context src)
	{
		Intent i = new Intent(src, PostLoginLauncherActivity.class);
		// CLEAR_TASK only works together with NEW_TASK; together they make this activity the root
		// of a fresh task, so Back cannot return to the login screens.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
		src.startActivity(i);
	}

	//- Request codes

	private final int INIT_TASK_REQUEST_CODE = 1001;

	//- Widgets

	private TextView textError;

	/**
	 * Wraps the progress frame; it is shown while the init task runs and hidden only when the task
	 * fails.
	 */
	private ProgressBarHelper<View> progressBarHelper;

	//- Task fragments

	private InitTaskFragment taskFragment;

	//- Activity lifecycle

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.postlogin_launcher_activity);

		textError = (TextView) findViewById(R.id.text_error);
		progressBarHelper = new ProgressBarHelper<>(findViewById(R.id.progress_frame), null, null);

		findViewById(R.id.button_try_again).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buttonTryAgainClicked();
			}
		});

		findViewById(R.id.button_go_back_to_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buttonGoBackToLoginClicked();
			}
		});

		progressBarHelper.showProgressBar();

		// The request code given here is the one taskFragmentCompleted checks; any other code
		// there throws.
		taskFragment = TaskFragmentFactory.createAndAttachInstance(this, InitTaskFragment.class, INIT_TASK_REQUEST_CODE);
		taskFragment.executeInPost();
	}

	/**
	 * If logout fails, the error is shown and the user stays here rather than going to a login
	 * screen with a half-cleared session.
	 */
	private void buttonGoBackToLoginClicked()
	{
		try {
			LogoutHelper.logout();
		} catch (UCException e) {
			ErrorHelper.logAndAlert(this, e);
			return;
		}

		LoginActivity.startActivity(this);
	}

	/**
	 * Reuses the fragment attached in onCreate, so a retry reports back through the same callback
	 * and request code.
	 */
	private void buttonTryAgainClicked()
	{
		progressBarHelper.showProgressBar();
		taskFragment.execute();
	}

	//- Helpers

	private void goToHomeActivity()
	{
		HomeActivity.startActivity(this);
	}

	//- Task fragment callbacks

	public static class InitTaskFragment extends ExceptionResultTaskFragment<PostLoginLauncherActivity, Void, Void>
	{
		/**
		 * Runs off the UI thread; any exception thrown here is not caught in this method and
		 * reaches taskFragmentCompleted as its argument, where null means success.
		 */
		@Override
		protected void doInBackgroundWithException(TaskFragment<PostLoginLauncherActivity, Void, Void, Exception>.ICanPublishProgress iCanPublishProgress, Void[] params) throws Exception
		{
			PostLoginLauncherUC postLoginLauncherUC = GApp.cnt().getPostLoginLauncherUC();

			postLoginLauncherUC.loadDriverProfileIfNeeded();
			PostLoginLauncherUC.Result result = postLoginLauncherUC.checkWorkshiftAndCurrentOrderState();

			// Если смена уже идет, запускаем сервис смены
			if(
					result == PostLoginLauncherUC.Result.WORKSHIFT_WAS_DOWNLOADED ||
					result == PostLoginLauncherUC.Result.WORKSHIFT_IS_LOCALLY_FOUND
			)
			{
				WorkshiftService.startService();
			}
		}
	}

	@Override
	public void taskFragmentCompleted(int requestCode, Exception e)
	{
		switch (requestCode)
		{
			case INIT_TASK_REQUEST_CODE:
		        break;
			default:
				throw new RuntimeException("WTF?");
		}

		if(e != null)	// исключение
		{
			// Only when ErrorHelper does not take the exception itself does the screen show the
			// message and stop the progress, leaving the retry and back-to-login buttons usable.
			if(!ErrorHelper.handleExceptionIfRuntime(PostLoginLauncherActivity.this, e))
			{
				textError.setText(e.getMessage());
				PostLoginLauncherActivity.this.progressBarHelper.hideProgressBar();
			}
		}
		else			// исключений нет
		{
			// GCM registration starts only after the init task succeeded, just before the home
			// screen opens.
			GCMRegistrationService.startService(this);
			goToHomeActivity();
		}
	}
}
