/*
 * Feeds the orders-history list by giving each order two adapter positions: an even slot that is
 * either a section header or a divider, followed by an odd slot with the order itself. setItems
 * takes the order list and computes which even slots get a header ("future", today, yesterday,
 * this month, earlier), keyed by position in a SparseArray. araGetItemViewType reads that map, and
 * binding maps odd positions back to list indexes. The constructor passes the load-more view and
 * callback on to AutoloadRecyclerAdapter.
 */
package pro.bratedor.gruzer.activities.orders_history;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import pro.bratedor.gruzer.R;
import pro.bratedor.gruzer.entities.OrderStatus;
import pro.bratedor.gruzer.tools.AddressHelper;
import pro.bratedor.gruzer.tools.CurrencyHelper;
import pro.bratedor.gruzer.tools.DateFormatHelper;
import pro.bratedor.gruzer.usecases.orders_history.OrdersHistoryUC;

import ru.ixtalia.tools.calendar.CalendarHelper;
import ru.ixtalia.uitools.autoload_recycylerview_adapter.AutoloadRecyclerAdapter;

class OrdersAdapter extends AutoloadRecyclerAdapter<RecyclerView.ViewHolder> {

    /**
     * The first three view types are created here; ITEM_TYPE_LOADMORE is only returned to the base
     * class for its load-more row.
     */
    private final int ITEM_TYPE_HEADER = 1;
    private final int ITEM_TYPE_ORDER = 2;
    private final int ITEM_TYPE_DIVIDER = 3;
    private final int ITEM_TYPE_LOADMORE = 4;

    private Context context;
    private List<OrdersHistoryUC.OrderListItem> items = new ArrayList<>();

    /**
     * Maps an even position to its header text. Even positions missing from the map show a
     * divider. Rebuilt from scratch on each setItems.
     */
    SparseArray<String> subheaders = new SparseArray<>();

    private ClickListener clickListener;

    public interface ClickListener {
        void onClicked(long orderId);
    }

    public OrdersAdapter(Context context, View loadMoreItemsView, LoadmoreCallback callback, ClickListener clickListener) {
        super(context, loadMoreItemsView, callback);
        this.context = context;
        this.clickListener = clickListener;
    }

    @Override
    public int araGetItemCount() {
        // Two positions per order, so 3 orders give 6 positions (0 to 5). The load-more row is not
        // counted here.
        return items.size() * 2;
    }

    @Override
    public int araGetItemViewType(int position) {
        // Odd positions are always orders. An even position is a header only if setItems put it in
        // subheaders. For example, position 4 is a header if the third order opens a section, and
        // a divider otherwise.
        return position % 2 == 1 ? ITEM_TYPE_ORDER : subheaders.indexOfKey(position) >= 0 ? ITEM_TYPE_HEADER : ITEM_TYPE_DIVIDER;
    }

    @Override
    public int araGetLoadmoreItemViewType() {
        return ITEM_TYPE_LOADMORE;
    }

    public OrdersHistoryUC.OrderListItem getItem(int position) {
        // Expects an odd position, from which (position - 1) / 2 gives the list index, e.g.
        // position 5 gives index 2.
        return items.get((position - 1) / 2);
    }

