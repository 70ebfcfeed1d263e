/*
 * Hosts the statistics screen: a ViewPager filled by StatisticsViewPagerAdapter, with its tabs
 * shown in a SlidingTabLayout; startActivity opens it from any Context.
 */
package pro.bratedor.gruzer.activities.profile.stats;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.example.android.common.view.SlidingTabLayout;

import pro.bratedor.gruzer.R;
import pro.bratedor.gruzer.activities.base.ToolBarActivity;

public class StatisticsActivity extends ToolBarActivity {

    private ViewPager viewPager;
    private SlidingTabLayout slidingTabLayout;

    public static void startActivity(final Context src){
        final Intent i = new Intent(src, StatisticsActivity.class);
        src.startActivity(i);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.statistics_activity;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewPager = (ViewPager)findViewById(R.id.view_pager);
        slidingTabLayout = (SlidingTabLayout)findViewById(R.id.sliding_tab_layout);
        // A limit of 2 keeps every page of the three-page adapter alive, so switching tabs does
        // not rebuild the fragments.
        viewPager.setOffscreenPageLimit(2);
        slidingTabLayout.setDistributeEvenly(true);
        slidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.gruzer_green_base));
        final StatisticsViewPagerAdapter adapter = new StatisticsViewPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        // Must follow setAdapter, because the tab layout builds its tabs from the titles of the
        // pager's adapter.
        slidingTabLayout.setViewPager(viewPager);
    }

}
