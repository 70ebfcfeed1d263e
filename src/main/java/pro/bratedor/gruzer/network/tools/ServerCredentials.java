/*
 * Constant pieces of the server API address: protocol, host name and path prefix.
 */
package pro.bratedor.gruzer.network.tools;

public class ServerCredentials {
    static final String protocolPrefix = "https://";
    static final String hostName = "api.cargo-service.example";
    static final String apiPrefix = "/v1/";
}
