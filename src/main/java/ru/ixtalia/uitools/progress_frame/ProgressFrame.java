package ru.ixtalia.uitools.progress_frame;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A frame with a centred indeterminate progress bar. It is clickable, so as an overlay it takes
 * the touches meant for what lies under it.
 */
public class ProgressFrame extends FrameLayout {

    public ProgressFrame(Context context) {
        super(context);
        // Both constructors share init, so a frame inflated from XML and one built in code look
        // the same.
        init();
    }

    public ProgressFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setClickable(true);
        // 8 dp in pixels, truncated: at density 2.0 that is 16 px on every side.
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        addView(new ProgressBar(getContext()), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }
}
