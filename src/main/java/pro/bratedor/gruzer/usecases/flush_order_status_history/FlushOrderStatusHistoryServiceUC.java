/*
 * Pushes locally recorded order status history to the server through OrderHistoryLogic and sorts
 * the failures it raises. A deauthorization goes to UnauthorizedHelper with AuthStorage. A
 * connection failure is only logged, so the call returns normally. Other network or storage errors
 * reach the caller as UCException.
 */
package pro.bratedor.gruzer.usecases.flush_order_status_history;

import android.content.Context;

import pro.bratedor.gruzer.logic.order_history.OrderHistoryLogic;
import pro.bratedor.gruzer.network.exception.ConnectionFailedException;
import pro.bratedor.gruzer.network.exception.DeauthorizedException;
import pro.bratedor.gruzer.network.exception.NetworkException;
import pro.bratedor.gruzer.storage.exception.StorageException;
import pro.bratedor.gruzer.storage.session.AuthStorage;
import pro.bratedor.gruzer.usecases.exception.UCException;
import pro.bratedor.gruzer.usecases.tools.UnauthorizedHelper;

import ru.ixtalia.tools.log.ALog;

public class FlushOrderStatusHistoryServiceUC {

	private Context appContext;
	private OrderHistoryLogic orderHistoryLogic;
	private AuthStorage authStorage;
	
	public FlushOrderStatusHistoryServiceUC(Context appContext, OrderHistoryLogic orderHistoryLogic, AuthStorage authStorage) {
		this.appContext = appContext;
		this.orderHistoryLogic = orderHistoryLogic;
		this.authStorage = authStorage;
	}
	
    public void flushOrderStatusHistoryToServer() throws UCException {
        try {
            orderHistoryLogic.flushOrderStatusHistoryToServer();
        } catch (DeauthorizedException e) {
            UnauthorizedHelper.handleDeauthorizedException(appContext, e, authStorage);
            // Reached only if handleDeauthorizedException returns instead of throwing, so the
            // deauthorized case never ends quietly.
            throw new RuntimeException("Why handleDeauthorizedException didn't throw an Exception?");
        } catch (ConnectionFailedException e) {
            ALog.info("flushOrderStatusHistoryToServer - connection failed: " + e.getMessage());
            //just silently exit
        } catch (NetworkException e) {
            throw new UCException(e);
        } catch (StorageException e) {
            throw new UCException(e);
        }
    }
}
