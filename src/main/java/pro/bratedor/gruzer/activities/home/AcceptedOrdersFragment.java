/*
 * Shows the user's accepted orders as a paged list that grows as the user scrolls, with
 * pull-to-refresh, a retry button and a panel for errors or an empty list. Each load copies the
 * adapter's current items into an OrdersListUC.OrdersListResult. AcceptedOrdersTaskFragment then
 * has the orders list use case append the next page in the background, and taskFragmentCompleted
 * replaces the adapter's items with the grown list. The isLoading flag, set when the task starts
 * and cleared when it finishes, keeps onResume, pull-to-refresh and loadMore from starting a
 * second load. clearAndLoadAcceptedOrdersAsync restarts paging from an empty list.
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

public class AcceptedOrdersFragment extends FTaskCallbackFragment implements
        TaskFragmentCallback<AcceptedOrdersFragment.AcceptedOrdersTaskResult>,
        AutoloadRecyclerAdapter.LoadmoreCallback {

    private RecyclerView recyclerView;
    private View layoutError;
    private TextView textError;
    private View buttonTryAgain;

    private OrdersAdapter adapter;

    /**
     * taskFragmentCompleted does not check this code, so every completion it receives is handled
     * as an accepted-orders load.
     */
    private final int ACCEPTED_ORDERS_TASK_REQUEST_CODE = 1005;

    private AcceptedOrdersTaskFragment acceptedOrdersTaskFragment;

    /**
     * True from the task's onPreExecute to its onPostExecute. It is written by the static task
     * fragment class and read on resume, on refresh and on load-more.
     */
    private boolean isLoading = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        acceptedOrdersTaskFragment = FTaskFragmentFactory.createAndAttachInstance(this,
                AcceptedOrdersTaskFragment.class, ACCEPTED_ORDERS_TASK_REQUEST_CODE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Returning to the screen reloads from scratch only when the use case reports the accepted
        // list as needing an update and no load is running.
        if (!isLoading && GApp.cnt().getOrdersListUC().isAcceptedOrdersNeededToUpdate()) {
            clearAndLoadAcceptedOrdersAsync();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.home_accepted_orders_frgmt, container, false);
        recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
        layoutError = v.findViewById(R.id.layout_error);
        textError = (TextView) v.findViewById(R.id.text_error);
        buttonTryAgain = v.findViewById(R.id.button_try_again);

        final PullToRefreshView pullToRefreshView = (PullToRefreshView) v.findViewById(R.id.pull_to_refresh_view);
        pullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!isLoading) {
                    clearAndLoadAcceptedOrdersAsync();
                }
                // The pull indicator is dismissed at once, whether or not a reload was started, so
                // it never tracks the load itself.
                pullToRefreshView.setRefreshing(false);
            }
        });

        buttonTryAgain.setOnClickListener(buttonTryAgainClickListener);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter receives this fragment as its LoadmoreCallback, which lets it ask for
        // further pages through loadMore.
        adapter = new OrdersAdapter(getContext(), new ProgressFrame(getContext()), this, orderClickListener);
        recyclerView.setAdapter(adapter);

        // Each newly created view starts with a first-page load, and this call does not consult
        // isLoading.
        clearAndLoadAcceptedOrdersAsync();

        return v;
    }

    @Override
    public void onDestroyView() {
        // View references are dropped with the view tree; the adapter and task fragment fields are
        // kept.
        recyclerView = null;
        layoutError = null;
        textError = null;
        buttonTryAgain = null;
        super.onDestroyView();
    }

    private OrdersAdapter.ClickListener orderClickListener = new OrdersAdapter.ClickListener() {
        @Override
        public void onClicked(long orderId) {
            OrderActivity.startActivity(AcceptedOrdersFragment.this.getContext(), orderId);
        }
    };

    /**
     * Retry restarts from an empty list rather than retrying only the page that failed.
     */
    private View.OnClickListener buttonTryAgainClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            clearAndLoadAcceptedOrdersAsync();
        }
    };

    public void clearAndLoadAcceptedOrdersAsync() {
        ALog.debug("AcceptedOrdersFragment.clearAndLoadAcceptedOrdersAsync");

        // Clearing has to come before loadAcceptedOrdersAsync, because that method copies the
        // adapter's items as the starting list; an empty copy makes the use case start from the
        // first page.
        adapter.setItems(new ArrayList<>());
        adapter.resetLoadedItemsCount();
        adapter.notifyDataSetChanged();
        // Load-more is switched back on because the previous list may have reached its last page
        // and disabled it.
        adapter.setLoadmoreEnabled(true);

        loadAcceptedOrdersAsync();
    }

    public void loadAcceptedOrdersAsync() {
        ALog.debug("AcceptedOrdersFragment.loadAcceptedOrdersAsync");

        // Hides any earlier error or empty-list panel before the new request starts.
        layoutError.setVisibility(View.GONE);
        // A copy of the current item list is wrapped and passed in; the use case appends the next
        // page to it in the background.
        acceptedOrdersTaskFragment.execute(new OrdersListUC.OrdersListResult(new ArrayList<>(adapter.getItems())));
    }

    @Override
    public void taskFragmentCompleted(int requestCode, AcceptedOrdersTaskResult result) {
        ALog.debug("AcceptedOrdersFragment.taskFragmentCompleted");

        // A failed task delivers a null list, so the exception must be checked first; the list
        // branch would dereference it.
        if (result.getException() != null) {
            // When handleExceptionIfRuntime returns false, the exception's message is shown in the
            // error panel next to the retry button.
            if (!ErrorHelper.handleExceptionIfRuntime(getContext(), result.getException())) {
                textError.setText(result.getException().getMessage());
                layoutError.setVisibility(View.VISIBLE);
            }
        } else {
            // The returned list already holds the old items plus the new page, so it replaces the
            // adapter's items instead of being appended: with 20 rows shown and 10 fetched, the
            // adapter receives 30.
            adapter.setItems(result.getOrdersListResult().getItems());
            // After the last page, load-more stays off until the next clear re-enables it.
            adapter.setLoadmoreEnabled(!result.isLastPageLoaded());
            adapter.notifyDataSetChanged();
            // An empty result reuses the error panel to show the no-accepted-orders text.
            if (result.getOrdersListResult().getItems().size() == 0) {
                textError.setText(R.string.home_no_accepted_orders);
                layoutError.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void loadMore() {
        // Ignored while a load is running, so repeated scroll callbacks don't start overlapping
        // page requests.
        if (!isLoading)
            loadAcceptedOrdersAsync();
    }



    ////////////////////////////////////////////////////////////////////////////////////////
    ////////////////   TASK FRAGMENT
    ////////////////////////////////////////////////////////////////////////////////////////


    public static class AcceptedOrdersTaskFragment extends FTaskFragment<
            AcceptedOrdersFragment, OrdersListUC.OrdersListResult, Void, AcceptedOrdersTaskResult> {

        @Override
        protected void onPreExecute(AcceptedOrdersFragment fragment) {
            // The flag is set before the base class's own pre-execute step, on the fragment
            // instance passed in.
            fragment.isLoading = true;
            super.onPreExecute(fragment);
        }

        @Override
        protected AcceptedOrdersTaskResult doInBackground(
                FTaskFragment<AcceptedOrdersFragment, OrdersListUC.OrdersListResult, Void, AcceptedOrdersTaskResult>.ICanPublishProgress iCanPublishProgress, OrdersListUC.OrdersListResult... params) {

            AcceptedOrdersTaskResult result;

            try {
                OrdersListUC.OrdersListResult ordersListResult = params[0];
                // The use case fills ordersListResult in place and returns whether that was the
                // last page; the same object is passed on to the fragment.
                boolean isPageLast = GApp.cnt().getOrdersListUC().loadMoreAcceptedOrders(ordersListResult);
                result = new AcceptedOrdersTaskResult(isPageLast, ordersListResult, null);
            } catch (UCException e) {
                // Only UCException is caught. On failure the result reports the last page with no
                // list, so only the exception carries meaning.
                result = new AcceptedOrdersTaskResult(true, null, e);
            }

            return result;
        }

        @Override
        protected void onPostExecute(AcceptedOrdersFragment fragment, AcceptedOrdersTaskResult acceptedOrdersTaskResult) {
            super.onPostExecute(fragment, acceptedOrdersTaskResult);
            // The loading flag is cleared only after the base class's post-execute step.
            fragment.isLoading = false;
        }
    }

    /**
     * Carries the background result to taskFragmentCompleted: either the grown list with its
     * last-page flag, or an exception with a null list. It is not changed after construction.
     */
    public static class AcceptedOrdersTaskResult {

        private boolean isLastPageLoaded;

        private OrdersListUC.OrdersListResult ordersListResult;

        private Exception exception;

        public AcceptedOrdersTaskResult(boolean isLastPageLoaded, OrdersListUC.OrdersListResult ordersListResult, Exception exception) {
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
