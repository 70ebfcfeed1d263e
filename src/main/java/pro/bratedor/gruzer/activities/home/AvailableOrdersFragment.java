/*
 * Shows the orders available to the user as a paged list that extends on scroll, with
 * pull-to-refresh, a retry button and a panel for errors or an empty list. A load wraps a copy of
 * the adapter's items in an OrdersListUC.OrdersListResult. AvailableOrdersTaskFragment passes it
 * to the orders list use case in the background to add the next page, and taskFragmentCompleted
 * swaps the grown list into the adapter. The isLoading flag, owned by the task's pre- and
 * post-execute steps, stops onResume, pull-to-refresh and loadMore from overlapping loads.
 * clearAndLoadAvailableOrdersAsync resets paging to the first page.
 */
package pro.bratedor.gruzer.activities.home;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import pro.bratedor.gruzer.R;
import pro.bratedor.gruzer.activities.order.OrderActivity;
import pro.bratedor.gruzer.app.GApp;
import pro.bratedor.gruzer.tools.pulltorefresh.PullToRefreshView;
import pro.bratedor.gruzer.usecases.exception.UCException;
import pro.bratedor.gruzer.usecases.orders_list.OrdersListUC;

import ru.ixtalia.tools.log.ALog;
import ru.ixtalia.uitools.autoload_recycylerview_adapter.AutoloadRecyclerAdapter;
import ru.ixtalia.uitools.error.ErrorHelper;
import ru.ixtalia.uitools.progress_frame.ProgressFrame;
import ru.ixtalia.uitools.taskfragment.FTaskCallbackFragment;
import ru.ixtalia.uitools.taskfragment.FTaskFragment;
import ru.ixtalia.uitools.taskfragment.FTaskFragmentFactory;
import ru.ixtalia.uitools.taskfragment.TaskFragmentCallback;

