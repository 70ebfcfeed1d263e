/*
 * ACRA report sender that formats a crash report as a text block and posts it in one
 * HttpURLConnection request. send builds the text from ACRA report fields plus the device
 * manufacturer from Build, then URL-encodes it. Any I/O error or non-2xx reply becomes a
 * ReportSenderException, so ACRA sees the send as failed.
 */
package ru.ixtalia.tools.uncaught_exception;

import android.content.Context;
import android.os.Build;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;

/**
 * Sends ACRA's report as a plain-text crash log, form-encoded as raw=&lt;log&gt;, to the crash
 * collector. The collector's address is the system property gruzer.crashes.
 */
public class HockeySender implements ReportSender {

    /**
     * Read once when the class loads, so setting the property later has no effect; without it the
     * built-in default address is used.
     */
    private static final String COLLECTOR_URL = System.getProperty("gruzer.crashes", "https://api.cargo-service.example/crashes");

    private Context appContext;

    public HockeySender(Context context) {
        this.appContext = context.getApplicationContext();
    }

    @Override
    public void send(Context context, CrashReportData report) throws ReportSenderException {
        // The date is the moment of sending, taken from the clock, not a time stored in the
        // report.
        String log = "Package: " + report.getProperty(ReportField.PACKAGE_NAME) + "\n"
                + "Version Code: " + report.getProperty(ReportField.APP_VERSION_CODE) + "\n"
                + "Version Name: " + report.getProperty(ReportField.APP_VERSION_NAME) + "\n"
                + "Android: " + report.getProperty(ReportField.ANDROID_VERSION) + "\n"
                + "Manufacturer: " + Build.MANUFACTURER + "\n"
                + "Model: " + report.getProperty(ReportField.PHONE_MODEL) + "\n"
                + "Date: " + new Date() + "\n"
                + "\n"
                + report.getProperty(ReportField.STACK_TRACE);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(COLLECTOR_URL).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Declares the form encoding and charset that match the body written below.
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            // The whole log goes into the single form field raw, URL-encoded as UTF-8.
            out.write(("raw=" + URLEncoder.encode(log, "UTF-8")).getBytes("UTF-8"));
            out.close();
            // getResponseCode waits for the reply. The connection is closed before the status is
            // checked.
            int status = connection.getResponseCode();
            connection.disconnect();
            // Integer division groups codes by hundreds: 200 and 204 pass, while 302 or 500 fail.
            if (status / 100 != 2) {
                throw new IOException("Crash collector answered " + status);
            }
        } catch (IOException e) {
            // Covers every I/O failure, including the non-2xx case thrown above, and keeps it as
            // the cause.
            throw new ReportSenderException("Could not send the crash log", e);
        }
    }
}
