/*
 * Shows a dialog with the current order's client: first and last name, avatar, phone number and a
 * button that opens the phone dialer. onCreate loads the client data from the current-order use
 * case, and onCreateDialog builds the view from it. When loading fails, the fragment turns off its
 * dialog, dismisses itself and shows the error.
 */
package pro.bratedor.gruzer.activities.order;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import pro.bratedor.gruzer.R;
import pro.bratedor.gruzer.app.GApp;
import pro.bratedor.gruzer.usecases.current_order.CurrentOrderUC;
import pro.bratedor.gruzer.usecases.exception.UCException;

import ru.ixtalia.uitools.error.ErrorHelper;

public class ClientProfileDialogFragment extends DialogFragment
{
	CurrentOrderUC.ClientInfo info;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// If loading fails, info stays null and onCreateDialog dereferences it, so no dialog is
		// built after a failed load.
		try {
			info = GApp.cnt().getCurrentOrderUC().getClientInfo();
		} catch (UCException e) {
			// Turns off dialog mode before dismissing, so the fragment does not go on to show a
			// dialog with no data.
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

		View v = View.inflate(getContext(), R.layout.current_order_client_profile_view, null);

		TextView textFirstName = (TextView) v.findViewById(R.id.text_first_name);
		textFirstName.setText(info.getFirstName());

		TextView textLastName = (TextView) v.findViewById(R.id.text_last_name);
		textLastName.setText(info.getLastName());

		ImageView imagePhoto = (ImageView) v.findViewById(R.id.image_photo);
		// With no avatar path, the image is set to null so no photo is shown.
		if (info.getAvatarPath() != null) {
			imagePhoto.setImageURI(Uri.fromFile(new File(info.getAvatarPath())));
		}
		else {
			imagePhoto.setImageURI(null);
		}

		TextView textPhone = (TextView) v.findViewById(R.id.text_phone);
		// The number is held without a leading plus, so one is added for display and again in the
		// dial URI below.
		textPhone.setText("+" + info.getPhoneNumber());
		View buttonDial = v.findViewById(R.id.button_dial);
		buttonDial.setOnClickListener(buttonDialClickListener);

		builder.setView(v);

		return builder.create();
	}

	/**
	 * Reads info on each click, so the number dialled is the one loaded in onCreate.
	 */
	private View.OnClickListener buttonDialClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			String number = "tel:+" + info.getPhoneNumber();
			// ACTION_DIAL only opens the dialer with the number filled in; the user still has to
			// start the call.
			Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(number));
			startActivity(callIntent);
		}
	};
}
