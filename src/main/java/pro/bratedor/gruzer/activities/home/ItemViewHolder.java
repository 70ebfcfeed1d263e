/*
 * Holds one order row's views and its order id. A click anywhere on the row reports the stored
 * orderId to the OrdersAdapter.ClickListener. Because orderId is read only at click time, it must
 * be set when the row is bound and updated whenever the holder shows another order.
 */
package pro.bratedor.gruzer.activities.home;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import pro.bratedor.gruzer.R;

class ItemViewHolder extends RecyclerView.ViewHolder {

    public long orderId;
    public View rootView;
    public TextView textAddress;
    public TextView textPrice;
    public TextView textDate;

    public ItemViewHolder(View itemView, final OrdersAdapter.ClickListener clickListener) {
        super(itemView);
        rootView = itemView.findViewById(R.id.root_view);
        textAddress = (TextView) itemView.findViewById(R.id.text_address);
        textPrice = (TextView) itemView.findViewById(R.id.text_price);
        textDate = (TextView) itemView.findViewById(R.id.text_date);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onClicked(orderId);
            }
        });
    }
}
