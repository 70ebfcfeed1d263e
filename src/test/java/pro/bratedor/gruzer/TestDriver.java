package pro.bratedor.gruzer;

import pro.bratedor.gruzer.app.GApp;

/**
 * What a driver does outside the app's screens in a test: reads the SMS code the stand-in sent.
 */
public class TestDriver {

    /** Logs in through LoginUC as the driver with this phone, the way LoginActivity and EnterSMSCodeActivity do. */
    public static void login(String phone) throws Exception {
        // The code must be requested before it can be read from the server and verified.
        GApp.cnt().getLoginUC().requestSMSCode(phone);
        GApp.cnt().getLoginUC().verifySMSCodeAndLogin(HostRunner.server.smsCodeFor(phone));
    }
}
