/*
 * Loads the profile of the driver behind the given credentials and downloads an avatar image by
 * URL. getProfile sends an authenticated GET to "driver/active" and parses the driver, vehicle and
 * optional employer fields into a DriverProfile. It returns that profile together with the avatar
 * URL in a DriverProfileResult. getAvatar takes a URL, such as that one, and fetches it over a
 * plain HttpURLConnection without RequestHelper or an auth header. It checks the status and
 * Content-Type before reading the body into an AvatarResult.
 */
package pro.bratedor.gruzer.network.profile;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pro.bratedor.gruzer.entities.AuthCredentials;
import pro.bratedor.gruzer.entities.DriverProfile;
import pro.bratedor.gruzer.entities.PhotoFormat;
import pro.bratedor.gruzer.network.exception.ConnectionFailedException;
import pro.bratedor.gruzer.network.exception.DeauthorizedException;
import pro.bratedor.gruzer.network.exception.InvalidResponseException;
import pro.bratedor.gruzer.network.exception.NetworkException;
import pro.bratedor.gruzer.network.tools.AuthHelper;
import pro.bratedor.gruzer.network.tools.ExecuteHelper;
import pro.bratedor.gruzer.network.tools.NLog;
import pro.bratedor.gruzer.network.tools.PHeader;
import pro.bratedor.gruzer.network.tools.PParam;
import pro.bratedor.gruzer.network.tools.PRequest;
import pro.bratedor.gruzer.network.tools.PResponse;
import pro.bratedor.gruzer.network.tools.RequestHelper;
import pro.bratedor.gruzer.network.tools.ResponseProcessor;
import pro.bratedor.gruzer.network.tools.ResultProcessor;

import ru.ixtalia.tools.calendar.CalendarHelper;
import ru.ixtalia.tools.json.JsonHelper;

public class DriverProfileAPI {

    /**
     * Pairs the parsed profile with the avatar URL. The URL may be null when the response has no
     * avatar, and otherwise can be passed to getAvatar.
     */
    public static class DriverProfileResult {

        private DriverProfile driverProfile;
        private String avatarUrl;

        public DriverProfileResult(DriverProfile driverProfile, String avatarUrl) {
            this.driverProfile = driverProfile;
            this.avatarUrl = avatarUrl;
        }

        public DriverProfile getDriverProfile() {
            return driverProfile;
        }

        public String getAvatarUrl() {
            return avatarUrl;
        }
    }

    /**
     * Holds the downloaded image bytes together with the format taken from the response's
     * Content-Type header.
     */
    public static class AvatarResult {

        private byte[] avatar;
        private PhotoFormat photoFormat;

        public AvatarResult(byte[] avatar, PhotoFormat photoFormat) {
            this.avatar = avatar;
            this.photoFormat = photoFormat;
        }

        public byte[] getAvatar() {
            return avatar;
        }

        public PhotoFormat getPhotoFormat() {
            return photoFormat;
        }
    }

    private Context appContext;
    /**
     * Built once from the context and used only by getProfile, because getAvatar opens its own
     * connection.
     */
    private RequestHelper requestHelper;

    public DriverProfileAPI(final Context appContext) {
        this.appContext = appContext;
        this.requestHelper = new RequestHelper(appContext);
    }

