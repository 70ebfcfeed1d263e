/*
 * Drives drag reordering of the stop list: vertical drag only, no swipe, and long-press drag is
 * off, so dragging must be started explicitly. canDropOver allows drops only onto editable stop
 * rows, never the add row. onMove reports source and target positions to the callback and leaves
 * the adapter's data untouched.
 */
package pro.bratedor.gruzer.activities.order.edit_route;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import ru.ixtalia.tools.log.ALog;

class StopsTouchHelperCallback extends ItemTouchHelper.SimpleCallback {

    private StopsAdapter adapter;
    private StopsAdapter.Callback callback;

    public StopsTouchHelperCallback(StopsAdapter adapter, StopsAdapter.Callback callback) {
        // Drag flags are UP and DOWN; swipe flags are 0.
        super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        this.adapter = adapter;
        this.callback = callback;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder current, RecyclerView.ViewHolder target) {
        // The add row's holder is not a StopViewHolder, so it is never a drop target.
        if (current instanceof StopViewHolder && target instanceof StopViewHolder) {
            StopViewHolder targetVh = (StopViewHolder) target;
            return adapter.getItem(targetVh.getAdapterPosition()).isEditable();
        } else {
            return false;
        }
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // These casts rely on canDropOver having rejected non-stop holders.
        StopViewHolder from = (StopViewHolder) viewHolder;
        StopViewHolder to = (StopViewHolder) target;

        ALog.info("move %s to %s", from.getAdapterPosition(), to.getAdapterPosition());

        // Returning true accepts the move; reordering the data is left to the callback.
        callback.onStopMoved(from.getAdapterPosition(), to.getAdapterPosition());

        return true;
    }

    /**
     * Empty, since swipe flags are 0.
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

    }
}
