/*
 * Confirms the start of a work shift. Pressing OK runs OpenWorkshiftTask in a task fragment, which
 * calls ProfileUC.openWorkshift, and the outcome comes back through taskFragmentCompleted. Only
 * when the error helper does not handle that outcome is WorkshiftService started and the screen
 * closed.
 */
package pro.bratedor.gruzer.activities.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import pro.bratedor.gruzer.R;
import pro.bratedor.gruzer.activities.base.ToolBarActivity;
import pro.bratedor.gruzer.app.GApp;
import pro.bratedor.gruzer.services.workshift.WorkshiftService;

import ru.ixtalia.uitools.error.ErrorHelper;
import ru.ixtalia.uitools.progress.ProgressBarHelper;
import ru.ixtalia.uitools.progress_taskfragment.IndeterminateProgressExceptionResultTaskFragment;
import ru.ixtalia.uitools.progress_taskfragment.IndeterminateProgressTaskFragmentFactory;
import ru.ixtalia.uitools.progress_taskfragment.ProgressTaskFragmentCallback;

public class StartWorkshiftActivity extends ToolBarActivity
		implements ProgressTaskFragmentCallback<View,Exception> {

	/**
	 * Request code that ties the attached task fragment to the callbacks below.
	 */
	private static final int OPEN_WORKSHIFT_CODE = 1003;

	private OpenWorkshiftTask openWorkshiftTask;
	private View buttonOk;
	private ProgressBarHelper<View> progressBarHelper;

	public static void startActivity(Context src) {
		Intent i = new Intent(src, StartWorkshiftActivity.class);
		src.startActivity(i);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.start_workshift_activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		buttonOk = findViewById(R.id.button_ok);

		progressBarHelper = new ProgressBarHelper<>(
				findViewById(R.id.progress_frame),
				null,
				new View[]{buttonOk});

		openWorkshiftTask = IndeterminateProgressTaskFragmentFactory.createAndAttachInstance(
				this, OpenWorkshiftTask.class, OPEN_WORKSHIFT_CODE);

		buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buttonOkClicked();
			}
		});
	}

	/**
	 * The two values become params[0] (loaderman count, 0) and params[1] (duration estimate, 8) of
	 * OpenWorkshiftTask, in that order.
	 */
	private void buttonOkClicked() {
		int loadermanCount = 0;
		int durationEstimate = 8;
		openWorkshiftTask.execute(loadermanCount, durationEstimate);
	}

	@Override
	public void taskFragmentCompleted(int requestCode, Exception e) {
		switch (requestCode) {
			case OPEN_WORKSHIFT_CODE: {
				// The service is started only after the shift is opened and handleCommonException
				// returns false.
				if (!ErrorHelper.handleCommonException(this, e, null)) {
					WorkshiftService.startService();
					finish();
				}
				break;
			}
			default:
				// Only OPEN_WORKSHIFT_CODE is registered here, so any other code is treated as a
				// programming error.
				throw new RuntimeException("WTF?");
		}
	}

	@Override
	public ProgressBarHelper<View> getProgressBarHelper(int requestCode) {
		switch (requestCode) {
			case OPEN_WORKSHIFT_CODE:
				return progressBarHelper;
			default:
				throw new RuntimeException("WTF?");
		}
	}

	public static class OpenWorkshiftTask
			extends IndeterminateProgressExceptionResultTaskFragment<StartWorkshiftActivity, Integer, Void> {

		@Override
		protected void doInBackgroundWithException(ICanPublishProgress iCanPublishProgress, Integer... params) throws Exception {
			// Reads the parameters by position, so execute must pass both values in the order set
			// by buttonOkClicked.
			GApp.cnt().getProfileUC().openWorkshift(params[0], params[1]);
		}
	}
}
