/*
 * Shows total statistics, which take no date. updateStatisticsAsync starts TStatisticsTaskFragment
 * with no arguments, and that task fetches the totals in the background through the app's
 * statistics use case. The task fragment is created in onCreate under request code 1003, the same
 * code getTaskRequestCode reports.
 */
package pro.bratedor.gruzer.activities.profile.stats;

import android.os.Bundle;
import android.view.View;

import pro.bratedor.gruzer.R;
import pro.bratedor.gruzer.app.GApp;
import pro.bratedor.gruzer.entities.Statistics;

import ru.ixtalia.tools.log.ALog;
import ru.ixtalia.uitools.progress_taskfragment.f.IndeterminateProgressFTaskFragmentFactory;
import ru.ixtalia.uitools.progress_taskfragment.f.IndeterminateProgressFTaskResultFragment;

public class TotalStatisticsFragment extends BaseStatisticsFragment {

    private static final int STATISTICS_TASK_FRAGMENT_REQUEST_CODE = 1003;

    private TStatisticsTaskFragment statisticsTaskFragment;

    @Override
    public void onCreate(final Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        ALog.info("TotalStatisticsFragment.onCreate ------------");
        statisticsTaskFragment = IndeterminateProgressFTaskFragmentFactory.createAndAttachInstance(this, TStatisticsTaskFragment.class,
                STATISTICS_TASK_FRAGMENT_REQUEST_CODE);
    }

    @Override
    public void onAdditionalCreateView(View v) {
    }

    @Override
    public void onDestroyView() {
        ALog.info("TotalStatisticsFragment.onDestroyView ------------");
        super.onDestroyView();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.statistics_total_frgmt;
    }

    @Override
    protected int getTaskRequestCode() {
        ALog.info("TotalStatisticsFragment.getTaskRequestCode ------------");return STATISTICS_TASK_FRAGMENT_REQUEST_CODE;
    }

    @Override
    public void updateStatisticsAsync(){
        // Called with no params, matching the task's Void parameter type.
        statisticsTaskFragment.executeInPost();
    }

    /**
     * Overrides only the background step, so progress display and result delivery come from the
     * base class.
     */
    public static class TStatisticsTaskFragment extends IndeterminateProgressFTaskResultFragment<TotalStatisticsFragment, Void, Void, Statistics> {
        @Override
        protected Statistics doInBackgroundWithException(final ICanPublishProgress iCanPublishProgress, final Void... unused) throws Exception {
            return GApp.cnt().getStatisticsUC().getTotalStatistics();
        }
    }

}
