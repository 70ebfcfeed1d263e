/*
 * Wraps a two-step SMS login: requestSMS posts the phone number and device id to the tokens
 * endpoint, and verifySmsCodeAndLogin sends the SMS code and returns the token field from the
 * reply. Both build a form-encoded request through RequestHelper, run it synchronously, and hand
 * the response to ResponseProcessor with 200 as the expected status. Both turn
 * DeauthorizedException into a plain NetworkException, so callers handle one exception type.
 */
package pro.bratedor.gruzer.network.authorization;

import android.content.Context;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pro.bratedor.gruzer.network.exception.DeauthorizedException;
import pro.bratedor.gruzer.network.exception.InvalidResponseException;
import pro.bratedor.gruzer.network.exception.NetworkException;
import pro.bratedor.gruzer.network.tools.ExecuteHelper;
import pro.bratedor.gruzer.network.tools.PHeader;
import pro.bratedor.gruzer.network.tools.PParam;
import pro.bratedor.gruzer.network.tools.PRequest;
import pro.bratedor.gruzer.network.tools.PResponse;
import pro.bratedor.gruzer.network.tools.RequestHelper;
import pro.bratedor.gruzer.network.tools.ResponseProcessor;
import pro.bratedor.gruzer.network.tools.ResultProcessor;

import ru.ixtalia.tools.json.JsonHelper;

public class AuthorizationAPI {

    private Context appContext;
    private RequestHelper requestHelper;

    public AuthorizationAPI(Context appContext) {
        this.appContext = appContext;
        // The helper is built from the same context that is later used to execute and process
        // requests.
        requestHelper = new RequestHelper(appContext);
    }

    public void requestSMS(String deviceId, String phone) throws NetworkException {
        try {
            final PRequest request = requestHelper.createXWwwUrlFormEncodedPostRequest("tokens",
                    new PParam("driver", "1"),
                    new PParam("login", phone),
                    new PParam("deviceId", deviceId));
            final PResponse response = ExecuteHelper.executeSync(appContext, request);
            new ResponseProcessor<Void>().processJsonObjectResponse(appContext, response, 200, new ResultProcessor<Void, JSONObject>() {
                @Override
                public Void processResult(JSONObject jsonObject, List<PHeader> headers) throws JSONException, InvalidResponseException {
                    // The body is not read; success depends only on the response being processed
                    // without an exception.
                    return null;
                }
            });
        } catch (DeauthorizedException e) {
            // The caught exception is not attached as a cause; the caller gets only this fixed
            // message.
            throw new NetworkException("Status code 404 errorCode 11");
        }
    }

    public String verifySmsCodeAndLogin(String deviceId, String smsCode) throws NetworkException {
        try {
            // Sent as a PUT to token, singular, unlike the POST to tokens in requestSMS.
            final PRequest request = requestHelper.createXWwwUrlFormEncodedPutRequest("token",
                    new PParam("code", smsCode),
                    new PParam("driver", "1"),
                    new PParam("deviceId", deviceId));
            final PResponse response = ExecuteHelper.executeSync(appContext, request);
            return new ResponseProcessor<String>().processJsonObjectResponse(appContext, response, 200, new ResultProcessor<String, JSONObject>() {
                @Override
                public String processResult(JSONObject jsonObject, List<PHeader> headers) throws JSONException, InvalidResponseException {
                    // The string returned to the caller is the token field of the JSON object
                    // response.
                    return JsonHelper.getString(jsonObject, "token");
                }
            });
        } catch (DeauthorizedException e) {
            throw new NetworkException("Status code 404 errorCode 11");
        }
    }

}
