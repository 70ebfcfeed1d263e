/*
 * Parses a price calculation JSON string into read-only breakdown objects, and answers the
 * questions the rest of the app asks about it: the final cost, the driver share and which scheme
 * was used. OrderCost passes the raw string to Calculation. Calculation's constructor reads
 * route.type and fills exactly one of three breakdowns (distance, time or fixed) from the JSON
 * layout for that type, leaving the other two null. OrderCost's getters then test the three
 * breakdowns in a fixed order (distance, time, fixed) and read from the first one that is set. The
 * nested value classes only hold what the parser read and never recompute totals from their parts.
 */
package pro.bratedor.gruzer.entities;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ixtalia.tools.json.JsonHelper;
import ru.ixtalia.tools.log.ALog;
import ru.ixtalia.tools.money.Money;

/**
 * История расчёта цены.
 */
public class OrderCost {

    /**
     * Возможные типы расчёта цены
     */
    public enum Scheme {
        /**
         * The constant order here does not match the JSON type codes (0 distance, 1 time, 2
         * fixed), so never convert between them by ordinal.
         */
        Fixed,
        Time,
        Distance,
    }

    /**
     * A price item with a caption; inside ServicesCalculation the comment holds the service's
     * "name" value from the JSON.
     */
    public static class MoneyWithComment {
        public final Money cost;
        public final String comment;
        public MoneyWithComment(Money cost, String comment) {
            this.cost = cost;
            this.comment = comment;
        }
    }
    /**
     * Two discount amounts read side by side from the top-level "promo_code" and "custom_discount"
     * keys; nothing here adds them together or subtracts them from a total.
     */
    public static class DiscountCalculation {
        public final Money promocodes;
        public final Money customDiscount;
        public DiscountCalculation(Money promocodes, Money customDiscount){
            this.promocodes = promocodes;
            this.customDiscount = customDiscount;
        }
    }
    /**
     * Wraps the VAT amount; the distance and time breakdowns get null instead of an instance when
     * the JSON "vat" string is empty, so readers must null-check vatCalculation.
     */
    public static class VatCalculation {
        public final Money vatCost;
        public VatCalculation(Money vatCost) {
            this.vatCost = vatCost;
        }
    }

    /**
     * Reads the loader section of a calculation; the JSON keys differ from the field names, for
     * example "loading_time" fills timeMinutes and "amount" fills loadermenCount. Any
     * JSONException from the helpers propagates and aborts the whole Calculation.
     */
    public static class LoadermenCalculation {
        public final Money filingCost;
        public final Money timeCost;
        public final int timeMinutes;
        public final int loadermenCount;
        public final Money totalCost;
        public LoadermenCalculation(JSONObject loadermenJson) throws JSONException {
            filingCost = JsonHelper.getMoney(loadermenJson, "filing");
            timeCost = JsonHelper.getMoney(loadermenJson, "loading_cost");
            timeMinutes = JsonHelper.getInt(loadermenJson, "loading_time");
            loadermenCount = JsonHelper.getInt(loadermenJson, "amount");
            totalCost = JsonHelper.getMoney(loadermenJson, "total_cost");
        }
    }

    /**
     * Turns each element of the "services" array into a MoneyWithComment, taking "cost" as the
     * amount and "name" as the comment.
     */
    public static class ServicesCalculation {
        public final List<MoneyWithComment> services;
        public ServicesCalculation(JSONArray servicesJson) throws JSONException {
            services = JsonHelper.getListFromJsonArray(servicesJson, new JsonHelper.JsonParser<MoneyWithComment>() {
                @Override
                public MoneyWithComment fromJson(JSONObject itemJson) throws JSONException {
                    return new MoneyWithComment(JsonHelper.getMoney(itemJson, "cost"),
                            JsonHelper.getString(itemJson, "name"));
                }
            });
        }
    }



