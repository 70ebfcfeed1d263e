/*
 * Minimal order entry for the order list: id, start date, cost, and a route of stop names keyed by
 * int in a SparseArray. Values are stored and returned by reference, unchecked.
 */
package pro.bratedor.gruzer.entities;

import android.util.SparseArray;

import java.util.Calendar;

/**
 * Короткое описание заказа - только то, что отражается в списке заказов
 */
public class OrderShort {
    private long id;
    /**
     * Holds only stop names, without the coordinates that OrderFull keeps.
     */
    private SparseArray<String> route;
    private Calendar beginDate;
    private OrderCost orderCost;

    public OrderShort(long id, SparseArray<String> route, Calendar beginDate, OrderCost orderCost) {
        this.id = id;
        this.route = route;
        this.beginDate = beginDate;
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

    public OrderCost getOrderCost() {
        return orderCost;
    }
}
