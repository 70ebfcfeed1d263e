/*
 * Sends a client's rating for an order to the "clients/ratings" endpoint as a form-encoded POST
 * with an auth header, runs it synchronously and ignores the response body; one parameter list
 * feeds both the header and the request body.
 */
package pro.bratedor.gruzer.network.rating;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pro.bratedor.gruzer.entities.AuthCredentials;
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

public class RatingAPI {

    private Context appContext;
    /**
     * Created once in the constructor from the application context and reused for every request
     * this instance builds.
     */
    private RequestHelper requestHelper;

    public RatingAPI(Context appContext) {
        this.appContext = appContext;
        requestHelper = new RequestHelper(appContext);
    }

    /**
     * Returns nothing, so a rating counts as sent when the method returns without throwing.
     */
    public void sendOrderRating(AuthCredentials credentials, long orderId, int rating) throws NetworkException, DeauthorizedException {

        final String requestName = "clients/ratings";
        List<PParam> params = Arrays.asList(
                new PParam<>("orderId", orderId),
                new PParam<>("rating", rating)
        );

        // The header is computed from the method, the request name and the same params list sent
        // below, so a parameter added after this line would be sent but not covered by the header.
        PHeader authHeader = AuthHelper.generateAuthHeader(credentials, "POST", requestName, params);
        PRequest request = requestHelper.createXWwwUrlFormEncodedPostRequest(requestName, Arrays.asList(authHeader), params);

        PResponse response = ExecuteHelper.executeSync(this.appContext, request);
        // Passes 200 as the expected status; the result processor ignores the JSON and returns
        // null, because this call has no payload to return.
        new ResponseProcessor<Void>().processJsonObjectResponse(this.appContext, response, 200, new ResultProcessor<Void, JSONObject>() {
            @Override
            public Void processResult(JSONObject json, List<PHeader> headers) throws JSONException, InvalidResponseException {
                return null;
            }
        });
    }
}
