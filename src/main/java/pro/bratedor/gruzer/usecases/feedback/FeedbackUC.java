/*
 * Sends a driver's feedback text for an order to the server using the stored credentials. Storage
 * and network failures are turned into UCException. A deauthorization is handed to
 * UnauthorizedHelper along with the app context and AuthStorage.
 */
package pro.bratedor.gruzer.usecases.feedback;

import android.content.Context;

import pro.bratedor.gruzer.entities.AuthCredentials;
import pro.bratedor.gruzer.network.exception.DeauthorizedException;
import pro.bratedor.gruzer.network.exception.NetworkException;
import pro.bratedor.gruzer.network.feedback.FeedbackAPI;
import pro.bratedor.gruzer.storage.exception.StorageException;
import pro.bratedor.gruzer.storage.session.AuthStorage;
import pro.bratedor.gruzer.usecases.exception.UCException;
import pro.bratedor.gruzer.usecases.tools.UnauthorizedHelper;

public class FeedbackUC {
    private FeedbackAPI feedbackAPI;
    private AuthStorage authStorage;
    private Context appContext;

    public FeedbackUC(Context appContext, AuthStorage authStorage, FeedbackAPI feedbackAPI) {
        this.appContext = appContext;
        this.authStorage = authStorage;
        this.feedbackAPI = feedbackAPI;
    }

    public void sendFeedback(Long orderId, String feedback) throws UCException {
        try {
            AuthCredentials credentials = authStorage.getCredentials();
            feedbackAPI.sendFeedback(credentials, orderId, feedback);
        } catch (DeauthorizedException e) {
            UnauthorizedHelper.handleDeauthorizedException(appContext, e, authStorage);
            // handleDeauthorizedException is expected to throw; if it ever returns, this
            // RuntimeException stops the method from finishing as though the feedback had been
            // sent.
            throw new RuntimeException("Why handleDeauthorizedException didn't throw an Exception?");
        } catch (StorageException e) {
            throw new UCException(e);
        } catch (NetworkException e) {
            throw new UCException(e);
        }

    }
}
