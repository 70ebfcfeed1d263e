/*
 * Submits the logged-in user's rating for an order. Credentials are read from AuthStorage and
 * passed with the order id and rating to RatingAPI. Storage and network failures are wrapped in
 * UCException. A deauthorization goes through UnauthorizedHelper, which marks the session as
 * logged out by the server and throws UCException carrying the token-expired message.
 */
package pro.bratedor.gruzer.usecases.rating;

import android.content.Context;

import pro.bratedor.gruzer.entities.AuthCredentials;
import pro.bratedor.gruzer.network.exception.DeauthorizedException;
import pro.bratedor.gruzer.network.exception.NetworkException;
import pro.bratedor.gruzer.network.rating.RatingAPI;
import pro.bratedor.gruzer.storage.exception.StorageException;
import pro.bratedor.gruzer.storage.session.AuthStorage;
import pro.bratedor.gruzer.usecases.exception.UCException;
import pro.bratedor.gruzer.usecases.tools.UnauthorizedHelper;

public class RatingUC {

    private Context appContext;
    private AuthStorage authStorage;
    private RatingAPI ratingAPI;

    public RatingUC(Context appContext, AuthStorage authStorage, RatingAPI ratingAPI) {
        this.appContext = appContext;
        this.authStorage = authStorage;
        this.ratingAPI = ratingAPI;
    }

    /**
     * No range check is made on rating here, so any int is forwarded to the API as is.
     */
    public void sendRating(long orderId, int rating) throws UCException {
        try {
            // If the credentials cannot be read, the StorageException skips the network call
            // entirely.
            AuthCredentials credentials = authStorage.getCredentials();
            ratingAPI.sendOrderRating(credentials, orderId, rating);
        } catch (DeauthorizedException e) {
            UnauthorizedHelper.handleDeauthorizedException(appContext, e, authStorage);
            //UnauthorizedHelper throws exception, here is unreachable code but the compiler demands it
            throw new RuntimeException("Why handleDeauthorizedException didn't throw an Exception?");
        } catch (StorageException e) {
            throw new UCException(e);
        } catch (NetworkException e) {
            throw new UCException(e);
        }
    }
}
