/*
 * Rounding helpers for floats and a great-circle distance between two latitude/longitude points
 * given in degrees.
 */
package fi.dallatra.ape.util;

public class ApeMath {
    public static float round2dec(float number) {
        // Scales, rounds half up and scales back; 1.256f gives 125.6, which rounds to 126 and
        // becomes 1.26.
        return ((float) Math.round(number * 100)) / 100;
    }

    public static float round1dec(float number) {
        return ((float) Math.round(number * 10)) / 10;
    }

    public static double getGpsDistanceInKm(double latitude1, double longitude1, double latitude2,
                                            double longitude2) {
        latitude1 = Math.toRadians(latitude1);
        longitude1 = Math.toRadians(longitude1);
        latitude2 = Math.toRadians(latitude2);
        longitude2 = Math.toRadians(longitude2);

        double EARTH_RADIUS = 6371; // Approx Earth radius in KM
        // Spherical law of cosines; for identical points rounding can push the acos argument just
        // above 1, which gives NaN.
        double result = Math.acos(Math.sin(latitude1) * Math.sin(latitude2)
                + Math.cos(latitude1) * Math.cos(latitude2)
                * Math.cos(longitude2 - longitude1)) * EARTH_RADIUS;

        // Avoid NaN or Infinite values in calculations.
        return (Double.isNaN(result) || Double.isInfinite(result)) ? 0 : result;
    }
}
