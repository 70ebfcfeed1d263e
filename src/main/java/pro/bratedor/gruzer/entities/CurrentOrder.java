/*
 * Holds the data of an order in progress: timing, cargo and vehicle choices, client and
 * organization details, how it is charged, and the route. Nested types cover route stops, the
 * organization and the charging mode. Stops live in a SparseArray keyed by int priority, and
 * SparseArray keeps its keys in ascending order. That ordering lets getPriorityNextTo,
 * getLastStopPriority and getStopWithPriority move along the route by key, and they throw
 * RuntimeException when a stop is missing or has no successor. All state is set once in the
 * constructor and read through getters; there are no setters.
 */
package pro.bratedor.gruzer.entities;

import android.util.SparseArray;

import java.util.Calendar;
import java.util.List;

public class CurrentOrder {
    private long id;
    private Calendar beginDate;
    private int passengersCount;
    private int loadermenCount;
    private CargoCategory cargoCategory;
    private CargoCategory cargoSubcategory;
    private VehicleType vehicleType;
    private List<AdvancedService> advancedServices;
    /**
     * Route stops keyed by priority; keys stay sorted ascending, so index order is route order,
     * and getRouteStops returns this same instance.
     */
    private SparseArray<Stop> routeStops;
    private String routePolyline;
    private String comment;
    private int status;
    /**
     * Priority of the stop to head to next, stored as given and not checked against the keys of
     * routeStops.
     */
    private int nextStopPriority;
    private boolean isEditing;
    private int freePendingInterval;
    private int freePendingNoticeInterval;
    private String clientFirstName;
    private String clientLastName;
    private String clientPhoneNumber;
    private Organization organization;
    private CalculationType calculationType;
    /**
     * Boxed so it can be null; getLeaseTime returns it as is, so callers that unbox it need a null
     * check first.
     */
    private Integer leaseTime;

    /**
     * Stores every argument as given, including the list and SparseArray references, so changes
     * later made through those references show up in this object.
     */
    public CurrentOrder(long id, Calendar beginDate, int passengersCount, int loadermenCount, CargoCategory cargoCategory,
            CargoCategory cargoSubcategory, VehicleType vehicleType, List<AdvancedService> advancedServices, SparseArray<Stop> routeStops,
            String routePolyline, String comment, int status, int nextStopPriority, boolean isEditing, int freePendingInterval,
            int freePendingNoticeInterval, String clientFirstName, String clientLastName, String clientPhoneNumber, Organization organization,
            CalculationType calculationType, Integer leaseTime)
    {
        this.id = id;
        this.beginDate = beginDate;
        this.passengersCount = passengersCount;
        this.loadermenCount = loadermenCount;
        this.cargoCategory = cargoCategory;
        this.cargoSubcategory = cargoSubcategory;
        this.vehicleType = vehicleType;
        this.advancedServices = advancedServices;
        this.routeStops = routeStops;
        this.routePolyline = routePolyline;
        this.comment = comment;
        this.status = status;
        this.nextStopPriority = nextStopPriority;
        this.isEditing = isEditing;
        this.freePendingInterval = freePendingInterval;
        this.freePendingNoticeInterval = freePendingNoticeInterval;
        this.clientFirstName = clientFirstName;
        this.clientLastName = clientLastName;
        this.clientPhoneNumber = clientPhoneNumber;
        this.organization = organization;
        this.calculationType = calculationType;
        this.leaseTime = leaseTime;
    }

    public long getId() {
        return id;
    }

    public Calendar getBeginDate() {
        return beginDate;
    }

    public int getPassengersCount() {
        return passengersCount;
    }

    public int getLoadermenCount() {
        return loadermenCount;
    }

    public CargoCategory getCargoCategory() {
        return cargoCategory;
    }

    public CargoCategory getCargoSubcategory() {
        return cargoSubcategory;
    }

    public VehicleType getVehicleType() {
        return vehicleType;
    }

    public List<AdvancedService> getAdvancedServices() {
        return advancedServices;
    }

    public SparseArray<Stop> getRouteStops() {
        return routeStops;
    }

    public String getRoutePolyline() {
        return routePolyline;
    }