    /**
     * The auth header is built without params and the request carries an empty PParam array, so
     * only the credentials, method and request name go into the header.
     */
    public DriverProfileResult getProfile(AuthCredentials credentials) throws NetworkException, DeauthorizedException {

        final String requestName = "driver/active";

        PHeader authHeader = AuthHelper.generateAuthHeader(credentials, "GET", requestName);
        PRequest request = requestHelper.createGetRequest(requestName, Arrays.asList(authHeader), new PParam[0]);

        PResponse response = ExecuteHelper.executeSync(appContext, request);

        // HTTP_OK is the expected status. The parser receives the body as a JSONObject.
        return new ResponseProcessor<DriverProfileResult>()
                .processJsonObjectResponse(appContext, response, HttpURLConnection.HTTP_OK, new ResultProcessor<DriverProfileResult, JSONObject>() {

                    @Override
                    public DriverProfileResult processResult(JSONObject json, List<PHeader> responseHeaders)
                            throws JSONException, InvalidResponseException {

                        // vehicle is required: getJSONObject throws JSONException when the key is
                        // missing or its value is not an object.
                        JSONObject vehicleJson = json.getJSONObject("vehicle");

                        DriverProfile.Organization organization;

                        // employer is optional; without it the profile gets a null organization.
                        if (json.has("employer")) {
                            organization = organizationFromJson(json.getJSONObject("employer"));
                        } else {
                            organization = null;
                        }

                        // first_name, last_name and rating come from the top level, and model,
                        // registration_number, color and seats_number from the nested vehicle
                        // object. avatar is read with getStringOrNull and may be null.
                        return new DriverProfileResult(new DriverProfile(
                                JsonHelper.getString(json, "first_name"),
                                JsonHelper.getString(json, "last_name"),
                                JsonHelper.getString(vehicleJson, "model"),
                                JsonHelper.getString(vehicleJson, "registration_number"),
                                JsonHelper.getString(vehicleJson, "color"),
                                JsonHelper.getInt(vehicleJson, "seats_number"),
                                JsonHelper.getDouble(json, "rating"),
                                organization
                        ), JsonHelper.getStringOrNull(json, "avatar"));
                    }
                });
    }

    /**
     * Needs id, name and the nested organisation_info object. Most info fields are read with
     * getStringOrEmptyString, while contract_at is read with getString and must parse as an ISO
     * date.
     */
    private DriverProfile.Organization organizationFromJson(JSONObject organizationJson) throws JSONException {

        try {
            JSONObject organizationInfoJson = JsonHelper.getJsonObject(organizationJson, "organisation_info");

            return new DriverProfile.Organization(
                    JsonHelper.getLong(organizationJson, "id"),
                    JsonHelper.getString(organizationJson, "name"),
                    JsonHelper.getStringOrEmptyString(organizationInfoJson, "inn"),
                    JsonHelper.getStringOrEmptyString(organizationInfoJson, "phone"),
                    JsonHelper.getStringOrEmptyString(organizationInfoJson, "cp_phone"),
                    JsonHelper.getStringOrEmptyString(organizationInfoJson, "ks"),
                    JsonHelper.getStringOrEmptyString(organizationInfoJson, "cp_mail"),
                    JsonHelper.getStringOrEmptyString(organizationInfoJson, "ogrn"),
                    JsonHelper.getStringOrEmptyString(organizationInfoJson, "addr"),
                    JsonHelper.getStringOrEmptyString(organizationInfoJson, "okato"),
                    JsonHelper.getStringOrEmptyString(organizationInfoJson, "type"),
                    JsonHelper.getStringOrEmptyString(organizationInfoJson, "okved"),
                    JsonHelper.getStringOrEmptyString(organizationInfoJson, "okpo"),
                    JsonHelper.getStringOrEmptyString(organizationInfoJson, "kpp"),
                    JsonHelper.getStringOrEmptyString(organizationInfoJson, "cp_fio"),
                    JsonHelper.getStringOrEmptyString(organizationInfoJson, "legal_address"),
                    JsonHelper.getStringOrEmptyString(organizationInfoJson, "bik"),
                    JsonHelper.getStringOrEmptyString(organizationInfoJson, "rs"),
                    JsonHelper.getStringOrEmptyString(organizationInfoJson, "bank"),
                    JsonHelper.getStringOrEmptyString(organizationInfoJson, "foundation"),
                    JsonHelper.getStringOrEmptyString(organizationInfoJson, "actual_address"),
                    JsonHelper.getStringOrEmptyString(organizationInfoJson, "contract_num"),
                    JsonHelper.getStringOrEmptyString(organizationInfoJson, "gen_dir"),
                    CalendarHelper.parseISOFormat(JsonHelper.getString(organizationInfoJson, "contract_at"))
            );
        } catch (ParseException e) {
            // Rethrown as JSONException so that it leaves through processResult's declared
            // exceptions. The parse detail is dropped here, unlike in the order parsers.
            throw new JSONException("Invalid date format");
        }
    }

