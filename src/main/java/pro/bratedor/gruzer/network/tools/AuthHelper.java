/*
 * Builds a signed Authorization header for one API request. generateAuthHeader sorts the
 * parameters by name and drops those with bracketed names. It joins the rest as encoded name=value
 * pairs separated by semicolons. That string is combined with the method, the scheme-less API
 * path, the request name and the UTC day into lowercased HMAC data. The key joins the auth token,
 * the same UTC day, the API prefix and the request name. hmacSha256 signs the data, bytesToHex
 * renders the result, and it goes into a header that also names the device, day and path.
 */
package pro.bratedor.gruzer.network.tools;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import pro.bratedor.gruzer.entities.AuthCredentials;

import ru.ixtalia.tools.calendar.CalendarHelper;

public class AuthHelper {

    /**
     * Scheme word written at the start of the header value; hmacSha256 names the algorithm with
     * its own literal.
     */
    private static final String algorithm = "HMAC-sha256";
    /**
     * Digit table indexed by a 4-bit value, so signatures always come out as lowercase hex.
     */
    private static final char[] hexArray = "0123456789abcdef".toCharArray();

    /**
     * Wraps the varargs array as a list and delegates, so a call with no parameters signs an empty
     * parameter string.
     */
    public static PHeader generateAuthHeader(AuthCredentials credentials, String httpMethod, String requestName, PParam ... params) {
        return generateAuthHeader(credentials, httpMethod, requestName, Arrays.asList(params));
    }

    public static PHeader generateAuthHeader(AuthCredentials credentials, String httpMethod, String requestName, List<PParam> params) {
        NLog.logFullLevel("Generating authorization header -----------");
        NLog.logFullLevel("deviceId: %s authToken: %s", credentials.getDeviceId(), credentials.getAuthToken());
        NLog.logFullLevel("httpMethod: %s requestName: %s", httpMethod, requestName);
        for (PParam param : params) {
            NLog.logFullLevel("Param: key: %s value: %s", param.getName(), param.getValue());
        }

        //sorting params
        List<PParam> sortedParams = new ArrayList<PParam>(params);
        // Sorting makes the signature independent of the order callers pass parameters in;
        // compareTo orders by UTF-16 code units, so "Zip" sorts before "age".
        Collections.sort(sortedParams, new Comparator<PParam>() {
            public int compare(PParam lhs, PParam rhs) {
                return lhs.getName().compareTo(rhs.getName());
            }

        });

        // removing arrays
        for (int i = 0; i < sortedParams.size(); i++) {
            // Bracketed names, such as the "name[]" entries made by
            // RequestHelper.createParamsArray, are left out of the signed data.
            if (sortedParams.get(i).getName().contains("[")) {
                sortedParams.remove(i);
                // Step back because remove shifts the next element into slot i; without it the
                // second of two adjacent array names would stay in.
                i--;
            }
        }

        //generating values
        StringBuilder paramsStrBuilder = new StringBuilder();
        // Example: b=2 and a=1 give "a=1;b=2", with a semicolon between pairs and none after the
        // last, unlike the & used in real query strings and bodies.
        for (int i = 0; i < sortedParams.size(); i++ ) {
            PParam param = sortedParams.get(i);
            paramsStrBuilder.append(RequestHelper.encodeURL(param.getName()));
            paramsStrBuilder.append("=");
            paramsStrBuilder.append(RequestHelper.encodeURL(param.getValue().toString()));
            if (i != sortedParams.size() - 1) {
                paramsStrBuilder.append(";");
            }
        }
        // The UTC day is taken once and reused in data, key and header, so all three agree even
        // when the call runs across midnight UTC.
        Calendar now = Calendar.getInstance();
        String dateUTCStr = CalendarHelper.format(now, "yyyyMMdd", TimeZone.getTimeZone("UTC"));
        NLog.logFullLevel("now (current timezone): %s", CalendarHelper.toNiceString(now));
        NLog.logFullLevel("dateUTCStr (UTC): %s", dateUTCStr);

        //Сформировать HMAC-значение, указав в качестве данных (data) следующие значения ❉:
        //метод запроса + URI запроса (без get-параметров) + парараметры запроса (соответственно с get-параметрами) + дата (на основе даты и времени по UTC, которые были указаны для подписи запроса)
        StringBuilder hmacValueBuilder = new StringBuilder();
        hmacValueBuilder.append(httpMethod);
        hmacValueBuilder.append(RequestHelper.getApiUrlWithoutProtocol());
        hmacValueBuilder.append(requestName);
        // Tests the unfiltered list, so when every parameter was an array name the empty sorted
        // string is appended and adds nothing.
        if (params.size() > 0) {
            hmacValueBuilder.append(paramsStrBuilder);
        }
        hmacValueBuilder.append(dateUTCStr);
        // Lowercasing covers the whole data string, so "GET" becomes "get" and escapes like %2A
        // become %2a; the key is not lowercased.
        String hmacValue = hmacValueBuilder.toString().toLowerCase();
        NLog.logFullLevel("hmacData: %s", hmacValue);

        //В качестве ключа шифрования указать строку, сформированную через конкатенацию авторизационного токена, текущей даты (на основе даты и времени по UTC, которые были указаны для подписи запроса) и строки request_url. Слэши в request_url указывать вместе.
        String hmacKey = credentials.getAuthToken() + dateUTCStr + RequestHelper.getApiPrefix() + requestName;
        NLog.logFullLevel("hmacKey: %s", hmacKey);

        // The key mixes in the yyyyMMdd UTC day, so the same request signed on another UTC day
        // gets a different signature.
        String hmacSignature = hmacSha256(hmacValue, hmacKey);
        NLog.logFullLevel("hmacSignature: %s", hmacSignature);

        //generating header
        StringBuilder headerBuider = new StringBuilder();
        // Result has the form "HMAC-sha256 Credentials=<deviceId>/<yyyyMMdd>/v1/<requestName>,
        // Signature=<hex>".
        headerBuider.append(algorithm);
        headerBuider.append(" ");
        headerBuider.append("Credentials=");
        headerBuider.append(credentials.getDeviceId());
        headerBuider.append("/");
        headerBuider.append(dateUTCStr);
        headerBuider.append(RequestHelper.getApiPrefix());
        headerBuider.append(requestName);
        headerBuider.append(",");
        headerBuider.append(" ");
        headerBuider.append("Signature=");
        headerBuider.append(hmacSignature);
        NLog.logFullLevel("Header value: " + headerBuider.toString());

        NLog.logFullLevel("Generating authorization header completed -----------");
        return new PHeader("Authorization", headerBuider.toString());
    }

    /**
     * Returns the lowercase hex of HMAC-SHA256 over value keyed by key, both converted with the
     * platform default charset; the checked crypto exceptions are rethrown unchecked.
     */
    private static String hmacSha256(String value, String key) {
        try {
            // Get an HMAC-SHA256 key from the raw key bytes
            SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), "HMAC-sha256");

            // Get an HMAC-SHA256 Mac instance and initialize with the signing key
            Mac mac = Mac.getInstance("HMAC-sha256");
            mac.init(signingKey);

            // Compute the hmac on input data bytes
            byte[] rawHmac = mac.doFinal(value.getBytes());

            return bytesToHex(rawHmac);

        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Two hex digits per byte, high nibble first: byte 0xAF (-81 as a Java byte) masks to 175,
     * giving 'a' from 175>>>4=10 and 'f' from 175&15=15, so 32 HMAC bytes become 64 characters.
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF removes sign extension; without it a negative byte would shift to
            // a negative table index.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
}