    public String getComment() {
        return comment;
    }

    public int getStatus() {
        return status;
    }

    public int getNextStopPriority() {
        return nextStopPriority;
    }

    /**
     * Finds the position of the given priority and returns the key one position later, the next
     * larger priority. For keys {1, 3, 7}, priority 3 sits at index 1 and yields keyAt(2) = 7.
     * Priority 7 is last and throws, and priority 5 is absent, so indexOfKey is negative and it
     * throws too.
     */
    public int getPriorityNextTo(int priority) {
        int idx = routeStops.indexOfKey(priority);
        if (idx < 0) {
            throw new RuntimeException("No stop with proirity " + priority);
        }
        else if (idx == routeStops.size() - 1) {
            throw new RuntimeException("Stop with proirity " + priority + " is last");
        }
        else {
            return routeStops.keyAt(idx + 1);
        }
    }

    public boolean isEditing() {
        return isEditing;
    }

    public int getFreePendingInterval() { return freePendingInterval; }

    public int getFreePendingNoticeInterval() { return freePendingNoticeInterval; }

    /**
     * SparseArray.get returns null for an absent key, and that null is turned into a
     * RuntimeException so callers never receive null.
     */
    public Stop getStopWithPriority(int priority) {
        Stop result = routeStops.get(priority);
        if (result == null) {
            throw new RuntimeException("no stop with priority " + priority);
        }
        return result;
    }

    /**
     * Highest priority in the route, since keyAt on the last index gives the largest key; with
     * keys {1, 3, 7} this is 7. Needs at least one stop.
     */
    public int getLastStopPriority() {
        return routeStops.keyAt(routeStops.size() - 1);
    }

    public String getClientFirstName() { return clientFirstName; }

    public String getClientLastName() { return clientLastName; }

    public String getClientPhoneNumber() { return clientPhoneNumber; }

    public Organization getOrganization() { return organization; }

    public CalculationType getCalculationType() { return calculationType; }

    public Integer getLeaseTime() { return leaseTime; }

    /**
     * One route point: coordinates, display name, and the free loading interval with its notice
     * interval, all fixed at construction.
     */
    public static class Stop {
        private double lat;
        private double lng;
        private String name;
        private int freeLoadingInterval;
        private int freeLoadingNoticeInterval;

        public Stop(double lat, double lng, String name, int freeLoadingInterval, int freeLoadingNoticeInterval) {
            this.lat = lat;
            this.lng = lng;
            this.name = name;
            this.freeLoadingInterval = freeLoadingInterval;
            this.freeLoadingNoticeInterval = freeLoadingNoticeInterval;
        }

        public double getLat() {
            return lat;
        }

        public double getLng() {
            return lng;
        }

        public String getName() {
            return name;
        }

        public int getFreeLoadingInterval() { return freeLoadingInterval; }

        public int getFreeLoadingNoticeInterval() { return freeLoadingNoticeInterval; }
    }

    /**
     * Immutable id and name pair for the order, a separate type from DriverProfile.Organization.
     */
    public static class Organization {
        public final long id;
        public final String name;

        public Organization(long id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /**
     * How the order is charged. toString and fromString convert to and from the constant names, so
     * fromString(x.toString()) returns x for each of the three constants.
     */
    public enum CalculationType {
        Time, Distance, Fixed;

        /**
         * Gives the same text as name() for every current constant; the final throw is reached
         * only by a constant that has no branch here.
         */
        @Override
        public String toString() {
            String result;
            if (this == Time) result = "Time";
            else if (this == Distance) result = "Distance";
            else if (this == Fixed) result = "Fixed";
            else throw new RuntimeException("Invalid CalculationType");

            return result;
        }

        /**
         * Exact, case-sensitive match: "time", null or any other text throws RuntimeException
         * rather than returning null.
         */
        public static CalculationType fromString(String s) {
            CalculationType result;
            if ("Time".equals(s)) result = Time;
            else if ("Distance".equals(s)) result = Distance;
            else if ("Fixed".equals(s)) result = Fixed;
            else throw new RuntimeException("Invalid CalculationType");

            return result;
        }
    }
}
