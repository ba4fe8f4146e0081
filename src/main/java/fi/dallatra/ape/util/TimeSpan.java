/*
 * A mutable length of time held as seconds in one float. Factories and constructors convert
 * minutes or hours into seconds. The add methods and Add change this instance in place, and Add
 * returns this for chaining while leaving the other span unchanged. The Total methods give
 * fractional values, while Hours, Minutes, Seconds and the string forms drop fractions of a second
 * and split the time into hours, minute of the hour and second of the minute.
 */
package fi.dallatra.ape.util;

import java.io.Serializable;

public class TimeSpan implements Serializable {

    private float s;

    public static TimeSpan FromMinutes(float minutes) {
        return new TimeSpan(minutes * 60F);
    }

    public static TimeSpan FromHours(float hours) {
        return new TimeSpan(hours * 3600F);
    }

    public static TimeSpan FromSeconds(float seconds) {
        return new TimeSpan(seconds);
    }

    public TimeSpan() {
        s = 0;
    }

    public TimeSpan(float timeLengthInSeconds) {
        s = timeLengthInSeconds;
    }

    public void addSeconds(float seconds) {
        s += seconds;
    }

    public void addMinutes(float minutes) {
        s += (minutes * 60F);
    }

    public void addHours(float hours) {
        s += (hours * 3600 );
    }

    /**
     * Changes this span rather than making a new one.
     */
    public TimeSpan Add(TimeSpan other) {
        s += other.s;
        return this;
    }

    public void zero() {
        s = 0;
    }

    public float TotalSeconds() {
        return s;
    }

    public float TotalMinutes() {
        return s / 60F;
    }

    public float TotalHours() {
        return s  / 3600F;
    }

    public void setTotalSeconds(float seconds) {
        s = seconds;
    }

    public int Hours() {
        // The cast happens before the division: 3725.9 s becomes 3725, and 3725 / 3600 is 1.
        return (int)s / 3600;
    }

    public int Minutes() {
        // For 3725 s, 3725 / 60 = 62 and 62 % 60 = 2.
        return ((int)s / 60 ) % 60;
    }

    public int Seconds() {
        return (int)s % 60;
    }

    public String toString() {
        int t_secs = (int)s;
        int hours = t_secs / 3600;
        int mins = (t_secs / 60) % 60;
        int secs = t_secs % 60;
        // 3725 s gives "01:02:05". Hours do not wrap, so 90000 s gives "25:00:00".
        return String.format("%02d:%02d:%02d", hours, mins, secs);
    }

    public String toStringDisplay() {
        int t_secs = (int)s;
        int hours = t_secs / 3600;
        int mins = (t_secs / 60) % 60;
        int secs = t_secs % 60;
        if (hours == 0) {
            // Seconds are left out: 125 s gives "2 min" and 3725 s gives "1 h 2 min".
            return String.format("%d min", mins);
        }
        return String.format("%d h %d min", hours, mins);
    }

    public String toStringDisplayLong() {
        int t_secs = (int)s;
        int hours = t_secs / 3600;
        int mins = (t_secs / 60) % 60;
        int secs = t_secs % 60;
        if (hours == 0) {
            // 125 s gives "2 min 5 s" and 3725 s gives "1 h 2 min 5 s".
            return String.format("%d min %d s", mins, secs);
        }
        return String.format("%d h %d min %d s", hours, mins, secs);
    }

    public boolean lessThan(TimeSpan other) {
        // Strict comparison, so equal spans return false.
        return s < other.s;
    }
}
