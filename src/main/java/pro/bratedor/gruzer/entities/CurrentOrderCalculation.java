/*
 * Pairs a list of integer payment codes with the order's cost, both stored as given and read back
 * through getters.
 */
package pro.bratedor.gruzer.entities;

import java.util.List;

public class CurrentOrderCalculation {
    private List<Integer> paymentCodes;
    private OrderCost orderCost;

    public CurrentOrderCalculation(List<Integer> paymentCodes, OrderCost orderCost) {
        this.paymentCodes = paymentCodes;
        this.orderCost = orderCost;
    }

    public List<Integer> getPaymentCodes() {
        return paymentCodes;
    }

    public OrderCost getOrderCost() {
        return orderCost;
    }
}
