/*
 * Prices a route: calculateRoute flattens origin, destination, ordered waypoints, the pricing
 * scheme and vehicle, cargo and loader options into bracket-indexed form parameters. It builds an
 * auth header over that same list, posts it synchronously to "routes" and turns the JSON reply
 * into a CalculateRouteResult holding the polyline string and a Money cost. LatLng is the
 * coordinate holder whose private fields calculateRoute reads directly, which is allowed because
 * it is a nested class.
 */
package pro.bratedor.gruzer.network.route;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.bratedor.gruzer.entities.AuthCredentials;
import pro.bratedor.gruzer.entities.CurrentOrder;
import pro.bratedor.gruzer.entities.CurrentOrderEditableStop;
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
import ru.ixtalia.tools.log.ALog;
import ru.ixtalia.tools.money.Money;

public class RouteAPI {

    /**
     * Plain coordinate pair with no getters; only the enclosing class reads latitude and
     * longitude, through nested-class private access.
     */
    public static class LatLng {
        private double latitude;
        private double longitude;

        /**
         * Copies the stop's coordinates into primitive fields, so later changes to the stop do not
         * reach this object.
         */
        public LatLng(CurrentOrderEditableStop editableStop) {
            this.latitude = editableStop.getLat();
            this.longitude = editableStop.getLng();
        }

        public LatLng(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    /**
     * Immutable result of calculateRoute: the route geometry string taken from "polyline" and the
     * price parsed from "cost".
     */
    public static class CalculateRouteResult {
        private String polyline;
        private Money cost;

        public CalculateRouteResult(String polyline, Money cost) {
            this.polyline = polyline;
            this.cost = cost;
        }

        public String getPolyline() {
            return polyline;
        }

        public Money getCost() {
            return cost;
        }
    }

    private Context appContext;
    private RequestHelper requestHelper;

    public RouteAPI(Context appContext) {
        this.appContext = appContext;
        requestHelper = new RequestHelper(appContext);

    }

    /**
     * rentPeriod is read only for the Time scheme, and organizationId only when it is non-null.
     * waypoints must be non-null because its size is read at once. The method throws
     * RuntimeException for Fixed or for any other calculation type, including null, before any
     * network call.
     */
    public CalculateRouteResult calculateRoute(AuthCredentials credentials,
                                               CurrentOrder.CalculationType calculationType,
                                               Integer rentPeriod,
                                               Calendar arriveDate,
                                               LatLng begin,
                                               LatLng end,
                                               List<LatLng> waypoints,
                                               int vehicleType,
                                               List<Integer> services,
                                               int cargoCategory,
                                               int cargoSubCategory,
                                               int loadersCount,
                                               Long organizationId) throws NetworkException, DeauthorizedException {

        final String requestName = "routes";
        List<PParam> params = new ArrayList<>( 4 + waypoints.size() * 2);
        params.add(new PParam<>("origin[lat]", begin.latitude));
        params.add(new PParam<>("origin[lng]", begin.longitude));
        params.add(new PParam<>("destination[lat]", end.latitude));
        params.add(new PParam<>("destination[lng]", end.longitude));
        // Each waypoint gets lat, lng and a 1-based priority taken from its list position; with
        // two waypoints the keys are waypoints[0][lat], waypoints[0][lng],
        // waypoints[0][priority]=1, then waypoints[1][...] with priority 2.
        for(int i=0; i<waypoints.size(); i++) {
            LatLng wp = waypoints.get(i);
            params.add(new PParam<>("waypoints["+ i + "][lat]", wp.latitude));
            params.add(new PParam<>("waypoints["+ i + "][lng]", wp.longitude));
            params.add(new PParam<>("waypoints["+ i + "][priority]", i + 1 ));
        }
        params.add(new PParam<>("date", CalendarHelper.toISOFormat(arriveDate)));
        // Distance maps to scheme "route"; Time maps to scheme "time" and also sends the rent
        // period as "time".
        if( calculationType == CurrentOrder.CalculationType.Distance) {
            params.add(new PParam<>("scheme", "route"));
        } else if(calculationType == CurrentOrder.CalculationType.Time) {
            params.add(new PParam<>("scheme", "time"));
            params.add(new PParam<>("time", rentPeriod));
        } else if(calculationType == CurrentOrder.CalculationType.Fixed) {
            throw new RuntimeException("Cannot calculate route price for fixed order");
        } else {
            throw new RuntimeException("Invalid OrderCalculationScheme");
        }
        params.add(new PParam<>("vehicle_type", vehicleType));
        // The services list is expanded by RequestHelper.createParamsArray into parameters keyed
        // on "services" and appended in place.
        params.addAll(RequestHelper.createParamsArray("services", services));
        params.add(new PParam<>("cargo_category", cargoCategory));
        params.add(new PParam<>("cargo_subcategory", cargoSubCategory));
        params.add(new PParam<>("loaders", loadersCount));
        // A null organization leaves the "organisation" parameter out entirely rather than sending
        // an empty value.
        if(organizationId != null) {
            params.add(new PParam<>("organisation", organizationId));
        }

        // Built only after every parameter has been added, so the header covers the full list that
        // goes into the request body.
        PHeader authHeader = AuthHelper.generateAuthHeader(credentials, "POST", requestName, params);
        PRequest request = requestHelper.createXWwwUrlFormEncodedPostRequest(requestName, Arrays.asList(authHeader), params);

        PResponse response = ExecuteHelper.executeSync(this.appContext, request);

        return new ResponseProcessor<CalculateRouteResult>().processJsonObjectResponse(this.appContext, response, 200, new ResultProcessor<CalculateRouteResult, JSONObject>() {
            @Override
            public CalculateRouteResult processResult(JSONObject json, List<PHeader> headers) throws JSONException, InvalidResponseException {

                // The "points" array is only logged, one name and one coordinate pair per point;
                // it has no effect on the returned result.
                JSONArray points = JsonHelper.getJsonArray(json, "points");
                for(int i=0; i<points.length(); ++i) {
                    JSONObject point = points.getJSONObject(i);
                    ALog.info("point " + JsonHelper.getString(point, "name"));
                    JSONObject location = JsonHelper.getJsonObject(point, "location");
                    ALog.info("lat " + JsonHelper.getString(location, "lat") + " lng " + JsonHelper.getString(location, "lng"));
                }

                // Cost arrives as a string and is passed to the Money constructor as is.
                return new CalculateRouteResult(
                        JsonHelper.getString(json, "polyline"),
                        new Money(JsonHelper.getString(json, "cost"))
                );
            }

        });
    }
}
