/*
 * Lists stops from a SparseArray in ascending key order, followed by one trailing add row, so the
 * count is always stops plus one. Positions below the stop count map to stops through valueAt and
 * keyAt; the last position is the add row. Clicks go through Callback, and onClick forwards only
 * editable stops with their key. setStops swaps the array without notifying the RecyclerView.
 */
package pro.bratedor.gruzer.activities.order.edit_route;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pro.bratedor.gruzer.R;
import pro.bratedor.gruzer.entities.CurrentOrderEditableStop;

public class StopsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private Context context;
    private Callback callback;

    /**
     * Keys are handed back to the callback in onClicked; positions index into the array, not keys.
     */
    private SparseArray<CurrentOrderEditableStop> stops = new SparseArray<>();

    private final int ITEM_TYPE_STOP = 1;
    private final int ITEM_TYPE_ADD_NEW = 2;

    public StopsAdapter(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public int getItemCount() {
        return stops.size() + 1;
    }

    /**
     * With 3 stops, positions 0 to 2 are stops, 3 is the add row, and 4 or more throws.
     */
    @Override
    public int getItemViewType(int position) {
        if (position < stops.size()) {
            return ITEM_TYPE_STOP;
        }
        if (position == stops.size()) {
            return ITEM_TYPE_ADD_NEW;
        }
        throw new RuntimeException("Invalid position");
    }

    /**
     * Takes an adapter position, not a SparseArray key.
     */
    public CurrentOrderEditableStop getItem(int position) {
         return stops.valueAt(position);
    }

    public int getKey(int position) {
        return stops.keyAt(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ITEM_TYPE_STOP) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.edit_current_order_route_list_item, parent, false);
            return new StopViewHolder(v, this, callback);
        }
        if (viewType == ITEM_TYPE_ADD_NEW) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.edit_current_order_route_add_new_item, parent, false);
            return new AddStopViewHolder(v, callback);
        }
        throw new RuntimeException("WTF?");
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The add row has nothing to bind.
        if (getItemViewType(position) == ITEM_TYPE_STOP) {
            StopViewHolder vh = (StopViewHolder) holder;
            CurrentOrderEditableStop item = getItem(position);

            vh.textName.setText(item.getName());

            // Non-editable stops are drawn in the hint colour.
            if (item.isEditable()) {
                vh.textName.setTextColor(context.getResources().getColor(R.color.gruzer_regular_text));
            } else {
                vh.textName.setTextColor(context.getResources().getColor(R.color.gruzer_text_hint));
            }
        }
    }


    public void setStops(SparseArray<CurrentOrderEditableStop> stops) {
        this.stops = stops;
     }


    /**
     * Clicks on non-editable stops are ignored.
     */
    public void onClick(int position) {
        int key = getKey(position);
        CurrentOrderEditableStop item = getItem(position);
        if (item.isEditable()) {
            callback.onClicked(key, item);
        }
    }

    public interface Callback {
        void onBeginDrag(StopViewHolder vh);
        void onStopMoved(int source, int target );
        void onClicked(int key, CurrentOrderEditableStop item);
        void onAddClicked();
    }

}