    /**
     * Breakdown for the distance scheme: a filing charge; paid waiting, paid loading and paid
     * kilometers; vehicle and time-of-day multipliers; loaders and extra services; then total,
     * discounts, VAT, final cost and driver share. Every value is as read from JSON, not computed
     * here. Minutes are ints, while kilometers are a double, so fractional distances are kept.
     */
    public static class DistanceCalculation {
        public final Money filingCost;
        public final Money paidWaitingCost;
        public final int paidWaitingMinutes;
        public final Money paidLoadingCost;
        public final int paidLoadingMinutes;
        public final Money paidDistanceCost;
        public final double paidDistanceKilometers;
        /**
         * The multipliers are stored raw; nothing in this class applies them to the money fields.
         */
        public final double vehicleTypeCoef;
        public final double dayTimeCoef;
        public final LoadermenCalculation loadermen;
        public final ServicesCalculation servicesCalculation;
        public final Money totalCost;
        public final DiscountCalculation discount;
        /**
         * Null when the JSON "vat" string was empty.
         */
        public final VatCalculation vatCalculation;
        public final Money finalCost;
        public final Money driverShareCost;
        public DistanceCalculation(Money filingCost, Money paidWaitingCost, int paidWaitingMinutes, Money paidLoadingCost,
                                   int paidLoadingMinutes, Money paidDistanceCost, double paidDistanceKilometers,
                                   double vehicleTypeCoef, double dayTimeCoef, LoadermenCalculation loadermen,
                                   ServicesCalculation servicesCalculation, Money totalCost, DiscountCalculation discount,
                                   VatCalculation vatCalculation, Money finalCost, Money driverShareCost){
            this.filingCost = filingCost;
            this.paidWaitingCost = paidWaitingCost;
            this.paidWaitingMinutes = paidWaitingMinutes;
            this.paidLoadingCost = paidLoadingCost;
            this.paidLoadingMinutes = paidLoadingMinutes;
            this.paidDistanceCost = paidDistanceCost;
            this.paidDistanceKilometers = paidDistanceKilometers;
            this.vehicleTypeCoef = vehicleTypeCoef;
            this.dayTimeCoef = dayTimeCoef;
            this.loadermen = loadermen;
            this.servicesCalculation = servicesCalculation;
            this.totalCost = totalCost;
            this.discount = discount;
            this.vatCalculation = vatCalculation;
            this.finalCost = finalCost;
            this.driverShareCost = driverShareCost;
        }

    }

    /**
     * Breakdown for the time scheme, filled by fillTimeCalculation; freeTimeMin and timeMins are
     * whole minutes, and totalRouteCost comes from the route's "total_cost".
     */
    public static class TimeCalculation {
        public final Money totalRouteCost;
        /**
         * Filled from the route's "cost_filing" value, not from a separate key.
         */
        public final Money minCost;
        public final int freeTimeMin;
        public final Money hourPrice;
        public final Money timeCost;
        public final int timeMins;
        public final double dayTimeCoef;
        public final LoadermenCalculation loadermen;
        public final ServicesCalculation servicesCalculation;
        public final Money totalCost;
        public final DiscountCalculation discount;
        public final VatCalculation vatCalculation;
        public final Money finalCost;
        public final Money driverShareCost;
        public TimeCalculation(Money totalRouteCost, Money minCost, int freeTimeMin, Money hourPrice, Money timeCost,
                               int timeMins, double dayTimeCoef, LoadermenCalculation loadermen,
                               ServicesCalculation servicesCalculation, Money totalCost, DiscountCalculation discount,
                               VatCalculation vatCalculation, Money finalCost, Money driverShareCost){
            this.totalRouteCost = totalRouteCost;
            this.minCost = minCost;
            this.freeTimeMin = freeTimeMin;
            this.hourPrice = hourPrice;
            this.timeCost = timeCost;
            this.timeMins = timeMins;
            this.dayTimeCoef = dayTimeCoef;
            this.loadermen = loadermen;
            this.servicesCalculation = servicesCalculation;
            this.totalCost = totalCost;
            this.discount = discount;
            this.vatCalculation = vatCalculation;
            this.finalCost = finalCost;
            this.driverShareCost = driverShareCost;
        }
    }

