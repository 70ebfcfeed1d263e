/*
 * Creates configured HttpURLConnection objects for the API. GET and DELETE builders append the
 * parameters as a query string. POST and PUT builders write them as a UTF-8 form-encoded body,
 * which happens while the request is built. Every request gets the Accept and client-api-version
 * headers, then the caller's headers, and its URL is apiUrl followed by the caller's uri. The base
 * URLs are fixed once in the static initializer; AuthHelper reads them, together with getApiPrefix
 * and encodeURL, to sign requests.
 */
package pro.bratedor.gruzer.network.tools;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pro.bratedor.gruzer.network.exception.ConnectionFailedException;
import pro.bratedor.gruzer.network.exception.NetworkException;

public class RequestHelper {

    /**
     * Serves both as the chunk size for chunked streaming and as the copy buffer when writing
     * bodies.
     */
    private static final int BUFFER_SIZE = 1024;

    private static final String serverUrl;
    private static final String apiUrl;
    private static final String apiUrlWithoutProtocol;

    /**
     * Sent as the client-api-version header on every request.
     */
    private static final String clientApiVersionHeader = "2.0";

    static {
        // serverUrl, apiUrl and apiUrlWithoutProtocol follow one setting, the system property
        // gruzer.server. createConnection uses apiUrl, the auth data uses
        // apiUrlWithoutProtocol, and the key uses getApiPrefix().
        serverUrl = System.getProperty("gruzer.server", "https://api.cargo-service.example");
        apiUrl = serverUrl + getApiPrefix();
        apiUrlWithoutProtocol = serverUrl.substring(serverUrl.indexOf("://") + 3) + getApiPrefix();
    }

    /**
     * Used only to build ConnectionFailedException when opening or writing a connection fails.
     */
    private Context appContext;


    public RequestHelper(Context appContext) {
        this.appContext = appContext;
    }


    /**
     * The GET, POST, PUT and DELETE overloads differ only in how headers and parameters arrive;
     * those without headers pass an empty list, and varargs are wrapped with Arrays.asList.
     */
    public PRequest createGetRequest(String uri, PParam... params) throws NetworkException {
        return createNoBodyRequest("GET", uri, new ArrayList<PHeader>(), Arrays.asList(params));
    }

    public PRequest createGetRequest(String uri, List<PParam> params) throws NetworkException {
        return createNoBodyRequest("GET", uri, new ArrayList<PHeader>(), params);
    }

    public PRequest createGetRequest(String uri, List<PHeader> headers, PParam... params) throws NetworkException {
        return createNoBodyRequest("GET", uri, headers, Arrays.asList(params));
    }

    public PRequest createGetRequest(String uri, List<PHeader> headers, List<PParam> params) throws NetworkException {
        return createNoBodyRequest("GET", uri, headers, params);
    }


    public PRequest createXWwwUrlFormEncodedPostRequest(String uri, PParam... params) throws NetworkException {
        return createXWwwUrlFormEncodedBodyRequest("POST", uri, new ArrayList<PHeader>(), Arrays.asList(params));
    }

    public PRequest createXWwwUrlFormEncodedPostRequest(String uri, List<PParam> params) throws NetworkException {
        return createXWwwUrlFormEncodedBodyRequest("POST", uri, new ArrayList<PHeader>(), params);
    }

    public PRequest createXWwwUrlFormEncodedPostRequest(String uri, List<PHeader> headers, PParam... params) throws NetworkException {
        return createXWwwUrlFormEncodedBodyRequest("POST", uri, headers, Arrays.asList(params));
    }

    public PRequest createXWwwUrlFormEncodedPostRequest(String uri, List<PHeader> headers, List<PParam> params) throws NetworkException {
        return createXWwwUrlFormEncodedBodyRequest("POST", uri, headers, params);
    }


    public PRequest createXWwwUrlFormEncodedPutRequest(String uri, PParam... params) throws NetworkException {
        return createXWwwUrlFormEncodedBodyRequest("PUT", uri, new ArrayList<PHeader>(), Arrays.asList(params));
    }

    public PRequest createXWwwUrlFormEncodedPutRequest(String uri, List<PParam> params) throws NetworkException {
        return createXWwwUrlFormEncodedBodyRequest("PUT", uri, new ArrayList<PHeader>(), params);
    }

    public PRequest createXWwwUrlFormEncodedPutRequest(String uri, List<PHeader> headers, PParam... params) throws NetworkException {
        return createXWwwUrlFormEncodedBodyRequest("PUT", uri, headers, Arrays.asList(params));
    }


