/*
 * A named point with latitude, longitude and a flag for whether it may be edited. The
 * four-argument constructor sets these fields and the getters read them. The empty constructor
 * leaves the coordinates at zero, the name null and the flag false.
 */
package pro.bratedor.gruzer.entities;

public class CurrentOrderEditableStop {

    private Long _id;

    private String name;
    private double lat;
    private double lng;
    private boolean isEditable;

    public CurrentOrderEditableStop() {
    }

    public CurrentOrderEditableStop(String name, double lat, double lng, boolean isEditable) {
        this.name = name;
        this.lat = lat;
        this.lng = lng;
        this.isEditable = isEditable;
    }

    public String getName() {
        return name;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public boolean isEditable() {
        return isEditable;
    }
}
