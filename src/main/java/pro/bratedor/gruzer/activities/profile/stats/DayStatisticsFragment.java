/*
 * Shows statistics for one chosen day, with buttons to step a day back or forward and a date
 * picker to jump to any day. The date lives in DateView, and each change to it calls
 * updateStatisticsAsync. That method hands the date to a task fragment whose background step asks
 * the statistics use case for that day. The task sets isLoading before it starts and clears it
 * after it finishes, and the three date controls do nothing while the flag is set.
 */
package pro.bratedor.gruzer.activities.profile.stats;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;

import java.util.Calendar;

import pro.bratedor.gruzer.R;
import pro.bratedor.gruzer.app.GApp;
import pro.bratedor.gruzer.entities.Statistics;

import ru.ixtalia.tools.calendar.CalendarHelper;
import ru.ixtalia.tools.log.ALog;
import ru.ixtalia.uitools.progress_taskfragment.f.IndeterminateProgressFTaskFragmentFactory;
import ru.ixtalia.uitools.progress_taskfragment.f.IndeterminateProgressFTaskResultFragment;
import ru.ixtalia.uitools.taskfragment.FTaskFragment;
import ru.ixtalia.uitools.taskfragment.TaskFragmentResult;

public class DayStatisticsFragment extends BaseStatisticsFragment{

    private DateView dateView;
    private View buttonNextDay;
    private View buttonPrevDay;
    /**
     * Ties this fragment to its task: the same value attaches the task in onCreate and is returned
     * by getTaskRequestCode, which the base class checks on every callback.
     */
    private static final int STATISTICS_TASK_FRAGMENT_REQUEST_CODE = 1001;
    private StatisticsTaskFragment statisticsTaskFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ALog.info("DayStatisticsFragment.onCreate ------------");
        super.onCreate(savedInstanceState);
        // Created in onCreate rather than onCreateView, so the task exists before the base
        // onCreateView calls updateStatisticsAsync for the first load.
        statisticsTaskFragment = IndeterminateProgressFTaskFragmentFactory.createAndAttachInstance(this, StatisticsTaskFragment.class, STATISTICS_TASK_FRAGMENT_REQUEST_CODE);
    }

    @Override
    public void onAdditionalCreateView(View v) {
        dateView = (DateView) v.findViewById(R.id.date_view);
        buttonPrevDay = v.findViewById(R.id.button_prev_day);
        buttonNextDay = v.findViewById(R.id.button_next_day);
        buttonPrevDay.setOnClickListener(buttonPrevDayClickListener);
        buttonNextDay.setOnClickListener(buttonNextDayClickListener);
        dateView.setOnClickListener(dateViewOnClickListener);
    }

    @Override
    public void onDestroyView() {
        ALog.info("DayStatisticsFragment.onDestroyView ------------");
        super.onDestroyView();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.statistics_day_frgmt;
    }

    @Override
    protected int getTaskRequestCode() {
        return STATISTICS_TASK_FRAGMENT_REQUEST_CODE;
    }

    @Override
    public void updateStatisticsAsync() {
        ALog.info("DayStatisticsFragment.updateStatisticsAsync ------------");
        // Reads the date from dateView, so it works only while the view exists, after
        // onAdditionalCreateView has bound dateView.
        statisticsTaskFragment.executeInPost(dateView.getDate());
    }

    /**
     * Raised by the task's onPreExecute and cleared in its onPostExecute; the click listeners
     * below check it so they do not change the date while a load runs.
     */
    private boolean isLoading = false;

    private View.OnClickListener buttonPrevDayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(!isLoading) {
                // The day is shifted first so that the load below fetches the new date.
                dateView.prevDay();
                updateStatisticsAsync();
            }
        }
    };
    private View.OnClickListener buttonNextDayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(!isLoading) {
                dateView.nextDay();
                updateStatisticsAsync();
            }
        }
    };
    private View.OnClickListener dateViewOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(!isLoading) {
                Calendar date = dateView.getDate();
                // The dialog opens on the shown date; Calendar.MONTH is zero-based, and the month
                // passed back in onDateSet uses the same zero-based count.
                DatePickerDialog dialog = new DatePickerDialog(
                        getContext(),
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                dateView.setDate(CalendarHelper.create(year, monthOfYear, dayOfMonth));
                                updateStatisticsAsync();
                            }
                        },
                        date.get(Calendar.YEAR),
                        date.get(Calendar.MONTH),
                        date.get(Calendar.DAY_OF_MONTH)
                );
                dialog.show();
            }
        }
    };


    /**
     * A static nested class with the host fragment as a type parameter, so it keeps no hidden
     * reference to one fragment instance and receives the host in each callback.
     */
    public static class StatisticsTaskFragment extends IndeterminateProgressFTaskResultFragment<DayStatisticsFragment, Calendar, Void, Statistics> {

        @Override
        protected void onPreExecute(DayStatisticsFragment fragment) {
            // The flag is raised before super.onPreExecute, so clicks are blocked from the moment
            // the load begins.
            fragment.isLoading = true;
            super.onPreExecute(fragment);
        }

        @Override
        protected Statistics doInBackgroundWithException(FTaskFragment<DayStatisticsFragment, Calendar, Void, TaskFragmentResult<Statistics>>.ICanPublishProgress iCanPublishProgress, Calendar... params) throws Exception {
            ALog.info("DayStatisticsFragment.doInBackgroundWithException ------------");
            // params[0] is the Calendar given to executeInPost, that is, the date shown when the
            // load was started.
            return GApp.cnt().getStatisticsUC().getDayStatistics(params[0]);
        }

        @Override
        protected void onPostExecute(DayStatisticsFragment fragment, TaskFragmentResult<Statistics> statisticsTaskFragmentResult) {
            super.onPostExecute(fragment, statisticsTaskFragmentResult);
            // Cleared only after super.onPostExecute returns, so the controls stay blocked until
            // then.
            fragment.isLoading = false;
        }
    }

}
