/*
 * Wraps the server calls a driver app makes about its active order: fetching, starting and
 * completing it, reading and changing its status, proposing a new route, checking whether that
 * edit was accepted, fetching the payment calculation and downloading the client's avatar. Every
 * server call follows the same path: build a method path, sign it with AuthHelper using the verb
 * and the exact parameter list, build the request with the shared RequestHelper, run it through
 * ExecuteHelper.executeSync, and hand the response to a ResponseProcessor that expects status 200
 * and maps the JSON through a ResultProcessor callback. Calls that change state are signed as
 * PATCH but sent as form-encoded POSTs carrying an X-HTTP-Method-Override header. The order JSON
 * is decoded in one place, currentOrderFromJson, which is reused by the fetch, start and
 * edit-confirmation calls. The avatar download is the exception: it opens its own
 * HttpURLConnection with no auth header.
 */
package pro.bratedor.gruzer.network.currentorder;

import android.content.Context;
import android.util.SparseArray;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.bratedor.gruzer.entities.AdvancedService;
import pro.bratedor.gruzer.entities.AuthCredentials;
import pro.bratedor.gruzer.entities.CargoCategory;
import pro.bratedor.gruzer.entities.CurrentOrder;
import pro.bratedor.gruzer.entities.CurrentOrderCalculation;
import pro.bratedor.gruzer.entities.CurrentOrderEditableStop;
import pro.bratedor.gruzer.entities.CurrentOrderStatusChange;
import pro.bratedor.gruzer.entities.OrderCost;
import pro.bratedor.gruzer.entities.PhotoFormat;
import pro.bratedor.gruzer.entities.VehicleType;
import pro.bratedor.gruzer.network.exception.ConnectionFailedException;
import pro.bratedor.gruzer.network.exception.DeauthorizedException;
import pro.bratedor.gruzer.network.exception.InvalidResponseException;
import pro.bratedor.gruzer.network.exception.InvalidStatusCodeException;
import pro.bratedor.gruzer.network.exception.NetworkException;
import pro.bratedor.gruzer.network.tools.AuthHelper;
import pro.bratedor.gruzer.network.tools.ExecuteHelper;
import pro.bratedor.gruzer.network.tools.NLog;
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

/**
 * Keeps only the application context and one RequestHelper, so an instance has no per-call state
 * and its methods can be called in any order.
 */
public class CurrentOrderAPI {

    /**
     * Pairs a parsed order with the avatar URL read from the order's "client" object through
     * getStringOrNullNoEmptyString.
     */
    public static class CurrentOrderResult {
        private CurrentOrder order;
        private String clientAvatarUrl;

        public CurrentOrderResult(CurrentOrder order, String clientAvatarUrl) {
            this.order = order;
            this.clientAvatarUrl = clientAvatarUrl;
        }

        public CurrentOrder getCurrentOrder() {
            return order;
        }

        public String getClientAvatarUrl() {
            return clientAvatarUrl;
        }
    }

    /**
     * Holds the raw integers from the "status" and "next" fields of the status response, with no
     * mapping applied.
     */
    public static class StatusResult {
        public int status;
        public int nextStop;

        public StatusResult(int status, int nextStop) {
            this.status = status;
            this.nextStop = nextStop;
        }
    }

    /**
     * Holds one route point for requestEditCurrentOrderRoute, which reads the private fields
     * directly and sends them as form keys; priority is sent as given and is independent of the
     * point's position in the list.
     */
    public static class Waypoint {
        private double latitude;
        private double longitude;
        private int priority;

        /**
         * Copies the stop's coordinates when it is constructed, so later changes to the stop do
         * not reach this waypoint.
         */
        public Waypoint(int priority, CurrentOrderEditableStop editableStop) {
            this.latitude = editableStop.getLat();
            this.longitude = editableStop.getLng();
            this.priority = priority;
        }

