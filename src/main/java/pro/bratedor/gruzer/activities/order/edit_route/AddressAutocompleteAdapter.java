/*
 * Feeds the dropdown of an address autocomplete field with address strings. Typed text goes
 * through the Filter: performFiltering asks the route-editing use case for matches around the
 * stored latLng, and publishResults swaps in the new list and notifies the dropdown. getView then
 * shows each string in a plain, padded white text view. Call setLatLng before the user types so
 * that searches use the intended position.
 */
package pro.bratedor.gruzer.activities.order.edit_route;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pro.bratedor.gruzer.R;
import pro.bratedor.gruzer.app.GApp;
import pro.bratedor.gruzer.tools.views.RobotoRegularTextView;
import pro.bratedor.gruzer.usecases.current_order.EditCurrentOrderRouteUC;

/**
 * Адаптер для dropdown списка автокомплита для адреса
 */
public class AddressAutocompleteAdapter extends BaseAdapter
        implements Filterable {
    private Context context;
    private List<String> addresses = new ArrayList<>();
    /**
     * Position passed to every search; it stays at 0.0, 0.0 until setLatLng replaces it.
     */
    private EditCurrentOrderRouteUC.LatLng latLng = new EditCurrentOrderRouteUC.LatLng(0.0, 0.0);

    @Override
    public boolean hasStableIds(){
        return false;
    }

    public AddressAutocompleteAdapter(Context c) {
        super();
        context = c;
    }

    public int getCount() {
        return addresses.size();
    }

    @Override
    public String getItem(int position) {
        return addresses.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0, which matches hasStableIds returning false.
        return 0;
    }

    public void setLatLng(EditCurrentOrderRouteUC.LatLng latLng) {
        this.latLng = latLng;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A recycled view is reused as it is, so styling runs once per new view and only the text
        // changes per position.
        if (v == null) {
            TextView textView = new RobotoRegularTextView(context);
            textView.setBackgroundColor(Color.WHITE);
            textView.setTextColor(context.getResources().getColor(R.color.gruzer_regular_text));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            // 8 dp converted to pixels, e.g. 16 px on a screen with density 2.0.
            int padding = (int)(8 * context.getResources().getDisplayMetrics().density);
            textView.setPadding(padding, padding, padding, padding);
            v = textView;
        }
        ((TextView) v).setText(getItem(position));
        return v;
    }

    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults res = new FilterResults();
                // Null or empty input leaves count at 0 and values null, which publishResults
                // turns into an empty list.
                if (constraint != null && constraint.length() != 0) {
                    // The local list hides the field of the same name; the field changes only in
                    // publishResults.
                    List<String> addresses = GApp.cnt().getEditCurrentOrderRouteUC().searchAddressesForAutocomplete(constraint.toString(), latLng);
                    res.count = addresses.size();
                    res.values = addresses;
                }
                return res;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // A search that returns no addresses also gives count 0, so it clears the dropdown
                // too.
                if (results.count > 0) {
                    // Replaces the list reference instead of changing the old list, then refreshes
                    // the dropdown.
                    addresses = (List<String>) results.values;
                } else {
                    addresses = new ArrayList<>();
                }
                notifyDataSetChanged();
            }
        };
    }
}
