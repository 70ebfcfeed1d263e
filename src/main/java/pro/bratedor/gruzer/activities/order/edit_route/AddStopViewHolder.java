/*
 * Holds the list row that adds a stop; a tap anywhere on the row calls the shared
 * StopsAdapter.Callback's onAddClicked, with no position or stop data passed.
 */
package pro.bratedor.gruzer.activities.order.edit_route;

import android.support.v7.widget.RecyclerView;
import android.view.View;

class AddStopViewHolder extends RecyclerView.ViewHolder {

    StopsAdapter.Callback callback;

    public AddStopViewHolder(View itemView, final StopsAdapter.Callback callback) {
        super(itemView);
        this.callback = callback;
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onAddClicked();
            }
        });
    }


}
