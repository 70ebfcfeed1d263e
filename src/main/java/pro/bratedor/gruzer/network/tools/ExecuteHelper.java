/*
 * Checks that the device has an active network, then hands a prepared request's connection back as
 * a response; with no network it throws NetworkException carrying the localized no-connection
 * message.
 */
package pro.bratedor.gruzer.network.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import pro.bratedor.gruzer.network.R;
import pro.bratedor.gruzer.network.exception.NetworkException;

public class ExecuteHelper {

    public static PResponse executeSync(Context appContext, PRequest request) throws NetworkException {
        if (!isOnline(appContext)) {
            throw new NetworkException(appContext.getString(R.string.no_internet_connection));
        }

        // Passes the request's connection object through unchanged; nothing is read from it here.
        return new PResponse(request.getConnection());
    }

    private static boolean isOnline(Context appContext) {
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Connected and still-connecting both count as online; no active network gives null and so
        // false.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }
}
