/*
 * Draws the header of a pull-to-refresh view: a centered status text and two shadow strips, all
 * clipped to the band of the header that the drag has revealed. mTop starts at minus the parent's
 * total drag distance and is shifted by offsetTopAndBottom, so the revealed height mDragHeight +
 * mTop grows from 0 at rest to the full distance. The text is one of three strings, chosen by
 * mEndOfRefreshing and mPercent, which callers set through setEndOfRefreshing and setPercent;
 * stop() resets both. The Drawable.Callback methods forward to this drawable's own callback,
 * naming this drawable as the source.
 */
package pro.bratedor.gruzer.tools.pulltorefresh;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.text.TextPaint;

import pro.bratedor.gruzer.R;
import pro.bratedor.gruzer.tools.typeface.RobotoMediumTypeface;

public class RefreshDrawable extends Drawable implements Drawable.Callback, Animatable {

    private PullToRefreshView mParent;
    private Context mContext;

    // Animation parameters
    private boolean mEndOfRefreshing; // indicates that refresh is in progress
    /**
     * Drag progress; 1.0 and above selects the release text in draw.
     */
    private float mPercent = 0.0f;

    // Text
    private String pullString;
    private String releaseString;
    private String refreshString;

    // Shadows
    private Drawable topShadowDrawable;
    private int topShadowHeight;
    private Drawable bottomShadowDrawable;
    private int bottomShadowHeight;

    // Globals
    private int mTop;
    /**
     * Read once in the constructor, so later changes to the parent's drag distance are not
     * reflected.
     */
    private int mDragHeight;

    // Test
    private Paint testPaint;

    private TextPaint textPaint;

    public RefreshDrawable(Context context, PullToRefreshView parent) {
        mContext = context;
        mParent = parent;

        // Starting at minus the drag distance makes the revealed height mDragHeight + mTop equal
        // 0, so nothing shows until the header is dragged.
        mTop = -mParent.getTotalDragDistance();

        // Globals
        mDragHeight = mParent.getTotalDragDistance();

        float density = mContext.getResources().getDisplayMetrics().density;

        // Setup paint
        testPaint = new Paint();
        testPaint.setStyle(Paint.Style.STROKE);
        testPaint.setColor(Color.RED);
        testPaint.setStrokeWidth(1.0f);

        textPaint = new TextPaint();
        textPaint.setColor(mContext.getResources().getColor(R.color.gruzer_regular_text));
        textPaint.setTypeface(RobotoMediumTypeface.get());
        textPaint.setTextSize(16 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);

        // Setup text
        pullString = mContext.getString(R.string.pulltorefresh_pull);
        releaseString = mContext.getString(R.string.pulltorefresh_release);
        refreshString = mContext.getString(R.string.pulltorefresh_refresh);

        // Setup drawables
        topShadowDrawable = mContext.getResources().getDrawable(R.drawable.up_to_down_pulltorefresh_shadow);
        topShadowHeight = (int) (7 * density);
        bottomShadowDrawable = mContext.getResources().getDrawable(R.drawable.down_to_up_pulltorefresh_shadow);
        bottomShadowHeight = (int) (3 * density);
    }

    /**
     * Offsets accumulate; with a drag distance of 120, a total offset of 60 reveals a 60 px band,
     * and invalidateSelf asks the host to redraw.
     */
    public void offsetTopAndBottom(int offset) {
        mTop += offset;
        invalidateSelf();
    }

    @Override
    public void invalidateDrawable(@NonNull Drawable who) {
        // Forwards the request with this as the drawable, so the host redraws this drawable rather
        // than the inner one.
        Callback callback = getCallback();
        if (null != callback) {
            callback.invalidateDrawable(this);
        }
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        Callback callback = getCallback();
        if (null != callback) {
            callback.scheduleDrawable(this, what, when);
        }
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        Callback callback = getCallback();
        if (null != callback) {
            callback.unscheduleDrawable(this, what);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Nothing to do
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // Nothing to do
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because only text and shadows are painted, and whatever lies
        // behind stays visible.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public boolean isRunning() {
        // There is no animation of its own: start does nothing and stop only resets the text
        // state.
        return false;
    }

    @Override
    public void start() {
        // Nothing to do
    }

    /**
     * True selects the refreshing text no matter what mPercent is.
     */
    public void setEndOfRefreshing(boolean endOfRefreshing) {

        mEndOfRefreshing = endOfRefreshing;
    }

    @Override
    public void stop() {
        resetOriginals();
    }

    @Override
    public void draw(@NonNull Canvas canvas) {

        final Rect b = getBounds();
        final int left = b.left;
        final int top = b.top;
        final int right = b.right;
        // The lower edge of the revealed band is the bounds top plus the revealed height.
        final int bottom = b.top + mDragHeight + mTop;

        // draw only inside the revealed area
        canvas.save();
        // The clip keeps text and shadows outside the revealed band from being drawn;
        // canvas.restore at the end undoes it.
        canvas.clipRect(left, top, right, bottom);

        // The sum is divided as an int before being widened; for example, left 0 and right 721
        // give 360, not 360.5.
        float x = (right + left) / 2;
        float y = (bottom + top) / 2;

        // ascent is negative and descent is positive, so subtracting their average moves the
        // baseline until the glyphs are centered on y; for example, ascent -15 and descent 5
        // average to -5, so y grows by 5.
        y -= (textPaint.getFontMetrics().ascent + textPaint.getFontMetrics().descent) / 2.0f;

        String stringToDraw;

        // Set correct text
        if (mEndOfRefreshing) {
            stringToDraw = refreshString;
        } else {
            // Precedence is refreshing first, then release once the drag reaches 100%, and pull
            // otherwise.
            if (mPercent >= 1.0f) {
                stringToDraw = releaseString;
            } else {
                stringToDraw = pullString;
            }
        }

        // Draw text
        canvas.drawText(stringToDraw, x, y, this.textPaint);

        // Bottom shadow
        bottomShadowDrawable.setBounds(left, bottom - bottomShadowHeight, right, bottom);
        // The bottom shadow sits on the revealed edge, so it moves with the drag, while the top
        // shadow stays at the bounds top.
        bottomShadowDrawable.draw(canvas);

        // Top shadow
        topShadowDrawable.setBounds(left, top, right, top + topShadowHeight);
        topShadowDrawable.draw(canvas);

        // done with the clipping
        canvas.restore();
    }

    /**
     * @param percent drag progress from 0.0; at 1.0 and above the release text is shown
     */
    public void setPercent(float percent) {
        mPercent = percent;
    }

    /**
     * Called from {@link RefreshDrawable#stop() } to reset view state
     */
    public void resetOriginals() {
        // Resets both inputs to the text choice, so the next draw shows the pull text.
        setPercent(0.0f);
        setEndOfRefreshing(false);
    }

    @Override
    protected void onBoundsChange(@NonNull Rect bounds) {
        // Only delegates; draw reads the bounds fresh through getBounds each time.
        super.onBoundsChange(bounds);
    }
}
