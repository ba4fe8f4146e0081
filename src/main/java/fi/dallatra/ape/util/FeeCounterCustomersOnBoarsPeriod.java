/*
 * Holds the actual and scheduled begin and end times of one period with customers aboard, plus a
 * type code and begin and end distances, and derives a duration and a price from them. The start
 * time is the earlier of the actual and scheduled begin, falling back to the scheduled begin or
 * the current time. The end time is the actual end or the current time, so an open period grows
 * with each call. The formatted duration, hour count and price all build on those two methods.
 * toString prints both time pairs, with NULL for any missing one.
 */
package fi.dallatra.ape.util;

import fi.dallatra.ape.tds.Reservation;

import java.io.Serializable;
import java.util.Date;

public class FeeCounterCustomersOnBoarsPeriod implements Serializable {

    /**
     * Codes for the type field.
     */
    public static final int TYPE_UNDEFINED = 0;
    public static final int TYPE_MORNING_RESERVATION = 1;
    public static final int TYPE_EVENING_RESERVATION = 2;

    public int type = TYPE_UNDEFINED;

    // Real values
    public Date actualBeginTime;
    public Date actualEndTime;

    // Scheduled values
    public Date scheduledBeginTime;
    public Date scheduledEndTime;

    // Distances (negative values mean unknown)
    public float actualBeginDist = -1; // Distance at begin
    public float actualEndDist = -1; // Distance at end

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Actual times ");
        if (actualBeginTime == null) {
            sb.append(" NULL ");
        } else {
            sb.append(ApeFormat.sqlDateTimeFormat().format(actualBeginTime));
        }
        sb.append(" -> ");
        if (actualEndTime == null) {
            sb.append(" NULL ");
        } else {
            sb.append(ApeFormat.sqlDateTimeFormat().format(actualEndTime));
        }
        sb.append("\n");
        sb.append("Scheduled times ");
        if (scheduledBeginTime == null) {
            sb.append(" NULL ");
        } else {
            sb.append(ApeFormat.sqlDateTimeFormat().format(scheduledBeginTime));
        }
        sb.append(" -> ");
        if (scheduledEndTime == null) {
            sb.append(" NULL ");
        } else {
            sb.append(ApeFormat.sqlDateTimeFormat().format(scheduledEndTime));
        }
        return sb.toString();
    }

    /**
     * Cases: no actual and no scheduled begin gives now; actual 10:05 with scheduled 10:00 gives
     * 10:00; actual 9:55 with scheduled 10:00 gives 9:55; actual with no scheduled gives the
     * actual.
     */
    public Date getJyvaskylaStartTime() {
        if (actualBeginTime == null) {
            // If no real value, take the scheduled one
            if (scheduledBeginTime != null) {
                return scheduledBeginTime;
            } else {
                // If whole info is missing, guesstimate price as if the reservation started now.
                return new Date();
            }
        }
        // Use whichever of the scheduled and actual begin times is earlier
        if (scheduledBeginTime != null && scheduledBeginTime.before(actualBeginTime)) {
            return scheduledBeginTime;
        } else {
            return actualBeginTime;
        }
    }

    /**
     * A new Date is made on each call, so two calls on an open period return different ends.
     */
    public Date getJyvaskylaEndTime() {
        if (actualEndTime != null) {
            return actualEndTime;
        }
        // If end time is missing, use now
        return new Date();
    }

    public String getJyvaskylaFormattedDuration() {
        long duration = getJyvaskylaEndTime().getTime() - getJyvaskylaStartTime().getTime();
        // Works in whole minutes: 5,400,000 ms gives 90 minutes, which becomes 1 hour with 30
        // minutes left, so "1h 30min". Under an hour only minutes are shown, for example "45min".
        int minutes = Math.round(duration / (60 * 1000));
        int hours = (int) Math.floor(minutes / 60);
        minutes = minutes - hours * 60;
        if (hours > 0) {
            return hours + "h " + minutes + "min";
        }
        return minutes + "min";
    }

    public double getJyvaskylaDurationInHours() {
        long duration = getJyvaskylaEndTime().getTime() - getJyvaskylaStartTime().getTime();
        // The 1000d factor makes this a floating-point division, so 5,400,000 ms gives 1.5 rather
        // than 1.
        double durationInHours = duration / (1000d * 60 * 60);
        return durationInHours;
    }

    public double getJyvaskylaPeriodPriceIncludingVat(Reservation reservation) {

        double durationInHours =  getJyvaskylaDurationInHours();

        // Price is hours times the reservation's hourly rate with customers, plus its start fee.
        // For example, 1.5 h at 40 per hour with a start fee of 10 gives 70. The reservation must
        // not be null.
        double price = durationInHours * reservation.price_hourly_with_customers;
        price = price + reservation.price_startfee;
        return price;
    }

}
