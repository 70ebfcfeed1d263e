/*
 * Holds a CurrentOrderEditableStop in a storable form. It copies the stop's name, coordinates and
 * editable flag together with an ordering priority, and getStop builds a new stop from those
 * fields on each call.
 */
package pro.bratedor.gruzer.storage.current_order;

import pro.bratedor.gruzer.entities.CurrentOrderEditableStop;

public class CurrentOrderEditableStopRecord {

    /**
     * Neither constructor sets _id, so it stays null until something outside these constructors
     * assigns it.
     */
    private Long _id;
    private int priority;
    private String name;
    private double lat;
    private double lng;
    private boolean isEditable;

    public CurrentOrderEditableStopRecord() {
    }

    public CurrentOrderEditableStopRecord(int priority, CurrentOrderEditableStop s) {
        this.priority = priority;
        this.name = s.getName();
        this.lat = s.getLat();
        this.lng = s.getLng();
        this.isEditable = s.isEditable();
    }

    public int getPriority() {
        return priority;
    }

    public CurrentOrderEditableStop getStop() {
        return new CurrentOrderEditableStop(name, lat, lng, isEditable);
    }
}
