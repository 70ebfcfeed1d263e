/*
 * Registers a push notification token with the server through a form-encoded POST to
 * notifications/tokens. The request is authenticated by a header built from the credentials and
 * the single token param. The response must have status 200 and a JSON object body; nothing from
 * the body is returned.
 */
package pro.bratedor.gruzer.network.gcm;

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

public class GcmAPI {

    private Context appContext;
    private RequestHelper requestHelper;

    public GcmAPI(Context appContext) {
        this.appContext = appContext;
        this.requestHelper = new RequestHelper(appContext);
    }

    public void registerToken(AuthCredentials credentials, String token) throws NetworkException, DeauthorizedException {
        String requestName = "notifications/tokens";

        // Arrays.asList gives a fixed-size list, so no further params can be added to it.
        List<PParam> params = Arrays.asList(
                new PParam<>("token", token)
        );

        // The method name POST and these params must match what the request below actually sends.
        PHeader authHeader = AuthHelper.generateAuthHeader(credentials, "POST", requestName, params);

        PRequest request = requestHelper.createXWwwUrlFormEncodedPostRequest(requestName, Arrays.asList(authHeader), params);
        PResponse response = ExecuteHelper.executeSync(appContext, request);

        // The processor returns null because only success matters; its jsonOrder parameter is not
        // used.
        new ResponseProcessor<Void>().processJsonObjectResponse(appContext, response, 200, new ResultProcessor<Void, JSONObject>() {
            @Override
            public Void processResult(JSONObject jsonOrder, List<PHeader> headers) throws JSONException, InvalidResponseException {
                return null;
            }
        });
    }
}