    /**
     * Flat breakdown for the fixed scheme, with no route parts, loaders or services. Unlike the
     * other two schemes, vatIncludedCost is zero rather than null when the JSON "vat" string is
     * empty.
     */
    public static class FixedCalculation {
        public final Money fixedCost;
        public final Money promocode;
        public final Money finalCost;
        public final Money vatIncludedCost;
        public final Money driverShareCost;
        public FixedCalculation(Money fixedCost, Money promocode, Money finalCost, Money vatIncludedCost,
                                Money driverShareCost) {
            this.fixedCost = fixedCost;
            this.promocode = promocode;
            this.finalCost = finalCost;
            this.vatIncludedCost = vatIncludedCost;
            this.driverShareCost = driverShareCost;
        }
    }

    /**
     * Holds the raw JSON string and exactly one parsed breakdown; the getter that returns non-null
     * tells which scheme applied.
     */
    public static class Calculation {
        private DistanceCalculation distanceCalculation = null;
        private TimeCalculation timeCalculation = null;
        private FixedCalculation fixedCalculation = null;

        /**
         * Исходная строка
         */
        private String calculationJsonString;


        public Calculation(String calculationJsonString) throws JSONException {
            this.calculationJsonString = calculationJsonString;

            // The string is parsed here, so malformed JSON throws JSONException before any
            // breakdown is set.
            JSONObject innerCalculationJson = new JSONObject(this.calculationJsonString);
            // route.type is read before dispatch, so even a fixed calculation must carry a route
            // object with a type.
            int type = JsonHelper.getInt(JsonHelper.getJsonObject(innerCalculationJson, "route"), "type");

            // Codes are 0 for distance, 1 for time and 2 for fixed. For example, type 3 or -1
            // reaches the else branch and throws, so a Calculation with all three breakdowns null
            // is never built.
            if (type == 0){ //Distance
                ALog.info("Detected Distance calculation");
                fillDistanceCalculation(innerCalculationJson);
            } else if (type == 1){ //Time
                ALog.info("Detected Time calculation");
                fillTimeCalculation(innerCalculationJson);
            } else if (type == 2){ //Fixed
                ALog.info("Detected Fixed calculation");
                fillFixedCalculation(innerCalculationJson);
            } else {
                throw new JSONException("Invalid calculation type " + type);
            }
        }

        /**
         * Расшифровывает расчёт стоимости, выполненный по расстоянию
         *
         * @param calcJson Стоимость, расшифрованная из JSON-а
         */
        private void fillDistanceCalculation(JSONObject calcJson) throws JSONException {
            // Filing, waiting, loading, distance and the multipliers come from the nested route
            // object; loaders, services, totals, discounts, VAT and the final figures come from
            // the top level of calcJson.
            JSONObject routeJson = JsonHelper.getJsonObject(calcJson, "route");
            //route
            Money filingCost = JsonHelper.getMoney(routeJson, "cost_filing");
            //waiting
            JSONObject waitingJson = JsonHelper.getJsonObject(routeJson, "waiting");
            // Waiting and loading each nest a cost plus a metric_value, which is read as an int
            // and kept as minutes.
            Money paidWaitingCost = JsonHelper.getMoney(waitingJson, "cost");
            int paidWaitingMinutes = JsonHelper.getInt(waitingJson, "metric_value");
            //Loading
            JSONObject loadingJson = JsonHelper.getJsonObject(routeJson, "loading");
            Money paidLoadingCost = JsonHelper.getMoney(loadingJson, "cost");
            int paidLoadingMinutes = JsonHelper.getInt(loadingJson, "metric_value");
            //distance
            JSONObject distanceJson = JsonHelper.getJsonObject(routeJson, "distance");
            Money paidDistanceCost = JsonHelper.getMoney(distanceJson, "cost");
            // For distance, metric_value is read as a double, so 12.5 km stays 12.5.
            double paidDistanceKilometers = JsonHelper.getDouble(distanceJson, "metric_value");
            //coefs
            double vehicleTypeCoef = JsonHelper.getDouble(routeJson, "vehicle_multiplier");
            double dayTimeCoef = JsonHelper.getDouble(routeJson, "daily_multiplier");
            LoadermenCalculation loadermenCalculation = new LoadermenCalculation(JsonHelper.getJsonObject(calcJson,
                    "loader"));
            ServicesCalculation servicesCalculation = new ServicesCalculation(JsonHelper.getJsonArray(calcJson,
                    "services"));
            Money totalCost = JsonHelper.getMoney(calcJson, "total");
            DiscountCalculation promocodes = new DiscountCalculation(JsonHelper.getMoney(calcJson, "promo_code"),
                    JsonHelper.getMoney(calcJson, "custom_discount"));
            String vat = JsonHelper.getString(calcJson, "vat");
            // An empty vat string gives null here; a non-empty string is passed to the Money
            // string constructor.
            VatCalculation vatCalculation = vat.isEmpty() ? null : new VatCalculation(new Money(vat));
            Money finalCost = JsonHelper.getMoney(calcJson, "final_cost");
            Money driverShareCost = JsonHelper.getMoney(calcJson, "employer_profit_share_value");
            // The breakdown is assigned only after every field has been read, so a JSONException
            // partway through leaves distanceCalculation null and the constructor fails.
            this.distanceCalculation = new DistanceCalculation(filingCost, paidWaitingCost, paidWaitingMinutes,
                    paidLoadingCost, paidLoadingMinutes, paidDistanceCost, paidDistanceKilometers,
                    vehicleTypeCoef, dayTimeCoef, loadermenCalculation, servicesCalculation, totalCost,
                    promocodes, vatCalculation, finalCost, driverShareCost);
        }

