package pro.bratedor.gruzer.usecases.tools;

import android.content.Context;

import pro.bratedor.gruzer.network.exception.DeauthorizedException;
import pro.bratedor.gruzer.storage.session.AuthStorage;
import pro.bratedor.gruzer.usecases.R;
import pro.bratedor.gruzer.usecases.exception.UCException;

public class UnauthorizedHelper {

    /**
     * Declared void but never returns normally; callers put an unreachable throw after it only to
     * satisfy the compiler.
     */
    public static void handleDeauthorizedException(Context appContext, DeauthorizedException e, AuthStorage authStorage) throws UCException {
        //Any deauthorization is treated as the session being ended by the server; always throws
        authStorage.setLoggedOutByServer(true);
        throw new UCException(appContext.getString(R.string.auth_token_expired));
    }
}
