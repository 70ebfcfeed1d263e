/*
 * Shows a dialog with the current order's details: arrival date, passenger and loader counts,
 * cargo category, vehicle type, advanced services and the client's comment. onCreate loads the
 * details from the current-order use case; on failure it turns off dialog mode, dismisses itself
 * and shows the error. onCreateDialog then inflates the details layout and fills each section from
 * the loaded data, building one row view per category, vehicle type and advanced service.
 */
package pro.bratedor.gruzer.activities.order;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import pro.bratedor.gruzer.R;
import pro.bratedor.gruzer.app.GApp;
import pro.bratedor.gruzer.entities.AdvancedService;
import pro.bratedor.gruzer.tools.DateFormatHelper;
import pro.bratedor.gruzer.usecases.current_order.CurrentOrderUC;
import pro.bratedor.gruzer.usecases.exception.UCException;

import ru.ixtalia.tools.string.StringHelper;
import ru.ixtalia.uitools.error.ErrorHelper;
import ru.ixtalia.uitools.view.ViewHelper;

public class CurrentOrderDetailsDialogFragment extends DialogFragment
{
	/**
	 * Set in onCreate and read only by onCreateDialog; it stays null when loading failed.
	 */
	CurrentOrderUC.OrderDetails info;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		try {
			// If loading fails, info stays null, so no dialog is built to read it.
			info = GApp.cnt().getCurrentOrderUC().getOrderDetails();
		} catch (UCException e) {
			setShowsDialog(false);
			dismiss();
			ErrorHelper.logAndAlert(getActivity(), e);
		}
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		View v = View.inflate(getContext(), R.layout.current_order_details_view, null);

		TextView textArrivalDate = (TextView) v.findViewById(R.id.text_arrival_date);
		DateFormatHelper.formatOrderArrivalDate(textArrivalDate, info.getBeginDate());

		TextView textPassengersCount = (TextView) v.findViewById(R.id.text_passengers_count);
		// The count is passed into a string resource with a format argument, so wording and
		// placement come from the resource.
		textPassengersCount.setText(getString(R.string.order_passengers_count, info.getPassengersCount()));

		TextView textLoadermenCount = (TextView) v.findViewById(R.id.text_loadermen_count);
		textLoadermenCount.setText(getString(R.string.order_loadermen_count, info.getLoadermenCount()));

		ViewGroup layoutCargoCategories = (ViewGroup) v.findViewById(R.id.layout_cargo_categories);
		// Clears the container before adding the single category row, so the dialog shows just
		// this order's category.
		layoutCargoCategories.removeAllViews();
		CargoCategoryView ccv = new CargoCategoryView(getContext());
		ccv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// One row combines category and subcategory, e.g. "Furniture - Sofas".
		ccv.setTitle(info.getCargoCategory().getName() + " - " + info.getCargoSubcategory().getName());
		layoutCargoCategories.addView(ccv);

		ViewGroup layoutVehicleTypes = (ViewGroup) v.findViewById(R.id.layout_vehicle_type);
		layoutVehicleTypes.removeAllViews();
		VehicleTypeView vtv = new VehicleTypeView(getContext());
		vtv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// The vehicle row likewise joins the parent type and the type, separated by " - ".
		vtv.setTitle(info.getVehicleType().getParentTypeName() + " - " + info.getVehicleType().getTypeName());
		layoutVehicleTypes.addView(vtv);

		ViewGroup layoutAdvancedServices = (ViewGroup) v.findViewById(R.id.layout_advanced_services);
		View layoutAdvancedServicesTitle = v.findViewById(R.id.layout_advanced_services_title);
		// The emptiness of the services list sets the visibility of both the list and its title
		// together; the loop below then adds one AdvancedServicesView per service, and adds none
		// for an empty list.
		ViewHelper.makeGoneOrVisible(info.getAdvancedServices().isEmpty(), layoutAdvancedServices, layoutAdvancedServicesTitle);
		layoutAdvancedServices.removeAllViews();
		for (AdvancedService a : info.getAdvancedServices()) {
			AdvancedServicesView asv = new AdvancedServicesView(getContext());
			asv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			asv.set(a.getName());
			layoutAdvancedServices.addView(asv);
		}

		ViewGroup layoutCommentTitle = (ViewGroup) v.findViewById(R.id.layout_comment_title);
		View layoutComment = v.findViewById(R.id.layout_comment);
		TextView textComment = (TextView) v.findViewById(R.id.text_comment);
		// Null and empty comments are treated alike for hiding the comment block and its title.
		ViewHelper.makeGoneOrVisible(StringHelper.isNullOrEmpty(info.getComment()), layoutComment, layoutCommentTitle);
		// Null becomes an empty string, so the text view never receives null even when the block
		// is hidden.
		textComment.setText(StringHelper.emptyIfNull(info.getComment()));

		builder.setView(v);

		return builder.create();
	}
}
