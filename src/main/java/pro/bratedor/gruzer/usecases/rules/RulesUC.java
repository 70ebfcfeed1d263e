/*
 * Exposes the rules, handbook and tariffs page URLs by passing each call straight to RulesAPI,
 * with no caching or error handling added.
 */
package pro.bratedor.gruzer.usecases.rules;

import pro.bratedor.gruzer.network.rules.RulesAPI;

public class RulesUC {

    private RulesAPI rulesAPI;

    public RulesUC(RulesAPI rulesAPI) {
        this.rulesAPI = rulesAPI;
    }

    public String getRulesPageUrl() {
        return rulesAPI.getRulesPageUrl();
    }

    public String getHandbookPageUrl() { return rulesAPI.getHandbookPageUrl(); }

    public String getTariffsPageUrl() { return rulesAPI.getTariffsPageUrl(); }
}
