/*
 * Returns fixed web page addresses for the driver rules, tariffs and handbook pages; no request is
 * made here.
 */
package pro.bratedor.gruzer.network.rules;

public class RulesAPI {

    public String getRulesPageUrl() {
        return "http://admin.freight-app.example/driver-rules";
    }

    public String getTariffsPageUrl() {
        return "http://admin.freight-app.example/prices";
    }

    public String getHandbookPageUrl() {
        return "http://admin.freight-app.example/instructions";
    }
}
