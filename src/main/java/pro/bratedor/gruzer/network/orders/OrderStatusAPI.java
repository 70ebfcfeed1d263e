/*
 * Changes an order's assignment: acceptOrder and refuseOrder each send an authenticated request to
 * orders/{id}/assign or orders/{id}/refuse and require a 200 response with a JSON object body.
 * Both are built as form-encoded POSTs carrying an X-HTTP-Method-Override header set to PATCH,
 * asking the server to treat them as PATCH.
 */
package pro.bratedor.gruzer.network.orders;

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

public class OrderStatusAPI {

    private Context appContext;
    private RequestHelper requestHelper;


    public OrderStatusAPI(Context appContext) {
        this.appContext = appContext;
        this.requestHelper = new RequestHelper(appContext);
    }

    /**
     * The auth header is generated for PATCH, not POST, matching the overridden method rather than
     * the transport method; e.g. order 42 produces the path orders/42/assign.
     */
    public void acceptOrder(AuthCredentials credentials, long orderId) throws NetworkException, DeauthorizedException {
        String requestName = "orders/" + orderId + "/assign";
        PHeader authHeader = AuthHelper.generateAuthHeader(credentials, "PATCH", requestName);
        // The request below is built as a POST, so this header is what carries the PATCH method to
        // the server.
        PHeader patchHeader = new PHeader("X-HTTP-Method-Override", "PATCH");

        // No params are passed, so the body carries no form fields and the auth header is built
        // without a params list.
        PRequest request = requestHelper.createXWwwUrlFormEncodedPostRequest(requestName, Arrays.asList(authHeader, patchHeader));
        PResponse response = ExecuteHelper.executeSync(appContext, request);

        new ResponseProcessor<Void>().processJsonObjectResponse(appContext, response, 200, new ResultProcessor<Void, JSONObject>() {
            @Override
            public Void processResult(JSONObject jsonOrder, List<PHeader> headers) throws JSONException, InvalidResponseException {
                return null;
            }
        });
    }

    /**
     * Identical to acceptOrder except for the refuse path suffix; keep the two in step when
     * changing header or method handling.
     */
    public void refuseOrder(AuthCredentials credentials, long orderId) throws NetworkException, DeauthorizedException {
        String requestName = "orders/" + orderId + "/refuse";
        PHeader authHeader = AuthHelper.generateAuthHeader(credentials, "PATCH", requestName);
        PHeader patchHeader = new PHeader("X-HTTP-Method-Override", "PATCH");

        PRequest request = requestHelper.createXWwwUrlFormEncodedPostRequest(requestName, Arrays.asList(authHeader, patchHeader));
        PResponse response = ExecuteHelper.executeSync(appContext, request);

        // Only success matters; the body is parsed, but the processor returns null.
        new ResponseProcessor<Void>().processJsonObjectResponse(appContext, response, 200, new ResultProcessor<Void, JSONObject>() {
            @Override
            public Void processResult(JSONObject jsonOrder, List<PHeader> headers) throws JSONException, InvalidResponseException {
                return null;
            }
        });
    }
}
