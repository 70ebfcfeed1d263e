/*
 * Client for the server's work shift: reading the current one, opening a new one and closing it.
 * Each call signs an auth header over the HTTP method and request name, plus the form parameters
 * when opening. It then builds the request through RequestHelper, runs it with
 * ExecuteHelper.executeSync and passes the response to ResponseProcessor, which expects status
 * 200. Loader counts are shifted by one between the local and server values in both directions.
 */
package pro.bratedor.gruzer.network.workshift;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pro.bratedor.gruzer.entities.AuthCredentials;
import pro.bratedor.gruzer.entities.Workshift;
import pro.bratedor.gruzer.network.exception.DeauthorizedException;
import pro.bratedor.gruzer.network.exception.InvalidResponseException;
import pro.bratedor.gruzer.network.exception.InvalidStatusCodeException;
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

import ru.ixtalia.tools.json.JsonHelper;

public class WorkshiftAPI {

    private RequestHelper requestHelper;

    private Context appContext;

    /**
     * The context is kept for exception messages and request execution, and RequestHelper is built
     * with the same context.
     */
    public WorkshiftAPI(Context appContext) {
        this.appContext = appContext;
        this.requestHelper = new RequestHelper(appContext);
    }

    public Workshift getCurrentWorkshift(AuthCredentials credentials) throws NetworkException, DeauthorizedException {

        String requestName = "shift";
        PHeader authHeader = AuthHelper.generateAuthHeader(credentials, "GET", requestName);
        PRequest request = requestHelper.createGetRequest(requestName, Arrays.asList(authHeader), new PParam[0]);

        PResponse response = ExecuteHelper.executeSync(appContext, request);
        try {
            // An empty body would reach the processor as null. A JSON object is read for "loader"
            // and "planned_hours"; for example, loader 3 yields a local count of 2.
            return new ResponseProcessor<Workshift>().processJsonObjectResponse(appContext, response, 200, new ResultProcessor<Workshift, JSONObject>() {
                @Override
                public Workshift processResult(JSONObject jsonWorkshift, List<PHeader> headers) throws JSONException, InvalidResponseException {
                    return new Workshift(convertServerLoadermanCountToLocal(JsonHelper.getInt(jsonWorkshift, "loader")), JsonHelper.getInt(jsonWorkshift, "planned_hours"));
                }
            });
        } catch (InvalidStatusCodeException isc) {
            // A 404 is returned to the caller as null instead of an exception, and any other
            // status error is rethrown unchanged.
            if (isc.getStatusCode() == 404) {
                return null;
            }

            throw isc;
        }
    }

    public void openWorkshift(AuthCredentials credentials, Workshift workshift) throws NetworkException, DeauthorizedException {

        String requestName = "shifts";
        // The same list feeds both the signature and the form body, so the signed parameters match
        // the ones sent. For example, a local count of 2 is sent as loader 3.
        List<PParam> params = Arrays.asList(
                new PParam<>("loader", convertLocalLoadermanCountToServer(workshift.getLoadermanCount())),
                new PParam<>("planned_hours", workshift.getDurationEstimate())
        );
        PHeader authHeader = AuthHelper.generateAuthHeader(credentials, "POST", requestName, params);
        PRequest request = requestHelper.createXWwwUrlFormEncodedPostRequest(requestName, Arrays.asList(authHeader), params);

        PResponse response = ExecuteHelper.executeSync(appContext, request);
        // The processor discards the body, but a non-empty body must still be a JSON object or the
        // call fails.
        new ResponseProcessor<Void>().processJsonObjectResponse(appContext, response, 200, new ResultProcessor<Void, JSONObject>() {
            @Override
            public Void processResult(JSONObject json, List<PHeader> headers) throws JSONException, InvalidResponseException {
                return null;
            }
        });
    }

    public void closeWorkshift(AuthCredentials credentials) throws NetworkException, DeauthorizedException {

        String requestName = "shift";
        PHeader authHeader = AuthHelper.generateAuthHeader(credentials, "DELETE", requestName);
        PRequest request = requestHelper.createDeleteRequest(requestName, Arrays.asList(authHeader), new PParam[0]);

        PResponse response = ExecuteHelper.executeSync(appContext, request);
        // As when opening, the result is discarded and only the status and body shape are checked.
        // The DELETE targets "shift", while opening posts to "shifts".
        new ResponseProcessor<Void>().processJsonObjectResponse(appContext, response, 200, new ResultProcessor<Void, JSONObject>() {
            @Override
            public Void processResult(JSONObject json, List<PHeader> headers) throws JSONException, InvalidResponseException {
                return null;
            }
        });
    }

    // The server's loader count is one higher than the local one
    private int convertServerLoadermanCountToLocal(int serverLoadermanCount) {
        // For example, a server value of 3 becomes 2 locally.
        return serverLoadermanCount - 1;
    }


    /**
     * Inverse of the conversion above, so local 2 is sent as 3 and reads back as 2.
     */
    private int convertLocalLoadermanCountToServer(int localLoadermanCount) {
        return localLoadermanCount + 1;
    }
}
