/*
 * Holds the views of one order row in the history list and reports taps with that row's order ID.
 * OrdersAdapter fills the public fields in its bind step, including orderId.
 */
package pro.bratedor.gruzer.activities.orders_history;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import pro.bratedor.gruzer.R;

class ItemViewHolder extends RecyclerView.ViewHolder {

    public View rootView;
    public TextView textAddress;
    public TextView textPrice;
    public TextView textDate;
    public TextView textCancelled;
    /**
     * Overwritten on every bind, so a recycled holder reports the order it currently shows.
     */
    public long orderId;

    public ItemViewHolder(View itemView, final OrdersAdapter.ClickListener clickListener) {
        super(itemView);

        rootView = itemView.findViewById(R.id.root_view);
        textAddress = (TextView) itemView.findViewById(R.id.text_address);
        textPrice = (TextView) itemView.findViewById(R.id.text_price);
        textDate = (TextView) itemView.findViewById(R.id.text_date);
        textCancelled = (TextView) itemView.findViewById(R.id.text_cancelled);

        // The click handler reads orderId at tap time rather than at creation, which keeps it
        // correct after rebinding.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onClicked(orderId);
            }
        });

    }
}
