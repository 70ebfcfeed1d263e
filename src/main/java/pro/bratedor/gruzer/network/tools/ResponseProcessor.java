/*
 * Turns an HTTP response into a caller-defined result. processResponse logs the status and
 * headers, compares the status code with the expected one, then reads the body and parses it as a
 * JSON object or array. The two public entry points wrap the caller's ResultProcessor in an
 * adapter that picks the object or array half of the parsed JsonContent and rejects the other
 * shape. On a status mismatch the error body is parsed and mapped to a specific exception, and the
 * caller's processor is not run. I/O and JSON failures anywhere on this path, including inside the
 * processors, are rethrown as the module's network exceptions.
 */
package pro.bratedor.gruzer.network.tools;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.bratedor.gruzer.network.exception.ConnectionFailedException;
import pro.bratedor.gruzer.network.exception.DeauthorizedException;
import pro.bratedor.gruzer.network.exception.InvalidResponseException;
import pro.bratedor.gruzer.network.exception.InvalidStatusCodeException;
import pro.bratedor.gruzer.network.exception.NetworkException;
import pro.bratedor.gruzer.network.exception.OutdatedApiVersionException;

import ru.ixtalia.tools.json.JsonHelper;
import ru.ixtalia.tools.log.ALog;
import ru.ixtalia.tools.string.StringHelper;

public class ResponseProcessor<TResult> {

    /**
     * Expects a JSON object body. An empty body reaches responseProcessor as null instead of
     * failing, while an array body fails with InvalidResponseException.
     */
    public TResult processJsonObjectResponse(final Context appContext, PResponse response, int expectedStatusCode, final ResultProcessor<TResult, JSONObject> responseProcessor) throws NetworkException, DeauthorizedException {
        return processResponse(appContext, response, expectedStatusCode, new ResultProcessor<TResult, JsonContent>() {
            @Override
            public TResult processResult(JsonContent jsonContent, List<PHeader> headers) throws JSONException, InvalidResponseException {
                if (jsonContent == null)
                    return responseProcessor.processResult(null, headers);
                if (jsonContent.jsonObject == null)
                    throw new InvalidResponseException(appContext, "No jsonObject in response");
                return responseProcessor.processResult(jsonContent.jsonObject, headers);
            }
        });
    }

    /**
     * Array counterpart of the method above, with the same null pass-through for an empty body.
     */
    public TResult processJsonArrayResponse(final Context appContext, PResponse response, int expectedStatusCode, final ResultProcessor<TResult, JSONArray> responseProcessor) throws NetworkException, DeauthorizedException {
        return processResponse(appContext, response, expectedStatusCode, new ResultProcessor<TResult, JsonContent>() {
            @Override
            public TResult processResult(JsonContent jsonContent, List<PHeader> headers) throws JSONException, InvalidResponseException {
                if (jsonContent == null)
                    return responseProcessor.processResult(null, headers);
                if (jsonContent.jsonArray == null)
                    throw new InvalidResponseException(appContext, "No jsonArray in response");
                return responseProcessor.processResult(jsonContent.jsonArray, headers);
            }
        });
    }

    /**
     * The status is checked before the body is parsed, so responseProcessor runs only when the
     * actual code equals expectedStatusCode.
     */
    private TResult processResponse(Context appContext, PResponse response, int expectedStatusCode, ResultProcessor<TResult, JsonContent> responseProcessor) throws NetworkException, DeauthorizedException {
        try {
            String strContent;
            JsonContent jsonContent;
            NLog.logFullLevel("------RESPONSE");
            HttpURLConnection connection = response.getConnection();
            int actualStatusCode = connection.getResponseCode();
            String responseMessage = connection.getResponseMessage();
            NLog.logShortLevel("Status: " + actualStatusCode + " " + responseMessage);
            List<PHeader> headers = convertHeaders(connection.getHeaderFields());
            for (PHeader header : headers) {
                NLog.logFullLevel("Header: %s = %s", header.getName(), header.getValue());
            }
            // An empty error body gives a generic InvalidResponseException. Otherwise the body
            // must be a JSON object with the error fields, and throwInvalidStatusCodeException
            // always throws, so control never reaches the normal parse below.
            if (actualStatusCode != expectedStatusCode) {
                strContent = silentlyGetContentOrEmpty(connection);
                if (StringHelper.isNullOrEmpty(strContent)) {
                    throw new InvalidResponseException(appContext, String.format("Response code %s, expected code %s, no error description", actualStatusCode, expectedStatusCode));
                }
                JSONObject errorContent = JsonHelper.toJsonObject(strContent);
                throwInvalidStatusCodeException(appContext, errorContent, actualStatusCode, connection.getRequestMethod() + " " + connection.getURL());
            }

            strContent = silentlyGetContentOrEmpty(connection);
            jsonContent = parseResponseContent(appContext, strContent);

            return responseProcessor.processResult(jsonContent, headers);
        } catch (IOException ioex) {
            throw new ConnectionFailedException(appContext, ioex);
        } catch (JSONException jex) {
            throw new InvalidResponseException(appContext, jex);
        } finally {
            NLog.logFullLevel("------RESPONSE END");
        }
    }