        public Waypoint(double latitude, double longitude, int priority) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.priority = priority;
        }
    }

    /**
     * Corresponds to the "state" strings no_answer, accepted and declined handled in
     * requestEditingConfirmation.
     */
    public enum ConfirmationStatus {
        NO_ANSWER,
        CONFIRMED,
        DECLINED
    }

    /**
     * The order is set only for CONFIRMED; NO_ANSWER and DECLINED carry null.
     */
    public static class ConfirmationInfo {
        private ConfirmationStatus confirmationStatus;
        private CurrentOrder currentOrder;

        public ConfirmationInfo(ConfirmationStatus confirmationStatus, CurrentOrder currentOrder) {
            this.confirmationStatus = confirmationStatus;
            this.currentOrder = currentOrder;
        }

        public ConfirmationStatus getConfirmationStatus() {
            return confirmationStatus;
        }

        public CurrentOrder getCurrentOrder() {
            return currentOrder;
        }
    }

    private Context appContext;
    private RequestHelper requestHelper;
    public CurrentOrderAPI(Context appContext) {

        this.appContext = appContext;
        // One RequestHelper is built per API instance from the same context and is reused by every
        // request.
        this.requestHelper = new RequestHelper(appContext);
    }

    /**
     * Returns null when the server answers 404, which this method treats as having no active
     * order; any other status other than 200 is passed on as an exception.
     */
    public CurrentOrderResult getCurrentOrder(AuthCredentials auth) throws NetworkException, DeauthorizedException {
        String methodName = "order/active";
        PHeader authHeader = AuthHelper.generateAuthHeader(auth, "GET", methodName);
        PRequest request = requestHelper.createGetRequest(methodName, Arrays.asList(authHeader));

        PResponse response = ExecuteHelper.executeSync(appContext, request);
        CurrentOrderResult order = null;
        try {
            order = new ResponseProcessor<CurrentOrderResult>().processJsonObjectResponse(appContext, response, 200, new ResultProcessor<CurrentOrderResult, JSONObject>() {
                @Override
                public CurrentOrderResult processResult(JSONObject jsonObject, List<PHeader> headers) throws JSONException, InvalidResponseException {
                    return currentOrderResultFromJson(jsonObject);
                }
            });
        } catch (InvalidStatusCodeException e) {
            // Only 404 is absorbed; every other status code is rethrown unchanged to the caller.
            if(e.getStatusCode() != 404)
                throw e;
            else
                order = null;
        }
        return order;
    }

    /**
     * The order id goes into the path, so id 42 gives "orders/42/start". No parameters are sent,
     * so the signature covers only the verb and path. The reply is decoded exactly as in
     * getCurrentOrder.
     */
    public CurrentOrderResult startCurrentOrder(AuthCredentials auth, long currentOrderId) throws NetworkException, DeauthorizedException {
        String methodName = "orders/" + currentOrderId + "/start";
        PHeader headerAuth = AuthHelper.generateAuthHeader(auth, "PATCH", methodName);
        // The request leaves as a POST, while the signature was built for PATCH; this header names
        // PATCH so that the server is told the same verb the signature covers.
        PHeader headerOverrideHttpMethod = new PHeader("X-HTTP-Method-Override", "PATCH");

        PRequest request = requestHelper.createXWwwUrlFormEncodedPostRequest(methodName, Arrays.asList(headerAuth, headerOverrideHttpMethod));
        PResponse response = ExecuteHelper.executeSync(appContext, request);

        return new ResponseProcessor<CurrentOrderResult>().processJsonObjectResponse(appContext, response, 200, new ResultProcessor<CurrentOrderResult, JSONObject>() {
            @Override
            public CurrentOrderResult processResult(JSONObject jsonObject, List<PHeader> headers) throws JSONException, InvalidResponseException {
                return currentOrderResultFromJson(jsonObject);
            }
        });
    }

    /**
     * The payment_id parameter is included only when paymentType is non-null, so a null sends an
     * empty form. The same list is signed and sent, so the signature covers exactly the body. A
     * reply with status 200 has its content discarded.
     */
    public void completeCurrentOrderSuccess(AuthCredentials auth, Integer paymentType) throws NetworkException, DeauthorizedException {
        String methodName = "order/complete";
        List<PParam> params = new ArrayList<>(1);
        if(paymentType != null)
            params.add(new PParam("payment_id", paymentType));
        PHeader headerAuth = AuthHelper.generateAuthHeader(auth, "PATCH", methodName, params);

        PHeader headerOverrideHttpMethod = new PHeader("X-HTTP-Method-Override", "PATCH");

        PRequest request = requestHelper.createXWwwUrlFormEncodedPostRequest(methodName, Arrays.asList(headerAuth, headerOverrideHttpMethod), params);
        PResponse response = ExecuteHelper.executeSync(appContext, request);

        new ResponseProcessor<Void>().processJsonObjectResponse(appContext, response, 200, new ResultProcessor<Void, JSONObject>() {
            @Override
            public Void processResult(JSONObject jsonObject, List<PHeader> headers) throws JSONException, InvalidResponseException {
                return null;
            }
        });
    }

    /**
     * Sends failMode as "status" together with the device's current time, taken when this method
     * runs. Unlike editOrderStatus, the caller cannot supply the timestamp.
     */
    public void completeCurrentOrderFail(AuthCredentials auth, int failMode) throws NetworkException, DeauthorizedException {
        String methodName = "order/fails/complete";
        List<PParam> params = new ArrayList<>(2);
        params.add(new PParam("status", failMode));
        params.add(new PParam("timestamp", CalendarHelper.toISOFormat(Calendar.getInstance())));
        PHeader headerAuth = AuthHelper.generateAuthHeader(auth, "PATCH", methodName, params);

        PHeader headerOverrideHttpMethod = new PHeader("X-HTTP-Method-Override", "PATCH");

        PRequest request = requestHelper.createXWwwUrlFormEncodedPostRequest(methodName, Arrays.asList(headerAuth, headerOverrideHttpMethod), params);
        PResponse response = ExecuteHelper.executeSync(appContext, request);

        new ResponseProcessor<Void>().processJsonObjectResponse(appContext, response, 200, new ResultProcessor<Void, JSONObject>() {
            @Override
            public Void processResult(JSONObject jsonObject, List<PHeader> headers) throws JSONException, InvalidResponseException {
                return null;
            }
        });
    }

    /**
     * Shares its path with editOrderStatus; only the verb differs, GET here and PATCH there.
     */
    public StatusResult getOrderStatus(AuthCredentials auth) throws NetworkException, DeauthorizedException {
        String methodName = "order/active/status";
        PHeader authHeader = AuthHelper.generateAuthHeader(auth, "GET", methodName);
        PRequest request = requestHelper.createGetRequest(methodName, Arrays.asList(authHeader));

        PResponse response = ExecuteHelper.executeSync(appContext, request);
        return new ResponseProcessor<StatusResult>().processJsonObjectResponse(appContext, response, 200, new ResultProcessor<StatusResult, JSONObject>() {
            @Override
            public StatusResult processResult(JSONObject jsonObject, List<PHeader> headers) throws JSONException, InvalidResponseException {
                return new StatusResult(JsonHelper.getInt(jsonObject, "status"), JsonHelper.getInt(jsonObject, "next"));
            }
        });
    }

    /**
     * The timestamp comes from the status-change object rather than the current clock, so a change
     * recorded earlier is sent with its original time.
     */
    public void editOrderStatus(AuthCredentials auth, CurrentOrderStatusChange statusChange) throws NetworkException, DeauthorizedException {
        String methodName = "order/active/status";
        List<PParam> params = new ArrayList<>(2);
        params.add(new PParam("status", statusChange.getNewStatus()));
        params.add(new PParam("timestamp", CalendarHelper.toISOFormat(statusChange.getTimestamp())));
        PHeader headerAuth = AuthHelper.generateAuthHeader(auth, "PATCH", methodName, params);

        PHeader headerOverrideHttpMethod = new PHeader("X-HTTP-Method-Override", "PATCH");

        PRequest request = requestHelper.createXWwwUrlFormEncodedPostRequest(methodName, Arrays.asList(headerAuth, headerOverrideHttpMethod), params);
        PResponse response = ExecuteHelper.executeSync(appContext, request);

        new ResponseProcessor<Void>().processJsonObjectResponse(appContext, response, 200, new ResultProcessor<Void, JSONObject>() {
            @Override
            public Void processResult(JSONObject jsonObject, List<PHeader> headers) throws JSONException, InvalidResponseException {
                return null;
            }
        });
    }

    /**
     * Reads "client" only for the avatar URL; currentOrderFromJson reads the same object again for
     * the name and phone fields.
     */
    private CurrentOrderResult currentOrderResultFromJson(JSONObject jsonObject) throws JSONException {
        JSONObject jsonClient = JsonHelper.getJsonObject(jsonObject, "client");

        CurrentOrder currentOrder = currentOrderFromJson(jsonObject);

        return new CurrentOrderResult(
                currentOrder,
                JsonHelper.getStringOrNullNoEmptyString(jsonClient, "avatar"));
    }

    /**
     * Decodes the full order: route points, calculation scheme, optional organization, services,
     * vehicle and cargo categories, client contact fields and timing values. A bad calc_schema and
     * an unparseable arrive_at both surface as JSONException, so callers see a single failure
     * type.
     */
    private CurrentOrder currentOrderFromJson(JSONObject jsonObject) throws JSONException {
        try {
            JSONObject jsonRoute = JsonHelper.getJsonObject(jsonObject, "route");
            JSONObject jsonClient = JsonHelper.getJsonObject(jsonObject, "client");
            JSONArray jsonRoutePoints = JsonHelper.getJsonArray(jsonRoute, "points");
            // The capacity is the point count. SparseArray keeps its keys in ascending order, so
            // reading the points by index follows priority order.
            SparseArray<CurrentOrder.Stop> routePoints = new SparseArray<>(jsonRoutePoints.length());
            for (int i = 0; i < jsonRoutePoints.length(); i++) {
                JSONObject jsonPoint = jsonRoutePoints.getJSONObject(i);
                // Points are keyed by their "priority". If two points share a priority, the later
                // one replaces the earlier. wait_time and notify_time are multiplied by 60, so a
                // wait_time of 15 becomes 900.
                routePoints.put(JsonHelper.getInt(jsonPoint, "priority"),
                        new CurrentOrder.Stop(
                                JsonHelper.getDouble(jsonPoint, "lat"),
                                JsonHelper.getDouble(jsonPoint, "lng"),
                                JsonHelper.getString(jsonPoint, "name"),
                                JsonHelper.getInt(jsonPoint, "wait_time") * 60,
                                JsonHelper.getInt(jsonPoint, "notify_time") * 60));
            }
            // Accepts only 0, 1 and 2, mapping them to Distance, Time and Fixed in that order; any
            // other value aborts the whole parse.
            int calculationTypeInt = JsonHelper.getInt(jsonObject, "calc_schema");
            final CurrentOrder.CalculationType calculationType;
            if (calculationTypeInt == 0)
                calculationType = CurrentOrder.CalculationType.Distance;
            else if (calculationTypeInt == 1)
                calculationType = CurrentOrder.CalculationType.Time;
            else if (calculationTypeInt == 2)
                calculationType = CurrentOrder.CalculationType.Fixed;
            else
                throw new JSONException("Invalid calc_schema");
            // lease_time is read only for the Time scheme. For Distance and Fixed it stays null
            // even if the server sends it.
            final Integer leaseTime;
            if (calculationType == CurrentOrder.CalculationType.Time)
                leaseTime = JsonHelper.getInt(jsonObject, "lease_time");
            else
                leaseTime = null;

            // The organization is left null when isNullOrNotPresented reports the key as absent or
            // null; otherwise its id and name are read.
            CurrentOrder.Organization organization = null;
            if (!JsonHelper.isNullOrNotPresented(jsonObject, "client_organisation")) {
                JSONObject jsonOrganization = JsonHelper.getJsonObject(jsonObject, "client_organisation");
                organization = new CurrentOrder.Organization(JsonHelper.getLong(jsonOrganization, "id"), JsonHelper.getString(jsonOrganization, "name"));
            }

            JSONArray jsonServices = JsonHelper.getJsonArray(jsonObject, "services");
            // Each service's cost is passed to Money as the server's string, without going through
            // a double.
            List<AdvancedService> services = JsonHelper.getListFromJsonArray(jsonServices, new JsonHelper.JsonParser<AdvancedService>() {
                @Override
                public AdvancedService fromJson(JSONObject jsonObject) throws JSONException {
                    return new AdvancedService(JsonHelper.getInt(jsonObject, "id"), JsonHelper.getString(jsonObject, "name"), new Money(JsonHelper.getString(jsonObject, "cost")));
                }
            });

            JSONObject jsonVehicleType = JsonHelper.getJsonObject(jsonObject, "vehicle_type");
            // The vehicle type records its own id and name plus those of its "parent" object, so
            // the parent object has to be present in the response.
            JSONObject jsonVehicleTypeParent = JsonHelper.getJsonObject(jsonVehicleType, "parent");
            VehicleType vehicleType = new VehicleType(JsonHelper.getInt(jsonVehicleType, "id"), JsonHelper.getString(jsonVehicleType, "name"),
                    JsonHelper.getInt(jsonVehicleTypeParent, "id"), JsonHelper.getString(jsonVehicleTypeParent, "name"));

            // Category and subcategory are separate JSON objects, both mapped to CargoCategory.
            JSONObject jsonCargoCategory = JsonHelper.getJsonObject(jsonObject, "cargo_category");
            JSONObject jsonCargoSubCategory = JsonHelper.getJsonObject(jsonObject, "cargo_subcategory");

            // The "edited" flag is true for any non-zero integer. The order-level wait_time and
            // notify_time are multiplied by 60, the same as for route points, so 5 becomes 300.
            return new CurrentOrder(JsonHelper.getInt(jsonObject, "id"),
                    CalendarHelper.parseISOFormat(JsonHelper.getString(jsonObject, "arrive_at")),
                    JsonHelper.getInt(jsonObject, "passengers"),
                    JsonHelper.getInt(jsonObject, "loaders"),
                    new CargoCategory(JsonHelper.getInt(jsonCargoCategory, "id"), JsonHelper.getString(jsonCargoCategory, "name")),
                    new CargoCategory(JsonHelper.getInt(jsonCargoSubCategory, "id"), JsonHelper.getString(jsonCargoSubCategory, "name")),
                    vehicleType,
                    services,
                    routePoints,
                    JsonHelper.getString(jsonRoute, "polyline"),
                    JsonHelper.getString(jsonObject, "comment"),
                    JsonHelper.getInt(jsonObject, "status"),
                    JsonHelper.getInt(jsonObject, "next_point"),
                    JsonHelper.getInt(jsonObject, "edited") != 0,
                    JsonHelper.getInt(jsonObject, "wait_time") * 60,
                    JsonHelper.getInt(jsonObject, "notify_time") * 60,
                    JsonHelper.getString(jsonClient, "first_name"),
                    JsonHelper.getString(jsonClient, "last_name"),
                    JsonHelper.getString(jsonClient, "phone"),
                    organization,
                    calculationType,
                    leaseTime);
        } catch (ParseException e) {
            // A ParseException from arrive_at is rewrapped because ResultProcessor.processResult
            // only declares JSONException and InvalidResponseException.
            throw new JSONException("Invalid date format: " + e.getMessage());
        }
    }


    /**
     * Flattens the list into indexed form keys. Two waypoints give six parameters, from
     * waypoints[0][lat] to waypoints[1][priority], where the bracket index is the list position.
     * An empty list sends no parameters but still issues the request.
     */
    public void requestEditCurrentOrderRoute(AuthCredentials auth, List<Waypoint> waypoints) throws NetworkException, DeauthorizedException {
        String methodName = "order/active/waypoints";
        List<PParam> params = new ArrayList<>(waypoints.size() * 2);
        for (int i = 0; i < waypoints.size(); i++) {

            Waypoint wp = waypoints.get(i);

            params.add(new PParam("waypoints[" + i + "][lat]", wp.latitude));
            params.add(new PParam("waypoints[" + i + "][lng]", wp.longitude));
            params.add(new PParam("waypoints[" + i + "][priority]", wp.priority));
        }

        // The signature is computed over the same flattened list that is sent, so the keys and
        // their order must match the body.
        PHeader headerAuth = AuthHelper.generateAuthHeader(auth, "PATCH", methodName, params);

        PHeader headerOverrideHttpMethod = new PHeader("X-HTTP-Method-Override", "PATCH");

        PRequest request = requestHelper.createXWwwUrlFormEncodedPostRequest(methodName, Arrays.asList(headerAuth, headerOverrideHttpMethod), params);
        PResponse response = ExecuteHelper.executeSync(appContext, request);

        new ResponseProcessor<Void>().processJsonObjectResponse(appContext, response, 200, new ResultProcessor<Void, JSONObject>() {
            @Override
            public Void processResult(JSONObject jsonObject, List<PHeader> headers) throws JSONException, InvalidResponseException {
                return null;
            }
        });
    }

    /**
     * Reads the outcome of a route edit. Only an "accepted" state carries an order, which is
     * decoded with currentOrderFromJson and therefore has no avatar URL. Any state string other
     * than the three known ones fails with JSONException.
     */
    public ConfirmationInfo requestEditingConfirmation(AuthCredentials auth) throws NetworkException, DeauthorizedException {

        String methodName = "order/active/update/accepted";
        PHeader headerAuth = AuthHelper.generateAuthHeader(auth, "GET", methodName);

        PRequest request = requestHelper.createGetRequest(methodName, Arrays.asList(headerAuth));
        PResponse response = ExecuteHelper.executeSync(appContext, request);

        return new ResponseProcessor<ConfirmationInfo>().processJsonObjectResponse(appContext, response, 200, new ResultProcessor<ConfirmationInfo, JSONObject>() {
            @Override
            public ConfirmationInfo processResult(JSONObject jsonObject, List<PHeader> headers) throws JSONException, InvalidResponseException {
                String status = JsonHelper.getString(jsonObject, "state");
                if (status.equals("no_answer")) {
                    return new ConfirmationInfo(ConfirmationStatus.NO_ANSWER, null);
                } else if (status.equals("accepted")) {
                    JSONObject jsonOrder = JsonHelper.getJsonObject(jsonObject, "order");
                    return new ConfirmationInfo(ConfirmationStatus.CONFIRMED, currentOrderFromJson(jsonOrder));
                } else if (status.equals("declined")) {
                    return new ConfirmationInfo(ConfirmationStatus.DECLINED, null);
                } else {
                    throw new JSONException("Invalid state " + status);
                }
            }
        });
    }

    /**
     * Holds the downloaded image bytes together with the format taken from the response's
     * Content-Type.
     */
    public static class AvatarResult {
        private byte[] avatar;
        private PhotoFormat photoFormat;

        public AvatarResult(byte[] avatar, PhotoFormat photoFormat) {
            this.avatar = avatar;
            this.photoFormat = photoFormat;
        }

        public byte[] getAvatar() {
            return avatar;
        }

        public PhotoFormat getPhotoFormat() {
            return photoFormat;
        }
    }

    /**
     * Uses a bare HttpURLConnection, so no auth header or request signing is involved. Only status
     * 200 is accepted. The format is checked before the body is read, so an unsupported type fails
     * without downloading. A malformed URL raises MalformedURLException, which is an IOException,
     * so it becomes ConnectionFailedException like other I/O errors.
     */
    public AvatarResult getClientAvatar(String url) throws NetworkException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();

            NLog.logShortLevel("Get avatar " + url);

            connection.setRequestMethod("GET");
            // With redirects off, a 301 or 302 reaches the status check as-is and is rejected as a
            // non-200 response.
            connection.setInstanceFollowRedirects(false);
            // Both timeouts are in milliseconds: 60 * 1000 = 60000, so the connect and read steps
            // each get 60 seconds.
            connection.setConnectTimeout(60 * 1000);
            connection.setReadTimeout(60 * 1000);

            connection.setDoInput(true);

            int actualStatusCode = connection.getResponseCode();
            String message = connection.getResponseMessage();
            byte[] result;

            NLog.logShortLevel("Status: " + actualStatusCode + " " + message);

            if (actualStatusCode != 200)
                throw new InvalidResponseException(appContext, String.format("Avatar response code %s", actualStatusCode));

            PhotoFormat photoFormat = getPhotoFormatFromContentType(connection);

            NLog.logFullLevel("Photo format " + photoFormat);

            InputStream in = connection.getInputStream();
            // Copies the body in chunks of up to 1024 bytes until read returns -1. A 2500-byte
            // image takes at least three reads, for example 1024, 1024 and 452 bytes.
            byte[] buffer = new byte[1024];
            int bytesRead;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            while ((bytesRead = in.read(buffer)) != -1) {
                baos.write(buffer, 0, bytesRead);
            }
            result = baos.toByteArray();

            NLog.logFullLevel("Bytes total " + result.length);

            return new AvatarResult(result, photoFormat);
        } catch (IOException e) {
            throw new ConnectionFailedException(appContext, e);
        } finally {
            // Runs on every exit, success or exception; the null check covers a failure before
            // openConnection returned.
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Returns from the first header entry whose name matches Content-Type. Only the exact strings
     * image/png and image/jpeg are accepted, so a value carrying parameters, such as image/jpeg
     * followed by a charset, is rejected. The status-line entry has a null key, and
     * equalsIgnoreCase returns false for null.
     */
    private PhotoFormat getPhotoFormatFromContentType(HttpURLConnection connection) throws NetworkException {
        Map<String, List<String>> headerFields = connection.getHeaderFields();

        for (Map.Entry<String, List<String>> entry : headerFields.entrySet()) {
            String key = entry.getKey();
            // The header name is compared ignoring case, and only the first value of the header
            // is checked.
            if ("Content-Type".equalsIgnoreCase(key)) {
                String contentType = entry.getValue().get(0);
                if ("image/png".equals(contentType)) {
                    return PhotoFormat.PNG;
                } else if ("image/jpeg".equals(contentType)) {
                    return PhotoFormat.JPG;
                } else {
                    throw new NetworkException("Invalid Content-Type at avatar: " + contentType);
                }
            }
        }

        // Reached only when no header is named Content-Type in any letter case.
        throw new NetworkException("No Content-Type at avatar");
    }

    /**
     * Collects the paymentId of each paymentTypes element in response order. costDetails is handed
     * to OrderCost as a raw JSON string, so its fields are interpreted there rather than here.
     */
    public CurrentOrderCalculation getCalculation(AuthCredentials auth) throws NetworkException, DeauthorizedException {
        String methodName = "driver/order/active/payment";
        PHeader authHeader = AuthHelper.generateAuthHeader(auth, "GET", methodName);
        PRequest request = requestHelper.createGetRequest(methodName, Arrays.asList(authHeader));

        PResponse response = ExecuteHelper.executeSync(appContext, request);
        return new ResponseProcessor<CurrentOrderCalculation>().processJsonObjectResponse(appContext, response, 200, new ResultProcessor<CurrentOrderCalculation, JSONObject>() {
            @Override
            public CurrentOrderCalculation processResult(JSONObject jsonObject, List<PHeader> headers) throws JSONException, InvalidResponseException {
                JSONArray jsonPaymentTypes = JsonHelper.getJsonArray(jsonObject, "paymentTypes");
                List<Integer> paymentTypes = new ArrayList<Integer>(jsonPaymentTypes.length());
                for (int i = 0; i < jsonPaymentTypes.length(); i++)
                    paymentTypes.add(JsonHelper.getInt(jsonPaymentTypes.getJSONObject(i), "paymentId"));

                JSONObject jsonCost = JsonHelper.getJsonObject(jsonObject, "costDetails");
                OrderCost orderCost = new OrderCost(jsonCost.toString());

                return new CurrentOrderCalculation(paymentTypes, orderCost);
            }
        });
    }
}
