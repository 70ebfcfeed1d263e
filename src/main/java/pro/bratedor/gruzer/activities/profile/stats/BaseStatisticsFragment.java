/*
 * Provides the shared screen for a statistics page: a progress frame, a statistics view and an
 * error panel with a retry button, all filled from the result of a background task. Subclasses
 * supply the layout, the task request code and the way to start the load. onCreateView inflates
 * the layout, lets the subclass bind its own views, then starts the first load. The task reports
 * back through getProgressBarHelper and taskFragmentCompleted, and each of these accepts only the
 * subclass's request code.
 */
package pro.bratedor.gruzer.activities.profile.stats;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import pro.bratedor.gruzer.R;
import pro.bratedor.gruzer.entities.Statistics;

import ru.ixtalia.tools.log.ALog;
import ru.ixtalia.uitools.error.ErrorHelper;
import ru.ixtalia.uitools.progress.ProgressBarHelper;
import ru.ixtalia.uitools.progress_taskfragment.ProgressTaskFragmentCallback;
import ru.ixtalia.uitools.taskfragment.FTaskCallbackFragment;
import ru.ixtalia.uitools.taskfragment.TaskFragmentResult;

public abstract class BaseStatisticsFragment extends FTaskCallbackFragment implements ProgressTaskFragmentCallback<View, TaskFragmentResult<Statistics>> {

    ProgressBarHelper<View> progressBarHelper;
    TextView textError;
    View buttonTryAgain;
    StatisticsView statisticsView;
    ViewGroup layoutError;

    public BaseStatisticsFragment()  {
        super();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // onCreateView is final, so this order always holds: base views, then
        // onAdditionalCreateView, then updateStatisticsAsync. A subclass's load may therefore rely
        // on its own views already being bound.
        int layoutId = getLayoutId();
        final View v = inflater.inflate(layoutId, container, false);

        progressBarHelper = new ProgressBarHelper<>(v.findViewById(R.id.progress_frame), null, null);

        textError = (TextView)v.findViewById(R.id.text_error);
        buttonTryAgain = v.findViewById(R.id.button_try_again);
        statisticsView = (StatisticsView) v.findViewById(R.id.statistics_view);

        layoutError = (ViewGroup) v.findViewById(R.id.layout_error);

        buttonTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateStatisticsAsync();
            }
        });

        onAdditionalCreateView(v);

        updateStatisticsAsync();

        return v;
    }

    protected abstract void onAdditionalCreateView(View v);

    @Override
    public void onDestroyView() {

        // Dropping the view references lets the old view tree be released while the fragment
        // itself lives on without a view.
        progressBarHelper = null;
        textError = null;
        buttonTryAgain = null;
        statisticsView = null;
        layoutError = null;
        super.onDestroyView();
    }

    @Override
    public ProgressBarHelper<View> getProgressBarHelper(int requestCode) {
        // Any other request code throws, so a task attached with a different code fails at once
        // instead of driving this progress frame.
        if(requestCode != getTaskRequestCode()){
            throw new RuntimeException("WTF?");
        }
        return progressBarHelper;
    }

    @Override
    public void taskFragmentCompleted(int requestCode, TaskFragmentResult<Statistics> result) {
        ALog.info(getClass().toString()+".taskFragmentCompleted ------------ " +requestCode);

        if(requestCode != getTaskRequestCode()){
            throw new RuntimeException("WTF?");
        }

        if(result.getException()!=null){

            // Errors that ErrorHelper handles itself show nothing here; any other error puts its
            // message in the error panel and leaves the last shown statistics in place.
            if(!ErrorHelper.handleExceptionIfRuntime(getContext(), result.getException())){
                textError.setText(result.getException().getMessage());
                layoutError.setVisibility(View.VISIBLE);
            }

        } else {
            // On success the error panel is hidden again, so a retry that succeeds clears an
            // earlier failure.
            layoutError.setVisibility(View.GONE);
            statisticsView.setStatistics(result.getResult());
        }
    }

    protected abstract int getLayoutId();

    protected abstract void updateStatisticsAsync();

    protected abstract int getTaskRequestCode();

}
