/*
 * Shows the paged history of orders. Each load runs in a TaskFragment: the activity hands it a
 * copy of the orders loaded so far, and the background step asks the orders-history use case to
 * append the next page to that list and report whether it was the last. The whole list then
 * replaces the adapter's items. The first start, pull-to-refresh and the retry button clear the
 * list and load from the beginning; the adapter's load-more callback fetches the next page.
 */
package pro.bratedor.gruzer.activities.orders_history;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pro.bratedor.gruzer.R;
import pro.bratedor.gruzer.activities.base.ToolBarActivity;
import pro.bratedor.gruzer.activities.order.OrderActivity;
import pro.bratedor.gruzer.app.GApp;
import pro.bratedor.gruzer.tools.pulltorefresh.PullToRefreshView;
import pro.bratedor.gruzer.usecases.exception.UCException;
import pro.bratedor.gruzer.usecases.orders_history.OrdersHistoryUC;

import ru.ixtalia.uitools.autoload_recycylerview_adapter.AutoloadRecyclerAdapter;
import ru.ixtalia.uitools.progress_frame.ProgressFrame;
import ru.ixtalia.uitools.taskfragment.TaskFragment;
import ru.ixtalia.uitools.taskfragment.TaskFragmentCallback;
import ru.ixtalia.uitools.taskfragment.TaskFragmentFactory;

public class OrdersHistoryActivity extends ToolBarActivity implements TaskFragmentCallback<OrdersHistoryActivity.OrdersHistoryTaskResult>, AutoloadRecyclerAdapter.LoadmoreCallback {

    private final int ORDERS_HISTORY_TASK_REQUEST_CODE = 1005;

    private RecyclerView recyclerView;
    private View layoutError;
    private TextView textError;
    private View buttonTryAgain;

    private OrdersHistoryTaskFragment ordersHistoryTaskFragment;
    private OrdersAdapter adapter;

    /**
     * Set and cleared by the task fragment; checked by pull-to-refresh and load-more, so neither
     * starts while a load runs.
     */
    boolean isLoading = false;

