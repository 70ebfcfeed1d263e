/*
 * A horizontal row view that shows one advanced-service name over the shared order background with
 * a bottom strip. Each constructor calls init, which styles the layout, inflates its child layout
 * and keeps the title view, and set() replaces the text.
 */
package pro.bratedor.gruzer.activities.order;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import pro.bratedor.gruzer.R;
import pro.bratedor.gruzer.tools.PixelHelper;

public class AdvancedServicesView extends LinearLayout
{
	TextView textTitle;

	public AdvancedServicesView(Context context)
	{
		super(context);
		init();
	}

	public AdvancedServicesView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public AdvancedServicesView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init()
	{
		setOrientation(HORIZONTAL);
		setBackgroundResource(R.drawable.order_bg_with_bottom_strip);
		// Top and bottom padding of 5dp in pixels; at density 2.0 this gives 10px.
		int padding5 = (int) PixelHelper.dp2px(5F);
		setPadding(0, padding5, 0, padding5);
		View.inflate(getContext(), R.layout.order_advanced_services_view, this);
		// Only valid after the inflate above, which adds the child with this id to this view.
		textTitle = (TextView) findViewById(R.id.text_as_1);
	}

	public void set(CharSequence title)
	{
		textTitle.setText(title);
	}
}