        /**
         * Расшифровывает расчёт стоимости, выполненный по времени
         *
         * @param calcJson Стоимость, расшифрованная из JSON-а
         */
        private void fillTimeCalculation(JSONObject calcJson) throws JSONException {
            // Unlike the distance layout, the time route has a lease_time object instead of
            // waiting, loading and distance, plus free_time, cost_hour and only the daily
            // multiplier.
            JSONObject routeJson = JsonHelper.getJsonObject(calcJson, "route");
            Money totalRouteCost = JsonHelper.getMoney(routeJson, "total_cost");
            Money filingCost = JsonHelper.getMoney(routeJson, "cost_filing");
            JSONObject leaseJson = JsonHelper.getJsonObject(routeJson, "lease_time");
            Money timeCost = JsonHelper.getMoney(leaseJson, "cost");
            int timeMins = JsonHelper.getInt(leaseJson, "metric_value");
            int freeTimeMin = JsonHelper.getInt(routeJson, "free_time");
            Money hourPrice = JsonHelper.getMoney(routeJson, "cost_hour");
            double dayTimeCoef = JsonHelper.getDouble(routeJson, "daily_multiplier");
            LoadermenCalculation loadermenCalculation = new LoadermenCalculation(JsonHelper.getJsonObject(calcJson,
                    "loader"));
            ServicesCalculation servicesCalculation = new ServicesCalculation(JsonHelper.getJsonArray(calcJson,
                    "services"));
            Money totalCost = JsonHelper.getMoney(calcJson, "total");
            DiscountCalculation promocodes = new DiscountCalculation(JsonHelper.getMoney(calcJson, "promo_code"),
                    JsonHelper.getMoney(calcJson, "custom_discount"));
            String vat = JsonHelper.getString(calcJson, "vat");
            VatCalculation vatCalculation = vat.isEmpty() ? null : new VatCalculation(new Money(vat));
            Money finalCost = JsonHelper.getMoney(calcJson, "final_cost");
            Money driverShareCost = JsonHelper.getMoney(calcJson, "employer_profit_share_value");

            // filingCost is the second argument, so it lands in TimeCalculation.minCost.
            this.timeCalculation = new TimeCalculation(totalRouteCost, filingCost, freeTimeMin, hourPrice, timeCost,
                    timeMins, dayTimeCoef, loadermenCalculation, servicesCalculation, totalCost,
                    promocodes, vatCalculation, finalCost, driverShareCost);

        }
        /**
         * Расшифровывает фиксированный расчёт стоимости
         *
         * @param calcJson Стоимость, расшифрованная из JSON-а
         */
        private void fillFixedCalculation(JSONObject calcJson) throws JSONException {
            // Only top-level keys are read here; the route object was needed only for its type.
            Money totalCost = JsonHelper.getMoney(calcJson, "total");
            // In this layout only the promo_code discount is read.
            Money promocode = JsonHelper.getMoney(calcJson, "promo_code");
            String vat = JsonHelper.getString(calcJson, "vat");
            // An empty vat string becomes Money(0L), so vatIncludedCost is never null, unlike
            // vatCalculation in the other schemes.
            Money vatIncluded = vat.isEmpty() ? new Money(0L) : new Money(vat);
            Money finalCost = JsonHelper.getMoney(calcJson, "final_cost");
            Money driverShareCost = JsonHelper.getMoney(calcJson, "employer_profit_share_value");
            this.fixedCalculation = new FixedCalculation(totalCost, promocode, finalCost, vatIncluded, driverShareCost);
        }

