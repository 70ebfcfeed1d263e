/*
 * Holds a divider row between orders in the history list; it binds no data.
 */
package pro.bratedor.gruzer.activities.orders_history;

import android.support.v7.widget.RecyclerView;
import android.view.View;

class DividerViewHolder extends RecyclerView.ViewHolder {
    public DividerViewHolder(View itemView) {
        super(itemView);
    }
}
