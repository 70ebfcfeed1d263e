/*
 * A RecyclerView decoration that reserves height pixels below each item except the last adapter
 * position, then paints a translucent black bar in that gap. The bar follows each child's
 * translationY and alpha, so dividers move and fade with item animations.
 */
package ru.ixtalia.uitools.recycler_view_divider;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A line of the given height under every item of a vertical list but the last.
 */
public class SimpleVerticalDividerDecoration extends RecyclerView.ItemDecoration {

    private final int height;
    private final Paint paint = new Paint();

    public SimpleVerticalDividerDecoration(int height) {
        this.height = height;
        // 0x1F of 255 gives roughly 12% black. onDraw resets the alpha for each child.
        paint.setColor(0x1F000000);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Only the final adapter position gets no gap. With 5 items, positions 0 to 3 receive a
        // bottom offset and position 4 does not.
        if (parent.getChildAdapterPosition(view) < state.getItemCount() - 1) {
            outRect.bottom = height;
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (parent.getChildAdapterPosition(child) == state.getItemCount() - 1) {
                continue;
            }
            float top = child.getBottom() + child.getTranslationY();
            // Scales the base alpha by the child's: a child at alpha 0.5 gives (int)(31 × 0.5) =
            // 15.
            paint.setAlpha((int) (0x1F * child.getAlpha()));
            c.drawRect(child.getLeft(), top, child.getRight(), top + height, paint);
        }
    }
}
