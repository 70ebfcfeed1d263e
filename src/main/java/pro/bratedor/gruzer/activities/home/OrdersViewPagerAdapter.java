/*
 * Supplies the two tabs of the home pager: position 0 is the available-orders fragment and
 * position 1 the accepted-orders fragment, each titled from a string resource. Because getCount is
 * fixed at two, the empty-title and null-fragment branches apply only to other positions.
 */
package pro.bratedor.gruzer.activities.home;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import pro.bratedor.gruzer.R;
import pro.bratedor.gruzer.app.GApp;

public class OrdersViewPagerAdapter extends FragmentStatePagerAdapter {
    public OrdersViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return position == 0 ? GApp.getApp().getString(R.string.home_available) :
                position == 1 ? GApp.getApp().getString(R.string.home_accepted) :
                        "";
    }

    @Override
    public Fragment getItem(int position) {
        return position == 0 ? new AvailableOrdersFragment() :
                position == 1 ? new AcceptedOrdersFragment() :
                        null;
    }

    @Override
    public int getCount() {
        return 2;
    }
}
