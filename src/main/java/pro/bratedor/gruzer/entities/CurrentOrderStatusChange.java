/*
 * Records one status change: the new int status, the new next-stop value and the Calendar moment
 * it happened. The three-argument constructor sets these and getters read them; the empty
 * constructor leaves them at zero and null.
 */
package pro.bratedor.gruzer.entities;

import java.util.Calendar;

public class CurrentOrderStatusChange {

    private Long _id;

    private int newStatus;
    private int newNextStop;
    private Calendar timestamp;

    public CurrentOrderStatusChange() {
    }

    public CurrentOrderStatusChange(int newStatus, int newNextStop, Calendar timestamp) {
        this.newStatus = newStatus;
        this.newNextStop = newNextStop;
        this.timestamp = timestamp;
    }

    public int getNewStatus() {
        return newStatus;
    }

    public Calendar getTimestamp() {
        return timestamp;
    }

    public int getNewNextStop() {
        return newNextStop;
    }
}
