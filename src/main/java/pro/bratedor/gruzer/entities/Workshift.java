/*
 * Values for starting a driver's work shift: how many loaders come along and an estimated
 * duration, both ints fixed at construction.
 */
package pro.bratedor.gruzer.entities;

/**
 * Начало рабочей смены водителя
 */
public class Workshift {
    private int loadermanCount;
    private int durationEstimate;

    public Workshift(int loadermanCount, int durationEstimate) {
        this.loadermanCount = loadermanCount;
        this.durationEstimate = durationEstimate;
    }

    public int getLoadermanCount() {
        return loadermanCount;
    }

    public int getDurationEstimate() {
        return durationEstimate;
    }
}