    /**
     * HttpURLConnection.getInputStream throws for an error status, so the fallback to the error
     * stream lets the same code read error bodies.
     */
    private String silentlyGetContentOrEmpty(HttpURLConnection conn) throws IOException {
        InputStream is;
        try {
            is = conn.getInputStream();
        } catch (IOException ioex) {
            is = conn.getErrorStream();
        }
        // The error stream is null when the server sent no body
        if (is == null)
            return "";
        String strContent;
        try {
            // The stream is closed even if reading fails, because convertBody does not close it.
            strContent = convertBody(is);
        } finally {
            is.close();
        }
        NLog.logShortLevel("Content: " + strContent);
        return strContent;
    }

    /**
     * Returns null for a blank body; otherwise the first non-space character picks the parser. For
     * example, "  [1,2]" trims to "[1,2]" and becomes a JsonContent holding an array, while "OK"
     * throws.
     */
    private JsonContent parseResponseContent(Context appContext, String strContent) throws InvalidResponseException, JSONException {
        JsonContent something = null;
        strContent = strContent.trim();
        if (!StringHelper.isNullOrEmpty(strContent)) {
            if (strContent.charAt(0) == '[') {
                something = new JsonContent(JsonHelper.toJsonArray(strContent));
            } else if (strContent.charAt(0) == '{') {
                something = new JsonContent(JsonHelper.toJsonObject(strContent));
            } else {
                throw new InvalidResponseException(appContext, "Response content should start from [ or {");
            }
        }
        return something;
    }

    /**
     * Every path ends in a throw, so a call never returns normally. For example, status 401 with
     * errorCode 11 becomes DeauthorizedException, while 401 with errorCode 5 falls through to
     * InvalidStatusCodeException.
     */
    private InvalidStatusCodeException throwInvalidStatusCodeException(Context appContext, JSONObject jsonObject, int actualStatusCode, String requestString) throws JSONException, DeauthorizedException, InvalidStatusCodeException, OutdatedApiVersionException {

        InvalidStatusCodeException.Error error = getError(jsonObject);

        if (actualStatusCode == 401 && error.getErrorCode() == 11)
            throw new DeauthorizedException(appContext);
        if (actualStatusCode == 400 && error.getErrorCode() == 911)
            throw new OutdatedApiVersionException(appContext);

        throw new InvalidStatusCodeException(appContext, requestString, actualStatusCode, error);
    }

    /**
     * Both keys are required. getInt and getString throw JSONException when a key is missing, and
     * processResponse turns that into InvalidResponseException.
     */
    private InvalidStatusCodeException.Error getError(JSONObject errorJson) throws JSONException {
        int code = errorJson.getInt("errorCode");
        String msg = errorJson.getString("message");

        return new InvalidStatusCodeException.Error(code, msg);
    }

    /**
     * Collects all bytes before decoding them as UTF-8, so a multi-byte character split across two
     * 1024-byte reads still decodes correctly. contentSize counts bytes, not characters.
     */
    public static String convertBody(InputStream in) throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;
        int contentSize = 0;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        while ((bytesRead = in.read(buffer)) != -1) {
            baos.write(buffer, 0, bytesRead);
            contentSize += bytesRead;
        }
        ALog.info("Content size " + contentSize);
        return new String(baos.toByteArray(), "utf-8");
    }

    /**
     * HttpURLConnection's header map uses a null key for the status line, which is skipped here. A
     * header with several values becomes one PHeader, with the values passed to StringHelper.join
     * with a comma separator.
     */
    private List<PHeader> convertHeaders(Map<String, List<String>> map) {
        List<PHeader> result = new ArrayList<>(map.size());
        for (Map.Entry<String, List<String>> entry : map.entrySet()) {
            String name = entry.getKey();
            if (name == null)
                continue;

            String strValue = StringHelper.join(entry.getValue(), ",");
            PHeader header = new PHeader(name, strValue);
            result.add(header);
        }
        return result;
    }

    /**
     * Holds one parsed body: only the field matching the body's first character is set, and the
     * other stays null.
     */
    private static class JsonContent {
        public JSONObject jsonObject = null;
        public JSONArray jsonArray = null;

        private JsonContent(JSONArray jsonArray) {
            this.jsonArray = jsonArray;
        }

        private JsonContent(JSONObject jsonObject) {
            this.jsonObject = jsonObject;
        }
    }

}
