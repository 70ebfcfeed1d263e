package pro.bratedor.gruzer.activities.order.edit_route;

import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import pro.bratedor.gruzer.R;

/**
 * A stop row: a tap opens the stop's menu through the adapter, a touch on the handle of an editable
 * stop starts a drag.
 */
class StopViewHolder extends RecyclerView.ViewHolder {

    TextView textName;

    public StopViewHolder(View itemView, final StopsAdapter adapter, final StopsAdapter.Callback callback) {
        super(itemView);
        textName = (TextView) itemView.findViewById(R.id.text_name);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.onClick(getAdapterPosition());
            }
        });
        itemView.findViewById(R.id.image_drag).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN
                        && adapter.getItem(getAdapterPosition()).isEditable()) {
                    callback.onBeginDrag(StopViewHolder.this);
                }
                return false;
            }
        });
    }
}