    public static void startActivity(Context src) {
        Intent i = new Intent(src, OrdersHistoryActivity.class);
        src.startActivity(i);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.orders_history_activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Attached before anything else here, so the fragment exists when the first load runs at
        // the end of onCreate.
        ordersHistoryTaskFragment = TaskFragmentFactory.createAndAttachInstance(this, OrdersHistoryTaskFragment.class, ORDERS_HISTORY_TASK_REQUEST_CODE);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        layoutError = findViewById(R.id.layout_error);
        textError = (TextView) findViewById(R.id.text_error);
        buttonTryAgain = findViewById(R.id.button_try_again);

        final PullToRefreshView pullToRefreshView = (PullToRefreshView) findViewById(R.id.pull_to_refresh_view);
        pullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!isLoading) {
                    cleanAndLoadOrdersHistoryAsync();
                }
                // The pull indicator is hidden immediately, whether or not a load was started.
                pullToRefreshView.setRefreshing(false);
            }
        });

        buttonTryAgain.setOnClickListener(buttonTryAgainClickListener);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The ProgressFrame becomes the load-more view, and this activity is the callback the
        // adapter calls for the next page.
        adapter = new OrdersAdapter(this, new ProgressFrame(this), this, orderClickListener);
        recyclerView.setAdapter(adapter);

        cleanAndLoadOrdersHistoryAsync();
    }

    public void cleanAndLoadOrdersHistoryAsync() {

        // Empties the adapter first, so the load that follows copies an empty list and starts from
        // the first page. Load-more is re-enabled because an earlier last page may have switched
        // it off.
        adapter.setItems(new ArrayList<OrdersHistoryUC.OrderListItem>());
        adapter.resetLoadedItemsCount();
        adapter.notifyDataSetChanged();
        adapter.setLoadmoreEnabled(true);

        loadOrdersHistoryAsync();
    }

    public void loadOrdersHistoryAsync() {
        // Hides any earlier error or empty-list message before the new attempt.
        layoutError.setVisibility(View.GONE);
        // Passes a copy of the adapter's list; the background task appends to it directly.
        ordersHistoryTaskFragment.execute(new ArrayList<>(adapter.getItems()));
    }

    @Override
    public void taskFragmentCompleted(int requestCode, OrdersHistoryTaskResult result) {
        // On failure the adapter keeps its previous items, and the exception's message is shown in
        // the error layout.
        if (result.getException() != null) {
            textError.setText(result.getException().getMessage());
            layoutError.setVisibility(View.VISIBLE);
        } else {
            adapter.setItems(result.getItems());
            // Load-more stays enabled until the use case reports the last page.
            adapter.setLoadmoreEnabled(!result.isLastPageLoaded());
            adapter.notifyDataSetChanged();
            // The result holds every order loaded so far, not just the new page, so an empty list
            // means there are no orders at all.
            if (result.getItems().size() == 0) {
                textError.setText(R.string.orders_history_no_orders);
                layoutError.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void loadMore() {
        // Ignored while a load runs, so the same page is not requested twice.
        if (!isLoading)
            loadOrdersHistoryAsync();
    }

    private OrdersAdapter.ClickListener orderClickListener = new OrdersAdapter.ClickListener() {
        @Override
        public void onClicked(long orderId) {
            OrderActivity.startActivity(OrdersHistoryActivity.this, orderId);
        }
    };

    private View.OnClickListener buttonTryAgainClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            cleanAndLoadOrdersHistoryAsync();
        }
    };

    /**
     * Runs one page load for the activity. onPreExecute and onPostExecute receive the activity and
     * set and clear its isLoading flag around the background step.
     */
    public static class OrdersHistoryTaskFragment extends TaskFragment<OrdersHistoryActivity, List<OrdersHistoryUC.OrderListItem>, Void, OrdersHistoryTaskResult> {
        @Override
        protected void onPreExecute(OrdersHistoryActivity activity) {
            activity.isLoading = true;
            super.onPreExecute(activity);
        }

        @Override
        protected OrdersHistoryTaskResult doInBackground(ICanPublishProgress iCanPublishProgress, List<OrdersHistoryUC.OrderListItem>... args) {
            OrdersHistoryTaskResult result;
            try {
                List<OrdersHistoryUC.OrderListItem> items = args[0];
                // The use case appends to items in place and returns true when no further page
                // exists; that same list is then returned as the result.
                boolean lastPageLoaded = GApp.cnt().getOrdersHistoryUC().loadMoreCompletedOrders(items);
                result = new OrdersHistoryTaskResult(lastPageLoaded, items, null);
            } catch (UCException e) {
                // On a use-case error the result carries null items and is marked as the last
                // page; taskFragmentCompleted reads only the exception in that case.
                result = new OrdersHistoryTaskResult(true, null, e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(OrdersHistoryActivity activity, OrdersHistoryTaskResult ordersHistoryTaskResult) {
            super.onPostExecute(activity, ordersHistoryTaskResult);
            activity.isLoading = false;
        }
    }

    /**
     * Holds either the full item list with the last-page flag, or an exception with null items.
     */
    public static class OrdersHistoryTaskResult {
        private boolean isLastPageLoaded;
        private List<OrdersHistoryUC.OrderListItem> items;
        private Exception exception;

        public OrdersHistoryTaskResult(boolean isLastPageLoaded, List<OrdersHistoryUC.OrderListItem> items, Exception exception) {
            this.isLastPageLoaded = isLastPageLoaded;
            this.items = items;
            this.exception = exception;
        }

        public boolean isLastPageLoaded() {
            return isLastPageLoaded;
        }

        public List<OrdersHistoryUC.OrderListItem> getItems() {
            return items;
        }

        public Exception getException() {
            return exception;
        }
    }

}