    /**
     * Downloads the image at url and returns its bytes with their format. A non-200 status, a
     * missing or unsupported Content-Type, or an IOException ends in an exception instead of a
     * result.
     */
    public AvatarResult getAvatar(String url) throws NetworkException {

        HttpURLConnection conn = null;
        try {

            // A malformed url throws MalformedURLException, which is an IOException, so it is
            // reported as ConnectionFailedException below.
            conn = (HttpURLConnection) (new URL(url).openConnection());

            NLog.logShortLevel("Get avatar " + url);
            conn.setRequestMethod("GET");
            // Redirects are not followed, so a 301 or 302 reply fails the 200 check below instead
            // of fetching the new location.
            conn.setInstanceFollowRedirects(false);
            // The connect step and the read step each time out after 60000 ms, which is 60
            // seconds.
            conn.setConnectTimeout(60000);
            conn.setReadTimeout(60000);
            conn.setDoInput(true);

            // getResponseCode sends the request and reads the status line, so connection failures
            // first surface here as IOException.
            int actualStatusCode = conn.getResponseCode();
            String responseMessage = conn.getResponseMessage();
            NLog.logShortLevel("Status: " + actualStatusCode + " " + responseMessage);

            if (actualStatusCode != HttpURLConnection.HTTP_OK) {
                // The status number goes into the message through %s, so a 404 gives "Avatar
                // response code 404".
                throw new InvalidResponseException(appContext, String.format("Avatar response code %s", actualStatusCode));
            }

            // The format is checked before the body is read, so an unsupported type is rejected
            // without downloading the image.
            PhotoFormat photoFormat = getPhotoFormatFromContentType(conn);
            NLog.logFullLevel("Photo format " + photoFormat);

            InputStream in = conn.getInputStream();
            // The body is read in chunks of up to 1024 bytes until read returns -1. An empty body
            // gives a zero-length array, and a 2500-byte image needs at least three reads, for
            // example 1024, 1024 and 452 bytes.
            byte[] buffer = new byte[1024];

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int bytesRead;
            while ((bytesRead = in.read(buffer)) != -1) {
                baos.write(buffer, 0, bytesRead);
            }

            byte[] result = baos.toByteArray();
            NLog.logFullLevel("Bytes total " + result.length);

            return new AvatarResult(result, photoFormat);

        } catch (IOException e) {
            // IOExceptions from opening, getting the status or headers, or reading the body are
            // wrapped with the context.
            throw new ConnectionFailedException(appContext, e);
        } finally {
            // Once a connection is opened, disconnect runs after success and after any exception.
            // conn stays null if creating the URL or opening the connection failed.
            if (conn != null)
                conn.disconnect();
        }
    }

    /**
     * Returns JPG or PNG from the first "Content-Type" header value, which must be exactly
     * "image/jpeg" or "image/png". A value with parameters such as "; charset" is rejected. The
     * header name is compared ignoring case.
     */
    private PhotoFormat getPhotoFormatFromContentType(HttpURLConnection conn) throws NetworkException {
        PhotoFormat photoFormat = null;

        // HttpURLConnection's header map can hold a null key for the status line. equalsIgnoreCase
        // returns false for null, so that entry is skipped.
        Iterator<Map.Entry<String, List<String>>> it = conn.getHeaderFields().entrySet().iterator();
        Map.Entry<String, List<String>> entry;
        String key;
        while (it.hasNext()) {
            entry = it.next();
            key = entry.getKey();

            if ("Content-Type".equalsIgnoreCase(key)) {
                String value = entry.getValue().get(0);
                // The value comparison is case-sensitive, so "IMAGE/PNG" is rejected even though
                // the key match ignores case.
                if ("image/jpeg".equals(value)) {
                    photoFormat = PhotoFormat.JPG;
                } else if ("image/png".equals(value)) {
                    photoFormat = PhotoFormat.PNG;
                } else {
                    throw new NetworkException("Invalid Content-Type at avatar: " + value);
                }
                // The loop stops at the first key that matches Content-Type, so any later entry
                // differing only in case is never examined.
                break;
            }
        }

        // Reaching here with null means no header had the key "Content-Type".
        if (photoFormat == null) {
            throw new NetworkException("No Content-Type at avatar");
        }

        return photoFormat;
    }
}
