/*
 * A compact record of a finished order: id, route text keyed by int, start date, int status and
 * cost. All are stored as given in the constructor and read back through getters.
 */
package pro.bratedor.gruzer.entities;

import android.util.SparseArray;

import java.util.Calendar;

public class OrderCompletedShort {
    private long id;
    /**
     * SparseArray keeps its int keys ascending, so walking it by index visits the route entries in
     * key order.
     */
    private SparseArray<String> route;
    private Calendar beginDate;
    private int status;
    private OrderCost orderCost;

    public OrderCompletedShort(long id, SparseArray<String> route, Calendar beginDate, int status, OrderCost orderCost) {
        this.id = id;
        this.route = route;
        this.beginDate = beginDate;
        this.status = status;
        this.orderCost = orderCost;
    }

    public long getId() {
        return id;
    }

    public SparseArray<String> getRoute() {
        return route;
    }

    public Calendar getBeginDate() {
        return beginDate;
    }

    public int getStatus() {
        return status;
    }

    public OrderCost getOrderCost() {
        return orderCost;
    }
}
