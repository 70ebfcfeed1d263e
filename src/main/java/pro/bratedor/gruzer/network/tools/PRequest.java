/*
 * Holds one configured HttpURLConnection, readable only inside this package through getConnection.
 */
package pro.bratedor.gruzer.network.tools;

import java.net.HttpURLConnection;

public class PRequest {

    private HttpURLConnection connection;

    public PRequest(HttpURLConnection connection) {
        this.connection = connection;
    }

    HttpURLConnection getConnection() {
        return connection;
    }
}
