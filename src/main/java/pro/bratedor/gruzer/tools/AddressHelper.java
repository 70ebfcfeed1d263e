/*
 * Formats addresses one per line, collapsing lists longer than three into first, a counted middle
 * line and last.
 */
package pro.bratedor.gruzer.tools;

import android.text.TextUtils;

import java.util.List;

import pro.bratedor.gruzer.app.GApp;

import ru.ixtalia.uitools.resources.ResourceHelper;

public class AddressHelper {

	public static String formatAddressSequence(List<String> addresses) {
		int size = addresses.size();
		if(size <= 3) {
			return TextUtils.join("\n", addresses);
		} else {
			return new StringBuilder()
					.append(addresses.get(0))
					.append("\n")
					.append(ResourceHelper.getNumeralString(GApp.getApp(), "more_adresses", size - 2))
					.append("\n")
					.append(addresses.get(size - 1))
					.toString();
		}
	}

}