    public PRequest createDeleteRequest(String uri, PParam ... params) throws NetworkException {
        return createNoBodyRequest("DELETE", uri, new ArrayList<PHeader>(), Arrays.asList(params));
    }

    public PRequest createDeleteRequest(String uri, List<PParam> params) throws NetworkException {
        return createNoBodyRequest("DELETE", uri, new ArrayList<PHeader>(), params);
    }

    public PRequest createDeleteRequest(String uri, List<PHeader> headers, PParam ... params) throws NetworkException {
        return createNoBodyRequest("DELETE", uri, headers, Arrays.asList(params));
    }

    /**
     * Parameters go into the URL in the caller's order, not sorted as in AuthHelper's signature.
     */
    private PRequest createNoBodyRequest(String methodName, String uri, List<PHeader> customHeaders, List<PParam> params) throws NetworkException {
        NLog.logFullLevel("------REQUEST");

        // Common headers are set first and custom ones after; setRequestProperty replaces an
        // earlier value with the same name, so a caller header overrides Accept or
        // client-api-version.
        List<PHeader> allHttpHeaders = generateCommonHeaders();
        allHttpHeaders.addAll(customHeaders);

        // uri is appended as given, so "orders" with a=1 becomes apiUrl + "orders?a=1"; a leading
        // slash in uri would follow the slash that ends apiUrl.
        HttpURLConnection connection = createConnection(uri + createParamsStringForHttpGetRequest(params), methodName, allHttpHeaders);

        NLog.logFullLevel("------REQUEST END");
        return new PRequest(connection);
    }

