/*
 * Sends user feedback, optionally tied to an order, to the feedbacks endpoint as a form-encoded
 * POST. One params list feeds both the auth header and the request body. The request is then
 * executed, and the response is checked for status 200 and a JSON object body, whose content is
 * ignored.
 */
package pro.bratedor.gruzer.network.feedback;

import android.content.Context;

import java.util.ArrayList;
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

public class FeedbackAPI {

    private Context appContext;
    private RequestHelper requestHelper;

    public FeedbackAPI(Context appContext) {
        this.appContext = appContext;
        this.requestHelper = new RequestHelper(appContext);
    }

    /**
     * orderId may be null, in which case only the message param is sent; failures reach the caller
     * as NetworkException or DeauthorizedException.
     */
    public void sendFeedback(AuthCredentials credentials, Long orderId, String feedback) throws NetworkException, DeauthorizedException {
        String requestName = "feedbacks";

        // Capacity 2 matches the most params this method adds.
        List<PParam> params = new ArrayList<>(2);
        if (orderId != null) {
            params.add(new PParam<>("orderId", orderId));
        }
        params.add(new PParam<>("message", feedback));

        // The header is derived from the same method, name and params that go into the request, so
        // any change to params must happen before this line.
        PHeader authHeader = AuthHelper.generateAuthHeader(credentials, "POST", requestName, params);

        PRequest request = requestHelper.createXWwwUrlFormEncodedPostRequest(requestName, Arrays.asList(authHeader), params);
        PResponse response = ExecuteHelper.executeSync(appContext, request);

        // The processor returns null because only a successful status matters here.
        new ResponseProcessor<Void>().processJsonObjectResponse(appContext, response, 200, new ResultProcessor<Void, JSONObject>() {
            @Override
            public Void processResult(JSONObject json, List<PHeader> headers) throws JSONException, InvalidResponseException {
                return null;
            }
        });
    }
}
