/*
 * Wraps a divider row, whose dividerView is simply the item view itself.
 */
package pro.bratedor.gruzer.activities.home;

import android.support.v7.widget.RecyclerView;
import android.view.View;

class DividerViewHolder extends RecyclerView.ViewHolder {

    public View dividerView;

    public DividerViewHolder(View itemView) {
        super(itemView);
        dividerView = itemView;
    }
}