    private PRequest createXWwwUrlFormEncodedBodyRequest(String methodName, String uri, List<PHeader> customHeaders, List<PParam> params) throws NetworkException {
        NLog.logFullLevel("------REQUEST");
        List<PHeader> allHttpHeaders = generateCommonHeaders();
        allHttpHeaders.addAll(customHeaders);
        // Added after the custom headers, so it replaces any Content-Type the caller set.
        allHttpHeaders.add(new PHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8"));
        HttpURLConnection connection = createConnection(uri, methodName, allHttpHeaders);
        // Output must be enabled before the body writer asks the connection for its output stream.
        connection.setDoOutput(true);
        // The body is sent while the request is built, so the returned PRequest already has its
        // output stream closed.
        writeXWwwUrlFormEncodedBodyToRequest(connection, params);
        NLog.logFullLevel("------REQUEST END");
        return new PRequest(connection);
    }

    private static List<PHeader> generateCommonHeaders() {
        List<PHeader> res = new ArrayList<PHeader>(1);
        res.add(new PHeader("Accept", "application/json"));
        res.add(new PHeader("client-api-version", clientApiVersionHeader));
        return res;
    }

    /**
     * Only configures the connection, since openConnection does not contact the server; an
     * IOException from URL parsing or opening is wrapped with appContext.
     */
    private HttpURLConnection createConnection(String uri, String methodName, List<PHeader> httpHeaders) throws NetworkException {
        try {
            String fullUrl = apiUrl + uri;
            HttpURLConnection conn = (HttpURLConnection) new URL(fullUrl).openConnection();
            conn.setRequestMethod(methodName);
            // Redirects are not followed, so 3xx responses reach the caller as they are.
            conn.setInstanceFollowRedirects(false);
            NLog.logShortLevel(methodName + " " + fullUrl);
            // Connecting and reading each time out after 60 seconds.
            conn.setConnectTimeout(60000);
            conn.setReadTimeout(60000);
            conn.setDoInput(true);
            // Streams any body in BUFFER_SIZE-byte chunks instead of buffering it to learn its
            // length; this is set on GET and DELETE requests as well.
            conn.setChunkedStreamingMode(BUFFER_SIZE);
            for (PHeader header : httpHeaders) {
                writeHeaderToRequest(conn, header);
            }
            return conn;
        } catch (IOException e) {
            throw new ConnectionFailedException(appContext, e);
        }
    }

    /**
     * Logging here is full-level, so it currently prints nothing.
     */
    private static void writeHeaderToRequest(HttpURLConnection httpURLConnection, PHeader httpHeader) throws NetworkException {
        httpURLConnection.setRequestProperty(httpHeader.getName(), httpHeader.getValue());
        NLog.logFullLevel("Header: %s = %s", httpHeader.getName(), httpHeader.getValue());
    }

    private void writeXWwwUrlFormEncodedBodyToRequest(HttpURLConnection httpURLConnection, List<PParam> params) throws NetworkException {
        writeBodyToRequest(httpURLConnection, createUrlEncodedStreamForHttpPostRequest(params));
    }

    /**
     * Copies the stream to the connection in BUFFER_SIZE pieces, counting bytes for the log, then
     * flushes and closes the connection's output stream.
     */
    private void writeBodyToRequest(HttpURLConnection httpURLConnection, InputStream inputStream) throws NetworkException {
        try {
            OutputStream connectionStream = httpURLConnection.getOutputStream();
            int count;
            int res = 0;
            byte[] buffer = new byte[BUFFER_SIZE];
            while ((count = inputStream.read(buffer)) != -1) {
                connectionStream.write(buffer, 0, count);
                res += count;
            }
            connectionStream.flush();
            connectionStream.close();
            NLog.logFullLevel("Bytes written " + res);
        } catch (IOException e) {
            // Disconnecting on failure releases the connection before the error is rethrown as
            // ConnectionFailedException.
            httpURLConnection.disconnect();
            throw new ConnectionFailedException(appContext, e);
        }
    }

    /**
     * Returns "" for null or empty params, otherwise "?" plus encoded pairs joined by "&"; a=1 and
     * b="x y" give "?a=1&b=x%20y".
     */
    private static String createParamsStringForHttpGetRequest(List<PParam> params) {
        String paramsString;
        if (params == null || params.size() == 0) {
            paramsString = "";
        } else {
            StringBuilder paramsStringBuilder = new StringBuilder("?");
            for (int i = 0; i < params.size(); i++) {
                PParam param = params.get(i);
                paramsStringBuilder.append(encodeURL(param.getName()));
                paramsStringBuilder.append("=");
                // Values go through toString, so any object type works, but a null value throws
                // NullPointerException.
                paramsStringBuilder.append(encodeURL(param.getValue().toString()));
                if (i < params.size() - 1) {
                    paramsStringBuilder.append("&");
                }
            }
            paramsString = paramsStringBuilder.toString();
        }
        return paramsString;
    }

    /**
     * Builds the same pairs as the query string but without "?", then serves the UTF-8 bytes from
     * memory; empty or null params give an empty body.
     */
    private static InputStream createUrlEncodedStreamForHttpPostRequest(List<PParam> params) {
        try {
            String paramsString;
            if (params == null || params.size() == 0) {
                paramsString = "";
            } else {
                StringBuilder paramsStringBuilder = new StringBuilder("");
                for (int i = 0; i < params.size(); i++) {
                    PParam param = params.get(i);
                    paramsStringBuilder.append(encodeURL(param.getName()));
                    paramsStringBuilder.append("=");
                    paramsStringBuilder.append(encodeURL(param.getValue().toString()));
                    if (i < params.size() - 1) {
                        paramsStringBuilder.append("&");
                    }
                }
                paramsString = paramsStringBuilder.toString();
            }

            NLog.logFullLevel("Params string: " + paramsString);

            return new ByteArrayInputStream(paramsString.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new RuntimeException("WTF?", e);
        }
    }

    /**
     * Repeats one name with "[]" for each element: ("ids", [3, 5]) gives ids[]=3 and ids[]=5,
     * which encode to ids%5B%5D=3&ids%5B%5D=5; AuthHelper leaves such names out of its signature.
     */
    public static <TParam> List<PParam<TParam>> createParamsArray(String paramName, List<TParam> params) {
        List<PParam<TParam>> result = new ArrayList<PParam<TParam>>(params.size());
        for (TParam param : params) {
            result.add(new PParam<TParam>(paramName + "[]", param));
        }
        return result;
    }


    public static String getServerUrl() {
        return serverUrl;
    }

    public static String getApiUrl() {
        return apiUrl;
    }

    /**
     * Host plus prefix without the scheme; AuthHelper puts it into the signed data.
     */
    public static String getApiUrlWithoutProtocol() {
        return apiUrlWithoutProtocol;
    }

    /**
     * Shared by apiUrl, apiUrlWithoutProtocol and AuthHelper's key and header, so changing it
     * changes URLs and signatures together.
     */
    public static String getApiPrefix() {
        return "/v1/";
    }


    /**
     * Turns form encoding into percent-encoding: the "+" for a space becomes %20, "*" becomes %2A
     * and "~" stays literal, so "a b*~" goes from "a+b*%7E" to "a%20b%2A~". A literal plus is
     * already %2B, so only spaces are changed.
     */
    public static String encodeURL(String source) {
        try {
            String encoded = URLEncoder.encode(source, "utf-8");
            encoded = encoded.replace("+", "%20");
            encoded = encoded.replace("*", "%2A");
            encoded = encoded.replace("%7E", "~");
            return encoded;
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Why?", e);
        }
    }


}
