/*
 * Holds a section header row of the orders list and caches its title TextView, so the adapter can
 * set the header text when binding.
 */
package pro.bratedor.gruzer.activities.home;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import pro.bratedor.gruzer.R;

// Header with sub-title
class TitleViewHolder extends RecyclerView.ViewHolder {
    public TextView textTitle;

    public TitleViewHolder(View itemView) {
        super(itemView);
        textTitle = (TextView) itemView.findViewById(R.id.text_title);
    }
}
