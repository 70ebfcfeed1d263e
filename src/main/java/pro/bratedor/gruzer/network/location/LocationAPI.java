/*
 * Uploads a batch of recorded positions in one form-encoded POST to tracks. Each LocationTrack is
 * flattened into three indexed params, and the auth header is built over that full list. The
 * response is accepted only with status 200 and a JSON object body, whose content is discarded.
 */
package pro.bratedor.gruzer.network.location;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pro.bratedor.gruzer.entities.AuthCredentials;
import pro.bratedor.gruzer.entities.LocationTrack;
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

public class LocationAPI {

    private Context appContext;
    private RequestHelper requestHelper;

    public LocationAPI(Context appContext) {
        this.appContext = appContext;
        this.requestHelper = new RequestHelper(appContext);
    }

    /**
     * An empty list still sends a request with no points; a null list fails on size() before
     * anything is sent.
     */
    public void trackLocation(AuthCredentials credentials, List<LocationTrack> locationTracks) throws NetworkException, DeauthorizedException {
        String requestName = "tracks";
        // Three params per track, so the list never has to grow.
        List<PParam> params = new ArrayList<>(locationTracks.size() * 3);
        // The loop index becomes the point index: two tracks yield points[0][timestamp],
        // points[0][lat], points[0][lng], points[1][timestamp], points[1][lat], points[1][lng],
        // six params in that order.
        for (int i = 0; i < locationTracks.size(); i++) {
            LocationTrack track = locationTracks.get(i);
            // Timestamps go out as ISO-formatted strings produced by CalendarHelper.
            params.add(new PParam<>("points[" + i + "][timestamp]", CalendarHelper.toISOFormat(track.getTimestamp())));
            params.add(new PParam<>("points[" + i + "][lat]", track.getLat()));
            params.add(new PParam<>("points[" + i + "][lng]", track.getLng()));
        }
        PHeader authHeader = AuthHelper.generateAuthHeader(credentials, "POST", requestName, params);

        PRequest request = requestHelper.createXWwwUrlFormEncodedPostRequest(requestName, Arrays.asList(authHeader), params);
        PResponse response = ExecuteHelper.executeSync(appContext, request);

        new ResponseProcessor<Void>().processJsonObjectResponse(appContext, response, 200, new ResultProcessor<Void, JSONObject>() {
            @Override
            public Void processResult(JSONObject jsonOrder, List<PHeader> headers) throws JSONException, InvalidResponseException {
                return null;
            }
        });
    }
}
