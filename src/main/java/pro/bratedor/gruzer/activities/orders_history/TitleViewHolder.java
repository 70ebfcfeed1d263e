/*
 * Holds a section header row of the orders-history list; OrdersAdapter sets its single text view
 * to the section name.
 */
package pro.bratedor.gruzer.activities.orders_history;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import pro.bratedor.gruzer.R;

class TitleViewHolder extends RecyclerView.ViewHolder {

    public TextView textTitle;

    public TitleViewHolder(View itemView) {
        super(itemView);
        textTitle = (TextView) itemView.findViewById(R.id.text_title);
    }
}
