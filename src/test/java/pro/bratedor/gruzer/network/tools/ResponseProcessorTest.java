package pro.bratedor.gruzer.network.tools;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import pro.bratedor.gruzer.HostRunner;

import static org.junit.Assert.assertEquals;

/**
 * How an answer's body is read, on a connection that has answered with the given body.
 */
@RunWith(HostRunner.class)
public class ResponseProcessorTest {

    private static PResponse answer(final String body) throws Exception {
        return new PResponse(new HttpURLConnection(new URL(RequestHelper.getApiUrl() + "order/complete")) {
            @Override public int getResponseCode() { return 200; }
            @Override public String getResponseMessage() { return "OK"; }
            @Override public Map<String, List<String>> getHeaderFields() { return Collections.emptyMap(); }
            @Override public InputStream getInputStream() { return new ByteArrayInputStream(body.getBytes()); }
            @Override public void connect() { }
            @Override public void disconnect() { }
            @Override public boolean usingProxy() { return false; }
        });
    }

    @Test
    public void aBodyOfOnlyANewlineIsAnEmptyAnswer() throws Exception {
        String result = new ResponseProcessor<String>().processJsonObjectResponse(RuntimeEnvironment.getApplication(), answer("\n"), 200, new ResultProcessor<String, JSONObject>() {
            @Override
            public String processResult(JSONObject json, List<PHeader> headers) {
                return json == null ? "empty" : json.toString();
            }
        });
        assertEquals("empty", result);
    }
}
