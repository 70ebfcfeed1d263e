/*
 * Fetches a driver's statistics for one day, one month or all time with GET requests that carry an
 * auth header. Each of the three public methods builds its query parameters, generates the header
 * from the method, endpoint name and those parameters, and runs the request synchronously. Each
 * hands the JSON reply, with 200 as the expected status, to the shared fromJson mapper, so all
 * three return the same Statistics shape.
 */
package pro.bratedor.gruzer.network.statistics;

import android.content.Context;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pro.bratedor.gruzer.entities.AuthCredentials;
import pro.bratedor.gruzer.entities.Statistics;
import pro.bratedor.gruzer.network.exception.DeauthorizedException;
import pro.bratedor.gruzer.network.exception.InvalidResponseException;
import pro.bratedor.gruzer.network.exception.NetworkException;
import pro.bratedor.gruzer.network.tools.AuthHelper;
import pro.bratedor.gruzer.network.tools.ExecuteHelper;
import pro.bratedor.gruzer.network.tools.PHeader;
import pro.bratedor.gruzer.network.tools.PParam;
import pro.bratedor.gruzer.network.tools.PRequest;
import pro.bratedor.gruzer.network.tools.PResponse;
import pro.bratedor.gruzer.network.tools.RequestHelper;
import pro.bratedor.gruzer.network.tools.ResponseProcessor;
import pro.bratedor.gruzer.network.tools.ResultProcessor;

import ru.ixtalia.tools.calendar.CalendarHelper;
import ru.ixtalia.tools.json.JsonHelper;
import ru.ixtalia.tools.money.Money;

public class StatisticsAPI {

    private Context appContext;
    /**
     * Created once from the application context and shared by all three getters.
     */
    private RequestHelper requestHelper;

    public StatisticsAPI(Context appContext) {
        this.appContext = appContext;
        requestHelper = new RequestHelper(appContext);
    }

    /**
     * The calendar is sent as a single ISO-formatted "date" parameter built by CalendarHelper.
     */
    public Statistics getDayStatistics(AuthCredentials credentials, Calendar c) throws NetworkException, DeauthorizedException {

        final String requestName = "driver/day/statistic";
        List<PParam> params = Arrays.asList(
                new PParam<>("date", CalendarHelper.toISOFormat(c))
        );

        // The date parameter feeds the header computation as well as the query, so both use the
        // same params list.
        PHeader authHeader = AuthHelper.generateAuthHeader(credentials, "GET", requestName, params);
        PRequest request = requestHelper.createGetRequest(requestName, Arrays.asList(authHeader), params);

        PResponse response = ExecuteHelper.executeSync(this.appContext, request);
        // The result processor only delegates to fromJson, in the same way as the month and total
        // variants.
        return new ResponseProcessor<Statistics>().processJsonObjectResponse(this.appContext, response, 200, new ResultProcessor<Statistics, JSONObject>() {
            @Override
            public Statistics processResult(JSONObject json, List<PHeader> headers) throws JSONException, InvalidResponseException {

                return fromJson(json);
            }

        });
    }

    /**
     * year and month are sent exactly as given, with no range check and no conversion from
     * Calendar's zero-based MONTH, so callers must pass the month in the numbering the server
     * expects.
     */
    public Statistics getMonthStatistics(AuthCredentials credentials, int year, int month) throws NetworkException, DeauthorizedException {

        final String requestName = "driver/month/statistic";
        List<PParam> params = Arrays.asList(
                new PParam<>("year", year),
                new PParam<>("month", month)
        );

        PHeader authHeader = AuthHelper.generateAuthHeader(credentials, "GET", requestName, params);
        PRequest request = requestHelper.createGetRequest(requestName, Arrays.asList(authHeader), params);

        PResponse response = ExecuteHelper.executeSync(this.appContext, request);
        return new ResponseProcessor<Statistics>().processJsonObjectResponse(this.appContext, response, 200, new ResultProcessor<Statistics, JSONObject>() {
            @Override
            public Statistics processResult(JSONObject json, List<PHeader> headers) throws JSONException, InvalidResponseException {

                return fromJson(json);
            }

        });
    }

    /**
     * Takes no query parameters: the header comes from the generateAuthHeader overload without a
     * params argument, and the request gets an empty PParam array.
     */
    public Statistics getTotalStatistics(AuthCredentials credentials) throws NetworkException, DeauthorizedException {

        final String requestName = "driver/total/statistic";

        PHeader authHeader = AuthHelper.generateAuthHeader(credentials, "GET", requestName);
        PRequest request = requestHelper.createGetRequest(requestName, Arrays.asList(authHeader), new PParam[0]);

        PResponse response = ExecuteHelper.executeSync(this.appContext, request);
        return new ResponseProcessor<Statistics>().processJsonObjectResponse(this.appContext, response, 200, new ResultProcessor<Statistics, JSONObject>() {
            @Override
            public Statistics processResult(JSONObject json, List<PHeader> headers) throws JSONException, InvalidResponseException {

                return fromJson(json);
            }

        });
    }

    /**
     * Maps five fields: orders and canceled orders counted with getInt, total driver income as a
     * Money built from its string form, and total shift duration and mileage as ints. All three
     * getters share this mapping, so a change here changes every one of them.
     */
    private Statistics fromJson(JSONObject json) throws JSONException {

        return new Statistics(
                JsonHelper.getInt(json, "orders_count"),
                JsonHelper.getInt(json, "canceled_orders_count"),
                new Money(JsonHelper.getString(json, "total_driver_income")),
                JsonHelper.getInt(json, "total_shift_duration"),
                JsonHelper.getInt(json, "total_mileage")
        );
    }
}
