package pro.bratedor.gruzer.entities;

/**
 * Данные для подписи запросов: идентификатор устройства и токен сессии
 */
public class AuthCredentials {
    private String deviceId;
    private String authToken;

    public AuthCredentials(String deviceId, String authToken) {
        this.deviceId = deviceId;
        this.authToken = authToken;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getAuthToken() {
        return authToken;
    }
}
