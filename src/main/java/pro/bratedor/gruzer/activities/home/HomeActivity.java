package pro.bratedor.gruzer.activities.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.example.android.common.view.SlidingTabLayout;

import pro.bratedor.gruzer.R;
import pro.bratedor.gruzer.activities.base.ToolBarActivity;
import pro.bratedor.gruzer.activities.order.CurrentOrderActivity;
import pro.bratedor.gruzer.activities.profile.ProfileActivity;
import pro.bratedor.gruzer.app.GApp;
import pro.bratedor.gruzer.broadcasts.SessionClosedFromServerBroadcast;

import ru.ixtalia.uitools.alert.AlertHelper;

/**
 * The available and accepted orders in two tabs, the way to the profile, and the way back to the
 * current order when there is one.
 */
public class HomeActivity extends ToolBarActivity {

    private View buttonCurrentOrder;

    public static void startActivity(Context src) {
        Intent intent = new Intent(src, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        src.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.home_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
        SlidingTabLayout slidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tab_layout);
        slidingTabLayout.setDistributeEvenly(true);
        slidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.gruzer_green_base));
        viewPager.setAdapter(new OrdersViewPagerAdapter(getSupportFragmentManager()));
        slidingTabLayout.setViewPager(viewPager);

        buttonCurrentOrder = findViewById(R.id.button_current_order);
        buttonCurrentOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CurrentOrderActivity.startActivity(HomeActivity.this);
            }
        });
        findViewById(R.id.button_profile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProfileActivity.startActivity(HomeActivity.this);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        buttonCurrentOrder.setVisibility(GApp.cnt().getOrdersListUC().doWeNeedToShowCurrentOrderButton() ? View.VISIBLE : View.GONE);
        SessionClosedFromServerBroadcast.registerReceiver(this, sessionClosedReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SessionClosedFromServerBroadcast.unregisterReceiver(this, sessionClosedReceiver);
    }

    private BroadcastReceiver sessionClosedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AlertHelper.alert(HomeActivity.this, R.string.home_workshift_closed_by_server);
        }
    };
}
