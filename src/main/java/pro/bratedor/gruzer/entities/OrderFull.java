/*
 * Read-only holder for everything shown about one order: schedule, cost breakdown, cargo, vehicle,
 * route and client. The constructor stores each argument as given, and each getter returns that
 * same reference. The Calendar, the list and the SparseArray are therefore shared with whoever
 * built the object, and changes made through them show up here. The price comes through the parsed
 * OrderCost, while the route appears twice: as stops in a SparseArray, and as a polyline string
 * with a length.
 */
package pro.bratedor.gruzer.entities;

import android.util.SparseArray;

import java.util.Calendar;
import java.util.List;

/**
 * Полное описание заказа
 */
public class OrderFull {


    /**
     * The client's organization as an id and a display name, with no validation.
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
     * One route point given as latitude, longitude and a name; the fields are set only by the
     * constructor, so a Stop does not change after creation.
     */
    public static class Stop {
        private double lat;
        private double lng;
        private String name;


        public Stop(double lat, double lng, String name) {
            this.lat = lat;
            this.lng = lng;
            this.name = name;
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
    }

    private long id;
    private Calendar beginDate;
    private OrderCost orderCost;
    private int passengersCount;
    private int loadermenCount;
    private CargoCategory cargoCategory;
    /**
     * Category and subcategory share the CargoCategory type; only the field tells them apart.
     */
    private CargoCategory cargoSubcategory;
    private VehicleType vehicleType;
    private List<AdvancedService> advancedServices;
    /**
     * Keyed by int rather than indexed by position, so there may be gaps between keys; iterate
     * with keyAt and valueAt rather than get over 0 to size-1.
     */
    private SparseArray<Stop> routeStops;
    private String routePolyline;
    private double routeLength;
    private String comment;
    /**
     * Stored as the raw int code; nothing here checks it against a set of valid values.
     */
    private int status;
    private String clientFirstName;
    private String clientLastName;
    private String clientPhoneNumber;
    private Organization clientOrganization;

    /**
     * No argument is checked or copied; a null is stored as null.
     */
    public OrderFull(long id, Calendar beginDate, OrderCost orderCost, int passengersCount, int loadermenCount,
                     CargoCategory cargoCategory, CargoCategory cargoSubcategory, VehicleType vehicleType,
                     List<AdvancedService> advancedServices, SparseArray<Stop> routeStops, String routePolyline,
                     double routeLength, String comment, int status, String clientFirstName, String clientLastName,
                     String clientPhoneNumber, Organization clientOrganization) {
        this.id = id;
        this.beginDate = beginDate;
        this.orderCost = orderCost;
        this.passengersCount = passengersCount;
        this.loadermenCount = loadermenCount;
        this.cargoCategory = cargoCategory;
        this.cargoSubcategory = cargoSubcategory;
        this.vehicleType = vehicleType;
        this.advancedServices = advancedServices;
        this.routeStops = routeStops;
        this.routePolyline = routePolyline;
        this.routeLength = routeLength;
        this.comment = comment;
        this.status = status;
        this.clientFirstName = clientFirstName;
        this.clientLastName = clientLastName;
        this.clientPhoneNumber = clientPhoneNumber;
        this.clientOrganization = clientOrganization;
    }


    public long getId() {
        return id;
    }

    public Calendar getBeginDate() {
        return beginDate;
    }

    public OrderCost getOrderCost() {
        return orderCost;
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

    public double getRouteLength() {
        return routeLength;
    }

    public String getComment() {
        return comment;
    }

    public int getStatus() {
        return status;
    }

    public String getClientFirstName() {
        return clientFirstName;
    }

    public String getClientLastName() {
        return clientLastName;
    }

    public String getClientPhoneNumber() {
        return clientPhoneNumber;
    }

    public Organization getClientOrganization() {
        return clientOrganization;
    }
}