    @Override
    public RecyclerView.ViewHolder araOnCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == ITEM_TYPE_HEADER) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.orders_history_list_section_title, parent, false);
            return new TitleViewHolder(v);
        }

        if (viewType == ITEM_TYPE_ORDER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.orders_history_list_item, parent, false);
            return new ItemViewHolder(v, clickListener);
        }

        if (viewType == ITEM_TYPE_DIVIDER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.orders_history_list_divider, parent, false);
            return new DividerViewHolder(v);
        }

        // Any view type other than the three handled above ends here.
        throw new RuntimeException("WTF?");
    }

    @Override
    public void araOnBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        int type = getItemViewType(position);

        if (type == ITEM_TYPE_HEADER) {

            TitleViewHolder vh = (TitleViewHolder) holder;
            // Header positions are exactly the keys of subheaders, so this lookup finds the text
            // set by setItems.
            String item = subheaders.get(position);
            vh.textTitle.setText(item);

        } else if (type == ITEM_TYPE_ORDER) {

            ItemViewHolder vh = (ItemViewHolder) holder;

            OrdersHistoryUC.OrderListItem item = getItem(position);

            // Stored so the row's click handler reports this order.
            vh.orderId = item.getId();

            vh.textAddress.setText(AddressHelper.formatAddressSequence(item.getAddresses()));
            DateFormatHelper.formatOrderArrivalDate(vh.textDate, item.getArrivalDate());

            // Every branch below sets the visibility of both price and label, because a recycled
            // holder may still show the other one from its last row.
            if (item.getStatus() == OrderStatus.COMPLETED) {

                if (item.getPrice() != null) {
                    CurrencyHelper.formatPrice(item.getPrice(), vh.textPrice);
                } else {
                    // A completed order without a price shows the literal text "null".
                    vh.textPrice.setText("null");
                }
                vh.textPrice.setVisibility(View.VISIBLE);
                vh.textCancelled.setVisibility(View.GONE);

            } else if (item.getStatus() == OrderStatus.NOTPAYED || item.getStatus() == OrderStatus.CANCELED || item.getStatus() == OrderStatus.EMERGENCY_CANCELED || item.getStatus() == OrderStatus.EXCEEDED) {

                // Not-paid, canceled, emergency-canceled and exceeded orders hide the price and
                // show a label. Only NOTPAYED gets its own text; the other three share the
                // cancelled text.
                vh.textPrice.setVisibility(View.GONE);
                vh.textCancelled.setVisibility(View.VISIBLE);

                if (item.getStatus() == OrderStatus.NOTPAYED) {
                    vh.textCancelled.setText(R.string.orders_history_not_payed);
                } else {
                    vh.textCancelled.setText(R.string.orders_history_cancelled);
                }
            } else {
                // Any other status shows neither a price nor a label.
                vh.textPrice.setVisibility(View.GONE);
                vh.textCancelled.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Keeps the given list itself, without copying it, and recomputes the headers; the caller
     * still has to notify the adapter. Each label is placed once, before the first order that
     * falls into it, so orders of one section only appear under its header when they are adjacent
     * in the list.
     */
    public void setItems(List<OrdersHistoryUC.OrderListItem> items) {
        this.items = items;
        this.subheaders = new SparseArray<>();

        Calendar now = Calendar.getInstance();
        // All three reference dates are set to midnight, so the comparisons below depend only on
        // the day.
        Calendar today = CalendarHelper.createNewWithZeroTime(now);
        Calendar yesterday = CalendarHelper.createNewWithZeroTime(now);
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        Calendar tomorrow = CalendarHelper.createNewWithZeroTime(now);
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);

        boolean isFuturePlaced = false;
        boolean isTodayPlaced = false;
        boolean isYesterdayPlaced = false;
        boolean isThisMonthPlaced = false;
        boolean isEarlierPlaced = false;

        for (int i = 0; i < items.size(); i++) {
            OrdersHistoryUC.OrderListItem thisOrder = items.get(i);
            Calendar thisOrderDate = thisOrder.getArrivalDate();

            // Order i sits at position i * 2 + 1, so its header or divider is at i * 2, e.g. 4 for
            // the third order.
            int subheaderIndex = i * 2; // each order takes two positions: a header or divider, then the order itself

            // tomorrow is the midnight that starts the next day, so an order tomorrow at 09:00
            // counts as future. An order at exactly that midnight is not after it and falls
            // through to the month or earlier check.
            if (thisOrderDate.after(tomorrow)) {
                if (!isFuturePlaced) {
                    isFuturePlaced = true;
                    subheaders.append(subheaderIndex, context.getString(R.string.orders_history_section_future));
                }
                // Skips the remaining checks so a future order never opens a second section.
                continue;
            }

            if (areDatesEqual(thisOrderDate, today)) {
                if (!isTodayPlaced) {
                    isTodayPlaced = true;
                    subheaders.append(subheaderIndex, context.getString(R.string.orders_list_header_today));
                }
            } else if (areDatesEqual(thisOrderDate, yesterday)) {
                if (!isYesterdayPlaced) {
                    isYesterdayPlaced = true;
                    subheaders.append(subheaderIndex, context.getString(R.string.orders_history_section_yesterday));
                }
            } else if (areMonthsEqual(thisOrderDate, today)) {
                if (!isThisMonthPlaced) {
                    isThisMonthPlaced = true;
                    subheaders.append(subheaderIndex, context.getString(R.string.orders_history_section_this_month));
                }
            } else {
                if (!isEarlierPlaced) {
                    isEarlierPlaced = true;
                    subheaders.append(subheaderIndex, context.getString(R.string.orders_history_section_earlier));
                }
            }
        }
    }

    /**
     * Compares year, month and day fields only, so the time of day is ignored.
     */
    private static boolean areDatesEqual(Calendar c1, Calendar c2) {
        return
                (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)) &&
                        (c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH)) &&
                        (c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH));
    }

    private static boolean areMonthsEqual(Calendar c1, Calendar c2) {
        return
                (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)) &&
                        (c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH));
    }

    public List<OrdersHistoryUC.OrderListItem> getItems() {
        return items;
    }

}
