/*
 * Wraps an executed request's connection; only this package can create it or read the connection.
 */
package pro.bratedor.gruzer.network.tools;

import java.net.HttpURLConnection;

public class PResponse {

    private HttpURLConnection connection;

    PResponse(HttpURLConnection connection) {
        this.connection = connection;
    }

    HttpURLConnection getConnection() {
        return connection;
    }
}
