/*
 * Wraps a subclass's RecyclerView items and, while load-more is enabled, adds one extra last row
 * that shows a supplied view. Binding near the end calls LoadmoreCallback.loadMore so the caller
 * can fetch more. Subclasses supply their items through the ara methods, while the final overrides
 * add the extra row and route its view type. setLoadmoreEnabled(false) hides the row and stops
 * requests.
 */
package ru.ixtalia.uitools.autoload_recycylerview_adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import ru.ixtalia.uitools.R;

public abstract class AutoloadRecyclerAdapter<T extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private View loadMoreItemsView;
    private LoadmoreCallback callback;

    public AutoloadRecyclerAdapter(Context context, int loadMoreItemsViewResource, LoadmoreCallback callback) {
        this.context = context;
        this.loadMoreItemsView = View.inflate(context, loadMoreItemsViewResource, null);
        this.callback = callback;
    }

    public AutoloadRecyclerAdapter(Context context, View loadMoreItemsView, LoadmoreCallback callback) {
        this.context = context;
        this.loadMoreItemsView = loadMoreItemsView;
        this.callback = callback;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // Subclass item view types must differ from the load-more type (1 by default), or their
        // rows get the load-more view.
        if (viewType == araGetLoadmoreItemViewType()) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            FrameLayout frame = (FrameLayout) inflater.inflate(R.layout.autoload_recycler_adapter_loadmoreview_frame, parent, false);
            // One shared view is put inside each new frame, so a second load-more holder takes it
            // from the first frame.
            if (loadMoreItemsView.getParent() != null)
                ((ViewGroup) loadMoreItemsView.getParent()).removeView(loadMoreItemsView);
            loadMoreItemsView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            frame.addView(loadMoreItemsView);
            holder = new LoadmoreViewHolder(frame, loadMoreItemsView);
        } else {
            holder = araOnCreateViewHolder(parent, viewType);
        }
        return holder;
    }

    private int minLoadMoreItemsCount = 0;
    /**
     * Every bound position counts toward the request check, including the load-more row, which
     * gets no bind call of its own.
     */
    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Request more items once binding gets close to the end, at most once per item count
        if (loadMoreEnabled && position >= getItemCount() - araGetLoadmoreOffset() && position > minLoadMoreItemsCount) {
            // With 10 items plus the extra row, the count is 11 and the offset is 2, so binding
            // position 9 requests and sets the floor to 10; another request needs a position above
            // 10 within the last two rows.
            minLoadMoreItemsCount = getItemCount() - 1;
            callback.loadMore();
        }
        if (getItemViewType(position) != araGetLoadmoreItemViewType()) {
            araOnBindViewHolder((T) holder, position);
        }
    }

    private boolean loadmoreViewVisible = true;
    private boolean loadMoreEnabled = true;

    @Override
    public final int getItemCount() {
        return loadmoreViewVisible ? araGetItemCount() + 1 : araGetItemCount();
    }

    @Override
    public final int getItemViewType(int position) {
        // When shown, the extra row is the last position, so araGetItemViewType only sees
        // positions below araGetItemCount.
        return loadmoreViewVisible
                ? position == getItemCount() - 1 ? araGetLoadmoreItemViewType() : araGetItemViewType(position)
                : araGetItemViewType(position);
    }

    abstract public int araGetItemCount();

    abstract public T araOnCreateViewHolder(ViewGroup parent, int viewType);

    abstract public void araOnBindViewHolder(T holder, int position);

    public int araGetItemViewType(int position){
        return 0;
    }

    public int araGetLoadmoreItemViewType() {
        return 1;
    }

    /**
     * Number of rows from the end, the load-more row included, that binding must reach before
     * loadMore is called.
     */
    protected int araGetLoadmoreOffset() {
        return 2;
    }

    public void setLoadmoreEnabled(boolean en) {
        this.loadmoreViewVisible = en;
        this.loadMoreEnabled = en;
        // The item count and the last row's view type both change, so the whole list is refreshed.
        notifyDataSetChanged();
    }

    public void resetLoadedItemsCount() {
        // Call this after replacing the data with fewer items: with a floor of 20 and a new list
        // of 10, no position would exceed the floor and loadMore would never fire.
        this.minLoadMoreItemsCount = 0;
    }

    private static class LoadmoreViewHolder extends RecyclerView.ViewHolder {
        public LoadmoreViewHolder(FrameLayout frame, View loadMoreItemsView) {
            super(frame);
        }
    }

    public interface LoadmoreCallback {
        void loadMore();
    }
}
