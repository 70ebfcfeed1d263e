/*
 * Shows statistics for one chosen month and reloads them whenever the month changes. A MonthView
 * holds the year and month. The previous and next buttons step it, and a tap on it opens a month
 * list. Each of these paths then calls updateStatisticsAsync, which hands the year and a 1-based
 * month to StatisticsTaskFragment, and that task fetches the data in the background through the
 * app's statistics use case. The isLoading flag is raised in onPreExecute and cleared in
 * onPostExecute, and all three listeners ignore taps while it is set.
 */
package pro.bratedor.gruzer.activities.profile.stats;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import pro.bratedor.gruzer.R;
import pro.bratedor.gruzer.app.GApp;
import pro.bratedor.gruzer.entities.Statistics;

import ru.ixtalia.tools.calendar.CalendarHelper;
import ru.ixtalia.tools.log.ALog;
import ru.ixtalia.uitools.progress_taskfragment.f.IndeterminateProgressFTaskFragmentFactory;
import ru.ixtalia.uitools.progress_taskfragment.f.IndeterminateProgressFTaskResultFragment;
import ru.ixtalia.uitools.taskfragment.TaskFragmentResult;

public class MonthStatisticsFragment extends BaseStatisticsFragment {

    /**
     * Request code for the attached task fragment; onCreate and getTaskRequestCode both use this
     * value, while TotalStatisticsFragment uses 1003 for its own task.
     */
    private static final int STATISTICS_TASK_FRAGMENT_REQUEST_CODE = 1001;

    private View buttonPrevMonth;
    private View buttonNextMonth;
    private MonthView monthView;

    private StatisticsTaskFragment statisticsTaskFragment;

    /**
     * Written only by StatisticsTaskFragment and read by the three click listeners; it stays true
     * from onPreExecute until onPostExecute of a request.
     */
    private boolean isLoading = false;

    private View.OnClickListener buttonPrevMonthClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if(isLoading)
                return;
            // The view is moved before the reload so that updateStatisticsAsync reads the new year
            // and month from it.
            monthView.prevMonth();
            updateStatisticsAsync();
        }
    };

    private View.OnClickListener buttonNextMonthClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if(isLoading)
                return;
            monthView.nextMonth();
            updateStatisticsAsync();
        }
    };

    private View.OnClickListener monthViewOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(isLoading)
                return;
            final List<String> itemsStrings = new ArrayList<String>();
            final List<Calendar> itemsCalendars = new ArrayList<Calendar>();
            // Stays 0, the newest month, when the month the view shows is not in the list.
            int selectedPosition = 0;
            int i = 0;

            // Offer every month from the current one back to January 2015
            final Calendar date = Calendar.getInstance();
            final Calendar stopDate = CalendarHelper.create(2014, Calendar.DECEMBER, 31);
            // Walks back one month per pass while the date is still after the stop date: starting
            // on 15 March 2015 it adds March, February and January 2015, then reaches 15 December
            // 2014, which is not after 31 December 2014, and stops.
            while (date.after(stopDate)) {
                // Clones are stored because date keeps being moved; the two lists share indexes,
                // so the dialog's which picks the matching Calendar.
                itemsCalendars.add((Calendar) date.clone());
                itemsStrings.add(CalendarHelper.format(date, "LLLL yyyy"));
                if (date.get(Calendar.YEAR) == monthView.getYear()
                        && date.get(Calendar.MONTH) == monthView.getMonth()) {
                    selectedPosition = i;
                }
                date.add(Calendar.MONTH, -1);
                i++;
            }
            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setItems(itemsStrings.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Calendar selected = itemsCalendars.get(which);
                    // setDate moves the view to day 1 of the chosen month before the reload reads
                    // it.
                    monthView.setDate(selected.get(Calendar.YEAR), selected.get(Calendar.MONTH));
                    updateStatisticsAsync();
                }
            });
            final AlertDialog dialog = builder.create();
            final int selectedPositionFinal = selectedPosition;
            // Posted so that the selection runs after dialog.show() below has put the list on
            // screen, scrolling it to the month already shown.
            dialog.getListView().post(new Runnable() {
                @Override
                public void run() {
                    dialog.getListView().setSelection(selectedPositionFinal);
                }
            });
            dialog.show();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ALog.info("MonthStatisticsFragment.onCreate ------------");
        super.onCreate(savedInstanceState);
        // Creates the task fragment and attaches it to this fragment under the request code.
        statisticsTaskFragment = IndeterminateProgressFTaskFragmentFactory.createAndAttachInstance(this, StatisticsTaskFragment.class, STATISTICS_TASK_FRAGMENT_REQUEST_CODE);
    }

    @Override
    public void onAdditionalCreateView(View v) {
        monthView = (MonthView)v.findViewById(R.id.month_view);
        buttonPrevMonth = v.findViewById(R.id.button_prev_day);
        buttonNextMonth = v.findViewById(R.id.button_next_day);
        buttonPrevMonth.setOnClickListener(buttonPrevMonthClickListener);
        buttonNextMonth.setOnClickListener(buttonNextMonthClickListener);
        monthView.setOnClickListener(monthViewOnClickListener);
    }

    @Override
    public void onDestroyView() {
        ALog.info("MonthStatisticsFragment.onDestroyView ------------");
        super.onDestroyView();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.statistics_month_frgmt;
    }

    @Override
    protected int getTaskRequestCode() {
        return STATISTICS_TASK_FRAGMENT_REQUEST_CODE;
    }

    @Override
    public void updateStatisticsAsync(){
        // Passes year and month as the Integer params that doInBackgroundWithException reads as
        // params[0] and params[1].
        statisticsTaskFragment.executeInPost(monthView.getYear(), getMonthIntRepresentation(monthView));
    }

    // Converts the zero-based Calendar month into 1..12
    private static int getMonthIntRepresentation(final MonthView monthView){
        // Calendar.MARCH is 2, so March gives 3; any other value throws.
        switch(monthView.getMonth()){
            case Calendar.JANUARY: return 1;
            case Calendar.FEBRUARY: return 2;
            case Calendar.MARCH: return 3;
            case Calendar.APRIL: return 4;
            case Calendar.MAY: return 5;
            case Calendar.JUNE: return 6;
            case Calendar.JULY: return 7;
            case Calendar.AUGUST: return 8;
            case Calendar.SEPTEMBER: return 9;
            case Calendar.OCTOBER: return 10;
            case Calendar.NOVEMBER: return 11;
            case Calendar.DECEMBER: return 12;
            default: throw new RuntimeException("invalid calendar");
        }
    }

    /**
     * Static nested task bound to the host fragment type, taking Integer params, no progress value
     * and a Statistics result.
     */
    public static class StatisticsTaskFragment extends IndeterminateProgressFTaskResultFragment<MonthStatisticsFragment, Integer, Void, Statistics> {
        @Override
        protected void onPreExecute(MonthStatisticsFragment fragment) {
            // Raised before super so the listeners are blocked from the start of the request.
            fragment.isLoading = true;
            super.onPreExecute(fragment);
        }

        @Override
        protected Statistics doInBackgroundWithException(final ICanPublishProgress iCanPublishProgress, final Integer... params) throws Exception {
            return GApp.cnt().getStatisticsUC().getMonthStatistics(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(MonthStatisticsFragment fragment, TaskFragmentResult<Statistics> statisticsTaskFragmentResult) {
            super.onPostExecute(fragment, statisticsTaskFragmentResult);
            // Cleared after super has handled the result, which lets taps through again.
            fragment.isLoading = false;
        }
    }
}
