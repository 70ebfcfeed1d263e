/*
 * Shows orders in a RecyclerView where each order takes two rows: an even row that is a section
 * header or a divider, then an odd row with the order itself. setItems stores the orders and works
 * out which even rows get a "now", "today" or "later" header. The view-type, holder-creation and
 * binding methods then read that header map and the list by position. Row count, view types and
 * binding go through the ara-prefixed overrides of the autoload base adapter, which also receives
 * the load-more view and callback.
 */
package pro.bratedor.gruzer.activities.home;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pro.bratedor.gruzer.R;
import pro.bratedor.gruzer.tools.AddressHelper;
import pro.bratedor.gruzer.tools.CurrencyHelper;
import pro.bratedor.gruzer.tools.DateFormatHelper;
import pro.bratedor.gruzer.usecases.orders_list.OrdersListUC;

import ru.ixtalia.uitools.autoload_recycylerview_adapter.AutoloadRecyclerAdapter;

class OrdersAdapter extends AutoloadRecyclerAdapter<RecyclerView.ViewHolder> {

    /**
     * Used only in setItems, to look up the header strings.
     */
    Context context;

    /**
     * View-type codes. They are returned by araGetItemViewType and araGetLoadmoreItemViewType and
     * switched on when holders are created and bound.
     */
    private final int ITEM_TYPE_HEADER = 1;
    private final int ITEM_TYPE_ORDER = 2;
    private final int ITEM_TYPE_DIVIDER = 3;
    private final int ITEM_TYPE_LOADMORE = 4;

    private List<OrdersListUC.OrderListItem> items = new ArrayList<>();
    private ClickListener clickListener;
    /**
     * Maps an even row position to its header text; any even position missing from the map is
     * shown as a divider. It is replaced on every setItems call.
     */
    Map<Integer, String> subheaders = new HashMap<>();

    public interface ClickListener {
        void onClicked(long id);
    }

    public OrdersAdapter(Context context, View loadMoreItemsView, LoadmoreCallback loadmoreCallback, ClickListener clickListener) {
        super(context, loadMoreItemsView, loadmoreCallback);
        this.context = context;
        this.clickListener = clickListener;
    }

    /**
     * For example, 3 orders give 6 rows, positions 0 to 5.
     */
    @Override
    public int araGetItemCount() {
        // 2 items per order: header and data
        return items.size() * 2;
    }

    @Override
    public int araGetItemViewType(int position) {
        // Odd positions are always orders, and an even position is a header only if setItems put
        // it in the map. With headers at {0, 4}, position 2 is a divider and position 3 an order.
        return (position % 2 == 1) ? ITEM_TYPE_ORDER :
                subheaders.containsKey(position) ? ITEM_TYPE_HEADER : ITEM_TYPE_DIVIDER;
    }


    /**
     * Maps an order row back to its list index: position 1 gives 0, 3 gives 1, 5 gives 2. The
     * result is only meaningful for odd positions.
     */
    public OrdersListUC.OrderListItem getItem(int position) {
        int dataPosition = (position - 1) / 2;
        return items.get(dataPosition);
    }

    @Override
    public RecyclerView.ViewHolder araOnCreateViewHolder(ViewGroup parent, int viewType) {
        // Only the three row types are built here; any other type, including the load-more type,
        // ends in a RuntimeException.
        if (viewType == ITEM_TYPE_HEADER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_available_orders_list_section_title, parent, false);
            return new TitleViewHolder(v);
        } else if (viewType == ITEM_TYPE_ORDER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_available_orders_list_item, parent, false);
            return new ItemViewHolder(v, clickListener);
        } else if (viewType == ITEM_TYPE_DIVIDER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_available_orders_list_divider, parent, false);
            return new DividerViewHolder(v);
        } else
            throw new RuntimeException("WTF?");
    }

    @Override
    public int araGetLoadmoreItemViewType() {
        return ITEM_TYPE_LOADMORE;
    }

    @Override
    public void araOnBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        if (type == ITEM_TYPE_HEADER) {
            TitleViewHolder vh = (TitleViewHolder) holder;
            String item = subheaders.get(position);
            vh.textTitle.setText(item);
        }
        if (type == ITEM_TYPE_ORDER) {
            ItemViewHolder vh = (ItemViewHolder) holder;
            OrdersListUC.OrderListItem item = getItem(position);
            // Stores the order id on the holder, which was built with the adapter's click
            // listener.
            vh.orderId = item.getId();
            vh.textAddress.setText(AddressHelper.formatAddressSequence(item.getAddresses()));

            DateFormatHelper.formatOrderArrivalDate(vh.textDate, item.getArrivalDate());
            CurrencyHelper.formatPrice(item.getPrice(), vh.textPrice);
        }
        if (type == ITEM_TYPE_DIVIDER) {
            DividerViewHolder vh = (DividerViewHolder) holder;
            // Hides the divider line in the top row and shows it on every other divider row.
            vh.dividerView.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Keeps the given list and rebuilds the header map from scratch. Each category gets at most
     * one header, on the even row of the first order in list order that falls into it. Checks run
     * "now", then "today", then "later", so an order within the next hour counts as "now" even
     * when it is also today. Example: arrivals in 30 minutes, in 5 hours today, tomorrow and
     * tomorrow give headers at rows 0, 2 and 4, and row 6 becomes a divider.
     */
    public void setItems(List<OrdersListUC.OrderListItem> items) {
        this.items = items;

// Populate sub-headers
        Calendar now = Calendar.getInstance();
        subheaders = new HashMap<>(3);
        boolean isNowHeaderPlaced = false;
        boolean isTodayHeaderPlaced = false;
        boolean isLaterHeaderPlaced = false;
        for (int i = 0; i < items.size(); i++) {
            Calendar beginDate = items.get(i).getArrivalDate();
            // The even row just before order i.
            int subheaderIndex = i * 2;

            if (isNow(now, beginDate)) {
                if (!isNowHeaderPlaced) {
                    subheaders.put(subheaderIndex, context.getString(R.string.orders_list_header_now));
                    isNowHeaderPlaced = true;
                }
            } else if (isToday(now, beginDate)) {
                if (!isTodayHeaderPlaced) {
                    subheaders.put(subheaderIndex, context.getString(R.string.orders_list_header_today));
                    isTodayHeaderPlaced = true;
                }
            } else {
                if (!isLaterHeaderPlaced) {
                    subheaders.put(subheaderIndex, context.getString(R.string.orders_list_header_later));
                    isLaterHeaderPlaced = true;
                }
            }
        }
    }

    public List<OrdersListUC.OrderListItem> getItems() {
        return items;
    }

    /**
     * True when the arrival is at most one hour (3,600,000 ms) after now. Any time already in the
     * past also passes, since the difference is then negative.
     */
    private boolean isNow(Calendar now, Calendar someDate) {
        long dateMillis = someDate.getTimeInMillis();
        return (dateMillis - now.getTimeInMillis() <= 60 * 60 * 1000);
    }


    /**
     * Same calendar day, compared by day of year and year as each Calendar reports them.
     */
    private boolean isToday(Calendar now, Calendar someDate) {
        if (now.get(Calendar.DAY_OF_YEAR) == someDate.get(Calendar.DAY_OF_YEAR) &&
                now.get(Calendar.YEAR) == someDate.get(Calendar.YEAR)) {
            return true;
        } else {
            return false;
        }
    }
}
