/*
 * Fetches pages of orders from the server and turns each JSON array response into a list of order
 * summaries. Each public method follows the same sequence: it builds paging and sorting
 * parameters, passes them with the credentials to AuthHelper to make an auth header, builds a GET
 * request with RequestHelper, runs it through ExecuteHelper, and hands the response to
 * ResponseProcessor with HTTP 200 as the expected status and a parser for each array element. The
 * methods differ in the endpoint, the sort direction, an extra status filter and, for finished
 * orders, the result type and a per-item status field. The only state kept between calls is the
 * context and request helper fixed at construction.
 */
package pro.bratedor.gruzer.network.orders;

import android.content.Context;
import android.util.SparseArray;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.bratedor.gruzer.entities.AuthCredentials;
import pro.bratedor.gruzer.entities.OrderCompletedShort;
import pro.bratedor.gruzer.entities.OrderCost;
import pro.bratedor.gruzer.entities.OrderShort;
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

public class OrdersListAPI {

    /**
     * Application context given to every ExecuteHelper and ResponseProcessor call, and used to
     * build requestHelper.
     */
    private Context appContext;
    /**
     * Created once in the constructor and reused by every load method to build its GET request.
     */
    private RequestHelper requestHelper;

    public OrdersListAPI(final Context appContext) {
        this.appContext = appContext;
        this.requestHelper = new RequestHelper(appContext);
    }

