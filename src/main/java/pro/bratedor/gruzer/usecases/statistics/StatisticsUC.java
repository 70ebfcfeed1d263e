/*
 * Fetches the current user's statistics for a single day, a month or all time. Each method reads
 * credentials from AuthStorage, passes them to the matching StatisticsAPI call and returns its
 * Statistics unchanged. All three handle failures the same way: storage and network errors become
 * UCException. Deauthorization goes through UnauthorizedHelper, which flags the session as logged
 * out by the server and throws UCException with the token-expired message.
 */
package pro.bratedor.gruzer.usecases.statistics;

import android.content.Context;

import java.util.Calendar;

import pro.bratedor.gruzer.entities.AuthCredentials;
import pro.bratedor.gruzer.entities.Statistics;
import pro.bratedor.gruzer.network.exception.DeauthorizedException;
import pro.bratedor.gruzer.network.exception.NetworkException;
import pro.bratedor.gruzer.network.statistics.StatisticsAPI;
import pro.bratedor.gruzer.storage.exception.StorageException;
import pro.bratedor.gruzer.storage.session.AuthStorage;
import pro.bratedor.gruzer.usecases.exception.UCException;
import pro.bratedor.gruzer.usecases.tools.UnauthorizedHelper;

public class StatisticsUC {

    private Context appContext;
    private AuthStorage authStorage;
    private StatisticsAPI statisticsAPI;

    public StatisticsUC(Context appContext, AuthStorage authStorage, StatisticsAPI statisticsAPI) {
        this.appContext = appContext;
        this.authStorage = authStorage;
        this.statisticsAPI = statisticsAPI;
    }

    /**
     * The Calendar is handed to the API as is, with no truncation of the time of day and no
     * copying here.
     */
    public Statistics getDayStatistics(Calendar date) throws UCException {
        try {
            // A StorageException while reading credentials skips the network request and surfaces
            // as UCException.
            AuthCredentials authCredentials = authStorage.getCredentials();
            return statisticsAPI.getDayStatistics(authCredentials, date);
        } catch (DeauthorizedException e) {
            UnauthorizedHelper.handleDeauthorizedException(appContext, e, authStorage);
            //UnauthorizedHelper throws exception, "throw" here is unreachable code but the compiler demands it
            throw new RuntimeException("Why handleDeauthorizedException didn't throw an Exception?");
        } catch (StorageException e) {
            throw new UCException(e);
        } catch (NetworkException e) {
            throw new UCException(e);
        }
    }

    /**
     * year and month are forwarded unchecked, so their numbering (for example whether January is 0
     * or 1) is whatever StatisticsAPI expects.
     */
    public Statistics getMonthStatistics(int year, int month) throws UCException {
        try {
            AuthCredentials authCredentials = authStorage.getCredentials();
            return statisticsAPI.getMonthStatistics(authCredentials, year, month);
        } catch (DeauthorizedException e) {
            UnauthorizedHelper.handleDeauthorizedException(appContext, e, authStorage);
            //UnauthorizedHelper throws exception, "throw" here is unreachable code but the compiler demands it
            throw new RuntimeException("Why handleDeauthorizedException didn't throw an Exception?");
        } catch (StorageException e) {
            throw new UCException(e);
        } catch (NetworkException e) {
            throw new UCException(e);
        }
    }

    /**
     * Needs no period argument; only the credentials are sent.
     */
    public Statistics getTotalStatistics() throws UCException {
        try {
            AuthCredentials authCredentials = authStorage.getCredentials();
            return statisticsAPI.getTotalStatistics(authCredentials);
        } catch (DeauthorizedException e) {
            UnauthorizedHelper.handleDeauthorizedException(appContext, e, authStorage);
            //UnauthorizedHelper throws exception, "throw" here is unreachable code but the compiler demands it
            throw new RuntimeException("Why handleDeauthorizedException didn't throw an Exception?");
        } catch (StorageException e) {
            throw new UCException(e);
        } catch (NetworkException e) {
            throw new UCException(e);
        }
    }
}
