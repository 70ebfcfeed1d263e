/*
 * Supplies the statistics tabs: positions 0, 1 and 2 map to the day, month and total fragments,
 * with titles read from string resources through the application.
 */
package pro.bratedor.gruzer.activities.profile.stats;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import pro.bratedor.gruzer.R;
import pro.bratedor.gruzer.app.GApp;

public class StatisticsViewPagerAdapter extends FragmentStatePagerAdapter{

    public StatisticsViewPagerAdapter(FragmentManager fm){
        super(fm);
    }

    @Override
    public CharSequence getPageTitle(final int position){
        return position == 0 ? GApp.getApp().getString(R.string.statistics_tab_day) :
                position == 1 ? GApp.getApp().getString(R.string.statistics_tab_month) :
                        position == 2 ? GApp.getApp().getString(R.string.statistics_tab_title) : "";
    }

    @Override
    public Fragment getItem(final int position) {
        // A new fragment is built on each call; the pager only asks for positions below getCount,
        // so it never receives the null branch.
        return position == 0 ? new DayStatisticsFragment() :
                position == 1 ? new MonthStatisticsFragment() :
                        position == 2 ? new TotalStatisticsFragment() : null;
    }

    @Override
    public int getCount() {
        return 3;
    }
}