    /**
     * Returns one page from the "orders" endpoint, sorted by arriveAt ascending. offset and
     * pageSize are sent unchanged as offset and limit, so offset 20 with pageSize 10 sends
     * offset=20 and limit=10.
     */
    public List<OrderShort> loadAvailableOrders(final AuthCredentials credentials,
                                                final int offset, final int pageSize)
            throws NetworkException, DeauthorizedException {

        final String requestName = "orders";

        // Capacity 4 matches the four parameters added below.
        final List<PParam> params = new ArrayList<>(4);
        params.add(new PParam("offset", offset));
        params.add(new PParam("limit", pageSize));
        params.add(new PParam("order_by", "arriveAt"));
        params.add(new PParam("order_dir", "asc"));

        // The header is built from the credentials, the method, the request name and this params
        // list. A parameter must be added before this call to be among its inputs, and the same
        // list is then given to the request.
        PHeader authHeader = AuthHelper.generateAuthHeader(credentials, "GET",
                requestName, params);
        PRequest request = requestHelper.createGetRequest(requestName, Arrays.asList(authHeader),
                params);

        // executeSync returns the response itself, so the calling thread waits here until the
        // server answers or execution fails.
        PResponse response = ExecuteHelper.executeSync(appContext, request);

        // HTTP_OK is passed as the expected status. The parser below receives the body as a
        // JSONArray together with the response headers, which it ignores.
        return new ResponseProcessor<List<OrderShort>>()
                .processJsonArrayResponse(appContext, response, HttpURLConnection.HTTP_OK, new ResultProcessor<List<OrderShort>, JSONArray>() {
                    @Override
                    public List<OrderShort> processResult(final JSONArray jsonArray, final List<PHeader> responseHeaders)
                            throws JSONException, InvalidResponseException {
                        return JsonHelper.getListFromJsonArray(jsonArray, new JsonHelper.JsonParser<OrderShort>() {
                            @Override
                            public OrderShort fromJson(final JSONObject json) throws JSONException {
                                try {

                                    JSONArray labelsJson = JsonHelper.getJsonArray(json, "labels");
                                    // Route labels are keyed by their array index, so a labels
                                    // array of two strings yields keys 0 and 1, and an empty array
                                    // yields an empty route.
                                    SparseArray<String> simpleRoute = new SparseArray<>(labelsJson.length());
                                    for (int i = 0; i < labelsJson.length(); i++) {
                                        simpleRoute.put(i, labelsJson.getString(i));
                                    }

                                    JSONObject costDetailsJson = JsonHelper.getJsonObject(json, "costDetails");
                                    // OrderCost receives the cost details as serialized JSON text,
                                    // not as the JSONObject itself.
                                    OrderCost orderCost = new OrderCost(costDetailsJson.toString());

                                    return new OrderShort(
                                            JsonHelper.getInt(json, "id"),
                                            simpleRoute,
                                            CalendarHelper.parseISOFormat(JsonHelper.getString(json, "arriveAt")),
                                            orderCost
                                    );
                                } catch (ParseException e) {
                                    // fromJson may throw only JSONException, so a bad arriveAt
                                    // date is rethrown as one and keeps the parse message.
                                    throw new JSONException("Invalid date format: " + e.getMessage());
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Same flow as loadAvailableOrders, but against "orders/assigned", with the same paging,
     * ascending arriveAt order and per-item parsing.
     */
    public List<OrderShort> loadAcceptedOrders(final AuthCredentials credentials,
                                               final int offset, final int pageSize)
            throws NetworkException, DeauthorizedException {

        final String requestName = "orders/assigned";

        final List<PParam> params = new ArrayList<>(4);
        params.add(new PParam("offset", offset));
        params.add(new PParam("limit", pageSize));
        params.add(new PParam("order_by", "arriveAt"));
        params.add(new PParam("order_dir", "asc"));

        PHeader authHeader = AuthHelper.generateAuthHeader(credentials, "GET",
                requestName, params);
        PRequest request = requestHelper.createGetRequest(requestName, Arrays.asList(authHeader),
                params);

        PResponse response = ExecuteHelper.executeSync(appContext, request);

        return new ResponseProcessor<List<OrderShort>>()
                .processJsonArrayResponse(appContext, response, HttpURLConnection.HTTP_OK, new ResultProcessor<List<OrderShort>, JSONArray>() {
                    @Override
                    public List<OrderShort> processResult(final JSONArray jsonArray, final List<PHeader> responseHeaders)
                            throws JSONException, InvalidResponseException {
                        return JsonHelper.getListFromJsonArray(jsonArray, new JsonHelper.JsonParser<OrderShort>() {
                            @Override
                            public OrderShort fromJson(final JSONObject json) throws JSONException {
                                try {

                                    // This element parsing repeats the one in the other two
                                    // methods, so a change to the order JSON layout must be made
                                    // in all three parsers.
                                    JSONArray labelsJson = JsonHelper.getJsonArray(json, "labels");
                                    SparseArray<String> simpleRoute = new SparseArray<>(labelsJson.length());
                                    for (int i = 0; i < labelsJson.length(); i++) {
                                        simpleRoute.put(i, labelsJson.getString(i));
                                    }

                                    JSONObject costDetailsJson = JsonHelper.getJsonObject(json, "costDetails");
                                    OrderCost orderCost = new OrderCost(costDetailsJson.toString());

                                    return new OrderShort(
                                            JsonHelper.getInt(json, "id"),
                                            simpleRoute,
                                            CalendarHelper.parseISOFormat(JsonHelper.getString(json, "arriveAt")),
                                            orderCost
                                    );
                                } catch (ParseException e) {
                                    throw new JSONException("Invalid date format: " + e.getMessage());
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Pages finished orders from "driver/orders" with the newest arriveAt first, and returns
     * OrderCompletedShort items that also carry an integer status.
     */
    public List<OrderCompletedShort> loadCompletedOrders(final AuthCredentials credentials,
                                                         final int offset, final int pageSize)
            throws NetworkException, DeauthorizedException {

        final String requestName = "driver/orders";

        // Capacity 5 covers the four paging and sorting parameters plus the status filter.
        final List<PParam> params = new ArrayList<>(5);
        params.add(new PParam("offset", offset));
        params.add(new PParam("limit", pageSize));
        params.add(new PParam("order_by", "arriveAt"));
        // The direction is descending, unlike the other two methods, so offset 0 starts at the
        // latest arriveAt.
        params.add(new PParam("order_dir", "desc"));
        // Asks the server only for orders with status finished; each item's own status is still
        // read from the JSON below.
        params.add(new PParam("status", "finished"));

        PHeader authHeader = AuthHelper.generateAuthHeader(credentials, "GET",
                requestName, params);
        PRequest request = requestHelper.createGetRequest(requestName, Arrays.asList(authHeader),
                params);

        PResponse response = ExecuteHelper.executeSync(appContext, request);

        return new ResponseProcessor<List<OrderCompletedShort>>()
                .processJsonArrayResponse(appContext, response, HttpURLConnection.HTTP_OK, new ResultProcessor<List<OrderCompletedShort>, JSONArray>() {
                    @Override
                    public List<OrderCompletedShort> processResult(final JSONArray jsonArray, final List<PHeader> responseHeaders)
                            throws JSONException, InvalidResponseException {
                        return JsonHelper.getListFromJsonArray(jsonArray, new JsonHelper.JsonParser<OrderCompletedShort>() {
                            @Override
                            public OrderCompletedShort fromJson(final JSONObject json) throws JSONException {
                                try {

                                    JSONArray labelsJson = JsonHelper.getJsonArray(json, "labels");
                                    SparseArray<String> simpleRoute = new SparseArray<>(labelsJson.length());
                                    for (int i = 0; i < labelsJson.length(); i++) {
                                        simpleRoute.put(i, labelsJson.getString(i));
                                    }

                                    JSONObject costDetailsJson = JsonHelper.getJsonObject(json, "costDetails");
                                    OrderCost orderCost = new OrderCost(costDetailsJson.toString());

                                    // Places the item's integer status between the date and the
                                    // cost, in the argument order the OrderCompletedShort
                                    // constructor takes.
                                    return new OrderCompletedShort(
                                            JsonHelper.getInt(json, "id"),
                                            simpleRoute,
                                            CalendarHelper.parseISOFormat(JsonHelper.getString(json, "arriveAt")),
                                            JsonHelper.getInt(json, "status"),
                                            orderCost
                                    );
                                } catch (ParseException e) {
                                    // The ParseException is rethrown as JSONException to fit the
                                    // fromJson signature, as in the other two parsers.
                                    throw new JSONException("Invalid date format: " + e.getMessage());
                                }
                            }
                        });
                    }
                });
    }
}
