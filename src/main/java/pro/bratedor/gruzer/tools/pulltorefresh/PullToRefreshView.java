/*
 * Lays out its first child to fill the padded area and lets the user pull it down once it cannot
 * scroll further up. onInterceptTouchEvent watches the gesture and claims it after a downward move
 * past the touch slop. onTouchEvent then turns the finger distance into an offset and a drag
 * percent for RefreshDrawable. currentOffset is the shared position: moveTo shifts the child and
 * the drawable by the same difference, and onLayout reapplies it. A release at full pull switches
 * to refreshing, which lasts until setRefreshing(false) moves the child back to 0.
 */
package pro.bratedor.gruzer.tools.pulltorefresh;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Wraps one scrolling view. Pulled down while that view is at its top, it moves the view down,
 * shows RefreshDrawable in the gap, and asks its listener to refresh when let go past the full
 * drag distance.
 */
public class PullToRefreshView extends ViewGroup {

    public interface OnRefreshListener {
        void onRefresh();
    }

    /**
     * Finger travel is halved before it becomes an offset, so a 240 px pull moves the content 120
     * px.
     */
    private static final float DRAG_RATE = .5f;

    private View target;
    private RefreshDrawable refreshDrawable;
    private OnRefreshListener listener;
    /**
     * Offset at which a release triggers a refresh: 120 dp in pixels. At density 2 that is 240 px,
     * reached after 480 px of finger travel.
     */
    private int totalDragDistance;
    /**
     * Minimum downward travel before the gesture is taken from the child, so taps and small
     * jitters still reach the child.
     */
    private int touchSlop;
    /**
     * Current downward shift of the child in pixels: 0 at rest, and at most totalDragDistance
     * while dragging.
     */
    private int currentOffset;
    private float initialY;
    private float dragPercent;
    private boolean beingDragged;
    private boolean refreshing;

    public PullToRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Computed once from the display density when the view is created.
        totalDragDistance = Math.round(120 * getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        refreshDrawable = new RefreshDrawable(context, this);
        // Routes the drawable's invalidation requests to this view, which verifyDrawable accepts.
        refreshDrawable.setCallback(this);
        setWillNotDraw(false);
    }

    public int getTotalDragDistance() {
        return totalDragDistance;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        if (refreshing) {
            // The view keeps its current offset while refreshing; only the false branch moves the
            // child back with moveTo(0).
            refreshDrawable.setEndOfRefreshing(true);
            refreshDrawable.start();
        } else {
            moveTo(0);
            refreshDrawable.stop();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Only the first child is measured and laid out, so at least one child is required. It
        // gets exactly the padded size, and any further children are neither measured nor placed.
        target = getChildAt(0);
        target.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getMeasuredHeight() - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        // Adding currentOffset keeps the pulled position when layout runs mid-drag or during a
        // refresh; without it a relayout would snap the child to the top.
        int top = getPaddingTop() + currentOffset;
        target.layout(left, top, left + target.getMeasuredWidth(), top + target.getMeasuredHeight());
        // Bounds span the full width and totalDragDistance in height, measured from the top of
        // this view.
        refreshDrawable.setBounds(0, 0, r - l, totalDragDistance);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn before the children, so the child paints over the drawable and it shows only in
        // the gap opened above the child.
        refreshDrawable.draw(canvas);
        super.dispatchDraw(canvas);
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Without this match, invalidations from refreshDrawable would not be accepted for this
        // view.
        return who == refreshDrawable || super.verifyDrawable(who);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Never steals touches while disabled, while refreshing, or while the child can still
        // scroll up. In those cases the child handles the gesture itself.
        if (!isEnabled() || refreshing || target.canScrollVertically(-1)) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            initialY = ev.getY();
            beingDragged = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && ev.getY() - initialY > touchSlop) {
            beingDragged = true;
        }
        return beingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Without a claimed drag, events go to the default ViewGroup handling.
        if (!beingDragged) {
            return super.onTouchEvent(ev);
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Moving the finger back above the start clamps to 0. At density 2, 300 px of travel
            // gives overscroll 150 and dragPercent 150/240 = 0.625.
            float overscroll = Math.max(0, (ev.getY() - initialY) * DRAG_RATE);
            dragPercent = overscroll / totalDragDistance;
            refreshDrawable.setPercent(dragPercent);
            // The offset stops at totalDragDistance, but dragPercent can pass 1, so the drawable
            // still receives overpull values.
            moveTo((int) Math.min(overscroll, totalDragDistance));
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            beingDragged = false;
            // A refresh needs dragPercent of at least 1, meaning finger travel of twice
            // totalDragDistance, and a listener must be set. Otherwise the child slides back to 0.
            if (dragPercent >= 1.0f && listener != null) {
                setRefreshing(true);
                listener.onRefresh();
            } else {
                moveTo(0);
            }
        }
        return true;
    }

    private void moveTo(int offset) {
        // Works in deltas because offsetTopAndBottom moves relative to the current position, so
        // the child and the drawable shift by the same amount.
        int delta = offset - currentOffset;
        target.offsetTopAndBottom(delta);
        refreshDrawable.offsetTopAndBottom(delta);
        currentOffset = offset;
        invalidate();
    }
}
