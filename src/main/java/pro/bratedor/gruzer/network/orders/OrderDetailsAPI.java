/*
 * Fetches one order with an authenticated GET to orders/{id} and turns the JSON object body of a
 * 200 response into an OrderFull. The nested parser reads the route and its stops, the extra
 * services, the vehicle type with its parent, the cargo category and subcategory, and the client
 * with an optional client organisation. It then passes everything positionally to the OrderFull
 * constructor. A date that fails to parse is rethrown as JSONException from the result processor.
 */
package pro.bratedor.gruzer.network.orders;

import android.content.Context;
import android.util.SparseArray;

import java.text.ParseException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.bratedor.gruzer.entities.AdvancedService;
import pro.bratedor.gruzer.entities.AuthCredentials;
import pro.bratedor.gruzer.entities.CargoCategory;
import pro.bratedor.gruzer.entities.OrderCost;
import pro.bratedor.gruzer.entities.OrderFull;
import pro.bratedor.gruzer.entities.VehicleType;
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

public class OrderDetailsAPI {

    private Context appContext;
    private RequestHelper requestHelper;

    public OrderDetailsAPI(Context appContext) {
        this.appContext = appContext;
        this.requestHelper = new RequestHelper(appContext);
    }

    /**
     * No params are sent, so the auth header uses the overload without a params list; header and
     * request must agree on GET and the same path, e.g. orders/42.
     */
    public OrderFull getOrder(AuthCredentials credentials, long orderId) throws NetworkException, DeauthorizedException {
        String requestName = "orders/" + orderId;
        PHeader authHeader = AuthHelper.generateAuthHeader(credentials, "GET", requestName);

        PRequest request = requestHelper.createGetRequest(requestName, Arrays.asList(authHeader));
        PResponse response = ExecuteHelper.executeSync(appContext, request);

        return new ResponseProcessor<OrderFull>().processJsonObjectResponse(appContext, response, 200, new ResultProcessor<OrderFull, JSONObject>() {
            @Override
            public OrderFull processResult(JSONObject jsonOrder, List<PHeader> headers) throws JSONException, InvalidResponseException {
                // The try exists only to convert the ParseException that
                // CalendarHelper.parseISOFormat may throw, because processResult declares only
                // JSONException and InvalidResponseException.
                try {
                    JSONObject routeJson = JsonHelper.getJsonObject(jsonOrder, "route");
                    JSONArray pointsJson = JsonHelper.getJsonArray(routeJson, "points");
                    // Route stops are keyed by each point's priority field rather than by array
                    // position, so a stop with priority 2 sits under key 2 wherever it appears in
                    // the points array.
                    SparseArray<OrderFull.Stop> routeStops = JsonHelper.getSparseArrayFromJsonArray(pointsJson,
                            new JsonHelper.JsonSparseArrayParser<OrderFull.Stop>() {
                                @Override
                                public OrderFull.Stop valueFromJson(JSONObject pointJson) throws JSONException {
                                    return new OrderFull.Stop(JsonHelper.getDouble(pointJson, "lat"),
                                            JsonHelper.getDouble(pointJson, "lng"),
                                            JsonHelper.getString(pointJson, "name"));
                                }

                                @Override
                                public int keyFromJson(JSONObject pointJson) throws JSONException {
                                    return JsonHelper.getInt(pointJson, "priority");
                                }
                            });
                    JSONArray servicesJson = JsonHelper.getJsonArray(jsonOrder, "services");
                    // Each service's cost arrives as a string and is handed to Money as is.
                    List<AdvancedService> services = JsonHelper.getListFromJsonArray(servicesJson, new JsonHelper.JsonParser<AdvancedService>() {
                        @Override
                        public AdvancedService fromJson(JSONObject object) throws JSONException {
                            return new AdvancedService(JsonHelper.getInt(object, "id"),
                                    JsonHelper.getString(object, "name"),
                                    new Money(JsonHelper.getString(object, "cost")));
                        }
                    });
                    // The vehicle type needs its parent object too: the id and name of the type,
                    // then the id and name of its parent, go into VehicleType in that order.
                    JSONObject vehicleTypeJson = JsonHelper.getJsonObject(jsonOrder, "vehicle_type");
                    JSONObject vehicleTypeParentJson = JsonHelper.getJsonObject(vehicleTypeJson, "parent");
                    VehicleType vehicleType = new VehicleType(JsonHelper.getInt(vehicleTypeJson, "id"),
                            JsonHelper.getString(vehicleTypeJson, "name"),
                            JsonHelper.getInt(vehicleTypeParentJson, "id"),
                            JsonHelper.getString(vehicleTypeParentJson, "name"));
                    JSONObject jsonCargoCategory = JsonHelper.getJsonObject(jsonOrder, "cargo_category");
                    // Category and subcategory share the id/name shape and both become
                    // CargoCategory objects below, told apart only by constructor position.
                    JSONObject jsonCargoSubCategory = JsonHelper.getJsonObject(jsonOrder, "cargo_subcategory");
                    JSONObject clientJson = JsonHelper.getJsonObject(jsonOrder, "client");
                    OrderFull.Organization clientOrganization = null;
                    // The organisation is optional: when the key is absent or null,
                    // clientOrganization stays null and OrderFull receives null; otherwise its id
                    // is read as a long.
                    if (!JsonHelper.isNullOrNotPresented(jsonOrder, "client_organisation")) {
                        JSONObject jsonOrganization = JsonHelper.getJsonObject(jsonOrder, "client_organisation");
                        clientOrganization = new OrderFull.Organization(
                                JsonHelper.getLong(jsonOrganization, "id"),
                                JsonHelper.getString(jsonOrganization, "name"));
                    }
                    JSONObject costDetailsJson = JsonHelper.getJsonObject(jsonOrder, "cost_details");
                    // cost_details is not parsed here; its JSON text is passed whole to OrderCost.
                    OrderCost orderCost = new OrderCost(costDetailsJson.toString());

                    // Arguments are positional, so reordering them or the constructor would
                    // silently swap same-typed values such as passengers and loaders or the
                    // several strings; polyline and distance come from the route object, the names
                    // and phone from client.
                    return new OrderFull(
                            JsonHelper.getInt(jsonOrder, "id"),
                            CalendarHelper.parseISOFormat(JsonHelper.getString(jsonOrder, "arrive_at")),
                            orderCost,
                            JsonHelper.getInt(jsonOrder, "passengers"),
                            JsonHelper.getInt(jsonOrder, "loaders"),
                            new CargoCategory(JsonHelper.getInt(jsonCargoCategory, "id"), JsonHelper.getString(jsonCargoCategory, "name")),
                            new CargoCategory(JsonHelper.getInt(jsonCargoSubCategory, "id"), JsonHelper.getString(jsonCargoSubCategory, "name")),
                            vehicleType,
                            services,
                            routeStops,
                            JsonHelper.getString(routeJson, "polyline"),
                            JsonHelper.getDouble(routeJson, "distance"),
                            JsonHelper.getString(jsonOrder, "comment"),
                            JsonHelper.getInt(jsonOrder, "status"),
                            JsonHelper.getString(clientJson, "first_name"),
                            JsonHelper.getString(clientJson, "last_name"),
                            JsonHelper.getString(clientJson, "phone"),
                            clientOrganization
                    );
                } catch (ParseException e) {
                    // Rewrapping as JSONException keeps the failure within the declared exceptions
                    // and preserves the parser's message.
                    throw new JSONException("Invalid date format: " + e.getMessage());
                }
            }
        });
    }
}