        /**
         * Returns the string exactly as it was passed to the constructor.
         */
        public String getCalculationJsonString() {
            return calculationJsonString;
        }

        /**
         * Non-null only when route.type was 0; likewise the time getter for type 1 and the fixed
         * getter for type 2.
         */
        public DistanceCalculation getDistanceCalculation() {
            return distanceCalculation;
        }

        public TimeCalculation getTimeCalculation() {
            return timeCalculation;
        }

        public FixedCalculation getFixedCalculation() {
            return fixedCalculation;
        }
    }

    /**
     * Set once in the constructor and not null after a successful construction.
     */
    private Calculation calculation;

    /**
     * Logs the raw JSON at debug level between separator lines, then parses it. A JSONException
     * from Calculation propagates, so an unparseable string produces no OrderCost.
     */
    public OrderCost(String calculationJson) throws JSONException {
        ALog.debug("--------------------------------");
        ALog.debug(calculationJson);
        ALog.debug("--------------------------------");
        this.calculation = new Calculation(calculationJson);
    }

    /**
     * @return итоговая стоимость расчёта
     */
    public Money getFinalCost(){
        // The checks run distance, then time, then fixed; because Calculation sets exactly one
        // breakdown, the order does not change the answer.
        if (calculation.getDistanceCalculation() != null) {
            return calculation.getDistanceCalculation().finalCost;
        } else if (calculation.getTimeCalculation() != null) {
            return calculation.getTimeCalculation().finalCost;
        } else if (calculation.getFixedCalculation() != null) {
            return calculation.getFixedCalculation().finalCost;
        } else {
            throw new RuntimeException("No any calculation found");
        }
    }

    /**
     * @return доля водителя из поля employer_profit_share_value в JSON
     */
    public Money getDriverShareCost(){
        // Same dispatch as getFinalCost; each branch returns the value read from
        // employer_profit_share_value.
        if (calculation.getDistanceCalculation() != null) {
            return calculation.getDistanceCalculation().driverShareCost;
        } else if (calculation.getTimeCalculation() != null) {
            return calculation.getTimeCalculation().driverShareCost;
        } else if (calculation.getFixedCalculation() != null) {
            return calculation.getFixedCalculation().driverShareCost;
        } else {
            throw new RuntimeException("No any calculation found");
        }
    }

    /**
     * @return Расчёт цены в полном объёме
     */
    public Calculation getCalculation() {
        // Needed for scheme-specific parts such as loaders or services, which the shortcut getters
        // don't expose.
        return calculation;
    }

    /**
     * @return Использованная схема расчёта цены заказа
     */
    public Scheme getScheme() {
        // For example, JSON with route.type 1 leaves only the time breakdown set, so this returns
        // Scheme.Time.
        if (calculation.getDistanceCalculation() != null) {
            return Scheme.Distance;
        } else if (calculation.getTimeCalculation() != null) {
            return Scheme.Time;
        } else if (calculation.getFixedCalculation() != null) {
            return Scheme.Fixed;
        } else {
            throw new RuntimeException("No any calculation found");
        }
    }
}
