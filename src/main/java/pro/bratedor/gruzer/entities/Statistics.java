/*
 * Read-only work statistics: total and cancelled order counts, the drivers' money, shift hours and
 * kilometers. Each value is stored by the constructor and returned unchanged.
 */
package pro.bratedor.gruzer.entities;

import ru.ixtalia.tools.money.Money;

/**
 * Статистика работы
 */
public class Statistics {
    private int totalOrdersCount;
    private int cancelledOrdersCount;
    /**
     * The only Money field; the others are plain counts.
     */
    private Money driversMoney;
    /**
     * Hours and kilometers are ints, so fractional values cannot be stored.
     */
    private int workshiftHours;
    private int kilometersGone;

    public Statistics(int totalOrdersCount, int cancelledOrdersCount, Money driversMoney, int workshiftHours,
                      int kilometersGone){
        this.totalOrdersCount = totalOrdersCount;
        this.cancelledOrdersCount = cancelledOrdersCount;
        this.driversMoney = driversMoney;
        this.workshiftHours = workshiftHours;
        this.kilometersGone = kilometersGone;
    }

    public int getTotalOrdersCount() {
        return totalOrdersCount;
    }

    public int getCancelledOrdersCount() {
        return cancelledOrdersCount;
    }

    public Money getDriversMoney() {
        return driversMoney;
    }

    public int getWorkshiftHours() {
        return workshiftHours;
    }

    public int getKilometersGone() {
        return kilometersGone;
    }
}
