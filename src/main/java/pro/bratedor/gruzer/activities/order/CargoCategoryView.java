/*
 * A frame view that shows one cargo category line over the shared order background with a bottom
 * strip. Every constructor runs init, which inflates the child layout, applies 5dp vertical
 * padding and keeps the title view; setTitle replaces its text.
 */
package pro.bratedor.gruzer.activities.order;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import pro.bratedor.gruzer.R;
import pro.bratedor.gruzer.tools.PixelHelper;

/**
 * Вывод категории груза
 */
public class CargoCategoryView extends FrameLayout
{
	TextView textTitle;

	public CargoCategoryView(Context context)
	{
		super(context);
		init();
	}

	public CargoCategoryView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public CargoCategoryView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init()
	{
		View.inflate(getContext(), R.layout.order_cargo_category_view, this);
		setBackgroundResource(R.drawable.order_bg_with_bottom_strip);
		// Cast to int truncates; at density 1.5, 5dp gives 7.5 and becomes 7px.
		int padding5 = (int) PixelHelper.dp2px(5F);
		setPadding(0, padding5, 0, padding5);
		textTitle = (TextView) findViewById(R.id.text_cc_1);
	}

	public void setTitle(CharSequence text)
	{
		textTitle.setText(text);
	}
}