public class AvailableOrdersFragment extends FTaskCallbackFragment implements
        TaskFragmentCallback<AvailableOrdersFragment.AvailableOrdersTaskResult>,
        AutoloadRecyclerAdapter.LoadmoreCallback {

    private RecyclerView recyclerView;
    private View layoutError;
    private TextView textError;
    private View buttonTryAgain;

    private OrdersAdapter adapter;

    /**
     * taskFragmentCompleted ignores the request code, so each completion it gets is treated as an
     * available-orders load.
     */
    private final int AVAILABLE_ORDERS_TASK_REQUEST_CODE = 1005;

    private AvailableOrdersTaskFragment availableOrdersTaskFragment;

    /**
     * Set in the task's onPreExecute and cleared in its onPostExecute; read before resume, refresh
     * and load-more reloads.
     */
    private boolean isLoading = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        availableOrdersTaskFragment = FTaskFragmentFactory.createAndAttachInstance(this,
                AvailableOrdersTaskFragment.class, AVAILABLE_ORDERS_TASK_REQUEST_CODE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A reload happens on resume only if the use case marks the available list as needing an
        // update and nothing is loading.
        if (!isLoading && GApp.cnt().getOrdersListUC().isAvailableOrdersNeededToUpdate()) {
            clearAndLoadAvailableOrdersAsync();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.home_available_orders_frgmt, container, false);
        recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
        layoutError = v.findViewById(R.id.layout_error);
        textError = (TextView) v.findViewById(R.id.text_error);
        buttonTryAgain = v.findViewById(R.id.button_try_again);

        final PullToRefreshView pullToRefreshView = (PullToRefreshView) v.findViewById(R.id.pull_to_refresh_view);
        pullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!isLoading) {
                    clearAndLoadAvailableOrdersAsync();
                }
                // The refresh indicator is hidden immediately, regardless of whether a reload
                // began.
                pullToRefreshView.setRefreshing(false);
            }
        });

        buttonTryAgain.setOnClickListener(buttonTryAgainClickListener);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Passing this fragment as the LoadmoreCallback lets the adapter request further pages via
        // loadMore.
        adapter = new OrdersAdapter(getContext(), new ProgressFrame(getContext()), this, orderClickListener);
        recyclerView.setAdapter(adapter);

        // A freshly created view always starts a first-page load; isLoading is not checked on this
        // path.
        clearAndLoadAvailableOrdersAsync();

        return v;
    }

    @Override
    public void onDestroyView() {
        // Clears references into the destroyed view tree; the adapter and task fragment stay on
        // the fragment.
        recyclerView = null;
        layoutError = null;
        textError = null;
        buttonTryAgain = null;
        super.onDestroyView();
    }

    private OrdersAdapter.ClickListener orderClickListener = new OrdersAdapter.ClickListener() {
        @Override
        public void onClicked(long orderId) {
            OrderActivity.startActivity(AvailableOrdersFragment.this.getContext(), orderId);
        }
    };

    /**
     * Retry discards the partial list and starts again from page one.
     */
    private View.OnClickListener buttonTryAgainClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            clearAndLoadAvailableOrdersAsync();
        }
    };

    public void clearAndLoadAvailableOrdersAsync() {
        ALog.debug("AvailableOrdersFragment.clearAndLoadAvailableOrdersAsync");

        // The list must be emptied before loadAvailableOrdersAsync copies it, so the use case
        // receives an empty starting list and fetches the first page.
        adapter.setItems(new ArrayList<>());
        adapter.resetLoadedItemsCount();
        adapter.notifyDataSetChanged();
        // Re-enables load-more, which a previous last page may have turned off.
        adapter.setLoadmoreEnabled(true);

        loadAvailableOrdersAsync();
    }

    public void loadAvailableOrdersAsync() {
        ALog.debug("AvailableOrdersFragment.loadAvailableOrdersAsync");

        // Any earlier error or empty-list panel is hidden before a new page is requested.
        layoutError.setVisibility(View.GONE);
        // A copy of the existing items is wrapped and the use case appends the next page to it in
        // the background.
        availableOrdersTaskFragment.execute(new OrdersListUC.OrdersListResult(new ArrayList<>(adapter.getItems())));
    }

    @Override
    public void taskFragmentCompleted(int requestCode, AvailableOrdersTaskResult result) {
        ALog.debug("AvailableOrdersFragment.taskFragmentCompleted");

        // On failure the list is null, so checking the exception first keeps the list branch from
        // dereferencing it.
        if (result.getException() != null) {
            // When handleExceptionIfRuntime returns false, the error panel shows the exception's
            // message with the retry button.
            if (!ErrorHelper.handleExceptionIfRuntime(getContext(), result.getException())) {
                textError.setText(result.getException().getMessage());
                layoutError.setVisibility(View.VISIBLE);
            }
        } else {
            // The result already holds the earlier rows plus the new page, so the adapter's items
            // are replaced: for example, 40 shown plus 20 fetched gives 60.
            adapter.setItems(result.getOrdersListResult().getItems());
            // Load-more stays disabled after the last page until a clear turns it back on.
            adapter.setLoadmoreEnabled(!result.isLastPageLoaded());
            adapter.notifyDataSetChanged();
            // No items at all reuses the error panel to show the no-available-orders text.
            if (result.getOrdersListResult().getItems().size() == 0) {
                textError.setText(R.string.home_no_available_orders);
                layoutError.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void loadMore() {
        // A call during a running load is dropped, so repeated end-of-list callbacks don't stack
        // requests.
        if (!isLoading)
            loadAvailableOrdersAsync();
    }



    ////////////////////////////////////////////////////////////////////////////////////////
    ////////////////   TASK FRAGMENT
    ////////////////////////////////////////////////////////////////////////////////////////


    public static class AvailableOrdersTaskFragment extends FTaskFragment<
            AvailableOrdersFragment, OrdersListUC.OrdersListResult, Void, AvailableOrdersTaskResult> {

        @Override
        protected void onPreExecute(AvailableOrdersFragment fragment) {
            // The flag goes up before the base class's own pre-execute step runs.
            fragment.isLoading = true;
            super.onPreExecute(fragment);
        }

        @Override
        protected AvailableOrdersTaskResult doInBackground(
                FTaskFragment<AvailableOrdersFragment, OrdersListUC.OrdersListResult, Void, AvailableOrdersTaskResult>.ICanPublishProgress iCanPublishProgress, OrdersListUC.OrdersListResult... params) {

            AvailableOrdersTaskResult result;

            try {
                OrdersListUC.OrdersListResult ordersListResult = params[0];
                // ordersListResult is extended in place by the use case, and the boolean says
                // whether this was the last page.
                boolean isPageLast = GApp.cnt().getOrdersListUC().loadMoreAvailableOrders(ordersListResult);
                result = new AvailableOrdersTaskResult(isPageLast, ordersListResult, null);
            } catch (UCException e) {
                // Only UCException is caught; the failure result marks the last page and carries
                // no list.
                result = new AvailableOrdersTaskResult(true, null, e);
            }

            return result;
        }

        @Override
        protected void onPostExecute(AvailableOrdersFragment fragment, AvailableOrdersTaskResult availableOrdersTaskResult) {
            super.onPostExecute(fragment, availableOrdersTaskResult);
            // Clears the loading flag once the base class's post-execute step has returned.
            fragment.isLoading = false;
        }
    }

    /**
     * Carries either the grown list and its last-page flag, or an exception with a null list, from
     * the background task to taskFragmentCompleted.
     */
    public static class AvailableOrdersTaskResult {

        private boolean isLastPageLoaded;

        private OrdersListUC.OrdersListResult ordersListResult;

        private Exception exception;

        public AvailableOrdersTaskResult(boolean isLastPageLoaded, OrdersListUC.OrdersListResult ordersListResult, Exception exception) {
            this.isLastPageLoaded = isLastPageLoaded;
            this.ordersListResult = ordersListResult;
            this.exception = exception;
        }

        public boolean isLastPageLoaded() {
            return isLastPageLoaded;
        }

        public OrdersListUC.OrdersListResult getOrdersListResult() {
            return ordersListResult;
        }

        public Exception getException() {
            return exception;
        }
    }

}
